/*
 * Collects a six-character door code, one character per field, sends it with a stored MAC to the
 * server, and on success writes a command to the app's serial port and closes the screen. Each
 * field's watcher moves focus to the next field while that field is empty, or calls getInfo once
 * the next field is already filled. getInfo sends nothing until all six fields hold text.
 * Separately, a long press on the version label clears the DownloadApk folder, queues an APK
 * download through DownloadManager and registers a receiver. That receiver's checkDownloadStatus
 * reads the state saved by downloadAPK, so downloadAPK must run before any completion broadcast is
 * handled.
 */
package com.oblevik.oil.register

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.http.data.Code
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import com.oblevik.oil.register.server.LocalDataParameters
import com.oblevik.oil.register.utils.FileOpt
import com.oblevik.oil.register.utils.VersionNC
import com.orhanobut.hawk.Hawk
import es.dmoral.toasty.Toasty
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import top.wuhaojie.installerlibrary.AutoInstaller

class CodeDaSaoActivity : AppCompatActivity() {

    /**
     * Service instance created once per activity and used only by getInfo for the door request.
     */
    val retrofit = RetrofitB.create(Retrofit::class.java)
    /**
     * Absolute path of the DownloadApk folder on external storage, cleared before each download;
     * it is the same folder downloadAPK writes into.
     */
    private val deleteApk = Environment.getExternalStorageDirectory().absolutePath + File.separator + "DownloadApk"
    /**
     * downloadManager and mTaskId are set by downloadAPK and read by checkDownloadStatus; mTaskId
     * stays 0 until a download is queued.
     */
    var downloadManager: DownloadManager? = null
    var mTaskId: Long = 0

