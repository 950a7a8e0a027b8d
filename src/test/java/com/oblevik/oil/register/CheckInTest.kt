/*
 * Drives check-in end to end under Robolectric against HotelServer, with the card reader and
 * camera fed through IdCard and Kiosk. Each test starts from setUp, which resets the kiosk, puts
 * house 808 on the board and books order o1 for the guest. The tests then move from screen to
 * screen with next, which waits for the started intent and opens that screen. Assertions check
 * both what the screens show and what the order object holds afterwards; the test keeps the same
 * object it added to HotelServer.orders, so it sees the server's changes directly.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevik.oil.register.http.data.Result
import com.orhanobut.hawk.Hawk
import com.velbevo.android.IDCard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import server.HotelServer
import server.Order

@RunWith(RobolectricTestRunner::class)
class CheckInTest {
    /**
     * Card sex 1 and photo seed 3; the booked order is made out to this card's number and name.
     */
    private val guest = IdCard("张三", "1", "01", "19900101", "北京市东城区1号", "110101199001011234", IdCard.photo(3))
    /**
     * A second card with sex 2 and another photo seed, read only as the added guest.
     */
    private val friend = IdCard("李梅", "2", "10", "19920202", "北京市西城区2号", "110102199202021238", IdCard.photo(5))
    /**
     * Built anew in setUp, so no test sees another test's status changes, guests or consumptions.
     */
    private lateinit var order: Order

    @Before
    fun setUp() {
        // Kiosk.start resets the server, Hawk and the serial ports; house then puts house h1,
        // number 808, on the board, and the order below refers to h1.
        Kiosk.start()
        Kiosk.house()
        // Amounts 400 and 100 with status BOOKED; the check-in test expects a total of 500 and a
        // payment of 100 from them.
        order = Order("o1", "h1", guest.number, guest.name, "13812345678", "2026-12-20 12:00:00",
            "2026-12-22 12:00:00", 400, 100, HotelServer.BOOKED)
        HotelServer.orders.add(order)
    }

    @Test
    fun bookedGuestChecksInAndGetsThePaymentQr() {
        // Type 1 with key id_info_one: the first guest's card is read, stored under that key, and
        // leads to the face screen.
        val face = readCard(1, guest, "id_info_one")
        // A frame from another photo seed must fail the match and leave no photo stored.
        Kiosk.look(face, Kiosk.frame(IdCard.photo(9)))
        assertEquals("人证不符，请正对摄像头", Kiosk.text(face, R.id.tv_tips))
        assertNull(Hawk.get<String>("id_info_one_photo"))
        // The card's own photo matches, and the face photo is then stored.
        Kiosk.look(face, Kiosk.frame(guest.photo))
        assertTrue(Hawk.get<String>("id_info_one_photo").isNotEmpty())
        val list = face.findViewById<RecyclerView>(R.id.rv_list)
        // The list fills asynchronously, so wait until the adapter has items and rows are laid out
        // before clicking the first.
        Kiosk.waitFor("the orders") { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        list.getChildAt(0).performClick()
        val phone = next(face, PhoneActivity::class.java)
        // The phone screen starts with the booked mobile and the house number set by Kiosk.house.
        assertEquals("13812345678", Kiosk.text(phone, R.id.tv_phone))
        assertEquals("808", Kiosk.text(phone, R.id.tv_fjh))
        // Eleven deletes clear the 11-digit booked number.
        repeat(11) { phone.findViewById<android.view.View>(R.id.del).performClick() }
        for (key in listOf(R.id.one, R.id.two, R.id.three)) phone.findViewById<TextView>(key).performClick()
        phone.findViewById<TextView>(R.id.sub).performClick()
        // Three digits are rejected with a toast, and no screen is started.
        assertEquals("请输入正确的手机号码", Kiosk.toast())
        assertNull(shadowOf(phone).peekNextStartedActivity())
        for (key in listOf(R.id.eight, R.id.seven, R.id.six, R.id.five, R.id.four, R.id.three, R.id.two, R.id.one)) {
            phone.findViewById<TextView>(key).performClick()
        }
        // Eight more digits make 11, but a number starting 12 is still rejected.
        assertEquals("12387654321", Kiosk.text(phone, R.id.tv_phone))
        phone.findViewById<TextView>(R.id.sub).performClick()
        assertEquals("请输入正确的手机号码", Kiosk.toast())
        // Clear again and key in a valid number through KEYS.
        repeat(11) { phone.findViewById<android.view.View>(R.id.del).performClick() }
        "13912345678".forEach { phone.findViewById<TextView>(KEYS.getValue(it)).performClick() }
        phone.findViewById<TextView>(R.id.sub).performClick()
        // Only the valid number moves on to the change screen.
        val change = next(phone, ChangeNumberActivity::class.java)
        // 500 is the order's 400 plus its 100.
        assertEquals("500", Kiosk.text(change, R.id.tv_hjfy))
        change.findViewById<TextView>(R.id.tv_sub).performClick()
        val payment = next(change, PaymentActivity::class.java)
        payment.findViewById<android.view.View>(R.id.ll_zfb).performClick()
        val code = next(payment, CodeActivity::class.java)
        assertEquals("请使用支付宝扫描二维码", Kiosk.text(code, R.id.tv_tip))
        // The amount to pay is 100, the order's second amount, not the 500 total.
        assertEquals("100", Kiosk.text(code, R.id.tv_je))
        // By the time the QR screen shows, the server has checked the guest in: status STAYING,
        // the card's number recorded, and one checkIn consumption of 100 by ali.
        assertEquals(HotelServer.STAYING, order.orderStatus)
        assertEquals(listOf(guest.number), order.guests.map { it.idNumber })
        assertEquals(Triple("checkIn", 100L, "ali"), order.consumptions.single())
        // The QR text carries the order id and the amount.
        assertTrue(qr(code.findViewById(R.id.tv_code)).contains("orderId=o1&amount=100"))
    }

    @Test
    fun aSecondGuestIsReadAndSentFirst() {
        // The first guest is put straight into Hawk, skipping its card read and face check.
        Kiosk.guest(guest)
        // A JSON round trip through Gson turns the server's result object into the app's Result
        // type.
        val result = com.google.gson.Gson().fromJson(com.google.gson.Gson().toJson(HotelServer.result(order)), Result::class.java)
        // Type 1 with the order's result opens the change screen as the check-in flow would.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChangeNumberActivity::class.java)
            .putExtra("type", 1).putExtra("result", result)
        val change = Kiosk.open(ChangeNumberActivity::class.java, intent)
        // secondGuest picks two guests, reads the friend's card and face, and gives the payment
        // screen.
        val payment = Kiosk.secondGuest(change, friend)
        // With a second guest the payment screen is opened with type 6.
        assertEquals(6, payment.intent.getIntExtra("type", 0))
        // The second card is stored under id_info_two; trim removes the padding the card packet
        // adds to the name.
        assertEquals(friend.name, Hawk.get<IDCard>("id_info_two").idName.trim())
        assertTrue(Hawk.get<String>("id_info_two_photo").isNotEmpty())
        payment.findViewById<android.view.View>(R.id.ll_wx).performClick()
        val code = next(payment, CodeActivity::class.java)
        assertEquals("请使用微信扫描二维码", Kiosk.text(code, R.id.tv_tip))
        // The second guest is sent ahead of the first.
        assertEquals(listOf(friend.number, guest.number), order.guests.map { it.idNumber })
        // Card sex 2 is sent as 0, and card sex 1 as 1.
        assertEquals("0", order.guests[0].sex)
        assertEquals("1", order.guests[1].sex)
    }

    @Test
    fun theReaderReadsAgainWhenTheGuestComesBackToTheScreen() {
        // No card on the reader when the screen first starts, so nothing can be read before the
        // pause.
        IdCard.onReader(null)
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadIcActivity::class.java).putExtra("type", 1)
        val controller = Robolectric.buildActivity(ReadIcActivity::class.java, intent).setup()
        // Pause and stop send the screen to the background.
        controller.pause().stop()
        // Time passes while the screen is stopped, before it comes back.
        Thread.sleep(2500)
        controller.restart().start().resume()
        // The card is put down only after the resume, so a read can come only from the screen once
        // it is back.
        IdCard.onReader(guest)
        Kiosk.waitFor("the card") { shadowOf(controller.get()).peekNextStartedActivity() != null }
        // A successful read opens the face screen.
        assertEquals(FaceActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // Built directly rather than with Kiosk.open, so the test tears the screen down itself.
        controller.pause().stop().destroy()
    }

    @Test
    fun aRefusedCheckInShowsTheServersMessage() {
        // A staying order makes the server refuse the check-in.
        order.orderStatus = HotelServer.STAYING
        Kiosk.guest(guest)
        val result = com.google.gson.Gson().fromJson(com.google.gson.Gson().toJson(HotelServer.result(order)), Result::class.java)
        // The payment screen gets only the result, with no type extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java).putExtra("result", result)
        val payment = Kiosk.open(PaymentActivity::class.java, intent)
        payment.findViewById<android.view.View>(R.id.ll_zfb).performClick()
        // The refusal arrives asynchronously as a toast with the server's message, and no QR
        // screen follows.
        Kiosk.waitFor("the refusal") { Kiosk.toast() != null }
        assertEquals("订单不存在或已入住", Kiosk.toast())
        assertNull(shadowOf(payment).peekNextStartedActivity())
    }

    /** Starts the card reader with the card on it; gives the face screen it opens. */
    private fun readCard(type: Int, card: IdCard, key: String): FaceActivity {
        // The responder is set before the read screen opens, so the card is already there for any
        // read.
        IdCard.onReader(card)
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadIcActivity::class.java).putExtra("type", type)
        val read = Kiosk.open(ReadIcActivity::class.java, intent)
        val face = next(read, FaceActivity::class.java)
        // The packet pads the name to 15 characters, hence the trim; sex is stored as text, 男 for
        // card sex 1 and 女 for anything else.
        val stored = Hawk.get<IDCard>(key)
        assertEquals(card.name, stored.idName.trim())
        assertEquals(if (card.sex == "1") "男" else "女", stored.idSex)
        assertEquals(card.number, stored.idNum)
        return face
    }

    /**
     * Fails through Kiosk.next's assertion if the next started screen is of another class.
     */
    private fun <T : Activity> next(activity: Activity, type: Class<T>): T = Kiosk.next(activity, type)

    /**
     * Casts the drawable to BitmapDrawable and decodes it with ZXing; any other drawable throws.
     */
    private fun qr(view: ImageView): String = Kiosk.qr(view)

    companion object {
        // Maps each digit to its keypad button; getValue throws for any other character, so only
        // digit strings can be keyed.
        val KEYS = mapOf('0' to R.id.zero, '1' to R.id.one, '2' to R.id.two, '3' to R.id.three, '4' to R.id.four,
            '5' to R.id.five, '6' to R.id.six, '7' to R.id.seven, '8' to R.id.eight, '9' to R.id.nine)
    }
}
