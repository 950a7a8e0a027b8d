/*
 * Mutable house id and time strings; a plain class, so no generated equals or copy.
 */
package com.oblevik.oil.register.http.dateq

class VerificationTimeBo(
    var checkInTime: String ,
    var departureTime: String,
    var houseId: String,
)
