package com.oblevik.oil.register.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.baidu.idl.main.facesdk.FaceFeature

/**
 * Loads the face engine and gives the face screens their features and comparisons.
 */
class FaceSDKManager private constructor() {
    private var faceFeature: FaceFeature? = null

    fun initModel(context: Context, listener: SdkInitListener) {
        listener.initStart()
        val engine = FaceFeature()
        val code = engine.init()
        if (code == 0) {
            faceFeature = engine
            listener.initModelSuccess()
        } else {
            listener.initModelFail(code, "face model failed to load")
        }
    }

    /** The feature of a camera preview frame in NV21: its Y plane is the grey image. */
    fun feature(nv21: ByteArray, width: Int, height: Int): FloatArray = engine().feature(nv21, width, height)

    fun feature(bitmap: Bitmap): FloatArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val grey = ByteArray(pixels.size) {
            ((Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000).toByte()
        }
        return engine().feature(grey, bitmap.width, bitmap.height)
    }

    /** Whether two features are of the same face. */
    fun isSameFace(first: FloatArray, second: FloatArray): Boolean = engine().compare(first, second) >= MATCH_SCORE

    /** The grey image of a camera preview frame in NV21. */
    fun frameBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height) {
            val level = nv21[it].toInt() and 0xFF
            Color.rgb(level, level, level)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** The engine that initModel loaded; there is none before the face licence lets it load. */
    private fun engine(): FaceFeature = checkNotNull(faceFeature) { "face model not loaded" }

    companion object {
        const val MATCH_SCORE = 80f

        /** 0 when the face engine is unavailable. */
        var initStatus = 1
        var initModelSuccess = false

        private val instance = FaceSDKManager()

        fun getInstance(): FaceSDKManager = instance
    }
}
