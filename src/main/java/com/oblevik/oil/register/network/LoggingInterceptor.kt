/*
 * Logs one line as each request goes out and one as its response returns, giving the method, URL
 * and status code.
 */
package com.oblevik.oil.register.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and its response through the logger.
 */
class LoggingInterceptor(private val logger: Logger) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logger.log("--> ${request.method} ${request.url}")
        // proceed throws on a network failure, so then only the outgoing line is logged.
        val response = chain.proceed(request)
        logger.log("<-- ${response.code} ${request.url}")
        return response
    }
}
