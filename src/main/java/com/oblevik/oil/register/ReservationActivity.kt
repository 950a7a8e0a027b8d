/*
 * Shows the reservation screen with a title picked from the "type" extra; only values 1–3 change
 * the layout's title. Tapping tv_sub passes the same type on to ReadIcActivity and closes this
 * screen.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class ReservationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservation)
        // Defaults to 0 when the extra is absent, and that value is still passed on to
        // ReadIcActivity unchanged.
        val type = intent.getIntExtra("type", 0)
        when (type) {
            1 -> {
                findViewById<TextView>(R.id.tv_title).text = "有预约入住"
            }
            2 -> {
                findViewById<TextView>(R.id.tv_title).text = "无预约入住"
            }
            3 -> {
                findViewById<TextView>(R.id.tv_title).text = "续住"
            }
        }
        
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
        
        findViewById<TextView>(R.id.tv_sub).setOnClickListener {
            val intent = Intent(this, ReadIcActivity::class.java)
            intent.putExtra("type", type)
            startActivity(intent)
            finish()
        }
    }
}
