/*
 * Polls a USB card reader once a second and compares the card number it reads with a fixed list,
 * then closes the screen with a success or error toast. SetUsbCallBack finds and claims the reader
 * and puts its connection and endpoints into LotusCardDriver's static fields. The driver then does
 * its bulk I/O through callBackReadWriteProcess, because onResume registers this activity as the
 * driver's callback. RequestTimerTask runs on the Timer thread, opens the device once and calls
 * testIcCardReaderNew. That method cancels the timer after a card is read and uses carIndex so
 * that only one read is acted on.
 */
package com.oblevik.oil.register

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cc.lotuscard.ILotusCallBack
import cc.lotuscard.LotusCardDriver
import cc.lotuscard.LotusCardParam
import com.oblevik.oil.register.app.MyApp
import com.oblevik.oil.register.utils.Utils
import es.dmoral.toasty.Toasty
import java.util.Timer
import java.util.TimerTask

class IcActivity : AppCompatActivity(), ILotusCallBack{
    /**
     * Number of the last card read, filled by testIcCardReaderNew from the driver's card-number
     * bytes.
     */
    var lCardNo: Long = 0
    var mLotusCardDriver: LotusCardDriver? = null
    private var m_UsbManager: UsbManager? = null
    private var m_LotusCardInterface: UsbInterface? = null
    private var m_LotusCardDevice: UsbDevice? = null
    private var m_LotusCardDeviceConnection: UsbDeviceConnection? = null
    /**
     * Card numbers accepted as authenticated; a read matches only if the decimal string of lCardNo
     * equals an entry exactly.
     */
    private val list = listOf("3738833940", "3695059556", "3692833492", "3739129812", "3695315684", "3692838100")
    /**
     * 0 until the first card is handled, then 1, so later reads on the same screen are ignored.
     */
    private var carIndex = 0
    /**
     * Vendor and product ids compared with each attached USB device in SetUsbCallBack to pick the
     * reader.
     */
    private val m_nVID = 1306
    private val m_nPID = 20763
    /**
     * Action of the broadcast PendingIntent passed to UsbManager.requestPermission.
     */
    private val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    /**
     * Result of SetUsbCallBack; onResume schedules polling again only when it is true.
     */
    private var m_bCanUseUsbHostApi = true

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     */
    var mHandler = Handler()

    /**
     * -1 means the reader is not open yet; RequestTimerTask opens it on the first tick that sees
     * -1 and reuses the handle after that.
     */
    var m_nDeviceHandle: Long = -1

