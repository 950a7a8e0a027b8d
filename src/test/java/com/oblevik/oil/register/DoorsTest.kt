/*
 * Tests the door screens: opening by face, by the stay's code and by a cleaner's code, the
 * cleaning start and end, server errors, and the app update on a long press. setUp gives staying
 * order s1 the door code 246810 and a guest with a Base64 photo, and adds a cleaner with code
 * 135790 listed for this board. A door opening is checked by what was written to /dev/ttyS4, which
 * must equal exactly one DOOR_FRAME. The code screens are driven through type, which fills the six
 * boxes in turn.
 */
package com.oblevik.oil.register

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.widget.EditText
import android.widget.TextView

import com.oblevik.oil.register.http.dateq.Sweep
import com.oblevik.oil.register.http.dateq.SweepResult

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

import java.io.File

import server.Cleaner
import server.CleanOrder
import server.Guest
import server.HotelServer
import server.Order

@RunWith(RobolectricTestRunner::class)
class DoorsTest {
    /**
     * Seed 3 for the guest; the stranger in the face test uses seed 9.
     */
    private val guestPhoto = IdCard.photo(3)
    /**
     * Seed 11, a face distinct from the guest's.
     */
    private val cleanerPhoto = IdCard.photo(11)
    private lateinit var stay: Order

    @Before
    fun setUp() {
        Kiosk.start()
        Kiosk.house()
        // The last argument, 246810, is the door code the code test types.
        stay = Order("s1", "h1", "110101199001011234", "张三", "13812345678", "2026-12-16 12:00:00", "2026-12-19 12:00:00",
            400, 100, HotelServer.STAYING, "246810")
        // The recorded guest carries the photo as a Base64 JPEG, the form the server keeps photos
        // in.
        stay.guests.add(Guest("张三", stay.idNumber, stay.memberMobile, "1", "汉", Kiosk.photoBase64(guestPhoto)))
        HotelServer.orders.add(stay)
        // The cleaner's code is 135790, and the board list includes this board.
        HotelServer.cleaners.add(Cleaner("清洁员小李", "135790", Kiosk.photoBase64(cleanerPhoto), listOf(Kiosk.BOARD)))
    }

    @Test
    fun aGuestsFaceOpensTheDoorAndAStrangersDoesNot() {
        val face = Kiosk.open(FaceNewActivity::class.java)
        Kiosk.look(face, Kiosk.frame(IdCard.photo(9)))
        // Wait until the tip changes from its first prompt.
        Kiosk.waitFor("the refusal") { Kiosk.text(face, R.id.tv_tips) != "请正对摄像头" }
        assertEquals("未找到入住信息，无权开门", Kiosk.text(face, R.id.tv_tips))
        // A stranger's face writes nothing to the door port.
        assertEquals(0, Kiosk.doorWrites().size)
        Kiosk.look(face, Kiosk.frame(guestPhoto))
        Kiosk.waitFor("the door") { face.isFinishing }
        assertEquals("门已开启", Kiosk.toast())
        // All that was written is exactly one door frame.
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
    }

    @Test
    fun theStaysDoorCodeOpensTheDoorAndAWrongOneDoesNot() {
        val door = Kiosk.open(CodeDoorActivity::class.java)
        // The last digit is wrong; focus stays on the sixth box after it.
        type(door, "246811")
        assertTrue(door.findViewById<EditText>(R.id.et_six).isFocused)
        Kiosk.waitFor("the refusal") { Kiosk.toast() != null }
        assertEquals("密码错误", Kiosk.toast())
        // A wrong code leaves the screen open for another try.
        assertFalse(door.isFinishing)
        door.findViewById<EditText>(R.id.et_six).setText("")
        // Emptying the sixth box and typing 0 makes 246810, the stay's code.
        door.findViewById<EditText>(R.id.et_six).setText("0")
        Kiosk.waitFor("the door") { door.isFinishing }
        assertEquals("门已开启", Kiosk.toast())
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
    }

    @Test
    fun aCleanersCodeOpensTheDoor() {
        val door = Kiosk.open(CodeDaSaoActivity::class.java)
        // The cleaner's code from setUp.
        type(door, "135790")
        Kiosk.waitFor("the door") { door.isFinishing }
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
    }

