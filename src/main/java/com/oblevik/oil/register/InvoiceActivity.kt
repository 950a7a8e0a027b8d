/*
 * Lists the invoice orders for the ID card stored in Hawk under "id_info_one" and turns a chosen
 * order into a QR code. onCreate registers with EventBus, reads the stored IDCard and requests
 * invoice info through the Retrofit service; the response fills a count label and a RecyclerView
 * backed by MyInvoiceAdapter. When an EventBusCarrier of type "invoice" arrives, upData builds an
 * add-invoice URL from the order and showInvoiceCode shows it as a QR image in a dialog. The
 * register call in onCreate is paired with unregister in onDestroy.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.velbevo.android.IDCard
import com.oblevik.oil.register.app.ApiUrl
import com.oblevik.oil.register.http.data.InvoiceInfo
import com.oblevik.oil.register.http.data.InvoiceResutlnfo
import com.oblevik.oil.register.http.dateq.Invoice
import com.oblevik.oil.register.http.view.MyInvoiceAdapter
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.utils.EventBusCarrier
import com.oblevik.oil.register.utils.ZXingUtils
import com.orhanobut.hawk.Hawk
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_invoice.*
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvoiceActivity: Activity() {
    val retrofit = RetrofitB.create(Retrofit::class.java)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        EventBus.getDefault().register(this)
        // A stored IDCard is required at this point, since the Invoice request below is built from
        // its idNum.
        val id = Hawk.get<IDCard>("id_info_one")
        ll_back.setOnClickListener {
            finish()
        }
        val invoice = Invoice(id.idNum)
        retrofit.getInvoiceInfo(invoice).enqueue(object : Callback<InvoiceInfo> {

            // Network failures are only logged, so the list simply stays empty.
            override fun onFailure(call: Call<InvoiceInfo>, t: Throwable) {
                t.message?.let { Log.e("aaa", it) }
            }

            override fun onResponse(call: Call<InvoiceInfo>, response: Response<InvoiceInfo>) {
                // A missing body shows a fixed error toast and stops; a body with a null result
                // shows the server's own message instead.
                val body = response.body() ?: return Toasty.error(this@InvoiceActivity, "请求异常").show()
                if (body.result == null) return Toasty.error(this@InvoiceActivity, body.message).show()
                // The label shows how many records came back, for example 3 records gives a count
                // of 3.
                tv_num.text = "订单 （" + body.result.size + "）"
                val invoiceAdapter = MyInvoiceAdapter(this@InvoiceActivity, body.result)
                rv_list.layoutManager = LinearLayoutManager(this@InvoiceActivity)
                rv_list.adapter = invoiceAdapter
            }
        })
    }

    @Subscriber
    fun upData(eventBusCarrier: EventBusCarrier) {
        // Other event types are ignored, and for "invoice" the payload must be an
        // InvoiceResutlnfo, since the cast throws otherwise.
        if ("invoice" == eventBusCarrier.eventType) {
            val obj = eventBusCarrier.`object` as InvoiceResutlnfo
            // With id 12 and collectMoney 50 the QR content becomes ApiUrl.url followed by
            // "invoice/html/add?orderId=12&amount=50".
            showInvoiceCode(ApiUrl.url + "invoice/html/add?orderId=" + obj.id + "&amount=" +obj.collectMoney)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun showInvoiceCode(url: String) {
        val contentView = View.inflate(this@InvoiceActivity, R.layout.dialog_invoice, null)
        val dialog = Dialog(this@InvoiceActivity)
        val ivClose = contentView.findViewById<ImageView>(R.id.iv_close)
        val iv = contentView.findViewById<ImageView>(R.id.image)
        // The QR bitmap is generated at 250x250 and placed in a content area laid out at 350x350.
        val bitmap = ZXingUtils.createQRImage(url, 250, 250)
        iv.setImageBitmap(bitmap)
        val params = ViewGroup.LayoutParams(350,350)
        ivClose.setOnClickListener { dialog.dismiss() }
        dialog.addContentView(contentView, params)
        val window = dialog.window
        val lp = window!!.attributes
        // lp.x shifts the window horizontally from the position given by its gravity, which is set
        // to CENTER further down.
        lp.x = 300


        window.attributes = lp
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // Touches outside the dialog do not close it; the close icon calls dismiss.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.show()
    }


}
