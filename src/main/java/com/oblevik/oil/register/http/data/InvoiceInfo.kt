/*
 * Holds a list of InvoiceResutlnfo records plus a code, message, salt, untyped signature, success
 * flag and timestamp.
 */
package com.oblevik.oil.register.http.data

data class InvoiceInfo(
    val code: Int,
    val message: String,
    val result: List<InvoiceResutlnfo>,
    val salt: Int,
    val signature: Any,
    val success: Boolean,
    val timestamp: Long
)
