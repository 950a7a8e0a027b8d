/*
 * Groups one guest's identity fields; every field, the photo included, is a String.
 */
package com.oblevik.oil.register.http.dateq

data class GuestInfo(
    val guestName: String,
    val idCardPhoto: String,
    val idNumber: String,
    val memberMobile: String,
    val nationality: String,
    val sex: String
)
