/*
 * Parses JSON with one shared Gson, either to a class or to a full Type for generic targets.
 */
package com.oblevik.oil.register.http

import com.google.gson.Gson

import java.lang.reflect.Type

object JsonUtil {
    val gson = Gson()

    fun <T> json2Object(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun <T> json2Object(json: String, type: Type): T = gson.fromJson(json, type)
}
