package com.oblevik.oil.register.utils

import java.io.DataOutputStream

object ShellUtil {
    /**
     * Runs one command in a su shell and returns its exit code, or -1 when su cannot run.
     */
    fun runRootCmd(cmd: String): Int = try {
        val process = Runtime.getRuntime().exec("su")
        DataOutputStream(process.outputStream).use {
            it.writeBytes(cmd + "\nexit\n")
            it.flush()
        }
        process.waitFor()
    } catch (e: Exception) {
        e.printStackTrace()
        -1
    }
}
