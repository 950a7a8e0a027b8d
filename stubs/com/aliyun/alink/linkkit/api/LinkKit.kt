// Stand-in for the Aliyun IoT link kit (not to be had here). init connects a device with a complete
// identity; once connected, each message the platform pushes (deliver, called by a test or a run that
// plays the platform) reaches the registered push listener.
package com.aliyun.alink.linkkit.api

import android.content.Context

class LinkKitInitParams(val productKey: String?, val deviceName: String?, val deviceSecret: String?)

fun interface IConnectNotifyListener {
    fun onNotify(topic: String, payload: String)
}

class LinkKit private constructor() {
    private var pushListener: IConnectNotifyListener? = null
    private var connected = false

    fun init(context: Context, params: LinkKitInitParams, listener: ILinkKitConnectListener) {
        connected = !params.productKey.isNullOrEmpty() && !params.deviceName.isNullOrEmpty() &&
            !params.deviceSecret.isNullOrEmpty()
        if (connected) listener.onInitDone(params.deviceName) else listener.onError(-1, "incomplete device identity")
    }

    fun registerOnPushListener(listener: IConnectNotifyListener) {
        pushListener = listener
    }

    /** The platform pushes a message; false when no device is connected to receive it. */
    fun deliver(topic: String, payload: String): Boolean {
        val listener = pushListener
        if (!connected || listener == null) return false
        listener.onNotify(topic, payload)
        return true
    }

    companion object {
        private val instance = LinkKit()

        @JvmStatic
        fun getInstance(): LinkKit = instance
    }
}
