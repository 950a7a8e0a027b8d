/*
 * Runs the check-out and invoice screens against HotelServer, starting each test from a reset
 * kiosk with house h1 and adding the guest's orders itself. face reads the guest's card and passes
 * the face check for a screen type, after which Kiosk.next opens the screen it leads to. Other
 * tests store the guest in Hawk with Kiosk.guest and open the screen directly. The tests compare
 * the shown fees and the decoded QR texts with the orders' amounts, then check the server's order.
 */
package com.oblevik.oil.register

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevik.oil.register.app.ApiUrl
import com.oblevik.oil.register.utils.EventBusCarrier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import org.simple.eventbus.EventBus

import java.text.SimpleDateFormat
import java.util.Locale

import server.HotelServer
import server.Order

@RunWith(RobolectricTestRunner::class)
class CheckOutTest {
    /**
     * Card sex 1 and photo seed 2; every order in these tests is made out to its number.
     */
    private val guest = IdCard("吴九", "1", "01", "19790101", "深圳市1号", "440301197901011234", IdCard.photo(2))
    /**
     * The server's date format, used here to place a departure in the past.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    @Before
    fun setUp() {
        Kiosk.start()
        Kiosk.house()
    }

    @Test
    fun guestPicksAnInvoiceAndGetsItsQr() {
        // A checked-out and a staying order for the same guest, both listed for invoicing.
        HotelServer.orders.add(Order("o1", "h1", guest.number, guest.name, "1", "2026-11-01 12:00:00", "2026-11-03 12:00:00",
            300, 100, HotelServer.CHECKED_OUT))
        HotelServer.orders.add(Order("o2", "h1", guest.number, guest.name, "1", "2026-11-05 12:00:00", "2026-11-06 12:00:00",
            150, 100, HotelServer.STAYING))
        // Type 4 leads from the face screen to the invoices.
        val invoice = Kiosk.next(face(4), InvoiceActivity::class.java)
        Kiosk.waitFor("the invoices") { Kiosk.text(invoice, R.id.tv_num).isNotEmpty() }
        assertEquals("订单 （2）", Kiosk.text(invoice, R.id.tv_num))
        val list = invoice.findViewById<RecyclerView>(R.id.rv_list)
        // Wait until both rows are laid out before clicking the second.
        Kiosk.waitFor("the rows") { list.childCount == 2 }
        list.getChildAt(1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The second row is o2, and its invoice amount of 250 is its 150 plus 100.
        assertEquals("${ApiUrl.url}invoice/html/add?orderId=o2&amount=250", Kiosk.qr(dialog.findViewById(R.id.image)))
        // The close button dismisses the dialog.
        dialog.findViewById<ImageView>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun lateGuestPaysTheExtraChargeThenGetsTheInvoice() {
        // Departure 150 minutes ago, so the stay is two and a half hours over.
        val departure = time.format(System.currentTimeMillis() - 150 * 60_000)
        val stay = Order("s1", "h1", guest.number, guest.name, "1", "2026-12-01 12:00:00", departure, 300, 50, HotelServer.STAYING)
        HotelServer.orders.add(stay)
        // Type 5 leads to the check-out screen.
        val edit = Kiosk.next(face(5), EditHomeActivity::class.java)
        Kiosk.waitFor("the timeout fee") { Kiosk.text(edit, R.id.tv_rz).isNotEmpty() }
        // Overtime fee 60; with the order's 50 held back, 10 is left to pay.
        assertEquals(listOf("60", "补费：", "10"), listOf(R.id.tv_csf, R.id.tv_money_tips, R.id.tv_rz).map { Kiosk.text(edit, it) })
        assertEquals(View.VISIBLE, edit.findViewById<LinearLayout>(R.id.ll_zhifu).visibility)
        edit.findViewById<LinearLayout>(R.id.ll_zfb).performClick()
        Kiosk.waitFor("the payment QR") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("(使用支付宝扫一扫)", dialog.findViewById<TextView>(R.id.tv_tips).text.toString())
        // The QR asks for the 10 by ali, and by then the server already has the order checked out.
        assertTrue(Kiosk.qr(dialog.findViewById(R.id.image)).contains("orderId=s1&amount=10&method=ali"))
        assertEquals(HotelServer.CHECKED_OUT, stay.orderStatus)
        // A money event carrying true stands for the confirmed payment: it closes the QR dialog
        // and shows the invoice.
        EventBus.getDefault().post(EventBusCarrier().apply { eventType = "money"; `object` = "true" })
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, edit.findViewById<LinearLayout>(R.id.ll_kp_show).visibility)
        // The invoice covers 300 plus the 60 overtime fee, 360.
        assertEquals("${ApiUrl.url}invoice/html/add?orderId=s1&amount=360", Kiosk.qr(edit.findViewById(R.id.image_kp)))
    }

    @Test
    fun earlyGuestIsRefundedAndGetsTheInvoice() {
        // Departure tomorrow, so there is no overtime.
        val stay = Order("s2", "h1", guest.number, guest.name, "1", "2026-12-01 12:00:00", "${Kiosk.day(1)} 12:00:00",
            300, 100, HotelServer.STAYING)
        HotelServer.orders.add(stay)
        // Stored directly in Hawk, skipping the card read and face check.
        Kiosk.guest(guest)
        val edit = Kiosk.open(EditHomeActivity::class.java)
        Kiosk.waitFor("the refund") { Kiosk.text(edit, R.id.tv_rz).isNotEmpty() }
        // No fee, so the 100 held is refunded.
        assertEquals(listOf("0", "退费：", "100"), listOf(R.id.tv_csf, R.id.tv_money_tips, R.id.tv_rz).map { Kiosk.text(edit, it) })
        // Confirming check-out shows the invoice QR once the server answers.
        edit.findViewById<TextView>(R.id.tv_edit).performClick()
        Kiosk.waitFor("the invoice QR") { edit.findViewById<LinearLayout>(R.id.ll_kp_show).visibility == View.VISIBLE }
        // The invoice is 300, the stay's amount without the refunded 100.
        assertEquals("${ApiUrl.url}invoice/html/add?orderId=s2&amount=300", Kiosk.qr(edit.findViewById(R.id.image_kp)))
        // Exactly one refund consumption of 100 by ali.
        assertEquals(Triple("refund", 100L, "ali"), stay.consumptions.single())
    }

    @Test
    fun aGuestWhoseIdEndsInXFindsTheStay() {
        // A number whose last character is X; the lookup must still find the stay.
        val guest = IdCard("郑十一", "1", "01", "19800101", "深圳市2号", "44030119800101123X", IdCard.photo(3))
        HotelServer.orders.add(Order("s3", "h1", guest.number, guest.name, "1", "2026-12-01 12:00:00", "${Kiosk.day(1)} 12:00:00",
            300, 100, HotelServer.STAYING))
        Kiosk.guest(guest)
        val edit = Kiosk.open(EditHomeActivity::class.java)
        Kiosk.waitFor("the refund") { Kiosk.text(edit, R.id.tv_rz).isNotEmpty() }
        // The same refund of 100 as for an all-digit number.
        assertEquals("100", Kiosk.text(edit, R.id.tv_rz))
    }

    @Test
    fun aServerErrorIsToldOnTheCheckOutAndTheInvoices() {
        Kiosk.guest(guest)
        // Every server call fails from here on.
        HotelServer.failing = true
        val edit = Kiosk.open(EditHomeActivity::class.java)
        // The check-out screen toasts the error and finishes.
        Kiosk.waitFor("the answer") { edit.isFinishing }
        assertEquals("请求异常", Kiosk.toast())
        val invoice = Kiosk.open(InvoiceActivity::class.java)
        // Shown toasts reach 2 once the invoice screen has reported its error too.
        Kiosk.waitFor("the answer") { ShadowToast.shownToastCount() == 2 }
        assertEquals("请求异常", Kiosk.toast())
        // No order count is shown.
        assertEquals("", Kiosk.text(invoice, R.id.tv_num))
    }

    @Test
    fun aGuestWithNoStayIsToldAndLeaves() {
        Kiosk.guest(guest)
        val edit = Kiosk.open(EditHomeActivity::class.java)
        // With no order for the guest, the screen toasts that and finishes.
        Kiosk.waitFor("the answer") { edit.isFinishing }
        assertEquals("没有找到订单", Kiosk.toast())
    }

    /** The guest's card read and face checked for the type; gives the face screen. */
    private fun face(type: Int): FaceActivity {
        // The card goes on the reader before the read screen opens.
        IdCard.onReader(guest)
        // The intent only needs the type extra; Kiosk.open builds the screen of the given class
        // with it.
        val face = Kiosk.next(Kiosk.open(ReadIcActivity::class.java, Intent().putExtra("type", type)), FaceActivity::class.java)
        // The card's own photo passes the face check.
        Kiosk.look(face, Kiosk.frame(guest.photo))
        return face
    }
}
