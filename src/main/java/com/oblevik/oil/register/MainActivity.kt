/*
 * Home screen that runs a banner carousel, routes its buttons to the face, reservation and
 * card-reading screens, keeps a hardware watchdog fed and starts the MQTT service. onCreate first
 * adjusts /dev/watchdog through root shell commands, sends the watchdog init broadcast, then
 * starts a thread that sends a kick broadcast every five seconds. Runtime permissions go through
 * requestPermission, and their results come back in onRequestPermissionsResult, matched by the
 * stored request code. LinkMqttService receives this activity as its static mContext and is bound
 * only when ActivityManager does not list it as running.
 */
package com.oblevik.oil.register

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oblevik.oil.register.server.LinkMqttService
import com.oblevik.oil.register.utils.GlideImageLoader
import kotlinx.android.synthetic.main.activity_main.*
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

class MainActivity : Activity() {
    //硬件看门狗
    private val ACTION_WATCHDOG_INIT = "android.intent.action.WATCHDOG_INIT"
    private val ACTION_WATCHDOG_KICK = "android.intent.action.WATCHDOG_KICK"
    private val ACTION_WATCHDOG_STOP = "android.intent.action.WATCHDOG_STOP"
    val bList = mutableListOf(R.mipmap.banner,R.mipmap.banner1,R.mipmap.banner2,R.mipmap.banner4)
    /**
     * Passed to requestPermission, where it becomes the code that onRequestPermissionsResult
     * compares against.
     */
    val REQUEST_PHOTO_CODE = 3002
    val permission = arrayOf(
        Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA)
    /**
     * Holds the code of the latest request; results carrying any other code are ignored.
     */
    private var REQUEST_CODE_PERMISSION = 0x0099
    protected val TAG = javaClass.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The root commands on /dev/watchdog run before the init broadcast is sent.
        changePermission()
        sendBroadcast(Intent(ACTION_WATCHDOG_INIT))
        // The loop has no exit condition: an InterruptedException is printed and the loop carries
        // on, so kicks go out every 5 seconds while the process lives.
        Thread{
            while (true){
                try {
                    sendBroadcast(Intent(ACTION_WATCHDOG_KICK))
                    Log.e("dog","dog_eat")
                    Thread.sleep(5 * 1000L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

        }.start()
        requestPermission(permission,REQUEST_PHOTO_CODE)
        startGGP(bList)
        setOnClick()
        // The match is by class name string, so this must equal LinkMqttService's fully qualified
        // name.
        val isRunning = isServiceExisted(this@MainActivity, "com.oblevik.oil.register.server.LinkMqttService")
        // mContext is set on every onCreate, even when the service is already running.
        LinkMqttService.mContext = this
        if (!isRunning) {
            var intent = Intent(this, LinkMqttService::class.java)
            // BIND_AUTO_CREATE creates the service if needed; conn only logs a disconnect.
            bindService(intent,conn,Context.BIND_AUTO_CREATE)
        }
    }

    private fun setOnClick() {
        sb_door.setOnClickListener {
            startActivity(Intent(this, FaceNewActivity::class.java))
        }
        // ReservationActivity receives type 1, 2 or 3 depending on the button, and ReadIcActivity
        // receives 4 or 5 below.
        sb_yyr.setOnClickListener {
            val intent = Intent(this, ReservationActivity::class.java)
            intent.putExtra("type",1)
            startActivity(intent)
        }
        sb_wyy.setOnClickListener {
            val intent = Intent(this, ReservationActivity::class.java)
            intent.putExtra("type",2)
            startActivity(intent)
        }
        sb_xz.setOnClickListener {
            val intent = Intent(this, ReservationActivity::class.java)
            intent.putExtra("type",3)
            startActivity(intent)
        }
        sb_kp.setOnClickListener {
            val intent = Intent(this, ReadIcActivity::class.java)
            intent.putExtra("type",4)
            startActivity(intent)
        }
        sb_tf.setOnClickListener {
            val intent = Intent(this, ReadIcActivity::class.java)
            intent.putExtra("type",5)
            startActivity(intent)
        }
        // Returning true consumes the long press so no click is delivered afterwards.
        tv_sweep.setOnLongClickListener {
            startActivity(Intent(this, FaceSweepActivity::class.java))
            true
        }
    }

    private fun startGGP(images: MutableList<Int>) {
        // Images are loaded through Glide and each slide stays 3000 ms.
        banners.setImageLoader(GlideImageLoader())
        banners.setImages(images)
        banners.setDelayTime(3000)
        banners.start()

    }
    //获取权限
    fun requestPermission(permissions: Array<String>, requestCode: Int) {
        REQUEST_CODE_PERMISSION = requestCode
        // For example, below API 23 checkPermissions returns true, so permissionSuccess runs at
        // once and no dialog is shown.
        if (checkPermissions(permissions)) {
            permissionSuccess(REQUEST_CODE_PERMISSION)
        } else {
            try {
                // The list also includes permissions for which the system suggests showing a
                // rationale, even if they are already granted.
                var needPermissions: List<String> = getDeniedPermissions(permissions)
                ActivityCompat.requestPermissions(this, needPermissions.toTypedArray() , REQUEST_CODE_PERMISSION)
            } catch (e: Exception) {
                Log.e("BaseActivity", "获取权限失败 Exception = $e")
            }
        }
    }

    fun checkPermissions(permissions: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun getDeniedPermissions(permissions: Array<String>): List<String> {
        var needRequestPermissionList: MutableList<String> = ArrayList()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                needRequestPermissionList.add(permission)
            }
        }
        return needRequestPermissionList
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each result is judged as a whole: one denial among several grants calls permissionFail.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION)
            } else {
                permissionFail(REQUEST_CODE_PERMISSION)
            }
        }
    }

    fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty grantResults array counts as success.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Both outcomes only write a log entry.
     */
    fun permissionSuccess(requestCode: Int) {
        Log.e(TAG, "获取权限成功=$requestCode")
    }

    fun permissionFail(requestCode: Int) {
        Log.e(TAG, "获取权限失败=$requestCode")
    }

    fun isServiceExisted(context: Context, className: String): Boolean {
        val activityManager = context
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list is scanned in order and the method returns on the first entry whose class name
        // matches; an empty list returns false.
        val serviceList = activityManager
            .getRunningServices(Integer.MAX_VALUE)
        if (serviceList.size <= 0) {
            return false
        }
        var i = 0
        while (i < serviceList.size) {
            if (serviceList[i].service.className == className) {
                return true
            }
            i++
        }
        return false
    }


    /*
    处理硬件看门狗的权限
     */
    private fun changePermission(){
        // A second step ends any running rk_wtd_test process, taking the PID from the second
        // column of ps output via busybox awk.
        execRootCmdSilent("chmod 777 /dev/watchdog")
        execRootCmdSilent("kill `(ps |grep rk_wtd_test | busybox awk '{print \$2}')`")
        val file = File("/dev/watchdog")
        // If the app still cannot read or write the node, chmod 666 is tried as a second attempt.
        if (!file.canRead() || !file.canWrite()){
            try {
                execRootCmdSilent("chmod 666 /dev/watchdog")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Starts su, writes the command followed by exit and waits; it returns su's exit code, or -1
     * if starting or writing throws, for example when no su binary exists.
     */
    fun execRootCmdSilent(cmd: String): Int {
        var result = -1
        var dos: DataOutputStream? = null
        try {
            val p = Runtime.getRuntime().exec("su")
            dos = DataOutputStream(p.outputStream)
            dos.writeBytes(cmd + "\n")
            dos.flush()
            dos.writeBytes("exit\n")
            dos.flush()
            p.waitFor()
            result = p.exitValue()

        } catch (e: Exception) {
            e.printStackTrace()
        }finally {
            // The stream is closed in finally whether or not the command succeeded, and a failure
            // to close is only printed.
            dos?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
        return result
    }

    /**
     * onServiceConnected ignores the binder, so binding serves only to start and keep the service.
     */
    private  val conn = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected()")
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
        }
    }

}
