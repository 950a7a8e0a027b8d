/*
 * Shows a welcome screen for the room number stored in Hawk, runs an image carousel and sends
 * three buttons to other screens. On create it asks for internet, camera and phone-state
 * permissions and reads the SIM serial. When the grant arrives, onRequestPermissionsResult reads
 * the serial again, so simId ends up as the serial, the "无SIM卡" marker, or an ICCID queried from
 * the modem. A serial shorter than 20 characters starts that query: on a "liaokai" system an AT
 * command goes straight to /dev/ttyUSB2; otherwise GetIccid runs shell commands through su and
 * parses the radio log.
 */
package com.oblevik.oil.register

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
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oblevik.oil.register.utils.GlideImageLoader
import com.oblevik.oil.register.utils.ScaleButton
import com.oblevik.oil.register.utils.SystemLocatData
import com.orhanobut.hawk.Hawk
import com.youth.banner.Banner
import es.dmoral.toasty.Toasty
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile

class MainCodeActivity : Activity() {

    var tManager: TelephonyManager? = null
    /**
     * Holds the serial, the "无SIM卡" marker or a modem ICCID; getSimInfo never leaves it null,
     * which the !! in the tv_sim_id click relies on.
     */
    private var simId: String? = null
    private val ACTION_WATCHDOG_INIT = "android.intent.action.WATCHDOG_INIT"
    private val ACTION_WATCHDOG_KICK = "android.intent.action.WATCHDOG_KICK"
    private val ACTION_WATCHDOG_STOP = "android.intent.action.WATCHDOG_STOP"
    /**
     * Shell line that writes the AT+CCID command to the modem port; GetIccid runs it under su
     * before grepping the log.
     */
    private val AT_ICCID = "echo -e  \"AT+CCID\r\n\" > /dev/ttyUSB2"
    /**
     * Last 20 radio-log lines filtered to those containing CCID; GetIccid parses the last "CCID:"
     * in this output.
     */
    private val AT_GREP = "logcat  -b radio -t 20 | grep CCID"

    /**
     * Carousel images, shown in this order.
     */
    val bList = mutableListOf(
            R.mipmap.banner,
            R.mipmap.banner1,
            R.mipmap.banner2,
            R.mipmap.banner4
    )
    val REQUEST_PHOTO_CODE = 3002
    val permission = arrayOf("android.permission.INTERNET", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE")
    /**
     * Overwritten by each requestPermission call; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private var REQUEST_CODE_PERMISSION = 0x99
    protected val TAG = javaClass.simpleName


    /**
     * The layout must be set before the findViewById calls; the permission request is
     * asynchronous, so getSimInfo here may run before READ_PHONE_STATE is granted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_code)
        requestPermission(permission, REQUEST_PHOTO_CODE)
        // If Hawk holds no houseNumber, Kotlin string concatenation inserts the text "null" into
        // the greeting.
        findViewById<TextView>(R.id.tv_code_show).text = "欢迎入住：{" + Hawk.get<String>("houseNumber") + "}房间"
        startGGP(bList)
        setOnClick()
        getSimInfo()
        findViewById<TextView>(R.id.tv_sim_id).setOnClickListener { v ->
            Toasty.info(this, simId!!, Toast.LENGTH_LONG).show()
        }

    }

    private fun setOnClick() {
        findViewById<ScaleButton>(R.id.sb__code_door).setOnClickListener {
            startActivity(Intent(this, CodeDoorActivity::class.java))
        }
        findViewById<ScaleButton>(R.id.sb_ds).setOnClickListener { v ->
            startActivity(Intent(this, CodeDaSaoActivity::class.java))
        }
        findViewById<ScaleButton>(R.id.sb_fk).setOnClickListener {
            startActivity(Intent(this, CardActivity::class.java))
        }
    }

    /**
     * Loader, images and the 3000 ms delay are all set on the banner before start is called.
     */
    private fun startGGP(bList: List<Int>) {
        findViewById<Banner>(R.id.banners).setImageLoader(GlideImageLoader())
        findViewById<Banner>(R.id.banners).setImages(bList)
        findViewById<Banner>(R.id.banners).setDelayTime(3000)
        findViewById<Banner>(R.id.banners).start()

    }

    /**
     * When everything is already granted, permissionSuccess runs at once; otherwise only the
     * denied permissions are requested and the answer arrives in onRequestPermissionsResult.
     */
    fun requestPermission(permissions: Array<String>, requestCode: Int) {
        REQUEST_CODE_PERMISSION = requestCode
        // 检查权限
        if (checkPermissions(permissions)) {
            permissionSuccess(REQUEST_CODE_PERMISSION)
        } else {
            try {
                val needRequestPermissionList = getDeniedPermissions(permissions)
                ActivityCompat.requestPermissions(this, needRequestPermissionList.toTypedArray(), REQUEST_CODE_PERMISSION)
            } catch (e: Exception) {
                Log.e("BaseActivity", "获取权限失败 Exception = $e")
            }

        }
    }

    /**
     * 检查权限
     *
     * @param permissions 权限组
     * @return 是否均允许
     */
    fun checkPermissions(permissions: Array<String>): Boolean {
        // Android 6.0以下 无需权限申请
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        // Returns false on the first permission not granted; an empty array returns true.
        for (permission in permissions)
        // 检查是否为允许状态
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false
        return true
    }

    /**
     * 获取被拒绝的权限组
     *
     * @param permissions
     * @return
     */
    fun getDeniedPermissions(permissions: Array<String>): List<String> {
        val needRequestPermissonList = ArrayList<String>()
        for (permission in permissions) {
            // A permission is listed when it is not granted, or when the system says a rationale
            // should be shown for it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                needRequestPermissonList.add(permission)
            }
        }
        return needRequestPermissonList
    }