    /**
     * Runs RequestTimerTask on a background thread; set to null in onStop and created again in
     * onResume.
     */
    private var timer: Timer? = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ic_activity)
        findViewById<TextView>(R.id.back)
            .setOnClickListener {
                finish()
            }
        // First poll after one second, then one every second.
        timer?.schedule(RequestTimerTask(), 1000, 1000)
    }

    override fun onResume() {
        super.onResume()
        // Sets up the USB connection and endpoints; if this fails, no new polling task is
        // scheduled.
        m_bCanUseUsbHostApi = SetUsbCallBack()
        mLotusCardDriver = LotusCardDriver()
        // Static hook through which the driver calls callBackReadWriteProcess for its USB
        // transfers.
        LotusCardDriver.m_lotusCallBack = this
        if (m_bCanUseUsbHostApi) {
            if (timer == null) {
                timer = Timer()
            }
            timer?.schedule(RequestTimerTask(), 1000, 1000)
        }
    }

    /**
     * Returns true only when a matching reader is found, permission is already held and a
     * connection with interface 0 claimed is stored. When permission is missing it is only
     * requested, so that call returns false.
     */
    private fun SetUsbCallBack(): Boolean {
        val mPermissionIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION), 0)
        m_UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        if (m_UsbManager == null) {
            return false
        }
        val deviceList = m_UsbManager!!.deviceList
        val iterator: MutableIterator<UsbDevice>
        if (deviceList.isNotEmpty()) {
            iterator = deviceList.values.iterator()
            while (iterator.hasNext()) {
                val device = iterator.next()
                // The first device whose vendor and product ids both match is used; the rest are
                // ignored.
                if (m_nVID == device.vendorId && m_nPID == device.productId) {
                    m_LotusCardDevice = device
                    break
                }
            }
        }
        if (m_LotusCardDevice == null) {
            return false
        }
        // Only interface 0 is used; below, its endpoint 0 becomes the driver's input and endpoint
        // 1 its output.
        m_LotusCardInterface = m_LotusCardDevice!!.getInterface(0)
        if (m_LotusCardInterface == null) {
            return false
        }
        if (!m_UsbManager!!.hasPermission(m_LotusCardDevice)) {
            m_UsbManager!!.requestPermission(m_LotusCardDevice, mPermissionIntent)
        }
        var tmpDeviceConnection: UsbDeviceConnection? = null
        if (m_UsbManager!!.hasPermission(m_LotusCardDevice)) {
            tmpDeviceConnection = m_UsbManager!!.openDevice(m_LotusCardDevice)
        }
        if (tmpDeviceConnection == null) {
            return false
        }
        // Claiming with force detaches any kernel driver. If the claim succeeds, the new
        // connection replaces and closes the old one. If it fails, the new one is closed and any
        // connection stored by an earlier call stays in use.
        if (tmpDeviceConnection.claimInterface(m_LotusCardInterface, true)) {
            m_LotusCardDeviceConnection?.close()
            m_LotusCardDeviceConnection = tmpDeviceConnection
        } else {
            tmpDeviceConnection.close()
        }
        if (m_LotusCardDeviceConnection == null) {
            return false
        }
        // Published through static fields because the driver's callback reads them from there.
        LotusCardDriver.m_UsbDeviceConnection = m_LotusCardDeviceConnection
        if (m_LotusCardInterface!!.getEndpoint(1) != null) {
            LotusCardDriver.m_OutEndpoint = m_LotusCardInterface!!.getEndpoint(1)
        }
        if (m_LotusCardInterface!!.getEndpoint(0) != null) {
            LotusCardDriver.m_InEndpoint = m_LotusCardInterface!!.getEndpoint(0)
        }
        return true
    }

    /**
     * Called by LotusCardDriver for each 64-byte USB packet. Returns false when the connection or
     * an endpoint is missing, when the buffer has fewer than 65 bytes, or when a transfer moves
     * anything other than exactly 64 bytes.
     */
    override fun callBackReadWriteProcess(nDeviceHandle: Long, bRead: Boolean, arrBuffer: ByteArray): Boolean {
        var nResult = 0
        val len = arrBuffer.size
        if (null == LotusCardDriver.m_UsbDeviceConnection) {
            return false
        }
        if (null == LotusCardDriver.m_OutEndpoint) {
            return false
        }
        if (null == LotusCardDriver.m_InEndpoint) {
            return false
        }
        // A read shifts up to 64 bytes right by one and stores the length in byte 0, so the buffer
        // needs 65 bytes.
        if (len < 65) {
            return false
        }
        if (true == bRead) {
            // Cleared so that received data can be told apart; a packet whose first byte is still
            // 0 is read again.
            arrBuffer[0] = 0
            var nRetryCount = 0
            // Each transfer waits up to 3000 ms. The loop ends when a transfer returns 0 or a
            // negative error, when a packet with a non-zero first byte arrives, or after 1001
            // reads whose first byte is zero.
            while (LotusCardDriver.m_UsbDeviceConnection.bulkTransfer(LotusCardDriver.m_InEndpoint, arrBuffer, 64, 3000).also { nResult = it } > 0
            ) {
                if (0 != arrBuffer[0].toInt()) {
                    // Example: a 64-byte packet starting with 0x05 ends up in bytes 1..64, and
                    // byte 0 becomes 64.
                    System.arraycopy(arrBuffer, 0, arrBuffer, 1, nResult)
                    arrBuffer[0] = nResult.toByte()
                    break
                }
                if (++nRetryCount > 1000) {
                    break
                }
            }
            // A read counts only if the last transfer returned the full 64 bytes.
            if (nResult != 64) {
                return false
            }
        } else {
            // Writes the first 64 bytes of the buffer to the output endpoint.
            nResult = LotusCardDriver.m_UsbDeviceConnection.bulkTransfer(
                LotusCardDriver.m_OutEndpoint,
                arrBuffer,
                64,
                3000
            )
            if (nResult != 64) {
                return false
            }
        }
        return true
    }

    /**
     * Runs on the Timer thread. If no card is found it returns and the next tick tries again. When
     * a card is read it beeps and cancels the timer. For the first card only, it compares the
     * number with list and sends serial data on a match, then shows a toast and finishes on the UI
     * thread.
     */
    private fun testIcCardReaderNew(nDeviceHandle: Long) {
        val m_LotusCardParam = LotusCardParam()
        if (!mLotusCardDriver!!.GetCardNo(nDeviceHandle, 0x26, m_LotusCardParam)) { //寻卡，同时读出CPU卡号
            return
        } else {
            lCardNo = Utils.bytes2long(m_LotusCardParam.arrCardNo)
            Log.e("aaa", lCardNo.toString())
            mLotusCardDriver!!.Beep(nDeviceHandle, 0x0a) //蜂鸣器响一声
            // Stops further ticks; the tick running now still finishes.
            timer?.cancel()
            if (carIndex == 0) {
                carIndex = 1
                var ca = false
                // Scans the whole list; ca ends true if any entry matches.
                list.forEach {
                    if (lCardNo.toString() == it) {
                        ca = true
                    }
                }
                if (ca) {
                    MyApp.serialPortUtils!!.sendData(0x0a, 0x02, 0x08, 1)
                    // Toasts and finish must run on the main thread, not the Timer thread.
                    runOnUiThread {
                        Toasty.success(this, "Successful certification").show()
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Toasty.error(this, "Authentication failed,please try again!")
                            .show()
                        finish()
                    }
                }
            } else {
                return
            }
        }
    }

    override fun onStop() {
        super.onStop()
        timer?.cancel()
        // a cancelled Timer cannot be reused; onResume creates a new one
        timer = null
    }

    /**
     * Not used by this reader; always reports failure to the driver.
     */
    override fun callBackExtendIdDeviceProcess(objUser: Any, arrBuffer: ByteArray): Boolean {
        return false
    }

    /**
     * Opens the reader on any tick where the handle is still -1, and tries a card read on every
     * tick once a handle is held.
     */
    inner class RequestTimerTask : TimerTask() {
        override fun run() {
            if (null == mLotusCardDriver) {
                mHandler.post {
                }
                this@IcActivity.finish()
            }
            // If opening fails the handle stays -1, so the next tick tries to open again.
            if (m_nDeviceHandle == -1L) {
                m_nDeviceHandle = mLotusCardDriver!!.OpenDevice("", 0, 0, 0, 0, true)
            }
            if (m_nDeviceHandle != -1L) {
                testIcCardReaderNew(m_nDeviceHandle)
            }

        }
    }
}
