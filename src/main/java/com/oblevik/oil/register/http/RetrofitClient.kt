/*
 * Builds one shared HTTP stack: an OkHttp client with 60-second timeouts and a logging interceptor
 * backs a Retrofit instance at ApiUrl.url that uses Gson, and that instance yields apiService. The
 * fields initialize in declaration order on first access to the object.
 */
package com.oblevik.oil.register.http

import android.util.Log
import com.oblevik.oil.register.app.ApiUrl
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val Authorization = "Authorization"
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                // Rebuilding with no changes gives an identical copy of the incoming request, so
                // nothing is added before it is sent.
                val request: Request = chain.request()
                    .newBuilder()
                    .build()
                // Logs under the tag "aaa". The body is printed as its object string, not its
                // content.
                Log.d(
                    "aaa",
                    "request: "
                            + request.method
                            + " "
                            + request.url
                            + " "
                            + request.body
                            + "\nheaders: "
                            + request.headers
                )
                return chain.proceed(request)
            }
        })
        .build()
    /**
     * This needs okHttpClient to be built first, which is why that field is declared above.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(ApiUrl.url)
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClient)
        .build()
    /**
     * Callers reach the API through this generated ApiService implementation.
     */
    val apiService = retrofit.create(ApiService::class.java)


}
