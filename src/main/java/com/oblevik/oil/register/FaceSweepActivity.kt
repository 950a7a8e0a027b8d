package com.oblevik.oil.register

import android.content.Intent

import com.oblevik.oil.register.http.dateq.Sweep
import com.oblevik.oil.register.network.ApiServiceJava
import com.oblevik.oil.register.network.RetrofitB

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gets a cleaner's clean order by face and opens SweepActivity with it.
 */
class FaceSweepActivity : FaceCameraActivity() {
    private var asking = false

    override fun onFace(nv21: ByteArray, width: Int, height: Int) {
        if (asking) {
            return
        }
        asking = true
        RetrofitB.create(ApiServiceJava::class.java).getSweepInfo(faceBody(nv21, width, height)).enqueue(object : Callback<Sweep> {
            override fun onResponse(call: Call<Sweep>, response: Response<Sweep>) {
                val sweep = response.body()
                if (sweep?.code == 200) {
                    startActivity(Intent(this@FaceSweepActivity, SweepActivity::class.java).putExtra("data", sweep))
                    finish()
                } else {
                    tip(sweep?.message ?: "验证失败")
                    asking = false
                }
            }

            override fun onFailure(call: Call<Sweep>, t: Throwable) {
                tip("请求异常，请检查网络")
                asking = false
            }
        })
    }
}
