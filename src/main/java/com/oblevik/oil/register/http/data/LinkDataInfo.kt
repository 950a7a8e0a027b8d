package com.oblevik.oil.register.http.data

/**
 * The device's IoT identity.
 */
data class LinkDataInfo(
    val productKey: String,
    val deviceName: String,
    val deviceSecret: String
)
