/*
 * Writes debug messages to logcat under the tag "aaa".
 */
package com.oblevik.oil.register.network

import android.util.Log

class Logger {
    fun log(message: String) {
        Log.d("aaa", message)
    }
}
