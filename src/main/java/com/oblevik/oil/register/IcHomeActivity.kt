/*
 * Shows a splash layout for two seconds, then opens IcMainActivity and closes itself.
 */
package com.oblevik.oil.register

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class IcHomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ic_home_activity)
        // Sleeps on a worker thread so the UI thread is not blocked during the delay.
        thread {
            Thread.sleep(2000)
            startActivity(Intent(this, IcMainActivity::class.java))
            finish()
        }
    }
}
