/*
 * On creation, asks the server for this board's IoT identity, using the MAC stored in Hawk. It
 * stores that identity under IOT and connects LinkKit with it. Each pushed message is parsed as
 * JSON and posted to the default EventBus as an EventBusCarrier, with the type as eventType and
 * the data as a string. If the server call fails or returns no identity, the service only logs and
 * does not try again.
 */
package com.oblevik.oil.register.server

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.aliyun.alink.linkkit.api.IConnectNotifyListener
import com.aliyun.alink.linkkit.api.LinkKit
import com.aliyun.alink.linkkit.api.LinkKitInitParams
import com.google.gson.JsonParser
import com.oblevik.oil.register.http.data.LinkDataInfo
import com.oblevik.oil.register.network.ApiServiceJava
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.utils.EventBusCarrier
import com.orhanobut.hawk.Hawk

import org.simple.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Connects this board to the IoT platform with the identity the server gives it, and posts each
 * message the platform pushes ({"type": ..., "data": ...}) on the default EventBus.
 */
class LinkMqttService : Service() {

    /**
     * Binding gives a plain Binder with no methods, since all the work starts in onCreate.
     */
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
        val mac = Hawk.get<String>(LocalDataParameters.MAC)
        RetrofitB.create(ApiServiceJava::class.java).getIotInfo(mac).enqueue(object : Callback<LinkDataInfoData> {
            override fun onResponse(call: Call<LinkDataInfoData>, response: Response<LinkDataInfoData>) {
                val body = response.body()
                // A 200 code without an identity is treated like an error and only logged.
                if (body?.code == 200 && body.result != null) {
                    Hawk.put(LocalDataParameters.IOT, body.result)
                    connect(body.result)
                } else {
                    Log.e(TAG, "板子 $mac 没有物联信息: ${body?.message}")
                }
            }

            override fun onFailure(call: Call<LinkDataInfoData>, t: Throwable) {
                Log.e(TAG, "获取物联信息失败: ${t.message}")
            }
        })
    }

    private fun connect(info: LinkDataInfo) {
        // The push listener is registered before init, so it is in place when the connection comes
        // up.
        LinkKit.getInstance().registerOnPushListener(IConnectNotifyListener { _, payload -> post(payload) })
        LinkKit.getInstance().init(this, LinkKitInitParams(info.productKey, info.deviceName, info.deviceSecret),
            object : IDemoCallback {
                override fun onError(code: Int, message: String) {
                    Log.e(TAG, "物联连接失败: $code $message")
                }

                override fun onInitDone(data: Any?) {
                    Log.i(TAG, "物联已连接: $data")
                }
            })
    }

    private fun post(payload: String) {
        // A payload that is not a JSON object, or that lacks "type" or "data", throws here on the
        // thread delivering the push.
        val message = JsonParser().parse(payload).asJsonObject
        val data = message.get("data")
        val carrier = EventBusCarrier()
        carrier.eventType = message.get("type").asString
        // Primitive data becomes its plain value, so {"data": "abc"} gives abc and {"data": 5}
        // gives 5; objects and arrays keep their JSON text, as in {"a":1}.
        carrier.`object` = if (data.isJsonPrimitive) data.asString else data.toString()
        EventBus.getDefault().post(carrier)
    }

    companion object {
        private const val TAG = "LinkMqttService"

        /** The screen that started the service. */
        var mContext: Context? = null
    }
}
