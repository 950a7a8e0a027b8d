package com.oblevik.oil.register

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.view.View
import android.widget.ImageView
import android.net.NetworkInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView


import android_serialport_api.SerialDevice

import com.oblevik.oil.register.managers.FaceSDKManager
import com.oblevik.oil.register.managers.SdkInitListener
import com.oblevik.oil.register.utils.ReadUtil
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.orhanobut.hawk.Hawk
import com.velbevo.android.IDCard

import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import server.House
import server.HotelServer

/**
 * What every run of the kiosk under Robolectric needs: the stand-in server on this machine, the
 * board's number in Hawk, and Retrofit delivering its callbacks on the main thread as on a device.
 */
object Kiosk {
    const val BOARD = "A1B2C3D4E5F6"

    fun start(board: String = BOARD) {
        controllers.values.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        controllers.clear()
        HotelServer.start()
        HotelServer.reset()
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, Kiosk::class.java.classLoader)
        System.setProperty("java.vm.name", vmName)
        ShadowEnvironment.setExternalStorageDirectory(storage)
        storage.resolve("wltlib").toFile().deleteRecursively()
        SerialDevice.of(ReadUtil.SERIAL_PATH).reset()
        SerialDevice.of("/dev/ttyS4").reset()
        Hawk.deleteAll()
        Hawk.put("mac", board)
        // Tests begin behind the face licence, with the model loaded as its success does.
        FaceSDKManager.getInstance().initModel(RuntimeEnvironment.getApplication(), object : SdkInitListener {
            override fun initStart() {}
            override fun initLicenseSuccess() {}
            override fun initLicenseFail(errorCode: Int, msg: String) {}
            override fun initModelSuccess() {}
            override fun initModelFail(errorCode: Int, msg: String) {}
        })
    }

    /** External storage: one folder for the whole run, as AppConfigs keeps the path it first saw. */
    private val storage = Paths.get("target", "storage").toAbsolutePath().also { it.toFile().mkdirs() }

    /** A house on this board, and what HomeActivity keeps of it. */
    fun house(id: String = "h1", number: String = "808", deposit: Int = 100, price: Int = 200): House {
        val house = House(id, BOARD, number, "大床房", deposit, price)
        HotelServer.houses.add(house)
        Hawk.put("id", id)
        Hawk.put("houseNumber", number)
        Hawk.put("modalId_dictText", house.type)
        Hawk.put("deposit", deposit)
        return house
    }

    /** The preview frame (640 x 480, NV21) of a face whose grey levels are the 32 x 32 photo's. */
    fun frame(photo: ByteArray): ByteArray = ByteArray(640 * 480 * 3 / 2) {
        if (it < 640 * 480) photo[(it / 640 * 32 / 480) * 32 + it % 640 * 32 / 640] else 128.toByte()
    }

    /** The photo as the server keeps it: a Base64 JPEG. */
    fun photoBase64(photo: ByteArray): String {
        val pixels = IntArray(photo.size) { Color.rgb(photo[it].toInt() and 0xFF, photo[it].toInt() and 0xFF, photo[it].toInt() and 0xFF) }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /** Shows the frame to the face screen's camera. */
    fun look(activity: FaceCameraActivity, frame: ByteArray) {
        val field = FaceCameraActivity::class.java.getDeclaredField("camera")
        field.isAccessible = true
        shadowOf(field.get(activity) as Camera).invokePreviewCallback(frame)
    }

    /** The door frame that TXSerialPortUtils.sendData(0x0A, 0x02, 0x08, 0x01) writes. */
    val DOOR_FRAME = byteArrayOf(0x0A, 0x02, 0x08, 0x00, 0x01) + crc(byteArrayOf(0x0A, 0x02, 0x08, 0x00, 0x01)) + 0x40

    private fun crc(bytes: ByteArray): ByteArray {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 == 1) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    fun doorWrites(): ByteArray = SerialDevice.of("/dev/ttyS4").written()

    /** Starts a home screen with no network connected, so its reachability check stays on this machine. */
    fun <T : Activity> offline(type: Class<T>): T {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        for (network in listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
            connectivity.setNetworkInfo(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                network, 0, true, NetworkInfo.State.DISCONNECTED))
        }
        return Robolectric.buildActivity(type).setup().get()
    }

    /** Runs the main looper until the condition holds (20 s at most: a home screen waits 10 s for a network). */
    fun waitFor(what: String = "the screen", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private val controllers = HashMap<Activity, ActivityController<*>>()

    /** Starts a screen as the system would, and keeps it to stop it when it finishes. */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Waits for the screen that activity opens and starts it over activity, which stops. */
    fun <T : Activity> next(activity: Activity, type: Class<T>): T {
        waitFor(type.simpleName) { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        shadowOf(Looper.getMainLooper()).idle()
        controllers[activity]?.let { runCatching { it.pause().stop() } }
        return open(type, intent)
    }

    /** Chooses a second guest on the screen, whose card and face are read; gives the payment screen. */
    fun secondGuest(change: ChangeNumberActivity, card: IdCard): PaymentActivity {
        change.findViewById<View>(R.id.rb_two).performClick()
        IdCard.onReader(card)
        change.findViewById<TextView>(R.id.tv_sub).performClick()
        val face = next(next(change, ReadIcActivity::class.java), FaceActivity::class.java)
        look(face, frame(card.photo))
        return next(face, PaymentActivity::class.java)
    }

    /** The text of the QR code the view shows. */
    fun qr(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** The guest that a card read and a face check have stored. */
    fun guest(card: IdCard, key: String = "id_info_one") {
        Hawk.put(key, IDCard().apply { idName = card.name; idNum = card.number; idSex = if (card.sex == "1") "男" else "女" })
        Hawk.put(key + "_photo", "cGhvdG8=")
    }

    /** The day offset days from today, yyyy-MM-dd. */
    fun day(offset: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
