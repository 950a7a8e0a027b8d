package com.oblevik.oil.register.utils

import java.io.File

object FileOpt {
    /**
     * Deletes the .apk files in dir.
     */
    fun deleteApkAllName(dir: String) {
        File(dir).listFiles { file -> file.isFile && file.name.endsWith(".apk") }?.forEach { it.delete() }
    }
}
