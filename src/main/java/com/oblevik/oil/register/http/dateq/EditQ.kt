/*
 * Pairs a Long-amount ConsumptionInfoQ entry with a string id.
 */
package com.oblevik.oil.register.http.dateq

data class EditQ(
    val consumptionInfo: ConsumptionInfoQ,
    val id: String
)
