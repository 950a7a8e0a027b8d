/*
 * Draws the QR code for a text as a bitmap, one pixel for each cell of the encoded matrix.
 */
package com.oblevik.oil.register.utils

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object ZXingUtils {
    /**
     * Encodes text as a black-on-white QR code of the given size in pixels.
     */
    fun createQRImage(text: String, width: Int, height: Int): Bitmap {
        // UTF-8 lets non-ASCII text encode, and a margin of 1 keeps a one-module quiet zone.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        // Index i maps to column i % width and row i / width; with width 200, index 450 is x 50, y
        // 2.
        val pixels = IntArray(width * height) { i ->
            if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
