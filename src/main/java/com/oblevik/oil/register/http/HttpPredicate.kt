/*
 * A request step that receives ApiService; HttpRequest.executeAsync runs it.
 */
package com.oblevik.oil.register.http

interface HttpPredicate {
    suspend fun execute(service: ApiService)
}
