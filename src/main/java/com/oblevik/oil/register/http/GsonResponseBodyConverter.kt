/*
 * Reads the whole response body into a string once, since a ResponseBody can be consumed only one
 * time. It logs that text, then parses it into the requested type through JsonUtil.
 */
package com.oblevik.oil.register.http

import android.util.Log

import java.lang.reflect.Type

import okhttp3.ResponseBody

import retrofit2.Converter

class GsonResponseBodyConverter<T>(private val type: Type) :
    Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T? {
        val body: String = value.string()
        Log.e("aaa", body)
        val parent = JsonUtil.json2Object(body, Response::class.java as Class<Response<Type>>)
        return JsonUtil.json2Object(body,type)
    }

}
