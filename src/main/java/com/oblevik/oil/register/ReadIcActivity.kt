/*
 * Polls an ID-card reader on a background thread and, once a card is read, saves it with Hawk and
 * opens FaceActivity with the card photo and the incoming type. onCreate sets the title from the
 * "type" extra and builds the reader and the executor. onStart opens the serial port and submits a
 * loop that runs while flag is true. onStop closes the port and clears flag, and onDestroy shuts
 * the executor down. The type decides which Hawk key is used and which extras are passed on to
 * FaceActivity.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import com.velbevo.android.IDCard
import com.oblevik.oil.register.http.data.Result
import com.oblevik.oil.register.utils.ReadUtil
import com.orhanobut.hawk.Hawk
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import android.content.Intent

class ReadIcActivity : Activity() {
    private var mReadMode = 0               //读卡方式  0:读取二代证
    private var mMode = 0                   //读卡模式 0:使用串口
    private var mReadUtil: ReadUtil? = null
    private lateinit var mExecutorService: ExecutorService
    /**
     * Written by the polling thread on each read; a null value means no card was read on that
     * pass.
     */
    private var mIdCardInfo: IDCard? = null
    private var type = 0//业务类型，决定标题及读卡后的跳转
    /**
     * Set only for type 6 and passed on only in the type 6 branch; it stays null for every other
     * type.
     */
    var result: Result? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_id)
        // Defaults to 0 when the extra is absent; 0 and any value outside 1–8 leave the layout's
        // own title text.
        type = intent.getIntExtra("type", 0)
        when (type) {
            1 -> {
                findViewById<TextView>(R.id.tv_title).text = "有预约入住"
            }
            2 -> {
                findViewById<TextView>(R.id.tv_title).text = "无预约入住"
            }
            3 -> {
                findViewById<TextView>(R.id.tv_title).text = "续住"
            }
            4 -> {
                findViewById<TextView>(R.id.tv_title).text = "开票"
            }
            5 -> {
                findViewById<TextView>(R.id.tv_title).text = "退房"
            }
            6 -> {
                findViewById<TextView>(R.id.tv_title).text = "有预约入住"
                // Type 6 callers must put a Serializable Result under "result", because this
                // non-null cast fails when the extra is missing.
                result = intent.getSerializableExtra("result") as Result
            }
            7 -> {
                findViewById<TextView>(R.id.tv_title).text = "无预约入住"
            }
            8 -> {
                findViewById<TextView>(R.id.tv_title).text = "续住"
            }
        }
        
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
        // Built with mMode 0, which matches the serial-port branches in onStart and onStop.
        mReadUtil = ReadUtil(this, mMode)
        val factory = Executors.defaultThreadFactory()
        val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>(1024)
        // With a bounded queue of 1024, the pool starts threads beyond the 3 core threads only
        // once the queue is full, up to 200. When both limits are reached, AbortPolicy rejects
        // further tasks with RejectedExecutionException.
        mExecutorService = ThreadPoolExecutor(
            3, 200, 0, TimeUnit.MILLISECONDS,
            workQueue, factory, ThreadPoolExecutor.AbortPolicy()
        )
    }
    
    override fun onStart() {
        super.onStart()
        // Reset here so that a loop submitted after an earlier onStop keeps running.
        flag = true
        try {
            if (mReadUtil != null) {
                if (mMode == 0) {//打开串口
                    // The port is opened before the loop starts so that isPort can report a live
                    // connection on the first pass.
                    mReadUtil!!.openPort()
                }
                // Each pass sleeps 2000 ms before reading, so the first read comes about two
                // seconds after onStart. A pass that gets no card simply waits for the next one.
                mExecutorService.execute {
                    while (flag) {
                        try {
                            Thread.sleep(2000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        if (mReadMode == 0) {
                            Log.i("aaa", "循环进行中")
                            // When the port is not connected, the whole pass is skipped and
                            // retried after the next sleep.
                            if (mReadUtil!!.isPort()) {//如果串口连接正常
                                Log.i("aaa", "port 连接有效")
                                mIdCardInfo = mReadUtil!!.readCard()
                                Log.e("aaa", "port 111111111")
                                // Each branch ends in finish(), which leads to onStop; onStop
                                // clears flag, and the loop then exits.
                                if (mIdCardInfo != null) {
                                    Log.e("aaa", "port 22222222")
                                    when (type) {
                                        6 -> {
                                            // Type 6 stores the card under "id_info_two", as types
                                            // 7 and 8 do; every other type uses "id_info_one".
                                            Hawk.put("id_info_two", mIdCardInfo)
                                            val intent = Intent(this, FaceActivity::class.java)
                                            intent.putExtra("photo", mIdCardInfo!!.idPhoto)
                                            intent.putExtra("type", type)
                                            val bundle = Bundle()
                                            bundle.putSerializable("result", result)
                                            intent.putExtras(bundle)
                                            startActivity(intent)
                                            finish()
                                        }
                                        7, 8 -> {
                                            Hawk.put("id_info_two", mIdCardInfo)
                                            val intent = Intent(this, FaceActivity::class.java)
                                            intent.putExtra("photo", mIdCardInfo!!.idPhoto)
                                            intent.putExtra("type", type)
                                            // getIntent() is needed here because the local val
                                            // intent shadows the activity's intent property. These
                                            // extras come from whoever opened this screen, and ff
                                            // defaults to 0.
                                            intent.putExtra("date", getIntent().getStringExtra("date"))
                                            intent.putExtra("ff", getIntent().getIntExtra("ff", 0))
                                            intent.putExtra("endDate", getIntent().getStringExtra("endDate"))
                                            intent.putExtra("houseId", getIntent().getStringExtra("houseId"))
                                            intent.putExtra("phone", getIntent().getStringExtra("phone"))
                                            startActivity(intent)
                                            finish()
                                        }
                                        else -> {
                                            // This branch covers types 1–5 and any other value,
                                            // including the default 0.
                                            Hawk.put("id_info_one", mIdCardInfo)
                                            val intent = Intent(this, FaceActivity::class.java)
                                            intent.putExtra("photo", mIdCardInfo!!.idPhoto)
                                            intent.putExtra("type", type)
                                            startActivity(intent)
                                            finish()
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        
        }
    }
    
    /**
     * Volatile, so the polling thread sees the false written by onStop on the main thread.
     */
    @Volatile
    private var flag = true
    
    /**
     * Encodes the bitmap as a quality-100 JPEG in Base64.DEFAULT form, which inserts line breaks.
     * It returns null for a null bitmap or when an IOException occurs.
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        if (bitmap != null) {
            try {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()
                result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        
        // This also runs when bitmap is null; baos is then still null, so nothing is done.
        try {
            if (baos != null) {
                baos.flush()
                baos.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        
        return result
    }
    
    override fun onStop() {
        super.onStop()
        // The loop stops once the current sleep ends and flag is seen as false; onStart starts
        // another on the same executor.
        if (mReadUtil != null) {
            if (mMode == 0) {
                // Closing the port here pairs with openPort in onStart, so each start/stop cycle
                // reopens it.
                mReadUtil!!.closePort()
            }
        }
        flag = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new tasks but lets a loop that is still running reach its next flag
        // check.
        mExecutorService.shutdown()
    }
}
