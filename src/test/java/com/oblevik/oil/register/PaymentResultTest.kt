/*
 * Checks how the payment QR screen reacts to a result pushed over the IoT link, and to an amount
 * of zero. The link test gives HotelServer an identity for the kiosk board and creates
 * LinkMqttService. It waits until that identity is stored in Hawk under "iot", then delivers
 * messages on the device's topic through LinkKit. Each test begins from Kiosk.start(). Payment
 * screens are opened with the intent that payment() builds.
 */
package com.oblevik.oil.register

import android.content.Intent

import com.aliyun.alink.linkkit.api.LinkKit
import com.oblevik.oil.register.http.data.LinkDataInfo
import com.oblevik.oil.register.server.LinkMqttService
import com.orhanobut.hawk.Hawk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import server.HotelServer

@RunWith(RobolectricTestRunner::class)
class PaymentResultTest {
    @Before
    fun setUp() = Kiosk.start()

    @Test
    fun aPaidPushOverTheLinkClosesThePaymentQr() {
        // The first two parts of this identity come back in the topic path /pk1/kiosk-808/..., and
        // the second is the deviceName that the test expects in Hawk.
        HotelServer.iotIdentities[Kiosk.BOARD] = Triple("pk1", "kiosk-808", "secret")
        Robolectric.buildService(LinkMqttService::class.java).create()
        // The service gets the identity in the background, so nothing may be delivered until "iot"
        // is in Hawk.
        Kiosk.waitFor("the IoT identity") { Hawk.contains("iot") }
        assertEquals("kiosk-808", Hawk.get<LinkDataInfo>("iot").deviceName)
        val code = Kiosk.open(CodeActivity::class.java, payment("400"))
        // The data here is the JSON string "false", not a boolean, and it must give the failure
        // toast.
        assertTrue(LinkKit.getInstance().deliver("/pk1/kiosk-808/user/get", """{"type": "money", "data": "false"}"""))
        assertEquals("支付失败", Kiosk.toast())
        // A second screen opens while the first one is still open. After the paid push with a
        // boolean true, both screens are finishing and "back" is set to 1.
        val paid = Kiosk.open(CodeActivity::class.java, payment("400"))
        assertTrue(LinkKit.getInstance().deliver("/pk1/kiosk-808/user/get", """{"type": "money", "data": true}"""))
        assertEquals("支付成功", Kiosk.toast())
        assertTrue(paid.isFinishing)
        assertTrue(code.isFinishing)
        assertEquals(1, Hawk.get<Int>("back"))
    }

    @Test
    fun aBoardWithNoIdentityDoesNotConnect() {
        // Logs from earlier work are cleared, so single() sees only this service's entry.
        ShadowLog.clear()
        Robolectric.buildService(LinkMqttService::class.java).create()
        Kiosk.waitFor("the server's answer") { ShadowLog.getLogsForTag("LinkMqttService").isNotEmpty() }
        // The server's refusal must produce exactly one log line under the LinkMqttService tag,
        // and no identity may be stored.
        assertEquals("板子 ${Kiosk.BOARD} 没有物联信息: 该设备没有物联信息", ShadowLog.getLogsForTag("LinkMqttService").single().msg)
        assertFalse(Hawk.contains("iot"))
    }

    @Test
    fun nothingToPayClosesAtOnce() {
        // An amount of "0" closes the screen at once with a toast. Unlike the paid path, it leaves
        // "back" unset in Hawk.
        val code = Kiosk.open(CodeActivity::class.java, payment("0"))
        assertEquals("认证成功", Kiosk.toast())
        assertTrue(code.isFinishing)
        assertNull(Hawk.get<Int>("back"))
    }

    /**
     * Every payment screen in this class gets type 2 and the same pay url; only the amount
     * changes.
     */
    private fun payment(money: String) = Intent().putExtra("money", money).putExtra("type", 2).putExtra("url", "http://127.0.0.1/pay")
}
