// Stand-in for android_serialport_api.SerialPort (a native serial driver, not served here). No port
// exists on this machine, so each port connects to the in-memory SerialDevice of its path.
package android_serialport_api

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class SerialPort @Throws(IOException::class) constructor(device: File, baudrate: Int, flags: Int) {
    private val line = SerialDevice.of(device.path)

    val inputStream: InputStream = line.openInput()

    val outputStream: OutputStream = line.openOutput()

    fun close() {
        inputStream.close()
        outputStream.close()
    }
}
