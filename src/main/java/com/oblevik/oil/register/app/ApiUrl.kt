package com.oblevik.oil.register.app

class ApiUrl {
    companion object {
        val url = "http://server.example/api-boot/"
    }

}
