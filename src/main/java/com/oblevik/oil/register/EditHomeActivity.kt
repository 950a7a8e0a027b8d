/*
 * Loads the order tied to a stored ID card and shows its details. It then asks the server whether
 * the stay needs an extra charge or a refund, submits that adjustment and finally shows an invoice
 * QR code. The steps chain through shared fields: onCreate fills id, collectMoney, chaoShi, amount
 * and type. For an extra charge, money lets the user pick a payment method, getEdit submits,
 * dialogShow shows a payment QR, and upData reacts to the "money" event by calling kp. For a
 * refund, the edit button calls getEdit, and kp runs straight after the reply.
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
import android.widget.LinearLayout
import android.widget.TextView

import com.velbevo.android.IDCard
import com.oblevik.oil.register.app.ApiUrl
import com.oblevik.oil.register.http.HttpRequest
import com.oblevik.oil.register.http.data.EditResult
import com.oblevik.oil.register.http.data.OrderList
import com.oblevik.oil.register.http.dateq.ConsumptionInfoQ
import com.oblevik.oil.register.http.dateq.EditQ
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.utils.EventBusCarrier
import com.oblevik.oil.register.utils.ZXingUtils
import com.orhanobut.hawk.Hawk

import es.dmoral.toasty.Toasty

import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditHomeActivity : Activity() {
    /**
     * "1" means an extra charge is to be collected and "2" means a refund, as set from the timeout
     * check in onCreate.
     */
    var type = "1"
    var id = ""
    var paymentMethod = "ali"
    var amount: Long = 0
    var dialog: Dialog? = null
    /**
     * Holds the timeout fee, while collectMoney holds the order's house charge. kp adds both with
     * !!, so both must be set by onCreate before any path reaches kp.
     */
    var chaoShi: Long? = null
    var collectMoney: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_edit_home)
        val idCard = Hawk.get<IDCard>("id_info_one")

        val retrofit = RetrofitB.create(Retrofit::class.java)

        // Looks up orders by the ID card number and the id saved in Hawk. An empty result or a
        // null result closes the screen after an error toast.
        retrofit.subscribeList(idCard.idNum, Hawk.get("id"), "2").enqueue(object : Callback<OrderList> {
            override fun onResponse(call: Call<OrderList>, response: Response<OrderList>) {
                // An error status has no body: the order can't be shown.
                val result = response.body() ?: return run {
                    Toasty.error(this@EditHomeActivity, "请求异常").show()
                    finish()
                }
                if (result.result != null) {
                    if (!result.result.isEmpty()) {
                        // Only the first returned order is shown and edited.
                        val order = result.result[0]
                        findViewById<TextView>(R.id.tv_fx).text = order.modalIdDictText
                        findViewById<TextView>(R.id.tv_fjh).text = order.houseNumber
                        findViewById<TextView>(R.id.tv_ldrq).text = order.departureTime
                        findViewById<TextView>(R.id.tv_sjh).text = order.memberMobile
                        findViewById<TextView>(R.id.tv_rs).text = order.guestQuantity
                        findViewById<TextView>(R.id.tv_hjfy).text = order.collectMoney
                        findViewById<TextView>(R.id.tv_ffs).text = order.houseCharge.toString()
                        findViewById<TextView>(R.id.tv_yjs).text = order.deposit


                        id = order.id
                        // Set before the async timeout check, so it is ready for kp whichever
                        // branch follows.
                        collectMoney = order.houseCharge
                        HttpRequest.executeAsync {
                            // The timeout check for this order decides the mode. Its fee is shown
                            // and kept in chaoShi.
                            val responses = it.verificationTimeout(order.id)
                            findViewById<TextView>(R.id.tv_csf).text = responses.result.timeoutFee.toString()
                            chaoShi = responses.result.timeoutFee
                            // For example, additionalRevenue 30 gives type "1" with amount 30 and
                            // shows the payment chooser. A value of 0 gives type "2", takes amount
                            // from refundment and reveals the edit button instead.
                            if (responses.result.additionalRevenue > 0) {
                                findViewById<TextView>(R.id.tv_money_tips).text = "补费："
                                amount = responses.result.additionalRevenue
                                findViewById<TextView>(R.id.tv_rz).text = amount.toString()
                                type = "1"
                                money()

                            } else {
                                findViewById<TextView>(R.id.tv_money_tips).text = "退费："
                                amount = responses.result.refundment
                                findViewById<TextView>(R.id.tv_rz).text = amount.toString()
                                type = "2"
                                findViewById<TextView>(R.id.tv_edit).visibility = View.VISIBLE

                            }

                        }
                    } else {
                        Toasty.error(this@EditHomeActivity,"没有找到订单").show()
                        finish()
                    }

                } else {
                    Toasty.error(this@EditHomeActivity,"没有找到订单").show()
                    finish()
                }
            }

            // On a network failure the message is only logged, so the screen stays open without
            // order data.
            override fun onFailure(call: Call<OrderList>, t: Throwable) {
                t.message?.let { Log.e("aaa", it) }


            }
        })
        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }


        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            getEdit()
        }

    }

    /**
     * Sends amount, type and paymentMethod for the current order id. In refund mode paymentMethod
     * keeps its default "ali", because only money changes it.
     */
    fun getEdit() {
        val edit = ConsumptionInfoQ(
                amount,
                type,
                "3",
                paymentMethod
        )
        val editQ = EditQ(
                edit, id
        )
        RetrofitB.create(Retrofit::class.java).editHome(editQ).enqueue(object : Callback<EditResult> {
            override fun onResponse(call: Call<EditResult>, response: Response<EditResult>) {
                val responses = response.body() ?: return Toasty.error(this@EditHomeActivity, "请求异常").show()
                if (responses.code == 200) {
                    // For a charge, the server result is used as the text of the payment QR code.
                    // For a refund, no payment step follows and the invoice QR is shown at once.
                    if ("1" == type) {
                        dialogShow(responses.result, paymentMethod)
                    } else {
                        runOnUiThread {
                            kp()
                        }

                    }
                } else {
                    Toasty.error(this@EditHomeActivity, responses.message).show()
                }

            }

            override fun onFailure(call: Call<EditResult>, t: Throwable) {
                Toasty.error(this@EditHomeActivity, "请求异常，请检查网络").show()
            }
        })

    }

    /**
     * Shows the payment chooser. Each option records its method and hides the panel before
     * submitting through getEdit.
     */
    fun money() {
        findViewById<LinearLayout>(R.id.ll_zhifu).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_zfb).setOnClickListener {
            paymentMethod = "ali"
            findViewById<LinearLayout>(R.id.ll_zhifu).visibility = View.GONE
            getEdit()
        }
        findViewById<LinearLayout>(R.id.ll_wx).setOnClickListener {
            paymentMethod = "weChat"
            findViewById<LinearLayout>(R.id.ll_zhifu).visibility = View.GONE
            getEdit()

        }


    }


    /**
     * Hides the edit button and shows the invoice QR code.
     */
    fun kp() {
        findViewById<TextView>(R.id.tv_edit).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_kp_show).visibility = View.VISIBLE
        // The invoice amount is the house charge plus the timeout fee, not the adjustment amount.
        // For example, collectMoney 180 and chaoShi 20 put amount=200 in the URL.
        val url = ApiUrl.url + "invoice/html/add?orderId=" + id + "&amount=" + (chaoShi!! + collectMoney!!)
        findViewById<ImageView>(R.id.image_kp).setImageBitmap(ZXingUtils.createQRImage(url, 250, 250))
    }

    /**
     * Here type is the payment method passed in, which shadows the type field. It only picks the
     * hint text under the QR code.
     */
    fun dialogShow(url: String, type: String) {
        val viewpay = View.inflate(this, R.layout.dialog_edit, null)
        val dialog = Dialog(this)
        val closepay = viewpay.findViewById<ImageView>(R.id.iv_close)
        val pay_image = viewpay.findViewById<ImageView>(R.id.image)
        val tv_tips = viewpay.findViewById<TextView>(R.id.tv_tips)
        if ("ali" == type) {
            tv_tips.text = "(使用支付宝扫一扫)"
        } else {
            tv_tips.text = "(使用微信扫一扫)"
        }

        pay_image.setImageBitmap(ZXingUtils.createQRImage(url, 250, 250))
        // The dialog content has a fixed 350×430 size, and the window is shifted 300 along x from
        // its centred position.
        val params = ViewGroup.LayoutParams(350, 430)
        closepay.setOnClickListener { dialog.dismiss() }
        dialog.addContentView(viewpay, params)
        val windows = dialog.window
        val lp = windows!!.attributes
        lp.x = 300 //设置x坐标
        windows.attributes = lp
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.show()
        // Kept in the field so that upData can dismiss it once the payment result arrives.
        this.dialog = dialog


    }


    /**
     * Handles "money" events posted on the bus. "true" closes the payment dialog and shows the
     * invoice QR, and any other value shows an error toast. dialog!! needs dialogShow to have run
     * first.
     */
    @Subscriber
    fun upData(eventBusCarrier: EventBusCarrier) {
        when (eventBusCarrier.eventType) {
            "money" -> {
                val data = eventBusCarrier.`object` as String
                if ("true" == data) {
                    runOnUiThread {
                        if (dialog!!.isShowing) {
                            dialog!!.dismiss()
                        }
                        kp()

                    }


                } else {
                    Toasty.error(this, "支付失败").show()
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so that events are no longer delivered to this
        // activity after it is destroyed.
        EventBus.getDefault().unregister(this)
    }
}
