/*
 * Wraps one idNumber, declared var so it can be reassigned after construction.
 */
package com.oblevik.oil.register.http.dateq

data class Invoice(
    var idNumber: String
)
