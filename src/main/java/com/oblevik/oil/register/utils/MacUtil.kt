package com.oblevik.oil.register.utils

import android.content.Context

import java.net.NetworkInterface

object MacUtil {
    /**
     * The wlan0 MAC as 12 upper-case hex digits with no separators, or null when there is none.
     */
    fun getMacFromHardware(context: Context): String? {
        val wlan = NetworkInterface.getNetworkInterfaces()?.toList()
            ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) } ?: return null
        val bytes = wlan.hardwareAddress ?: return null
        return bytes.joinToString("") { String.format("%02X", it) }
    }
}
