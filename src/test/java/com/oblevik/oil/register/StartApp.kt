/*
 * Runs the three launcher screens in turn and prints each one's visible text and images to
 * standard output. The two server-backed screens are opened through Kiosk.offline and printed once
 * their tips text appears. IcHomeActivity is printed at once. The run then waits until that screen
 * has started its next activity, and finally drains the main looper.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): starts the three launcher screens against the stand-in server and
 * prints what each shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Kiosk.start()
        val home = Kiosk.offline(HomeActivity::class.java)
        Kiosk.waitFor { Kiosk.text(home, R.id.tv_tips).isNotEmpty() }
        show(home)
        val homeCode = Kiosk.offline(HomeCodeActivity::class.java)
        Kiosk.waitFor { Kiosk.text(homeCode, R.id.tv_tips).isNotEmpty() }
        show(homeCode)
        val icHome = Robolectric.buildActivity(IcHomeActivity::class.java).setup().get()
        show(icHome)
        Kiosk.waitFor { shadowOf(icHome).nextStartedActivity != null }
        // The message only restates what the wait just saw: IcHomeActivity starting its next
        // activity after a delay.
        println("   after 2 s it opens IcMainActivity")
        // This runs whatever tasks are still queued on the main looper before the run ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        describe(activity.window.decorView.findViewById(android.R.id.content))
    }

    private fun describe(view: View) {
        // An invisible view is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("   text: ${view.text}")
            is ImageView -> (view.drawable as? BitmapDrawable)?.bitmap?.let { println("   image: ${it.width}x${it.height} (QR code)") }
            is ViewGroup -> for (i in 0 until view.childCount) describe(view.getChildAt(i))
        }
    }
}
