/*
 * Walks a staying guest through a renewal. The path goes card read, face match, phone lookup, date
 * choice, price, and then payment QR. The test then checks the order that HotelServer holds. setUp
 * adds one STAYING order, s1 for house h1, from yesterday noon to noon two days ahead. The other
 * tests cover a guest with no open stay, a server error, and a second guest who renews together
 * with the first.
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
import org.robolectric.Shadows.shadowOf

import server.HotelServer
import server.Order

@RunWith(RobolectricTestRunner::class)
class RenewalTest {
    private val guest = IdCard("孙七", "1", "01", "19800808", "广州市1号", "440101198008081234", IdCard.photo(7))
    private lateinit var stay: Order

    @Before
    fun setUp() {
        Kiosk.start()
        Kiosk.house()
        // The order starts with a house charge of 600. Its departure is day(2), which the renewal
        // moves to day(4).
        stay = Order("s1", "h1", guest.number, guest.name, "13712345678", "${day(-1)} 12:00:00", "${day(2)} 12:00:00",
            600, 100, HotelServer.STAYING)
        HotelServer.orders.add(stay)
    }

    @Test
    fun stayingGuestRenewsFromTheDepartureDay() {
        IdCard.onReader(guest)
        // Type 3 takes the card-reader screen on to the face check and then the phone screen.
        val face = Kiosk.next(Kiosk.open(ReadIcActivity::class.java, Intent().putExtra("type", 3)), FaceActivity::class.java)
        Kiosk.look(face, Kiosk.frame(guest.photo))
        val phone = Kiosk.next(face, PhoneActivity::class.java)
        // The stay is looked up in the background. Once the phone shows, the order id s1 is stored
        // under "xzid".
        Kiosk.waitFor("the stay") { Kiosk.text(phone, R.id.tv_phone).isNotEmpty() }
        assertEquals("13712345678", Kiosk.text(phone, R.id.tv_phone))
        assertEquals("s1", Hawk.get<String>("xzid"))
        phone.findViewById<TextView>(R.id.sub).performClick()
        val dates = Kiosk.next(phone, DateChangeActivity::class.java)
        assertEquals("续住", Kiosk.text(dates, R.id.tv_title))
        val calendar = dates.findViewById<CalendarList>(R.id.calendarList)
        // The calendar cells are found by their date tag. Picking day(1) and then day(4) must
        // still count 2 nights: from the day(2) departure to day(4), not 3 from day(1).
        calendar.findViewWithTag<View>(day(1)).performClick()
        calendar.findViewWithTag<View>(day(4)).performClick()
        dates.findViewById<TextView>(R.id.tv_yes).performClick()
        val time = Kiosk.next(dates, TimeActivity::class.java)
        assertEquals("2", Kiosk.text(time, R.id.tv_wan))
        time.findViewById<TextView>(R.id.tv_yes).performClick()
        val change = Kiosk.next(time, ChangeNumberActivity::class.java)
        // The expected values are fee 400, deposit 0 and total 400. An already-staying guest pays
        // no new deposit.
        assertEquals(listOf("400", "0", "400"), listOf(R.id.tv_ff, R.id.tv_yj, R.id.tv_hjfy).map { Kiosk.text(change, it) })
        change.findViewById<TextView>(R.id.tv_sub).performClick()
        val payment = Kiosk.next(change, PaymentActivity::class.java)
        // The ll_zfb choice is what records the payment as "ali" in the order's consumption.
        payment.findViewById<View>(R.id.ll_zfb).performClick()
        val code = Kiosk.next(payment, CodeActivity::class.java)
        assertEquals("400", Kiosk.text(code, R.id.tv_je))
        assertTrue(Kiosk.qr(code.findViewById(R.id.tv_code)).contains("orderId=s1&amount=400"))
        // The order must now run to day(4), with house charge 600 + 400 = 1000 and a single
        // "houseStay" consumption of 400.
        assertEquals("${day(4)} 12:00:00", stay.departureTime)
        assertEquals(1000L, stay.houseCharge)
        assertEquals(Triple("houseStay", 400L, "ali"), stay.consumptions.single())
    }

    @Test
    fun aGuestWithNoStayIsToldAndLeaves() {
        // A checked-out order means no stay is found, so the phone screen toasts and closes.
        stay.orderStatus = HotelServer.CHECKED_OUT
        Kiosk.guest(guest)
        // PhoneActivity is opened directly with type 3, skipping the card and face screens.
        val phone = Kiosk.open(PhoneActivity::class.java, Intent().putExtra("type", 3))
        Kiosk.waitFor("the answer") { phone.isFinishing }
        assertEquals("没有找到订单", Kiosk.toast())
    }

    @Test
    fun aServerErrorIsToldAndTheScreenCloses() {
        Kiosk.guest(guest)
        // With the server failing, the screen must show the request-error toast and close.
        HotelServer.failing = true
        val phone = Kiosk.open(PhoneActivity::class.java, Intent().putExtra("type", 3))
        Kiosk.waitFor("the answer") { phone.isFinishing }
        assertEquals("请求异常", Kiosk.toast())
    }

    @Test
    fun aSecondGuestRenewsWithTheFirst() {
        val friend = IdCard("周八", "2", "01", "19810909", "广州市2号", "440101198109091248", IdCard.photo(8))
        Kiosk.guest(guest)
        // These are the Hawk values that the earlier screens would have left: order s1 and 2
        // nights.
        Hawk.put("xzid", "s1")
        Hawk.put("day", "2")
        val intent = Intent().putExtra("type", 3).putExtra("ff", 400).putExtra("date", "${day(4)} 12:00:00")
            .putExtra("sdate", "${day(2)} 12:00:00").putExtra("houseId", "h1").putExtra("phone", "13712345678")
        val change = Kiosk.open(ChangeNumberActivity::class.java, intent)
        val payment = Kiosk.secondGuest(change, friend)
        // Adding a second guest must lead to a payment screen of type 8. Paying there still moves
        // the order to day(4), and nothing else is started from that screen.
        assertEquals(8, payment.intent.getIntExtra("type", 0))
        payment.findViewById<View>(R.id.ll_wx).performClick()
        Kiosk.next(payment, CodeActivity::class.java)
        assertEquals("${day(4)} 12:00:00", stay.departureTime)
        assertNull(shadowOf(payment).peekNextStartedActivity())
    }

    private fun day(offset: Int): String = Kiosk.day(offset)
}
