/*
 * Server reply envelope: numeric code, message text and a typed result.
 */
package com.oblevik.oil.register.http

data class Response<T>(val code:Int, val message:String, val result:T)
