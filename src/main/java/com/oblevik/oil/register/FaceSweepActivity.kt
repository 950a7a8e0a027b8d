package com.oblevik.oil.register

import android.content.Intent

import com.oblevik.oil.register.network.ApiServiceJava
import com.oblevik.oil.register.network.RetrofitB

/**
 * Gets a cleaner's clean order by face and opens SweepActivity with it.
 */
class FaceSweepActivity : FaceCameraActivity() {
    override fun onFace(nv21: ByteArray, width: Int, height: Int) =
        ask({ RetrofitB.create(ApiServiceJava::class.java).getSweepInfo(faceBody(nv21, width, height)) }, { it.code }, { it.message }) {
            startActivity(Intent(this, SweepActivity::class.java).putExtra("data", it))
            finish()
        }
}
