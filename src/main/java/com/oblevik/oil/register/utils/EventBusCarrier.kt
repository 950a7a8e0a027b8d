/*
 * Mutable holder pairing an event-type string with an untyped payload, both null until set.
 */
package com.oblevik.oil.register.utils

class EventBusCarrier {
    //事件类型
    var eventType: String? = null
    //传递的数据
    var `object`: Any? = null
}
