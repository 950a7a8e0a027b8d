package com.oblevik.oil.register

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() = Kiosk.start()

    @Test
    fun unknownBoardShowsServerMessageAndQrOfBoard() {
        val activity = Kiosk.offline(HomeActivity::class.java)
        Kiosk.waitFor { Kiosk.text(activity, R.id.tv_tips).isNotEmpty() }
        assertEquals("设备未注册，请扫码注册", Kiosk.text(activity, R.id.tv_tips))
        assertEquals(Kiosk.BOARD, qr(activity.findViewById(R.id.iv_code)))
    }

    private fun qr(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
