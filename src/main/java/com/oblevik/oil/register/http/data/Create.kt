/*
 * A data class pairing a device code with a face string, which gives it value equality.
 */
package com.oblevik.oil.register.http.data

data class Create(
    val deviceCode: String,
    val faceSerializable: String
    )
