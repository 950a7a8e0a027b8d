/*
 * Displays a payment QR code built from the "url" extra, along with the amount from "money" and a
 * scan prompt chosen by "type". It then waits on the simple EventBus for a "money" event carrying
 * the payment outcome and closes once that arrives. The bus registration made in onCreate is
 * removed in onDestroy.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oblevik.oil.register.utils.EventBusCarrier
import com.oblevik.oil.register.utils.ZXingUtils
import com.orhanobut.hawk.Hawk
import es.dmoral.toasty.Toasty
import org.simple.eventbus.EventBus
import org.simple.eventbus.Subscriber

class CodeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_code)
        val money = intent.getStringExtra("money")
        // An amount of exactly "0" needs no payment, so it shows the success toast and closes.
        if (money == "0") {
            Toasty.success(this, "认证成功").show()
            finish()
        }
        val url = intent.getStringExtra("url")
        // Type 1, which is also the default, shows the Alipay prompt; any other value shows the
        // WeChat prompt.
        if (1 == intent.getIntExtra("type", 1)) {
            findViewById<TextView>(R.id.tv_tip).text = "请使用支付宝扫描二维码"
        } else {
            findViewById<TextView>(R.id.tv_tip).text = "请使用微信扫描二维码"
        }
        findViewById<TextView>(R.id.tv_je).text = money
        code(url!!)
        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }
    }

    fun code(url: String) {
        // Encodes the url as a 287 by 287 pixel QR image.
        val bitmap: Bitmap = ZXingUtils.createQRImage(url, 287, 287)        // 给二维码图片赋值
        findViewById<ImageView>(R.id.tv_code).setImageBitmap(bitmap)
    }

    @Subscriber
    fun upData(eventBusCarrier: EventBusCarrier) {
        if ("money" == eventBusCarrier.eventType) {
            Log.e("aaa", "money")
            val obj = eventBusCarrier.`object` as String
            if ("true" == obj) {
                Toasty.success(this, "支付成功").show()
            } else {
                Toasty.error(this, "支付失败").show()
            }
            Hawk.put("back", 1)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
