/*
 * Simulates a USB device at the bulk-transfer level. attach registers a device with UsbManager
 * through the Robolectric shadow and sets the player. PlayedConnection, installed through @Config
 * shadows, records each outbound frame in sent. It splits the player's answer into pieces of at
 * most 64 bytes on answers and hands them back on inbound transfers. player is volatile and sent
 * is touched only under its own lock. answers is a blocking deque, so an inbound transfer can wait
 * for a reply.
 */
package com.oblevik.oil.register

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * A USB device played by the test: each bulk transfer out goes to the player, whose answer comes
 * back on the transfers in. Robolectric's own connection sends every transfer out.
 */
object Usb {
    /**
     * When this is null, outbound frames are recorded and nothing is ever answered.
     */
    @Volatile
    var player: ((ByteArray) -> ByteArray?)? = null
    /**
     * Every access goes through synchronized(sent), including the clear in attach.
     */
    val sent = mutableListOf<ByteArray>()
    /** The answers, in transfers of 64 bytes at most. */
    val answers = LinkedBlockingDeque<ByteArray>()

    /** Attaches a device with interface 0 (endpoint 0 in, endpoint 1 out), with permission. */
    fun attach(vendorId: Int, productId: Int, play: ((ByteArray) -> ByteArray?)?) {
        // Frames and answers left over from an earlier attach are dropped before the new device
        // appears.
        synchronized(sent) { sent.clear() }
        answers.clear()
        player = play
        val usbInterface = UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        // Address 0x81 has the direction bit set, so it is the IN endpoint; 0x01 is OUT. Both are
        // bulk endpoints with 64-byte packets.
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "reader", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        // The path ends with the last decimal digit of the product id. For example, 0x7523 = 29987
        // gives "/dev/bus/usb/001/007".
        val device = UsbDevice.Builder("/dev/bus/usb/001/00${productId % 10}", vendorId, productId, 0, 0, 0, "maker",
            "reader", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "1"
            })
        val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        // Passing true here also grants the app permission for the device.
        shadowOf(manager).addOrUpdateUsbDevice(device, true)
    }

    @Implements(UsbDeviceConnection::class)
    class PlayedConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                // Only the first length bytes of the buffer belong to the frame.
                val frame = buffer.copyOf(length)
                synchronized(sent) { sent.add(frame) }
                // For example, a 150-byte answer is queued as pieces of 64, 64 and 22 bytes.
                player?.invoke(frame)?.toList()?.chunked(64)?.forEach { answers.add(it.toByteArray()) }
                return length
            }
            // Waits at most 100 ms, whatever the caller's timeout is, and reports 0 bytes when no
            // answer arrives.
            val answer = answers.poll(minOf(timeout, 100).toLong(), TimeUnit.MILLISECONDS) ?: return 0
            val count = minOf(length, answer.size)
            answer.copyInto(buffer, 0, 0, count)
            // If the caller's buffer is shorter than the piece, the rest goes back to the front of
            // the queue. A 64-byte piece read with length 10 returns 10 and leaves 54 bytes for
            // the next read.
            if (count < answer.size) answers.addFirst(answer.copyOfRange(count, answer.size))
            return count
        }
    }
}
