/*
 * Bundles one stay: house details, string check-in and departure times, Int deposit and charge,
 * one ConsumptionInfo and its guests.
 */
package com.oblevik.oil.register.http.dateq

data class Live(
    val checkInTime: String,
    val consumptionInfo: ConsumptionInfo,
    val departureTime: String,
    val deposit: Int,
    val guestInfoList: List<GuestInfo>,
    val houseCharge: Int,
    val houseId: String,
    val houseNumber: String,
    val houseType: String,
    val id: String,
    val nightOrMinuteNumber: String
)
