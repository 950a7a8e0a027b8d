/*
 * At creation it runs root shell commands to widen access to /dev/watchdog and kill a process
 * matched by name. It then broadcasts a watchdog init and starts a thread that broadcasts a kick
 * every five seconds for as long as the process lives. It also asks for internet, audio and camera
 * permissions through requestPermission. The result comes back in onRequestPermissionsResult and
 * ends in permissionSuccess or permissionFail, which only log. Its open button starts IcActivity.
 */
package com.oblevik.oil.register

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

class IcMainActivity : AppCompatActivity() {
    /**
     * Request code passed to requestPermission in onCreate, which copies it into
     * REQUEST_CODE_PERMISSION.
     */
    val REQUEST_PHOTO_CODE = 3002
    val permission = arrayOf(
        Manifest.permission.INTERNET,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA
    )

    /**
     * Holds the code of the latest request so onRequestPermissionsResult can ignore results for
     * other codes.
     */
    private var REQUEST_CODE_PERMISSION = 153
    protected val TAG = this.javaClass.simpleName

    /**
     * INIT is broadcast once in onCreate and KICK every five seconds from the background thread.
     */
    private val ACTION_WATCHDOG_INIT = "android.intent.action.WATCHDOG_INIT"
    private val ACTION_WATCHDOG_KICK = "android.intent.action.WATCHDOG_KICK"
    private val ACTION_WATCHDOG_STOP = "android.intent.action.WATCHDOG_STOP"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ic_main_activity)
        // Runs before the init broadcast, so the device node's permissions change first; each root
        // command blocks the UI thread until su exits.
        changePermission()
        sendBroadcast(Intent(ACTION_WATCHDOG_INIT));
        // The inner loop never ends normally. If the sleep is interrupted, the outer loop prints
        // the trace and resumes kicking, so the kicks stop only with the process.
        Thread {
            while (true) {
                try {
                    while (true) {
                        sendBroadcast(Intent(ACTION_WATCHDOG_KICK));
                        Log.e("dog","dog_eat")
                        Thread.sleep(5000)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()
        // Asks only for the permissions returned by getDeniedPermissions; the answers arrive in
        // onRequestPermissionsResult.
        requestPermission(permission, REQUEST_PHOTO_CODE)
        findViewById<TextView>(R.id.open)
            .setOnClickListener {
                startActivity(
                    Intent(
                        this,
                        IcActivity::class.java
                    )
                )
            }

    }

    /**
     * 此方法用于获取权限
     * @param permissions   需要的权限数组
     * @param requestCode   自定义的请求码
     */
    fun requestPermission(permissions: Array<String>, requestCode: Int) {
        // Stored first, so the code passed to permissionSuccess or to the system request matches
        // the one checked in onRequestPermissionsResult.
        REQUEST_CODE_PERMISSION = requestCode
        // 检测是否有这个权限
        if (checkPermissions(permissions)) {
            // 如果有，则获取权限成功
            permissionSuccess(REQUEST_CODE_PERMISSION)
        } else {
            // 如果没有_ 则检测权限列表中哪些权限是被拒绝的，将需要获取的权限传给getDeniedPermissions方法返回哪些权限是没有获取过的，
            try {
                val deniedPermissionList = getDeniedPermissions(permissions)
                // 申请权限
                ActivityCompat.requestPermissions(
                    this,
                    deniedPermissionList.toTypedArray(),
                    REQUEST_CODE_PERMISSION
                )
            } catch (e: Exception) {
                Log.e("BaseActivity", "获取权限失败 Exception = $e")
            }
        }
    }

    /**
     * 检测权限
     */
    fun checkPermissions(permissions: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so all of them count as held.
        if (Build.VERSION.SDK_INT < 23) {
            //SDK_INT是一个常数值,它表示当前系统的版本
            return true
        }

        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * 获取权限集中被拒绝的那些权限，对于被拒绝的权限，我们才需要再动态申请
     */
    fun getDeniedPermissions(permissions: Array<String>): List<String> {
        val deniedPermissionList = ArrayList<String>()
        for (permission in permissions) {
            // A permission is requested again if it is not granted or if the system says a
            // rationale should be shown for it.
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
            ) {
                deniedPermissionList.add(permission)
            }
        }
        return deniedPermissionList
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION)
            } else {
                permissionFail(REQUEST_CODE_PERMISSION)
            }
        }
    }

    /**
     * 确认所有的权限是否都已授权
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty result array, as returned when the request is cancelled, passes as all granted.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    /**
     * 授权成功的回调
     */
    fun permissionSuccess(requestCode: Int) {
        Log.e(TAG, "获取权限成功=$requestCode");
    }

    /**
     * 授权失败的回调
     */
    fun permissionFail(requestCode: Int) {
        Log.e(TAG, "获取权限失败=$requestCode");
    }

    /**
     * Each command goes through execRootCmdSilent, so a failing command only prints a stack trace
     * and the method carries on.
     */
    private fun changePermission() {

        execRootCmdSilent("chmod 777 /dev/watchdog")
        // Takes the second column (the process id) of ps lines that match rk_wtd_test and kills
        // those processes.
        execRootCmdSilent("kill `(ps |grep rk_wtd_test | busybox awk '{print \$2}')`")

        val watchdogFile = File("/dev/watchdog");
        // If the node is still not both readable and writable by this app after chmod 777, chmod
        // 666 is tried as a second attempt.
        val readable = watchdogFile.canRead()
        val readwrite = watchdogFile.canWrite()
        if (!(readable && readwrite)) {
            try {
                execRootCmdSilent("chmod 666 /dev/watchdog")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Starts su, writes the command and then exit to its standard input, waits for the shell to
     * end and returns its exit code. Returns -1 if starting, writing or waiting throws. Blocks the
     * calling thread until su exits.
     */
    fun execRootCmdSilent(cmd: String): Int {
        var result = -1
        var dos: DataOutputStream? = null

        try {
            val p = Runtime.getRuntime().exec("su")
            dos = DataOutputStream(p.outputStream)

            // trimIndent drops the blank first and last lines and the indent, so this writes the
            // command followed by one newline, e.g. "chmod 666 /dev/watchdog\n".
            dos.writeBytes(
                """
                $cmd

                """.trimIndent()
            )
            dos.flush()
            dos.writeBytes("exit\n")
            dos.flush()
            p.waitFor()
            result = p.exitValue()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing the stream is attempted even when a step above threw.
            if (dos != null) {
                try {
                    dos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return result
    }

}
