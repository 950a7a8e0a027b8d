/*
 * Unchecked exception that carries response text as its message.
 */
package com.oblevik.oil.register.http

class RequestException(response: String) : java.lang.RuntimeException(response)
