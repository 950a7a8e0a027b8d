package com.oblevik.oil.register.utils

object Utils {
    /**
     * The card number: the reader's card-number bytes read least significant first, unsigned.
     */
    fun bytes2long(bytes: ByteArray): Long {
        var value = 0L
        for (i in bytes.indices.reversed()) {
            value = (value shl 8) or (bytes[i].toLong() and 0xFF)
        }
        return value
    }
}
