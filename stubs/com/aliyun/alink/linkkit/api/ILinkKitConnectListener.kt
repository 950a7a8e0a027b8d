// Stand-in for the Aliyun IoT link kit (not to be had here): told how connecting went.
package com.aliyun.alink.linkkit.api

interface ILinkKitConnectListener {
    fun onError(code: Int, message: String)

    fun onInitDone(data: Any?)
}
