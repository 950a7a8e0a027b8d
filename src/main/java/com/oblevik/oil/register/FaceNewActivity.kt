package com.oblevik.oil.register

import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.http.data.Code
import com.oblevik.oil.register.network.ApiServiceJava
import com.oblevik.oil.register.network.RetrofitB

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opens this board's door for a face the server lets in.
 */
class FaceNewActivity : FaceCameraActivity() {
    private var asking = false

    override fun onFace(nv21: ByteArray, width: Int, height: Int) {
        if (asking) {
            return
        }
        asking = true
        RetrofitB.create(ApiServiceJava::class.java).getFaceInfo(faceBody(nv21, width, height)).enqueue(object : Callback<Code> {
            override fun onResponse(call: Call<Code>, response: Response<Code>) {
                val code = response.body()
                if (code?.code == 200) {
                    MyApp.serialPortUtils!!.sendData(0x0A, 0x02, 0x08, 0x01)
                    Toasty.success(this@FaceNewActivity, "门已开启").show()
                    finish()
                } else {
                    tip(code?.message ?: "验证失败")
                    asking = false
                }
            }

            override fun onFailure(call: Call<Code>, t: Throwable) {
                tip("请求异常，请检查网络")
                asking = false
            }
        })
    }
}
