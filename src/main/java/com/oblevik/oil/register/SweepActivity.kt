/*
 * Shows one cleaning record, received as a Sweep under "data", and lets the user report the start
 * or the end of cleaning to the server. When cleanStatus is "0", only the start button is wired,
 * and it calls sweepStart with the cleaner, house id and record id. For any other status, only the
 * end button is wired, and it calls sweepEnd with the house id. A reply code of 200 shows the
 * server message and closes the screen, and a successful start also sends a command through
 * MyApp's serial port.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.http.data.EditResult
import com.oblevik.oil.register.http.data.SweepInfo
import com.oblevik.oil.register.http.dateq.Sweep
import com.oblevik.oil.register.network.Retrofit
import com.oblevik.oil.register.network.RetrofitB
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SweepActivity : Activity() {
    
    /**
     * Used only by start; end uses retrofits, which is built the same way during construction.
     */
    val retrofit = RetrofitB.create(Retrofit::class.java)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sweep)
        // Callers must put a Serializable Sweep under "data", because this non-null cast fails
        // otherwise.
        val sweep = intent.getSerializableExtra("data") as Sweep
        findViewById<TextView>(R.id.tv_rzsj).text = sweep.result.checkInTime
        findViewById<TextView>(R.id.tv_lksj).text = sweep.result.departureTime
        findViewById<TextView>(R.id.tv_fjh).text = sweep.result.houseNumber
        findViewById<TextView>(R.id.tv_r).text = sweep.result.cleanBy
        
        val sweepInfo =
            SweepInfo(sweep.result.cleanBy, sweep.result.houseId, sweep.result.id)
        // Only the exact string "0" selects the start path; any other value, including an empty
        // one, selects the end path.
        when {
            sweep.result.cleanStatus == "0" -> {
                // The button that cannot be used is disabled and greyed out, so only one action is
                // offered.
                findViewById<TextView>(R.id.tv_end).isEnabled = false
                findViewById<TextView>(R.id.tv_end).setBackgroundColor(resources.getColor(R.color.C_999999))
                start(sweepInfo)
            }
            else -> {
                findViewById<TextView>(R.id.tv_start).isEnabled = false
                findViewById<TextView>(R.id.tv_start).setBackgroundColor(resources.getColor(R.color.C_999999))
                end(sweep.result.houseId)
            }
        }
        
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
        
    }
    
    
    /**
     * This only attaches the click listener, and each tap enqueues a new request. The callback
     * runs on the main thread, so Toasty and finish can be called directly.
     */
    fun start(sweepInfo: SweepInfo) {
        //清扫开始
        findViewById<TextView>(R.id.tv_start).setOnClickListener {
            retrofit.sweepStart(sweepInfo).enqueue(object : Callback<EditResult> {
                // A network failure shows nothing and leaves the screen open for another tap.
                override fun onFailure(call: Call<EditResult>, t: Throwable) {
                }
                
                override fun onResponse(
                    call: Call<EditResult>,
                    response: Response<EditResult>
                ) {
                    // Retrofit gives a null body for non-2xx HTTP responses; in that case an error
                    // toast is shown and the callback ends.
                    val result = response.body() ?: return Toasty.error(this@SweepActivity, "请求异常").show()
                    // Any other code in a parsed reply shows nothing and keeps the screen open.
                    if (result.code == 200) {
                        Toasty.success(this@SweepActivity, result.message).show()
                        // This is sent only after a confirmed start. The !! throws if
                        // MyApp.serialPortUtils has not been set.
                        MyApp.serialPortUtils!!.sendData(0x0A, 0x02, 0x08, 0x01)
                        finish()
                    }
                }
            })
        }
    }
    
    fun end(houseId: String) {
        //清扫结束
        findViewById<TextView>(R.id.tv_end).setOnClickListener {
            // retrofits is initialised at construction, so it is ready before onCreate calls end.
            retrofits.sweepEnd(houseId).enqueue(object : Callback<EditResult> {
                override fun onFailure(call: Call<EditResult>, t: Throwable) {
                }
                
                override fun onResponse(
                    call: Call<EditResult>,
                    response: Response<EditResult>
                ) {
                    val result = response.body() ?: return Toasty.error(this@SweepActivity, "请求异常").show()
                    if (result.code == 200) {
                        // Unlike start, a successful end sends no serial-port command.
                        Toasty.success(this@SweepActivity, result.message).show()
                        finish()
                    }
                }
            })
        }
    }
    
    
    val retrofits = RetrofitB.create(Retrofit::class.java)
}
