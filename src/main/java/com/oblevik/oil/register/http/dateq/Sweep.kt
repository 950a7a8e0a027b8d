/*
 * The cleaner face lookup's reply and its clean order, both Serializable so they can go into an
 * Intent extra.
 */
package com.oblevik.oil.register.http.dateq

import java.io.Serializable

data class Sweep(
    val code: Int,
    val message: String,
    val result: SweepResult
) : Serializable

data class SweepResult(
    val checkInTime: String,
    val departureTime: String,
    val houseNumber: String,
    val cleanBy: String,
    val houseId: String,
    val id: String,
    val cleanStatus: String
) : Serializable
