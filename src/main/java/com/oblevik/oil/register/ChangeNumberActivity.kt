/*
 * Fills a room booking summary and sends the user on to the next payment step, shaped by the
 * integer "type" extra. For type 1 the summary comes from a serialized Result. For types 2 and 3
 * it comes from a fee, dates, house id and phone passed as extras, with room type, number and
 * deposit read from Hawk storage. A two-option radio group sets num. On submit, changePayment
 * forwards the same data to PaymentActivity when num is 1 and to ReadIcActivity when num is 2,
 * then finishes this screen. A type outside 1 to 3 fills no views, and submit then does nothing.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.oblevik.oil.register.http.data.Result
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_change_number.*

class ChangeNumberActivity : Activity() {
    // Set only for type 1; it stays null for the other types.
    var result: Result? = null
    var type = 0
    // Room fee as an integer, used to build the displayed total for types 2 and 3.
    var ff = 0
    var date = ""
    // Type 2 reads this from the "endDate" extra, type 3 from "sdate"; both forward it under
    // "endDate".
    var endDate = ""
    var houseId = ""
    var phone = ""
    // Starts at 1, so submitting without touching the radio group goes to PaymentActivity.
    private var num = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_number)
        // Defaults to 1 when the launcher sends no "type" extra.
        type = intent.getIntExtra("type", 1)
        if (1 == type) {
            // Type 1 needs a "result" extra; the cast to a non-null Result throws if it is absent.
            result = intent.getSerializableExtra("result") as Result
            tv_fx.text = result!!.modalIdDictText
            tv_fjh.text = result!!.houseNumber
            tv_ldrq.text = result!!.departureTime
            tv_ff.text = "${result!!.houseCharge}"
            tv_yj.text = result!!.deposit
            tv_hjfy.text = result!!.collectMoney
        } else if (2 == type) {
            ff = intent.getIntExtra("ff", 0)
            // Each `!!` here means type 2 needs all four string extras or onCreate throws.
            date = intent.getStringExtra("date")!!
            endDate = intent.getStringExtra("endDate")!!
            houseId = intent.getStringExtra("houseId")!!
            phone = intent.getStringExtra("phone")!!
            // The deposit defaults to 0 when Hawk holds none, so with ff 200 and a stored deposit
            // of 100 the total shows 300.
            val yj = Hawk.get("deposit", 0)
            tv_fx.text = Hawk.get<String>("modalId_dictText")
            tv_fjh.text = Hawk.get<String>("houseNumber")
            tv_ldrq.text = date
            tv_ff.text = "$ff"
            tv_yj.text = "$yj"
            tv_hjfy.text = "${ff + yj}"
        } else if (3 == type) {
            ff = intent.getIntExtra("ff", 0)
            date = intent.getStringExtra("date")!!
            // Type 3 takes its end date from the "sdate" key instead of "endDate".
            endDate = intent.getStringExtra("sdate")!!
            houseId = intent.getStringExtra("houseId")!!
            phone = intent.getStringExtra("phone")!!
            val yj = Hawk.get("deposit", 0)
            tv_fx.text = Hawk.get<String>("modalId_dictText")
            tv_fjh.text = Hawk.get<String>("houseNumber")
            tv_ldrq.text = date
            tv_ff.text = "$ff"
            // Type 3 adds no deposit, so the total equals the fee.
            tv_yj.text = "0"
            tv_hjfy.text = "$ff"
        }
        // The checked option gets white text on the lan colour, and the other resets to black on
        // ff.
        rg.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == rb_one.id) {
                num = 1
                rb_one.setTextColor(resources.getColor(R.color.white))
                rb_two.setTextColor(resources.getColor(R.color.black))
                rb_one.setBackgroundColor(resources.getColor(R.color.lan))
                rb_two.setBackgroundColor(resources.getColor(R.color.ff))
            } else if (checkedId == rb_two.id) {
                num = 2
                rb_two.setTextColor(resources.getColor(R.color.white))
                rb_one.setTextColor(resources.getColor(R.color.black))
                rb_two.setBackgroundColor(resources.getColor(R.color.lan))
                rb_one.setBackgroundColor(resources.getColor(R.color.ff))
            }
        }
        back.setOnClickListener { finish() }
        // Submit leaves through changePayment, which picks the target from the current num and
        // type.
        tv_sub.setOnClickListener { changePayment() }
    }

    // Chooses the next screen from num and type, starts it, then finishes this activity so back
    // does not return here. For num 1 and type 2, PaymentActivity gets the fee, dates, house id
    // and phone plus type 2.
    fun changePayment() {
        if (1 == num) {
            if (1 == type) {
                val intent = Intent()
                intent.setClass(this, PaymentActivity::class.java)
                val bundle = Bundle()
                // Type 1 passes the whole Result through a Bundle, while types 2 and 3 pass the
                // fields as separate extras.
                bundle.putSerializable("result", result)
                intent.putExtras(bundle)
                startActivity(intent)
                finish()
            } else if (2 == type) {
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("date", date)
                intent.putExtra("ff", ff)
                intent.putExtra("type", 2)
                intent.putExtra("endDate", endDate)
                intent.putExtra("houseId", houseId)
                intent.putExtra("phone", phone)
                startActivity(intent)
                finish()
            } else if (3 == type) {
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("date", date)
                intent.putExtra("ff", ff)
                intent.putExtra("type", 3)
                intent.putExtra("endDate", endDate)
                intent.putExtra("houseId", houseId)
                intent.putExtra("phone", phone)
                startActivity(intent)
                finish()
            }
        } else if (2 == num) {
            if (1 == type) {
                val intent = Intent()
                intent.setClass(this, ReadIcActivity::class.java)
                val bundle = Bundle()
                bundle.putSerializable("result", result)
                intent.putExtras(bundle)
                // ReadIcActivity receives types 6, 7 and 8 for source types 1, 2 and 3
                // respectively.
                intent.putExtra("type", 6)
                startActivity(intent)
                finish()
            } else if (2 == type) {
                val intent = Intent()
                intent.setClass(this, ReadIcActivity::class.java)
                intent.putExtra("date", date)
                intent.putExtra("ff", ff)
                intent.putExtra("endDate", endDate)
                intent.putExtra("houseId", houseId)
                intent.putExtra("phone", phone)
                intent.putExtra("type", 7)
                startActivity(intent)
                finish()
            } else if (3 == type) {
                val intent = Intent()
                intent.setClass(this, ReadIcActivity::class.java)
                intent.putExtra("date", date)
                intent.putExtra("ff", ff)
                intent.putExtra("endDate", endDate)
                intent.putExtra("houseId", houseId)
                intent.putExtra("phone", phone)
                intent.putExtra("type", 8)
                startActivity(intent)
                finish()
            }
        }
    }
}
