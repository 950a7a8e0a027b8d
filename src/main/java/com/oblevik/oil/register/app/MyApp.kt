/*
 * Application start-up initializes Hawk storage, then opens serial port /dev/ttyS4 at 9600 baud.
 * The port helper sits in a companion field so any code can reach it, while the opened port is
 * kept on this instance. The order matters: the helper must be assigned before
 * openSerialPortUtils, which dereferences it with !!.
 */
package com.oblevik.oil.register.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log

import android_serialport_api.SerialPort

import com.oblevik.oil.register.serialportpara.TXSerialPortUtils
import com.orhanobut.hawk.Hawk

class MyApp : Application() {

    companion object {
        /**
         * Process-wide and null until onCreate has run.
         */
        var serialPortUtils: TXSerialPortUtils? = null
    }

    /**
     * Stays null if opening failed; both outcomes are only logged.
     */
    var serialPort: SerialPort? = null

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()

        // 初始化串口工具类
        serialPortUtils = TXSerialPortUtils("/dev/ttyS4", 9600)

        openSerialPortUtils()
    }

    /**
     * 判断服务是否开启
     * @return 是否运行
     */
    fun isServiceExisted(context: Context, className: String): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing Int.MAX_VALUE as the limit requests every running service; a match needs the
        // exact, fully qualified class name.
        val serviceList = activityManager.getRunningServices(Int.MAX_VALUE)
        if (serviceList.size <= 0) {
            return false
        }
        for (i in serviceList.indices) {
            // 得到所有正在运行的服务的名称
            if (serviceList[i].service.className == className) {
                return true
            }
        }
        return false
    }


    fun openSerialPortUtils() {
        serialPort = serialPortUtils!!.openSerialPort()
        if (serialPort == null) {
            Log.e("aaa", "串口TTYS4打开失败")
        } else {
            Log.e("aaa", "串口TTYS4已打开")
        }
    }


}
