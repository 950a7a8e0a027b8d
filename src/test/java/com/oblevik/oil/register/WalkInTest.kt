/*
 * Drives a kiosk's type 2 check-in through Robolectric screen by screen: ID card read, face match,
 * date choice, stay summary, phone entry, guest count, payment method and QR code. The tests
 * assert on view texts, toasts and started activities. Each screen is reached with Kiosk.next from
 * the one before, so the steps must run in the order written. The booking lands in
 * HotelServer.orders, which the tests read back and sometimes seed beforehand, and
 * HotelServer.failing switches the server into errors. Before each test, setUp starts the kiosk,
 * prices the first night at 300 and hands the guest to Kiosk.
 */
package com.oblevik.oil.register

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.oblevik.oil.register.time.CalendarList
import com.orhanobut.hawk.Hawk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import server.HotelServer
import server.Order

@RunWith(RobolectricTestRunner::class)
class WalkInTest {
    private val guest = IdCard("王五", "1", "01", "19850505", "上海市1号", "310101198505051234", IdCard.photo(4))
    private val friend = IdCard("赵六", "2", "01", "19860606", "上海市2号", "310101198606061246", IdCard.photo(6))
    /**
     * Arrival three days ahead and departure five days ahead give a two-night stay, which is the
     * "2" expected on the time screen.
     */
    private val first = day(3)
    private val last = day(5)

    @Before
    fun setUp() {
        Kiosk.start()
        Kiosk.house().prices[first] = 300
        Kiosk.guest(guest)
    }

    @Test
    fun walkInGuestPicksDatesAndPaysRoomAndDeposit() {
        IdCard.onReader(guest)
        val read = Kiosk.open(ReadIcActivity::class.java, Intent().putExtra("type", 2))
        val face = Kiosk.next(read, FaceActivity::class.java)
        Kiosk.look(face, Kiosk.frame(guest.photo))
        val dates = Kiosk.next(face, DateChangeActivity::class.java)
        val calendar = dates.findViewById<CalendarList>(R.id.calendarList)
        dates.findViewById<TextView>(R.id.tv_yes).performClick()
        // Confirming before any day is tapped must only raise the date prompt.
        assertEquals("请选择预约日期", Kiosk.toast())
        // Tapping the first day twice leaves no usable range, so the confirm below must not start
        // the next screen.
        calendar.findViewWithTag<View>(first).performClick()
        calendar.findViewWithTag<View>(first).performClick()
        dates.findViewById<TextView>(R.id.tv_yes).performClick()
        assertNull(shadowOf(dates).peekNextStartedActivity())
        calendar.findViewWithTag<View>(last).performClick()
        dates.findViewById<TextView>(R.id.tv_yes).performClick()
        val time = Kiosk.next(dates, TimeActivity::class.java)
        assertEquals("2", Kiosk.text(time, R.id.tv_wan))
        // This assumes Kiosk.day gives yyyy-MM-dd: dropping the first five characters and swapping
        // the dash yields MM月dd, and then 日 is appended.
        assertEquals(first.substring(5).replace("-", "月") + "日", Kiosk.text(time, R.id.tv_start))
        time.findViewById<TextView>(R.id.tv_yes).performClick()
        val phone = Kiosk.next(time, PhoneActivity::class.java)
        // Departure is at noon of the last day, and the total of 600 is the 500 room charge plus
        // the 100 deposit.
        assertEquals(listOf("$last 12:00:00", "500", "100", "600"),
            listOf(R.id.tv_ldrq, R.id.tv_ff, R.id.tv_yj, R.id.tv_hjfy).map { Kiosk.text(phone, it) })
        "13912345678".forEach { phone.findViewById<TextView>(CheckInTest.KEYS.getValue(it)).performClick() }
        phone.findViewById<TextView>(R.id.sub).performClick()
        val change = Kiosk.next(phone, ChangeNumberActivity::class.java)
        assertEquals("600", Kiosk.text(change, R.id.tv_hjfy))
        change.findViewById<TextView>(R.id.tv_sub).performClick()
        val payment = Kiosk.next(change, PaymentActivity::class.java)
        payment.findViewById<View>(R.id.ll_wx).performClick()
        val code = Kiosk.next(payment, CodeActivity::class.java)
        assertEquals("600", Kiosk.text(code, R.id.tv_je))
        // single() also asserts that the flow created exactly one order.
        val stay = HotelServer.orders.single()
        assertEquals(listOf("$first 12:00:00", "$last 12:00:00", HotelServer.STAYING, "13912345678"),
            listOf(stay.checkInTime, stay.departureTime, stay.orderStatus, stay.memberMobile))
        assertEquals(500L, stay.houseCharge)
        // The WeChat tile books one checkIn consumption of the full 600.
        assertEquals(Triple("checkIn", 600L, "weChat"), stay.consumptions.single())
        assertTrue(Kiosk.qr(code.findViewById(R.id.tv_code)).contains("amount=600"))
    }

