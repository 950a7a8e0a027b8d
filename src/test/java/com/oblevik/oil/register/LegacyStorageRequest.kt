package com.oblevik.oil.register

import android.app.DownloadManager
import android.os.Environment

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager

/**
 * A download request as the platform treats it for an app on legacy external storage (target SDK
 * 28): any public folder may take the download. Robolectric's request checks the SDK level alone.
 */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        val folder = Environment.getExternalStoragePublicDirectory(dirType)
        folder.mkdirs()
        setDestinationFromBase(folder, subPath)
        return request
    }
}
