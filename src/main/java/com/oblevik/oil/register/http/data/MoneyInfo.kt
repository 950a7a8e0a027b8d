/*
 * Wraps one Info result with an integer code and a message string.
 */
package com.oblevik.oil.register.http.data

class MoneyInfo (
    val message: String,
    val code: Int,
    val result: Info
)
