/*
 * Sends each frame to the server's face check. When the server answers 200, the door-open command
 * goes over the serial port, a toast shows and the screen closes.
 */
package com.oblevik.oil.register

import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.network.ApiServiceJava
import com.oblevik.oil.register.network.RetrofitB

import es.dmoral.toasty.Toasty

/**
 * Opens this board's door for a face the server lets in.
 */
class FaceNewActivity : FaceCameraActivity() {
    override fun onFace(nv21: ByteArray, width: Int, height: Int) =
        ask({ RetrofitB.create(ApiServiceJava::class.java).getFaceInfo(faceBody(nv21, width, height)) }, { it.code }, { it.message }) {
            MyApp.serialPortUtils!!.sendData(0x0A, 0x02, 0x08, 0x01)
            Toasty.success(this, "门已开启").show()
            finish()
        }
}
