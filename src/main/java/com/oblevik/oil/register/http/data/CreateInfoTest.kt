/*
 * A flat record of a device code, a face string, an id, a house number, text and an integer
 * deposit.
 */
package com.oblevik.oil.register.http.data

class CreateInfoTest (
    val deviceCode: String,
    val faceSerializable: String,
    val id: String,
    val houseNumber: String,
    val modalId_dictText: String,
    val deposit: Int,
    )
