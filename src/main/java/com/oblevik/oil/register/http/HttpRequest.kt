/*
 * Starts a request in a fresh main-dispatcher scope, with CoroutineHandler catching uncaught
 * errors. That scope is not tied to any screen, so callers cancel through the returned Job. The
 * two overloads accept either an HttpPredicate or a suspend lambda.
 */
package com.oblevik.oil.register.http

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object HttpRequest {

    /**
     * 异步执行网络请求
     */
    fun executeAsync(http: HttpPredicate): Job = CoroutineScope(Dispatchers.Main).launch(CoroutineHandler) {
        http.execute(RetrofitClient.apiService)
    }

    fun executeAsync(http: suspend (ApiService) -> Unit): Job = CoroutineScope(Dispatchers.Main).launch(CoroutineHandler) {
        http(RetrofitClient.apiService)
    }

}