    @Test
    fun aServerErrorIsToldOnTheCleanersCodeAndTheCleaning() {
        HotelServer.failing = true
        val door = Kiosk.open(CodeDaSaoActivity::class.java)
        type(door, "135790")
        Kiosk.waitFor("the error") { Kiosk.toast() != null }
        assertEquals("请求异常", Kiosk.toast())
        // A sweep for clean order c1 in house 808 whose last field is 1, the status a clean order
        // holds after a start.
        val sweeping = Sweep(200, "", SweepResult("", "", "808", "清洁员小李", "h1", "c1", "1"))
        val sweep = Kiosk.open(SweepActivity::class.java, Intent().putExtra("data", sweeping))
        sweep.findViewById<TextView>(R.id.tv_end).performClick()
        // The second toast comes from ending the cleaning.
        Kiosk.waitFor("the error") { ShadowToast.shownToastCount() == 2 }
        assertEquals("请求异常", Kiosk.toast())
        // Neither screen finishes, and the door stays shut.
        assertFalse(door.isFinishing || sweep.isFinishing)
        assertEquals(0, Kiosk.doorWrites().size)
    }

    @Test
    @Config(shadows = [LegacyStorageRequest::class])
    fun aLongPressOnTheVersionUpdatesTheApp() {
        // An old APK in the download folder, which the update must delete.
        val folder = File(Environment.getExternalStorageDirectory(), "DownloadApk").also { it.mkdirs() }
        val old = File(folder, "old.apk").also { it.writeText("old") }
        val door = Kiosk.open(CodeDaSaoActivity::class.java)
        val version = door.findViewById<TextView>(R.id.version)
        assertEquals("版本:1.9", version.text.toString())
        // The long press removes the old APK and queues the download.
        version.performLongClick()
        assertFalse(old.exists())
        val downloads = door.getSystemService(DownloadManager::class.java)
        // The request is looked up by the screen's mTaskId.
        val request = shadowOf(downloads).getRequest(door.mTaskId)
        assertEquals("action.apk", shadowOf(request).destination.lastPathSegment)
        // Mark the download done and announce it.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        Kiosk.waitFor("the installer") { shadowOf(door).peekNextStartedActivity() != null }
        val install = shadowOf(door).nextStartedActivity
        // Completion opens the installer on the downloaded file.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data!!.path!!.endsWith("/DownloadApk/action.apk"))
    }

    @Test
    fun aCleanerStartsAndEndsTheCleaning() {
        // Clean order c1 for house h1 and stay s1, at status 0 before cleaning.
        HotelServer.cleanOrders.add(CleanOrder("c1", "h1", "s1", "0"))
        val face = Kiosk.open(FaceSweepActivity::class.java)
        // The cleaner's face leads to the sweep screen.
        Kiosk.look(face, Kiosk.frame(cleanerPhoto))
        val sweep = Kiosk.next(face, SweepActivity::class.java)
        assertEquals("清洁员小李", Kiosk.text(sweep, R.id.tv_r))
        // End is disabled until the cleaning has started.
        assertFalse(sweep.findViewById<TextView>(R.id.tv_end).isEnabled)
        sweep.findViewById<TextView>(R.id.tv_start).performClick()
        Kiosk.waitFor("the start") { sweep.isFinishing }
        // Starting sets status 1 and opens the door.
        assertEquals("1", HotelServer.cleanOrders.single().cleanStatus)
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
        val sweeping = Sweep(200, "", SweepResult("", "", "808", "清洁员小李", "h1", "c1", "1"))
        val end = Kiosk.open(SweepActivity::class.java, Intent().putExtra("data", sweeping))
        // A sweep already at 1 has start disabled.
        assertFalse(end.findViewById<TextView>(R.id.tv_start).isEnabled)
        end.findViewById<TextView>(R.id.tv_end).performClick()
        Kiosk.waitFor("the end") { end.isFinishing }
        // Ending sets status 2.
        assertEquals("2", HotelServer.cleanOrders.single().cleanStatus)
    }

    /** Types one character a box, checking that each moves the focus on. */
    private fun type(door: android.app.Activity, code: String) {
        // et_fire is the fifth box.
        val boxes = listOf(R.id.et_one, R.id.et_two, R.id.et_three, R.id.et_four, R.id.et_fire, R.id.et_six)
        // The first box has focus when the screen opens.
        assertTrue(door.findViewById<EditText>(boxes[0]).isFocused)
        // A code longer than six characters would index past the boxes.
        code.forEachIndexed { i, c ->
            door.findViewById<EditText>(boxes[i]).setText(c.toString())
            // After the sixth box there is nowhere to move, so focus is checked only after the
            // first five.
            if (i < 5) assertTrue(door.findViewById<EditText>(boxes[i + 1]).isFocused)
        }
    }
}
