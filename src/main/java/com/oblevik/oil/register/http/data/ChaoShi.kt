/*
 * Holds amounts tied to a timeout. Deposit and isTimeout are strings, while the other fields are
 * Long.
 */
package com.oblevik.oil.register.http.data

class ChaoShi (val additionalRevenue: Long,
    val deposit: String,
    val isTimeout: String,
    val refundment: Long,
    val timeoutFee: Long)
{
}
