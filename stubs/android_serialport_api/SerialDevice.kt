// Part of the serial port stand-in: the device at the other end of a path, played by a test or a run.
// It keeps what the app wrote and answers through the responder, or with bytes sent to it.
package android_serialport_api

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class SerialDevice private constructor() {
    private val written = ByteArrayOutputStream()
    private val pending = ArrayDeque<Byte>()
    private val lock = Object()

    /** Called with each chunk the app writes; what it returns is the device's answer. */
    @Volatile
    var responder: ((ByteArray) -> ByteArray?)? = null

    /** Everything the app has written to this device so far. */
    fun written(): ByteArray = synchronized(lock) { written.toByteArray() }

    /** The device sends these bytes to the app. */
    fun send(bytes: ByteArray) = synchronized(lock) {
        bytes.forEach { pending.addLast(it) }
        lock.notifyAll()
    }

    fun reset() = synchronized(lock) {
        written.reset()
        pending.clear()
        responder = null
    }

    internal fun openOutput(): OutputStream = object : OutputStream() {
        @Volatile
        private var closed = false

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("port closed")
            val chunk = b.copyOfRange(off, off + len)
            synchronized(lock) { written.write(chunk) }
            responder?.invoke(chunk)?.let { send(it) }
        }

        override fun close() {
            closed = true
        }
    }

    internal fun openInput(): InputStream = object : InputStream() {
        @Volatile
        private var closed = false

        override fun available(): Int = synchronized(lock) {
            if (closed) throw IOException("port closed")
            pending.size
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
            if (len == 0) return 0
            while (pending.isEmpty()) {
                if (closed) throw IOException("port closed")
                lock.wait(100)
            }
            var count = 0
            while (count < len && pending.isNotEmpty()) b[off + count++] = pending.removeFirst()
            count
        }

        override fun close() {
            closed = true
        }
    }

    companion object {
        private val devices = HashMap<String, SerialDevice>()

        @JvmStatic
        fun of(path: String): SerialDevice = synchronized(devices) { devices.getOrPut(path) { SerialDevice() } }
    }
}