    /**
     * Listens for download-complete broadcasts but ignores the intent's contents, looking up the
     * task stored in mTaskId instead.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkDownloadStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_door_code)
        init()
    }

    private fun init() {

        // Shows the value returned by VersionNC.packageName after the version label prefix.
        findViewById<TextView>(R.id.version).text = "版本:" + VersionNC.packageName(this)

        // The label is disabled first, so another long press cannot queue a second download;
        // returning true consumes the long click.
        findViewById<TextView>(R.id.version).setOnLongClickListener {
            findViewById<TextView>(R.id.version).isEnabled = false
            Toasty.info(this, "开始升级,请耐心等待").show()
            FileOpt.deleteApkAllName(deleteApk)
            downloadAPK("https://apk-updates.example/AndroidApk/app_update.apk", "action.apk")
            true
        }
        //返回
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
        // Focus starts in the first field, so typing begins at the first character.
        findViewById<EditText>(R.id.et_one).requestFocus()
        findViewById<EditText>(R.id.et_one).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                // Reacts only when the field holds exactly one character, so clearing it (length
                // 0) does nothing. For example, typing "5" into et_one while et_two is empty moves
                // focus to et_two; if et_two already has text, getInfo runs instead.
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_two).text.isEmpty()) {
                        findViewById<EditText>(R.id.et_two).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_two).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_three).text.isEmpty()) {
                        findViewById<EditText>(R.id.et_three).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_three).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_four).text.isEmpty()) {
                        findViewById<EditText>(R.id.et_four).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_four).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_fire).text.isEmpty()) {
                        findViewById<EditText>(R.id.et_fire).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        // et_fire is the fifth field in the chain et_one, et_two, et_three, et_four, et_fire,
        // et_six.
        findViewById<EditText>(R.id.et_fire).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                if (1 == s.length) {
                    if (findViewById<EditText>(R.id.et_six).text.isEmpty()) {
                        findViewById<EditText>(R.id.et_six).requestFocus()
                    } else {
                        getInfo()
                    }
                }
            }
        })
        findViewById<EditText>(R.id.et_six).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("CodeDoorActivity", s.length.toString())
                if (1 == s.length) {
                    // The last field has no next field, so one character here always calls
                    // getInfo, which still checks all six fields.
                    getInfo()
                }
            }
        })
    }

    private fun getInfo() {
        // If any field is empty, nothing is sent and the user sees no message.
        if (findViewById<EditText>(R.id.et_one).text.isNotEmpty() && findViewById<EditText>(R.id.et_two).text.isNotEmpty() && findViewById<EditText>(R.id.et_three).text.isNotEmpty()
                && findViewById<EditText>(R.id.et_four).text.isNotEmpty() && findViewById<EditText>(R.id.et_fire).text.isNotEmpty() && findViewById<EditText>(R.id.et_six).text.isNotEmpty()) {
            // The door MAC is read from Hawk storage under LocalDataParameters.MAC and is null if
            // it was never saved.
            val doorMac = Hawk.get<String>(LocalDataParameters.MAC, null)
            // The leading "" makes the concatenation build a String from the six Editables, so
            // fields holding 1, 2, 3, 4, 5 and 6 give "123456".
            val codeInfo: String = "" + findViewById<EditText>(R.id.et_one).text + findViewById<EditText>(R.id.et_two).text + findViewById<EditText>(R.id.et_three).text + findViewById<EditText>(R.id.et_four).text + findViewById<EditText>(R.id.et_fire).text + findViewById<EditText>(R.id.et_six).text
            // The request runs asynchronously, and its result arrives through Retrofit's callback.
            retrofit.openCodeDoor(doorMac, codeInfo).enqueue(object : Callback<Code> {
                override fun onFailure(call: Call<Code>, t: Throwable) {
                    t.message?.let { Log.e("aaa", it) }
                    Toasty.error(this@CodeDaSaoActivity, "请求异常，请检查网络").show()
                }

                override fun onResponse(call: Call<Code>, response: Response<Code>) {
                    // A missing body, as on an HTTP error response, shows a generic error and
                    // returns early.
                    val code: Code = response.body() ?: return Toasty.error(this@CodeDaSaoActivity, "请求异常").show()
                    // Only a body code of exactly 200 counts as success; any other value shows the
                    // server's message.
                    if (200 == code.code) {
                        // Sends these four bytes through the shared serial-port helper; the !!
                        // throws if MyApp.serialPortUtils was never set.
                        MyApp.serialPortUtils!!.sendData(0x0A, 0x02, 0x08, 0x01)
                        Toasty.success(this@CodeDaSaoActivity, "门已开启").show()
                        // Closing the screen after success leaves the entered code behind.
                        finish()
                    } else {
                        Toasty.error(this@CodeDaSaoActivity, code.message).show()
                    }
                }
            })
        }
    }

    /**
     * 执行下载任务
     *
     * @param versionUrl  下载的地址
     * @param versionName 下载的apk名，如"xx.apk"
     */
    protected fun downloadAPK(versionUrl: String, versionName: String) {
        val request = DownloadManager.Request(Uri.parse(versionUrl))//设置下载的链接
        request.setAllowedOverRoaming(false) //设置是否允许漫游
        // The MIME type is looked up from the URL's file extension; the result may be null when
        // the extension is not known.
        request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(versionUrl)))//设置文件类型
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)//设置可见
        request.setVisibleInDownloadsUi(true)
        // Saves under the DownloadApk folder of public external storage, using versionName as the
        // file name.
        request.setDestinationInExternalPublicDir("/DownloadApk/", versionName);
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the download's id, which checkDownloadStatus later uses to filter its
        // query.
        mTaskId = downloadManager!!.enqueue(request)
        // The receiver is registered after enqueue, so by the time it fires, downloadManager and
        // mTaskId are already set.
        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    private fun checkDownloadStatus() {
        //检查下载状态
        val query = DownloadManager.Query()
        // Limits the query to the task queued by downloadAPK.
        query.setFilterById(mTaskId)//筛选下载任务，传入任务ID，可变参数
        val cursor = downloadManager!!.query(query)
        // An empty cursor, such as when the task has been removed, skips the status check and goes
        // straight to closing the cursor.
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // Paused, pending and running states only log messages; only the successful state
            // acts.
            when (status) {
                DownloadManager.STATUS_PAUSED -> {
                    Log.i("BaseActivity", ">>>下载暂停")
                    Log.i("BaseActivity", ">>>下载延迟")
                    Log.i("BaseActivity", ">>>正在下载")
                }
                DownloadManager.STATUS_PENDING -> {
                    Log.i("BaseActivity", ">>>下载延迟")
                    Log.i("BaseActivity", ">>>正在下载")
                }
                DownloadManager.STATUS_RUNNING -> Log.i("BaseActivity", ">>>正在下载")
                DownloadManager.STATUS_SUCCESSFUL -> {
                    Log.i("BaseActivity", ">>>下载完成")
                    // Installs from the fixed path DownloadApk/action.apk, which matches the name
                    // init passes to downloadAPK.
                    AutoInstaller.getDefault(this@CodeDaSaoActivity).install(Environment.getExternalStorageDirectory().absolutePath + "/DownloadApk/action.apk");
                }
                DownloadManager.STATUS_FAILED ->
                    Log.i("BaseActivity", ">>>下载失败")
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close()
    }
}
