package com.oblevik.oil.register.app

class ApiUrl {
    companion object {
        /** The server's base URL: the system property api.url, else the hotel server. */
        val url: String = System.getProperty("api.url", "http://server.example/api-boot/")
    }

}
