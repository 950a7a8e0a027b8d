/*
 * Carries an integer code, a message and a plain string result.
 */
package com.oblevik.oil.register.http.data

data class MoneyCode(
    val code: Int,
    val message: String,
    val result: String,

)
