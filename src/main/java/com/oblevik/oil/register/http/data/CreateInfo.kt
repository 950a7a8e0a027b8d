/*
 * Wraps one Create result with an integer code and a message.
 */
package com.oblevik.oil.register.http.data

class   CreateInfo (
    val code: Int,
    val message: String,
    val result: Create
)
