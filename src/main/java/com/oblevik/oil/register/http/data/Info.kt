/*
 * Groups Price entries with an integer sum and a string repeat flag.
 */
package com.oblevik.oil.register.http.data

data class Info(
    val priceList: List<Price>,
    val sumPrice: Int,
    val isRepeat: String
    )