    /**
     * 系统请求权限回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                // The serial is read again because the read in onCreate may have failed before the
                // grant.
                getSimInfo()
                permissionSuccess(REQUEST_CODE_PERMISSION)
            } else {
                permissionFail(REQUEST_CODE_PERMISSION)
            }
        }
    }

    /**
     * 确认所有的权限是否都已授权
     *
     * @param grantResults
     * @return
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // Any single denial fails the whole set; an empty array counts as all granted.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * 获取权限成功
     *
     * @param requestCode
     */
    fun permissionSuccess(requestCode: Int) {
        Log.e(TAG, "获取权限成功=$requestCode")
    }

    /**
     * 权限获取失败
     *
     * @param requestCode
     */
    fun permissionFail(requestCode: Int) {
        Log.e(TAG, "获取权限失败=$requestCode")
    }

    /**
     * @param context
     * @param className 检查服务名称
     * @return true 运行, false 服务停止
     * @功能描述 : 检查服务是否运行
     */
    fun isServiceExisted(context: Context, className: String): Boolean {
        // Matches on the service class name alone across the running-services list.
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val serviceList = activityManager.getRunningServices(Integer.MAX_VALUE)
        if (serviceList.size <= 0) {
            return false
        }
        for (i in serviceList.indices) {
            if (serviceList[i].service.className == className)
                return true
        }
        return false
    }
    /**
     * Opens /dev/watchdog to everyone, kills any process whose ps line matches rk_wtd_test, then
     * retries with mode 666 if the file is still not both readable and writable.
     */
    private fun changePermission() {
        execRootCmdSilent("chmod 777 /dev/watchdog")
        execRootCmdSilent("kill `(ps |grep rk_wtd_test | busybox awk '{print \$2}')`")
        val file = File("/dev/watchdog")
        if (!file.canRead() || !file.canWrite()) {
            try {
                execRootCmdSilent("chmod 666 /dev/watchdog")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * 以root权限执行命令
     * @param cmd cmd命令
     * @return 返回错误码
     */
    fun execRootCmdSilent(cmd: String): Int {
        // Returns -1 if su cannot start or any step throws; otherwise the shell's exit value,
        // which "exit" with no code takes from the last command run.
        var result = -1
        val process: Process
        var os: DataOutputStream? = null
        try {
            process = Runtime.getRuntime().exec("su")
            os = DataOutputStream(process.outputStream)
            // trimIndent drops the first and last blank lines and the common indent, so for cmd
            // "ls" the bytes written are "ls\n", ending the command before "exit".
            os.writeBytes("\n                $cmd\n                \n                ".trimIndent())
            os.flush()
            // Closing the su shell lets waitFor return.
            os.writeBytes("exit\n")
            os.flush()
            process.waitFor()
            result = process.exitValue()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    private fun getSimInfo() {
        tManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Before the phone-state permission is granted the serial can't be read: no SIM is shown
        // until the grant reads it again.
        simId = try { tManager!!.simSerialNumber } catch (e: SecurityException) { null }
        if (simId == null) simId = "无SIM卡"
        if ("无SIM卡" != simId) {
            // A 19-character serial, for example, is replaced by the modem's answer.
            if (simId!!.length < 20) {
                // Only the "liaokai" result selects the direct serial-port path.
                var system = SystemLocatData.getSystem()
                if ("liaokai" == system) {
                    Send("/dev/ttyUSB2", "AT+QCCID")
                    Receive("/dev/ttyUSB2")
                } else simId = GetIccid() ?: simId
            }
        }
    }

    /**
     * Writes cmd followed by one newline (the trimIndent pattern gives "cmd\n"); writeBytes keeps
     * only the low byte of each char, and errors are only printed.
     */
    fun Send(path: String?, cmd: String) {
        try {
            var file = RandomAccessFile(path, "rw")
            file.writeBytes("\n                $cmd\n                \n                ".trimIndent())
            file.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns null when the output has no "CCID:", "" when the output is empty, and otherwise
     * everything after "CCID:" plus one more character.
     */
    fun GetIccid(): String? {
        var iccid = ""

        // Makes the ttyUSB nodes readable and writable by owner and group before the AT command is
        // echoed to one of them.
        execSuCmd("chmod 660 /dev/ttyUSB*")


        execSuCmd(AT_ICCID)
        val result = execSuCmd(AT_GREP)
        Log.d("cdw", "=========" + result.length)
        if ("" != result) {
            var start = result.lastIndexOf("CCID:")
            if (start < 0)
                return null
             // With output "+CCID: 8986X", start points at the C and start + 6 skips "CCID: ",
             // leaving "8986X" up to the end of the trimmed output.
             iccid = result.substring(start + 6)
            return iccid
        } else {
            return iccid
        }
    }

    /**
     * Runs command and then exit in a su shell, waits for the shell to end, then collects its
     * standard output.
     */
    fun execSuCmd(command: String): String {
        val buffer = StringBuffer()
        var reader: BufferedReader? = null
        var os: DataOutputStream? = null
       var p: Process? = null
        try {
             p = Runtime.getRuntime().exec("su")
            os = DataOutputStream(p.outputStream)

            os.writeBytes("\n                    $command\n                    \n                    ".trimIndent())
            //退出
            os.writeBytes("exit\n")
            os.flush()
            p.waitFor()

            reader = BufferedReader(InputStreamReader(p.inputStream))

            var s: String? = reader.readLine()
            while (s != null) {
                // For a line s this appends "s\n", so the lines are joined by newlines.
                buffer.append("\n                        $s\n                        \n                        ".trimIndent())
                s = reader.readLine()
            }

        } catch (e: Exception) {
            // 出错时只释放资源，返回已读到的输出
        } finally {
            try {
                os?.close()
                p?.destroy()
            } catch (e: Exception) {
                e.printStackTrace()

            }

        }


        // Strips leading and trailing spaces and control characters, including the final newline.
        return buffer.toString().trim { it <= ' ' }
    }

    /**
     * Fills simId from the modem's answer on the given port; failures only print a stack trace and
     * leave simId unchanged.
     */
    fun Receive(path: String?) {
        try {
            // Opened read-only; read returns -1 while no data is there, which is why the loop
            // retries.
            var file = RandomAccessFile(path, "r")
            val buffer = ByteArray(1024)
            var num = 0
            // Repeats until a read returns data, for 3 s at most; only that single chunk of at most
            // 1024 bytes is parsed.
            val end = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < end) {
                num = file.read(buffer)
                if (num != -1)
                    break
            }
            var back = String(buffer).substring(0, num)
            // For a reply like "+QCCID: 8986…", split[1] is " 8986…"; substring(1, 21) skips the
            // space and keeps 20 characters.
            var split = back.split(":")
            if (split.size > 1) {
                var temp = split[1]
                simId = temp.substring(1, 21)
            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            // No reply, or one too short to hold the 20 characters.
            e.printStackTrace()
        }

    }
    /**
     * Only logs disconnection; the binder passed on connection is ignored.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected()")
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
        }

    }


}
