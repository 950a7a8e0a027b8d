package com.oblevik.oil.register.utils

import android.os.Build

object SystemLocatData {
    /**
     * The board maker's name.
     */
    fun getSystem(): String = Build.MANUFACTURER
}
