package com.oblevik.oil.register.utils

import android.content.Context

import com.by100.util.CopyFileToSD
import com.velbevo.android.IDCard
import com.velbevo.android.ReadPort

/**
 * The ID card reader: mode 0 on its serial port, mode 1 over USB.
 */
class ReadUtil(private val context: Context, mode: Int) {
    private val readPort = if (mode == 0) ReadPort(context, SERIAL_PATH, 115200) else ReadPort(context)

    fun openPort(): Boolean = readPort.openPort()

    fun isPort(): Boolean = readPort.isPort()

    /** Puts the photo decoder's files in place, then reads a card: null when none was read. */
    fun readCard(): IDCard? {
        CopyFileToSD().initDB(context)
        return readPort.readCard()
    }

    fun closePort() = readPort.closePort()

    companion object {
        /** The reader's serial port. */
        const val SERIAL_PATH = "/dev/ttyS1"
    }
}
