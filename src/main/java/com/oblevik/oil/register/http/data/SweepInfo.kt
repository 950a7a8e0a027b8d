/*
 * Mutable data holder that groups the cleanBy, houseId and orderId strings.
 */
package com.oblevik.oil.register.http.data

data class SweepInfo(
    var cleanBy: String,
    var houseId: String,
    var orderId: String
)
