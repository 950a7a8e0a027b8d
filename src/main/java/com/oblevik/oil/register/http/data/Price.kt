/*
 * Immutable holder of a price for a houseId and houseDate, with creator, updater and delFlag
 * fields.
 */
package com.oblevik.oil.register.http.data

data class Price(
    val createBy: String,
    val createTime: String,
    val delFlag: Int,
    val houseDate: String,
    val houseId: String,
    val id: String,
    val price: Int,
    val updateBy: String,
    val updateTime: String
)
