/*
 * Mirrors ConsumptionInfo's fields, but amount is a Long, widening its range.
 */
package com.oblevik.oil.register.http.dateq

data class ConsumptionInfoQ(
    val amount: Long,
    val incomeAndExpenditureType: String,
    val operationType: String,
    val paymentMethod: String
)
