/*
 * Holds a response envelope: a code, a success flag, a timestamp and a list of Result entries.
 */
package com.oblevik.oil.register.http.data

data class OrderList(
    var code: Int,
    var result: List<Result>,
    var success: Boolean,
    var timestamp: String
)
