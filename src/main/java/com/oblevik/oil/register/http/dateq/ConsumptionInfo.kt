/*
 * Holds one consumption entry: an Int amount plus three string classifications.
 */
package com.oblevik.oil.register.http.dateq

data class ConsumptionInfo(
    val amount: Int,
    val incomeAndExpenditureType: String,
    val operationType: String,
    val paymentMethod: String
)
