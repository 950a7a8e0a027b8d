/*
 * Checks the home screen of a board started with no network, so it takes its offline path. One
 * test reads the server's message for an unregistered board and the QR of the board number. The
 * other removes the stored MAC and checks that setup returns quickly and that a tap on the code
 * then does nothing.
 */
package com.oblevik.oil.register

import android.widget.ImageView

import com.orhanobut.hawk.Hawk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        assertEquals(Kiosk.BOARD, Kiosk.qr(activity.findViewById(R.id.iv_code)))
    }

    @Test
    fun theWaitsRunOffTheMainThreadAndATapWithoutAMacDoesNothing() {
        Hawk.delete("mac")
        val start = System.currentTimeMillis()
        val activity = Kiosk.offline(HomeActivity::class.java)
        // The screen waits 10 s for a network; setup returning within 9 s shows that wait is not
        // on the main thread.
        assertTrue(System.currentTimeMillis() - start < 9_000)
        val code = activity.findViewById<ImageView>(R.id.iv_code)
        // Wait for the listener that is set after the MAC lookup.
        Kiosk.waitFor("the MAC lookup") { code.hasOnClickListeners() }
        code.performClick()
        // Without a MAC the tap leaves the screen open.
        assertFalse(activity.isFinishing)
    }
}
