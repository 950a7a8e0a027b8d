/*
 * A coroutine exception handler that also acts as its own context key, so it can be passed
 * straight to launch. Every exception has its stack trace printed. A network warning is logged
 * only when the class name exactly equals ConnectException, so subclasses do not match. The
 * coroutine context is then cancelled.
 */
package com.oblevik.oil.register.http

import android.util.Log

import java.net.ConnectException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

object CoroutineHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        val exceptionName = exception.javaClass.name
        if (exceptionName == ConnectException::class.java.name) {
            Log.e("aaa", "请求异常，请检查网络")
        } else if (exceptionName == RequestException::class.java.name) {
        }
        context.cancel()
    }
}
