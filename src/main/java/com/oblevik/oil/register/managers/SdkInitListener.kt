/*
 * Callbacks for each stage of face engine setup: start, licence and model, each succeeding or
 * failing.
 */
package com.oblevik.oil.register.managers

interface SdkInitListener {
    fun initStart()
    fun initLicenseSuccess()
    fun initLicenseFail(errorCode: Int, msg: String)
    fun initModelSuccess()
    fun initModelFail(errorCode: Int, msg: String)
}
