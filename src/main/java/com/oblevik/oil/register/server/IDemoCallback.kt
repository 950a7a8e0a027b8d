/*
 * Callback type that adds no members of its own, so implementing it means implementing
 * ILinkKitConnectListener.
 */
package com.oblevik.oil.register.server

import com.aliyun.alink.linkkit.api.ILinkKitConnectListener

interface IDemoCallback : ILinkKitConnectListener
