/*
 * Holds one entry of OrderList.result: guest, house, time and money fields plus an order status,
 * mostly as strings.
 */
package com.oblevik.oil.register.http.data

import java.io.Serializable

/**
 * Serializable works because every property is a String or Long; guestQuantity alone is read-only.
 */
data class Result(
    var additionalRevenue: String,
    var checkInTime: String,
    var collectMoney: String,
    var departureTime: String,
    var deposit: String,
    var guestName: String,
    var houseCharge: Long,
    var houseId: String,
    var houseNumber: String,
    var houseType: String,
    var id: String,
    var memberMobile: String,
    var modalIdDictText: String,
    var nightOrMinuteNumber: String,
    var orderStatus: String,
    val guestQuantity: String
):Serializable
