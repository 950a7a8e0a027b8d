/*
 * Inflates the change-day layout and attaches no listeners or other behaviour of its own.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.os.Bundle

class ChangeDayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_day)

    }
}
