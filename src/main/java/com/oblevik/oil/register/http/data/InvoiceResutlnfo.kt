/*
 * Describes one house record, with check-in and departure times as strings and integer amounts for
 * the deposit, charge, collection, refund and extra revenue.
 */
package com.oblevik.oil.register.http.data

data class InvoiceResutlnfo(
    val additionalRevenue: Int,
    val checkInTime: String,
    val collectMoney: Int,
    val departureTime: String,
    val deposit: Int,
    val houseCharge: Int,
    val houseId: String,
    val houseNumber: String,
    val id: String,
    val modalIdDictText: String,
    val refundment: Int
)