    @Test
    fun aTakenRoomShowsTheServersMessage() {
        // Seeds an order for h1, BOOKED from the first to the last day; the request below runs
        // from day 4 to day 6 and overlaps it on day 4.
        HotelServer.orders.add(Order("o9", "h1", "1", "x", "1", "$first 12:00:00", "$last 12:00:00", 400, 100, HotelServer.BOOKED))
        val intent = Intent().putExtra("type", 2).putExtra("day", 2L).putExtra("startUp", day(4)).putExtra("endUp", day(6))
        val time = Kiosk.open(TimeActivity::class.java, intent)
        time.findViewById<TextView>(R.id.tv_yes).performClick()
        // The refusal is awaited as a toast rather than read at once, and after it no screen may
        // have been started.
        Kiosk.waitFor("the refusal") { Kiosk.toast() != null }
        assertEquals("该时间段房间已被预订", Kiosk.toast())
        assertNull(shadowOf(time).peekNextStartedActivity())
    }

    @Test
    fun serverErrorsAreToldAndThePaymentRetriedSendsTheGuestOnce() {
        HotelServer.failing = true
        val time = Kiosk.open(TimeActivity::class.java, Intent().putExtra("type", 2).putExtra("day", 2L)
            .putExtra("startUp", first).putExtra("endUp", last))
        time.findViewById<TextView>(R.id.tv_yes).performClick()
        Kiosk.waitFor("the error") { Kiosk.toast() != null }
        assertEquals("请求异常", Kiosk.toast())
        assertNull(shadowOf(time).peekNextStartedActivity())
        // PaymentActivity is opened directly, so "2" goes under Hawk's day key and the booking
        // goes into extras; here date carries the last day and endDate the first.
        Hawk.put("day", "2")
        val payment = Kiosk.open(PaymentActivity::class.java, Intent().putExtra("type", 2).putExtra("ff", 500)
            .putExtra("date", "$last 12:00:00").putExtra("endDate", "$first 12:00:00").putExtra("houseId", "h1")
            .putExtra("phone", "13912345678"))
        payment.findViewById<View>(R.id.ll_zfb).performClick()
        // The time screen's error was the first toast, so waiting for a count of two makes sure
        // the toast read next is the payment's own.
        Kiosk.waitFor("the error") { ShadowToast.shownToastCount() == 2 }
        assertEquals("请求异常", Kiosk.toast())
        HotelServer.failing = false
        payment.findViewById<View>(R.id.ll_wx).performClick()
        Kiosk.next(payment, CodeActivity::class.java)
        // The failed attempt left no order behind, and the retry sends the guest once, not twice.
        assertEquals(listOf(guest.number), HotelServer.orders.single().guests.map { it.idNumber })
    }

    @Test
    fun aSecondWalkInGuestIsReadAndBothAreSent() {
        Hawk.put("day", "2")
        val intent = Intent(RuntimeEnvironment.getApplication(), ChangeNumberActivity::class.java).putExtra("type", 2)
            .putExtra("ff", 500).putExtra("date", "$last 12:00:00").putExtra("endDate", "$first 12:00:00")
            .putExtra("houseId", "h1").putExtra("phone", "13912345678")
        val change = Kiosk.open(ChangeNumberActivity::class.java, intent)
        // Adds the friend as a second guest from the guest-count screen; the screen it returns
        // must show a 600 deposit and offer the payment tiles.
        val payment = Kiosk.secondGuest(change, friend)
        assertEquals("600", Kiosk.text(payment, R.id.tv_yj))
        payment.findViewById<View>(R.id.ll_zfb).performClick()
        Kiosk.next(payment, CodeActivity::class.java)
        // The friend's number comes first in the sent guest list, ahead of the card registered in
        // setUp.
        assertEquals(listOf(friend.number, guest.number), HotelServer.orders.single().guests.map { it.idNumber })
    }

    /**
     * Kiosk.day strings are both compared in full and cut by substring(5), so their format is
     * fixed.
     */
    private fun day(offset: Int): String = Kiosk.day(offset)
}
