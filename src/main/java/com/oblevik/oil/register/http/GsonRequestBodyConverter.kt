/*
 * Turns a request object into a JSON request body. It uses the shared JsonUtil Gson instance and a
 * type adapter resolved once for the converter's type. Each value is written as UTF-8 into an okio
 * buffer, and those bytes are wrapped with an application/json content type.
 */
package com.oblevik.oil.register.http

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken

import java.io.OutputStreamWriter
import java.io.Writer
import java.lang.reflect.Type
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.Buffer

import retrofit2.Converter

class GsonRequestBodyConverter<T>(type: Type) :
    Converter<T, RequestBody> {
    private val gson: Gson = JsonUtil.gson
    private val adapter: TypeAdapter<T> = gson.getAdapter(TypeToken.get(type)) as TypeAdapter<T>

    override fun convert(value: T): RequestBody {
        val buffer = Buffer()
        val writer: Writer = OutputStreamWriter(buffer.outputStream(), Charset.forName("UTF-8"))
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing flushes the OutputStreamWriter into the buffer; skipping this step could leave
        // the body empty or cut short.
        jsonWriter.close()
        return RequestBody.create("application/json; charset=UTF-8".toMediaType(), buffer.readByteString())
    }
}
