package com.oblevik.oil.register.time

import java.util.Date

/**
 * One day of the calendar.
 */
class DateBean {
    var date: Date? = null
    var itemState = ITEM_STATE_NORMAL
    /** yyyy-MM */
    var monthStr = ""
    /** The day of the month without a leading zero. */
    var day = ""

    companion object {
        const val ITEM_STATE_NORMAL = 0
        const val ITEM_STATE_BEGIN_DATE = 1
        const val ITEM_STATE_END_DATE = 2
        const val ITEM_STATE_SELECTED = 3
        const val ITEM_STATE_DISABLED = 4
    }
}
