/*
 * Registers this device with a server and starts face recognition once it is known. A background
 * thread waits briefly for a network, takes the MAC from the Hawk cache or from hardware, then on
 * the main looper asks the server about that MAC through HomeActivityCreateInfoPredicate. For a
 * known device the predicate passes a license ID to CreateFace, which activates the face SDK
 * online and then loads its models; a loaded model opens MainActivity and finishes this screen.
 * For an unknown device the predicate shows the server message and a QR code of the MAC, and
 * tapping the code asks again.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.baidu.idl.main.facesdk.FaceAuth
import com.oblevik.oil.register.http.HttpRequest
import com.oblevik.oil.register.managers.FaceSDKManager
import com.oblevik.oil.register.managers.SdkInitListener
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.server.LocalDataParameters
import com.oblevik.oil.register.utils.MacUtil
import com.oblevik.oil.register.utils.ShellUtil
import com.oblevik.oil.register.utils.ZXingUtils
import com.orhanobut.hawk.Hawk
import java.net.URL

class HomeActivity : Activity() {
    val retrofit = RetrofitB.create(Retrofit::class.java)
    /**
     * Built while the activity is constructed on the main thread, so everything posted here runs
     * on the main looper.
     */
    val handler = Handler()
    val context: Context = this
    /**
     * Guard for initListener: 0 until the first successful license activation, then 1, so a later
     * activation on this instance starts no second model load.
     */
    private var index = 0
    private var faceAuth: FaceAuth? = null
    var mac: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // The reachability check and the wait for a network run off the main thread.
        Thread {
            // With no connected interface, or a failed probe, it waits 10 seconds once and then
            // goes on anyway; the check is not repeated.
            if (!is_Network_Available(this)) Thread.sleep(10000)
            getDeviceInfo()
        }.start()
    }
    fun getDeviceInfo() {
        // The lookup runs on the calling thread, as it waits; the request and the listener setup
        // are posted to the main looper.
        // The MAC is cached in Hawk, so the slow wifi and hardware lookup runs only when
        // nothing is stored yet.
        mac = Hawk.get(LocalDataParameters.MAC, null)
        // Writes back the value just read, null included; the block below replaces a null.
        Hawk.put(LocalDataParameters.MAC, mac);
        if (mac == null) {
            // macAddress blocks for at least 4 seconds (10 × 200 ms plus 2000 ms), which is why
            // this must stay off the main thread.
            mac = macAddress
            Hawk.put(LocalDataParameters.MAC, mac)
        }
        handler.post {
            // Without a MAC no request is sent and the layout stays as inflated.
            if (mac != null) {
                //是否去创建
                getCreateInfo(mac!!)
            }
            val iv_code: ImageView = findViewById(R.id.iv_code)
            // Tapping the QR code repeats the server lookup; with no MAC it does nothing.
            iv_code.setOnClickListener(View.OnClickListener {
                mac?.let { getCreateInfo(it) }
            })
        }
    }

    /**
     * The server answer is handled entirely inside the predicate, which calls back into CreateFace
     * or showBoardCode.
     */
    fun getCreateInfo(mac: String) {
        HttpRequest.executeAsync(
            HomeActivityCreateInfoPredicate(
                mac,
                this@HomeActivity
            )
        )
    }

    //人脸创建
    fun CreateFace(licenseID: String) {
        // Each call makes a fresh FaceAuth, replacing any earlier one.
        faceAuth = FaceAuth()
        faceAuth!!.initLicenseOnLine(context, licenseID, { errCode: Int, errMsg: String? ->
            if (errCode == 0) {
                // Only the first success proceeds; a nonzero errCode, or a later success such as
                // one after a second tap, does nothing.
                if (index == 0) {
                    index++
                    initListener()
                }
            }
        })
    }

    private fun initListener() {
        // When initStatus is 0 no model load starts, no callback fires and the screen stays.
        if (FaceSDKManager.initStatus != 0) {
            FaceSDKManager.getInstance().initModel(context, object : SdkInitListener {
                override fun initStart() {}
                override fun initLicenseSuccess() {}
                override fun initLicenseFail(errorCode: Int, msg: String) {}
                // The shared manager flag is set before leaving; finish removes this screen from
                // the back stack.
                override fun initModelSuccess() {
                    FaceSDKManager.initModelSuccess = true
                    Log.e("aaa", "模型加载成功，欢迎使用")
                    val intent = Intent(
                        this@HomeActivity.context,
                        MainActivity::class.java
                    )
                    startActivity(intent)
                    finish()
                }

                override fun initModelFail(errorCode: Int, msg: String) {
                    FaceSDKManager.initModelSuccess = false
                    // A failure clears the shared flag and leaves the screen in place with no
                    // retry; only codes other than -12 are logged.
                    if (errorCode != -12) {
                        Log.e("aaa", "模型加载失败，请尝试重启应用")
                    }
                }
            })
        }
    }

    /**
     * Checks wifi ten times, 200 ms apart, issuing the root command on each pass where it is off,
     * then waits 2 more seconds before reading the hardware MAC. Only an interrupt is caught, and
     * it leaves the result null.
     */
    val macAddress: String?
        get() {
            var mac: String? = null
            try {
                val wifiService = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

                // 尝试10次查询wifi
                for (i in 0..9) {
                    if (!wifiService.isWifiEnabled) {
                        // 执行系统命令打开wifi
                        ShellUtil.runRootCmd("svc wifi enable;")
                    }
                    Thread.sleep(200)
                }
                Thread.sleep(2000)
                mac = MacUtil.getMacFromHardware(this)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return mac
        }

    fun showBoardCode(boardId: String) {
        // Encodes the text as a 400 × 400 pixel QR bitmap; it sets a view, so callers must be on
        // the main thread.
        val qr_code: Bitmap = ZXingUtils.createQRImage(boardId, 400, 400)
        val iv_code: ImageView = findViewById(R.id.iv_code)
        iv_code.setImageBitmap(qr_code)
    }

    // 网络判断
    fun is_Network_Available(context: Context): Boolean {
        //获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        val connectivityManager = context
            .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns at the first connected interface, with the online probe deciding the answer; an
        // empty array or no connected entry gives false.
        val allNetworkInfo = connectivityManager.allNetworkInfo
        for (i in 0..allNetworkInfo.size - 1) {
            //获取网络连接的信息
            if (allNetworkInfo[i].state === NetworkInfo.State.CONNECTED) {
                return isOnline
            }
        }
        return false
    }

    // 网络判断
    val isOnline: Boolean
        get() {
            // Opens and closes a stream to a fixed HTTPS address on the calling thread; any
            // exception counts as offline.
            return try {
                val url = URL("https://www.baidu.com")
                url.openStream().close()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
}
