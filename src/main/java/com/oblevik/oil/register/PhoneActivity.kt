/*
 * Collects a mobile number on a keypad screen after showing an order's room, departure date and
 * charge fields, then hands the number on to the next screen. onCreate picks one of three data
 * sources by the "type" extra: a serialized Result (1), separate intent extras plus Hawk values
 * (2), or an order list fetched for the ID card stored in Hawk (3). The shared phone buffer is
 * seeded in modes 1 and 3 and edited by the keypad and delete listeners that setOnClick wires up.
 * On submit, isCellphone checks the buffer, and the screen then starts ChangeNumberActivity or
 * DateChangeActivity according to type and closes itself.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.velbevo.android.IDCard
import com.oblevik.oil.register.http.data.OrderList
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.orhanobut.hawk.Hawk
import es.dmoral.toasty.Toasty
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneActivity : Activity() {
    /**
     * Set only in mode 1 and null in the other modes; it is forwarded unchanged on submit.
     */
    var result: Result?= null
    var ff = 0
    var yj = 0
    var date = ""
    var endDate = ""
    var houseId = ""
    var type = 1
    /**
     * The digits entered so far, changed in place by every key listener and shown directly in
     * tv_phone, so it is the one source of the entered number.
     */
    private val phone = StringBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        // A missing extra defaults to mode 1, so a caller that passes no type must still supply a
        // "result" extra, or the cast below throws.
        type = intent.getIntExtra("type", 1)
        if (1 == type) {
            result = intent.getSerializableExtra("result") as Result
            findViewById<TextView>(R.id.tv_fx).text = result!!.modalIdDictText
            findViewById<TextView>(R.id.tv_fjh).text = result!!.houseNumber
            findViewById<TextView>(R.id.tv_ldrq).text = result!!.departureTime
            findViewById<TextView>(R.id.tv_ff).text = result!!.houseCharge.toString()
            findViewById<TextView>(R.id.tv_yj).text = result!!.deposit
            findViewById<TextView>(R.id.tv_hjfy).text = result!!.collectMoney
            findViewById<TextView>(R.id.tv_phone).text = result!!.memberMobile
            // Seeds the buffer with the existing mobile, so keypad presses add to it and delete
            // trims it instead of starting from empty.
            phone.append(result!!.memberMobile)
        } else if (2 == type){
            ff = intent.getIntExtra("ff", 0)
            // Each of these three extras must be present because of the !!; the end date arrives
            // under "sdate" and is sent on under "endDate".
            date = intent.getStringExtra("date")!!
            houseId = intent.getStringExtra("houseId")!!
            endDate = intent.getStringExtra("sdate")!!
            // Hawk returns the default 0 when no deposit is stored.
            yj = Hawk.get("deposit",0)
            findViewById<TextView>(R.id.tv_fx).text = Hawk.get<String>(
                "modalId_dictText"
            )
            findViewById<TextView>(R.id.tv_fjh).text = Hawk.get<String>(
                "houseNumber"
            )
            findViewById<TextView>(R.id.tv_ldrq).text = date
            findViewById<TextView>(R.id.tv_ff).text = ff.toString()
            findViewById<TextView>(R.id.tv_yj).text = yj.toString()
            // The total is the sum of the two amounts, e.g. ff 200 and yj 100 show 300.
            findViewById<TextView>(R.id.tv_hjfy).text = (ff+yj).toString()
        } else if (3 == type) {
            val idCard = Hawk.get<IDCard>("id_info_one")
            // The request is asynchronous, so the fields stay blank until onResponse fills them,
            // and setOnClick below runs before any reply arrives.
            RetrofitB.create(Retrofit::class.java).subscribeList(idCard.idNum,Hawk.get("id"),"2").enqueue(object : Callback<OrderList>{
                override fun onResponse(call: Call<OrderList>, response: Response<OrderList>) {
                    // A null body shows an error toast and closes the screen; return run exits
                    // onResponse once the block has run.
                    val body = response.body() ?: return run {
                        Toasty.error(this@PhoneActivity, "请求异常").show()
                        finish()
                    }
                    if (body.result != null){
                        if (body.result.isNotEmpty()){
                            // Only the first order in the list is shown and used; any others are
                            // ignored.
                            val result = body.result[0]
                            findViewById<TextView>(R.id.tv_fx).text = result.modalIdDictText
                            findViewById<TextView>(R.id.tv_fjh).text = result.houseNumber
                            findViewById<TextView>(R.id.tv_ldrq).text = result.departureTime
                            findViewById<TextView>(R.id.tv_ff).text = result.houseCharge.toString()
                            findViewById<TextView>(R.id.tv_yj).text = result.deposit
                            findViewById<TextView>(R.id.tv_hjfy).text = result.collectMoney
                            findViewById<TextView>(R.id.tv_phone).text = result.memberMobile
                            phone.append(result.memberMobile)
                            // Stores the order's id and the whole order in Hawk under "xzid" and
                            // "xuzhu".
                            Hawk.put("xzid",result.id)
                            Hawk.put("xuzhu",result)
                        } else{
                            Toasty.error(this@PhoneActivity,"没有找到订单").show()
                            finish()
                        }
                    } else {
                        Toasty.error(this@PhoneActivity,"没有找到订单").show()
                        finish()
                    }
                }
                override fun onFailure(call: Call<OrderList>, t: Throwable) {
                    // With no order found the screen closes, as when the list is empty.
                    t.message?.let { Log.e("aaa", it) }
                    Toasty.error(this@PhoneActivity, "请求异常，请检查网络").show()
                    finish()
                }
            })
        }
        setOnClick()

    }
    /**
     * 验证手机号
     */
    fun isCellphone(str: String?): Boolean {
        // Accepts exactly 11 digits that begin with one of the listed prefixes. For example,
        // "13812345678" matches as 13 followed by 8 digits. A 10-digit string fails, and so does a
        // 12-digit one, because matches() must consume the whole input.
        val regex =
            "^((13[0-9])|(14[5,7,9])|(15[^4])|(18[0-9])|(17[0,1,3,5,6,7,8]))\\d{8}\$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(str)
        return matcher.matches()
    }
    fun setOnClick() {
        // Each key appends its own label text, so the layout's labels decide which character is
        // added; nothing caps the length here, and only the check on submit rejects a wrong count.
        findViewById<TextView>(R.id.one).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.one).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.two).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.two).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.three).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.three).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.four).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.four).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.five).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.five).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.six).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.six).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.seven).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.seven).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.eight).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.eight).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.nine).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.nine).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.zero).setOnClickListener {
            phone.append(findViewById<TextView>(R.id.zero).text.toString())
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        findViewById<TextView>(R.id.sub).setOnClickListener {
            // An invalid number shows a toast and leaves the buffer as it is, so the user can keep
            // editing.
            if (isCellphone(phone.toString())){
                if (1 == type) {
                    val intent1 = Intent()
                    intent1.setClass(this, ChangeNumberActivity::class.java)
                    val bundle = Bundle()
                    // Mode 1 forwards the whole Result but no separate phone extra.
                    bundle.putSerializable("result",result)
                    intent1.putExtra("type",1)
                    intent1.putExtras(bundle)
                    startActivity(intent1)
                    finish()
                } else if (2 == type){
                    val intent1 = Intent()
                    intent1.setClass(this, ChangeNumberActivity::class.java)
                    intent1.putExtra("ff",ff)
                    intent1.putExtra("date",date)
                    intent1.putExtra("type",2)
                    intent1.putExtra("endDate",endDate)
                    intent1.putExtra("houseId",houseId)
                    // Mode 2 forwards the typed number together with the values read in onCreate.
                    intent1.putExtra("phone",phone.toString())
                    startActivity(intent1)
                    finish()
                } else if (3 == type){
                    val intent1 = Intent()
                    intent1.setClass(this, DateChangeActivity::class.java)
                    // Mode 3 sends only the number and the type; the chosen order was already put
                    // in Hawk when it loaded.
                    intent1.putExtra("phone",phone.toString())
                    intent1.putExtra("type",3)
                    startActivity(intent1)
                    finish()
                }
            } else {
                Toast.makeText(this,"请输入正确的手机号码",Toast.LENGTH_LONG).show()
            }
        }
        findViewById<LinearLayout>(R.id.del).setOnClickListener {
            // The guard stops deleteCharAt from being called with index -1 on an empty buffer,
            // which would throw.
            if (phone.isNotEmpty()) {
                phone.deleteCharAt(phone.length - 1)
            }
            findViewById<TextView>(R.id.tv_phone).text = phone
        }
        // Back closes the screen without starting another one.
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }
}
