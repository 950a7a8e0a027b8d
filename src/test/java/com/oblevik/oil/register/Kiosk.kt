package com.oblevik.oil.register

import android.app.Activity
import android.net.NetworkInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView


import com.orhanobut.hawk.Hawk

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

import server.HotelServer

/**
 * What every run of the kiosk under Robolectric needs: the stand-in server on this machine, the
 * board's number in Hawk, and Retrofit delivering its callbacks on the main thread as on a device.
 */
object Kiosk {
    const val BOARD = "A1B2C3D4E5F6"

    fun start(board: String = BOARD) {
        HotelServer.start()
        HotelServer.reset()
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, Kiosk::class.java.classLoader)
        System.setProperty("java.vm.name", vmName)
        Hawk.deleteAll()
        Hawk.put("mac", board)
    }

    /** Starts a home screen with no network connected, so its reachability check stays on this machine. */
    fun <T : Activity> offline(type: Class<T>): T {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        for (network in listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
            connectivity.setNetworkInfo(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                network, 0, true, NetworkInfo.State.DISCONNECTED))
        }
        return Robolectric.buildActivity(type).setup().get()
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    fun waitFor(what: String = "the screen", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
