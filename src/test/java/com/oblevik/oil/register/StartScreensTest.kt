/*
 * Covers the launcher and menu screens. That means registration from HomeActivity,
 * HomeCodeActivity for known and unknown boards, MainCodeActivity's banner, SIM toast and buttons,
 * and MainActivity's buttons and service binding. It also covers ReservationActivity and the IC
 * kiosk screens. A house added to HotelServer with Kiosk.BOARD makes the board known. assertOpens
 * clicks a view and takes the next started activity from the shadow, so each call uses up one
 * started intent. assertBannerTurns checks the four banner images and the turn at 3 seconds.
 */
package com.oblevik.oil.register

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Binder
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.oblevik.oil.register.server.LinkMqttService
import com.orhanobut.hawk.Hawk
import com.youth.banner.Banner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

import server.House
import server.HotelServer

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    @Before
    fun setUp() = Kiosk.start()

    @Test
    fun homeRegistersOnTapThenStaysBehindTheRefusedFaceLicence() {
        val home = Kiosk.offline(HomeActivity::class.java)
        // Waiting for the tips first means the screen has loaded as an unknown board before the
        // house exists.
        Kiosk.waitFor { Kiosk.text(home, R.id.tv_tips).isNotEmpty() }
        HotelServer.houses.add(House("h1", Kiosk.BOARD, "808", "大床房", 100, 200))
        // Tapping the code image registers the board. The house's number, type name and deposit
        // land in Hawk, while the screen stays open and starts nothing.
        home.findViewById<ImageView>(R.id.iv_code).performClick()
        Kiosk.waitFor { Hawk.contains("id") }
        assertEquals("808", Hawk.get<String>("houseNumber"))
        assertEquals("大床房", Hawk.get<String>("modalId_dictText"))
        assertEquals(100, Hawk.get<Int>("deposit"))
        assertFalse(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun codeKioskOfAKnownBoardOpensMainCodeWithItsHouse() {
        // The house is added before the screen opens, so the board is known at once. The screen
        // finishes and starts MainCodeActivity with id h2 stored.
        HotelServer.houses.add(House("h2", Kiosk.BOARD, "909", "双床房", 50, 180))
        val home = Kiosk.offline(HomeCodeActivity::class.java)
        Kiosk.waitFor { home.isFinishing }
        assertEquals("h2", Hawk.get<String>("id"))
        val next = shadowOf(home).nextStartedActivity
        assertEquals(MainCodeActivity::class.java.name, next.component!!.className)
        // MainCodeActivity is built from the intent that was actually started, so its welcome text
        // comes from that launch.
        val main = Robolectric.buildActivity(MainCodeActivity::class.java, next).setup().get()
        // The braces are part of the expected text.
        assertEquals("欢迎入住：{909}房间", Kiosk.text(main, R.id.tv_code_show))
    }

    @Test
    fun codeKioskOfAnUnknownBoardShowsTheMessageAndQr() {
        val home = Kiosk.offline(HomeCodeActivity::class.java)
        Kiosk.waitFor { Kiosk.text(home, R.id.tv_tips).isNotEmpty() }
        assertEquals("设备未注册，请扫码注册", Kiosk.text(home, R.id.tv_tips))
        // For an unknown board, the QR encodes the board id itself.
        assertEquals(Kiosk.BOARD, Kiosk.qr(home.findViewById(R.id.iv_code)))
    }

    @Test
    fun mainCodeTurnsTheBannerToastsTheSimAndOpensItsDoors() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val controller = Robolectric.buildActivity(MainCodeActivity::class.java)
        // The telephony service is taken from controller.get() before setup(), so the SIM serial
        // is in place before the activity is created.
        val telephony = controller.get().getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setSimSerialNumber("89860012345678901234")
        val main = controller.setup().get()
        assertBannerTurns(main.findViewById(R.id.banners))
        main.findViewById<TextView>(R.id.tv_sim_id).performClick()
        assertEquals("89860012345678901234", Kiosk.toast())
        assertOpens(main, R.id.sb__code_door, CodeDoorActivity::class.java)
        assertOpens(main, R.id.sb_ds, CodeDaSaoActivity::class.java)
        assertOpens(main, R.id.sb_fk, CardActivity::class.java)
    }

    @Test
    fun mainCodeReadsTheSimOnlyOnceThePhonePermissionIsGranted() {
        val controller = Robolectric.buildActivity(MainCodeActivity::class.java)
        val telephony = shadowOf(controller.get().getSystemService(TelephonyManager::class.java))
        telephony.setSimSerialNumber("89860012345678901234")
        // With the phone-state permission refused, the toast must be the same no-SIM text as for a
        // missing SIM.
        telephony.setReadPhoneStatePermission(false)
        val main = controller.setup().get()
        main.findViewById<TextView>(R.id.tv_sim_id).performClick()
        assertEquals("无SIM卡", Kiosk.toast())
        telephony.setReadPhoneStatePermission(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*main.permission)
        // IntArray(3) is three zeros, and zero is PackageManager.PERMISSION_GRANTED. Every
        // requested permission is therefore reported as granted, and the next click shows the
        // serial.
        main.onRequestPermissionsResult(main.REQUEST_PHOTO_CODE, main.permission, IntArray(3))
        main.findViewById<TextView>(R.id.tv_sim_id).performClick()
        assertEquals("89860012345678901234", Kiosk.toast())
    }

    @Test
    fun mainCodeWithoutSimToastsNoSim() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val main = Robolectric.buildActivity(MainCodeActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.tv_sim_id).performClick()
        assertEquals("无SIM卡", Kiosk.toast())
    }

    @Test
    fun mainOpensEachJobAndBindsTheLinkService() {
        val service = ComponentName(RuntimeEnvironment.getApplication(), LinkMqttService::class.java)
        // Maps the service's component to a Binder so that MainActivity's bind call connects.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, Binder())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Starts made during setup are dropped, so each assertOpens sees only its own click.
        shadowOf(main).clearNextStartedActivities()
        assertBannerTurns(main.findViewById(R.id.banners))
        assertOpens(main, R.id.sb_door, FaceNewActivity::class.java)
        // The three reservation buttons pass types 1, 2 and 3; the card and check-out buttons pass
        // types 4 and 5 to ReadIcActivity.
        for ((button, type) in listOf(R.id.sb_yyr to 1, R.id.sb_wyy to 2, R.id.sb_xz to 3)) {
            assertEquals(type, assertOpens(main, button, ReservationActivity::class.java).getIntExtra("type", 0))
        }
        for ((button, type) in listOf(R.id.sb_kp to 4, R.id.sb_tf to 5)) {
            assertEquals(type, assertOpens(main, button, ReadIcActivity::class.java).getIntExtra("type", 0))
        }
        // A plain click on the sweep text starts nothing; only a long click opens
        // FaceSweepActivity.
        main.findViewById<TextView>(R.id.tv_sweep).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        main.findViewById<TextView>(R.id.tv_sweep).performLongClick()
        assertEquals(FaceSweepActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Exactly one service connection is bound, and the service's mContext is set to this
        // activity.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
        assertEquals(main, LinkMqttService.mContext)
    }

    @Test
    fun reservationShowsItsTitleAndGoesToTheCardReaderWithItsType() {
        // Type 3 sets the "续住" title. The submit button forwards the same type to ReadIcActivity
        // and finishes the reservation screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), ReservationActivity::class.java).putExtra("type", 3)
        val reservation = Robolectric.buildActivity(ReservationActivity::class.java, intent).setup().get()
        assertEquals("续住", Kiosk.text(reservation, R.id.tv_title))
        assertEquals(3, assertOpens(reservation, R.id.tv_sub, ReadIcActivity::class.java).getIntExtra("type", 0))
        assertTrue(reservation.isFinishing)
    }

    @Test
    fun icKioskOpensIcMainAfterTwoSecondsAndItsDoorButtonOpensIc() {
        val icHome = Robolectric.buildActivity(IcHomeActivity::class.java).setup().get()
        // Nothing is started at creation; the IcMainActivity start comes later, so the test waits
        // for it.
        assertNull(shadowOf(icHome).nextStartedActivity)
        Kiosk.waitFor { shadowOf(icHome).peekNextStartedActivity() != null }
        assertEquals(IcMainActivity::class.java.name, shadowOf(icHome).nextStartedActivity.component!!.className)
        val icMain = Robolectric.buildActivity(IcMainActivity::class.java).setup().get()
        assertOpens(icMain, R.id.open, IcActivity::class.java)
        val changeDay = Robolectric.buildActivity(ChangeDayActivity::class.java).setup().get()
        // The title is the first child of the layout's root view inside the content frame.
        assertEquals("修改日期", ((changeDay.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
            as android.view.ViewGroup).getChildAt(0) as TextView).text)
    }

    private fun assertBannerTurns(banner: Banner) {
        assertEquals(4, banner.childCount)
        val image = { i: Int -> ((banner.getChildAt(i) as ImageView).drawable as? BitmapDrawable)?.bitmap }
        // The banner images load in the background, so the test waits until all four have bitmaps.
        Kiosk.waitFor("the banner images") { (0 until 4).all { image(it) != null } }
        // Pixel (1,1) of each image must be blue, green, orange and purple, in that order.
        assertEquals(listOf(Color.rgb(30, 136, 229), Color.rgb(67, 160, 71), Color.rgb(251, 140, 0), Color.rgb(142, 36, 170)),
            (0 until 4).map { image(it)!!.getPixel(1, 1) })
        assertEquals(View.VISIBLE, banner.getChildAt(0).visibility)
        // At 2900 ms the first image is still showing. 100 ms later, at 3000 ms, it hides and the
        // second one shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, banner.getChildAt(0).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.INVISIBLE, banner.getChildAt(0).visibility)
        assertEquals(View.VISIBLE, banner.getChildAt(1).visibility)
    }

    private fun assertOpens(activity: android.app.Activity, button: Int, target: Class<*>): Intent {
        activity.findViewById<View>(button).performClick()
        // nextStartedActivity removes the intent it returns, so a following call sees the next
        // start.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(target.name, next.component!!.className)
        return next
    }
}
