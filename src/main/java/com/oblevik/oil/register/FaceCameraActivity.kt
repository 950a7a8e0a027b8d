/*
 * Gives the face screens their camera: it opens the camera with a 640x480 preview while resumed,
 * releases it on pause, and passes each preview frame with its size to the subclass's onFace.
 * Subclasses use tip to show text and toBase64 to encode images. faceBody builds a face-check
 * request from a frame, and ask sends such requests one at a time. The asking flag stays set after
 * a success, so later frames send nothing.
 */
package com.oblevik.oil.register

import android.app.Activity
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.Base64
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.oblevik.oil.register.managers.FaceSDKManager
import com.oblevik.oil.register.server.LocalDataParameters
import com.orhanobut.hawk.Hawk

import java.io.ByteArrayOutputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The face screens: open the camera and hand each preview frame to onFace.
 */
abstract class FaceCameraActivity : Activity(), Camera.PreviewCallback {
    private var camera: Camera? = null
    /**
     * True while a request from ask is pending or after one succeeded; only a refusal or a failure
     * clears it.
     */
    private var asking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face)
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Camera.open returns null on a device with no back-facing camera, leaving camera null and
        // no frames arriving. The callback is set before startPreview so the first frame reaches
        // onFace.
        camera = Camera.open()?.also {
            val parameters = it.parameters
            parameters.setPreviewSize(640, 480)
            it.parameters = parameters
            it.setPreviewCallback(this)
            it.startPreview()
        }
    }

    override fun onPause() {
        // Clearing the callback before release stops frames reaching onFace after the camera is
        // gone; onResume opens it again.
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        super.onPause()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Reads the preview size from the camera, so width and height match the layout of this
        // frame's data.
        val size = camera.parameters.previewSize
        onFace(data, size.width, size.height)
    }

    /** One preview frame in NV21. */
    abstract fun onFace(nv21: ByteArray, width: Int, height: Int)

    fun tip(text: String) {
        findViewById<TextView>(R.id.tv_tips).text = text
    }

    fun toBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // JPEG at quality 100; Base64.DEFAULT wraps the text with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Asks the server about a face, one question at a time: on code 200 allowed runs; otherwise the
     * server's message is shown and the camera keeps looking.
     */
    fun <T> ask(call: () -> Call<T>, code: (T) -> Int, message: (T) -> String, allowed: (T) -> Unit) {
        // A frame that arrives while a question is pending is dropped, not queued.
        if (asking) {
            return
        }
        asking = true
        call().enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // A null body, as on a non-2xx response, counts as a refusal and shows the generic
                // tip.
                if (body != null && code(body) == 200) {
                    // asking stays true after success, so no further questions go out; each
                    // subclass finishes the screen in allowed.
                    allowed(body)
                } else {
                    tip(body?.let(message) ?: "验证失败")
                    asking = false
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                tip("请求异常，请检查网络")
                asking = false
            }
        })
    }

    /** The JSON body of a face check: this board's number and the frame as a Base64 image. */
    fun faceBody(nv21: ByteArray, width: Int, height: Int): RequestBody {
        val body = JsonObject()
        body.addProperty("boardNumber", Hawk.get<String>(LocalDataParameters.MAC))
        // The frame is sent as FaceSDKManager's grey image of its Y plane, as JPEG and then
        // Base64.
        body.addProperty("image", toBase64(FaceSDKManager.getInstance().frameBitmap(nv21, width, height)))
        return body.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
    }
}
