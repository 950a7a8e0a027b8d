/*
 * A server reply carrying only a status code and its message.
 */
package com.oblevik.oil.register.http.data

data class Code(
    val code: Int,
    val message: String
)
