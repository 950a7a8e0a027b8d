package com.oblevik.oil.register.http.data

/**
 * result is a payment page URL.
 */
data class EditResult(
    val code: Int,
    val message: String,
    val result: String
)
