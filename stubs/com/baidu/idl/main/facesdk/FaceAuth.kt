// Stand-in for the face SDK's licence client (the SDK and its licence server are not to be had here).
// As a licence server stand-in it always refuses.
package com.baidu.idl.main.facesdk

import android.content.Context

class FaceAuth {
    fun interface Callback {
        fun onResponse(code: Int, response: String?)
    }

    fun initLicenseOnLine(context: Context, licenseId: String, callback: Callback) {
        callback.onResponse(-1, "licence refused: no licence server")
    }
}
