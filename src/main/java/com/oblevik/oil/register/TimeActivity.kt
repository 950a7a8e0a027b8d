/*
 * Shows a stay period passed in by intent (day count, start and end text) and, when the confirm
 * view is tapped, asks the server to verify that period and price it for the house id stored in
 * Hawk. The "type" extra read in onCreate decides two things: whether a "phone" extra is required,
 * and which screen follows a successful check. Type 2 goes to PhoneActivity and type 3 goes to
 * ChangeNumberActivity, each with the total price, house id and both dated strings. Any failure or
 * rejection shows a warning toast and stays on this screen.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import com.oblevik.oil.register.http.data.MoneyInfo
import com.oblevik.oil.register.http.dateq.VerificationTimeBo
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.orhanobut.hawk.Hawk

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TimeActivity : Activity() {


    /**
     * One service proxy per activity instance; getMoney enqueues its price check on it.
     */
    val retrofit = RetrofitB.create(Retrofit::class.java)
    /**
     * Only 2 and 3 lead anywhere after a successful check; any other value, including the default
     * 0, makes getMoney do nothing on success beyond logging.
     */
    var type = 0
    /**
     * Filled only when type is 3, and then passed on unchanged as the "phone" extra to
     * ChangeNumberActivity.
     */
    var phone = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time)

        type = intent.getIntExtra("type", 0)
        if (3 == type) {
            // The !! means a type-3 launch without a "phone" string extra throws here, during
            // onCreate.
            phone = intent.getStringExtra("phone")!!
        }

        // A missing extra gives 0; Hawk stores it as text, so 3L is saved as "3".
        val day = intent.getLongExtra("day", 0L)
        Hawk.put("day", day.toString())

        val start = intent.getStringExtra("start")
        val end = intent.getStringExtra("end")

        // These request-format dates are separate from the displayed start/end; if either is
        // missing, the !! below throws only when the confirm view is tapped, not at startup.
        val startUp = intent.getStringExtra("startUp")
        val endUp = intent.getStringExtra("endUp")

        findViewById<TextView>(R.id.tv_wan).text = day.toString()
        findViewById<TextView>(R.id.tv_start).text = start
        findViewById<TextView>(R.id.tv_end).text = end

        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_yes).setOnClickListener {
            getMoney(startUp!!, endUp!!)
        }

    }


    fun getMoney(startUp: String, endUp: String) {
        // A fixed noon time is appended to each date, so an input D becomes "D 12:00:00"; the same
        // strings are later forwarded as "sdate" and "date".
        val start = startUp + " 12:00:00"
        val days = endUp + " 12:00:00"
        // Requires a value stored under "id" beforehand; the declared non-null String makes an
        // absent value fail here.
        val houseId: String = Hawk.get("id")

        val money = VerificationTimeBo(start, days, houseId)

        // The call runs asynchronously; on Android, Retrofit delivers both callbacks on the main
        // thread, so toasts and startActivity can be called directly.
        retrofit.getMoneyInfo(money).enqueue(object : Callback<MoneyInfo> {
            override fun onFailure(call: Call<MoneyInfo>, t: Throwable) {
                t.message?.let { Log.e("aaa", it) }
                Toasty.warning(this@TimeActivity, "请求异常，请检查网络").show()
            }

            override fun onResponse(
                call: Call<MoneyInfo>,
                response: Response<MoneyInfo>
            ) {
                // A null body, for example on a non-2xx HTTP status, shows a generic warning and
                // leaves the method.
                val result = response.body() ?: return Toasty.warning(this@TimeActivity, "请求异常").show()
                // The check succeeds only if the payload code is 200 and isRepeat is the string
                // "0"; every other case shows the server's message.
                if (200 == result.code) {
                    if ("0" == result.result.isRepeat) {
                        Log.e("aaa", result.result.sumPrice.toString())
                        if (2 == type) {
                            val intent = Intent(this@TimeActivity, PhoneActivity::class.java)
                            intent.putExtra("deposit", result.result.sumPrice)
                            // Only the first price entry's houseId is sent, so an empty priceList
                            // throws here.
                            intent.putExtra("houseId", result.result.priceList[0].houseId)
                            // "date" carries the end and "sdate" the start, both with the noon
                            // time; "deposit" and "ff" both carry the same sumPrice.
                            intent.putExtra("date", days)
                            intent.putExtra("sdate", start)
                            intent.putExtra("ff", result.result.sumPrice)
                            intent.putExtra("type", 2)
                            startActivity(intent)
                            // Finishing removes this screen, so going back from the next screen
                            // skips it.
                            finish()
                        } else if (3 == type) {
                            val intent = Intent(this@TimeActivity, ChangeNumberActivity::class.java)
                            intent.putExtra("deposit", result.result.sumPrice)
                            intent.putExtra("houseId", result.result.priceList[0].houseId)
                            intent.putExtra("date", days)
                            intent.putExtra("sdate", start)
                            intent.putExtra("ff", result.result.sumPrice)
                            intent.putExtra("type", 3)
                            intent.putExtra("phone", phone)
                            startActivity(intent)
                            finish()
                        }

                    } else {
                        Toasty.warning(this@TimeActivity, result.message).show()
                    }

                } else {
                    Toasty.warning(this@TimeActivity, result.message).show()
                }
            }

        })

    }
}
