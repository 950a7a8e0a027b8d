/*
 * Builds one OkHttp client and one Retrofit instance when the object is first used, pointed at
 * ApiUrl.url with Gson conversion. It hands out service implementations backed by them through
 * create.
 */
package com.oblevik.oil.register.network

import com.oblevik.oil.register.app.ApiUrl

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.converter.gson.GsonConverterFactory

object RetrofitB {

    /**
     * Added to the client below, so every request made through services from create passes through
     * it.
     */
    var logging = LoggingInterceptor(Logger())

    private val client = OkHttpClient.Builder()
        .connectTimeout(5000, TimeUnit.SECONDS)
        .writeTimeout(5000,TimeUnit.SECONDS)
        .readTimeout(5000,TimeUnit.SECONDS)
        .addInterceptor(logging)
        .build()

    private val retrofit = retrofit2.Retrofit.Builder()
        .baseUrl(ApiUrl.url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Each call asks Retrofit for an implementation of clazz, which must be an interface such as
     * Retrofit. All implementations share the same client and base URL.
     */
    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }


}
