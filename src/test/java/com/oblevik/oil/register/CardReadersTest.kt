/*
 * Runs CardActivity and IcActivity under Robolectric against a played USB card reader. Each test
 * checks the toast the screen shows and whether the door frame was written. Each case attaches a
 * reader whose answers come from lotus, opens the screen through Kiosk, waits for it to finish and
 * reads the last toast. Room cards differ by the board and expiry in their blocks, and IC cards by
 * their UID.
 */
package com.oblevik.oil.register

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The room card reader (LotusCard, VID 1306 PID 20763) played over USB. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Usb.PlayedConnection::class])
class CardReadersTest {
    @Before
    fun setUp() = Kiosk.start()

    @Test
    fun aValidRoomCardOpensTheDoor() {
        // The expiry is one day (86,400,000 ms) ahead; the expired case uses one day behind.
        assertEquals("门已开启", roomCard(Kiosk.BOARD, System.currentTimeMillis() + 86_400_000))
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
    }

    @Test
    fun anExpiredRoomCardIsRefused() {
        assertEquals("房间已到期，请续住", roomCard(Kiosk.BOARD, System.currentTimeMillis() - 86_400_000))
        assertEquals(0, Kiosk.doorWrites().size)
    }

    @Test
    fun anotherBoardsCardIsRefused() {
        // Any board other than Kiosk.BOARD is refused as a wrong card.
        assertEquals("房卡错误", roomCard("0A1B2C3D4E5F", System.currentTimeMillis() + 86_400_000))
    }

    @Test
    fun aCardWithoutAnExpiryIsRefused() {
        // An expiry block holding text that is not a number is also refused as a wrong card.
        assertEquals("房卡错误", roomCard(Kiosk.BOARD, "no expiry"))
    }

    @Test
    fun aFailedKeyCheckIsTold() {
        // With the key check failing, the key error is what is shown, whatever the expiry value.
        assertEquals("密钥验证失败,请检验密钥值，密钥类型与扇区位置是否正常", roomCard(Kiosk.BOARD, 0, keyOk = false))
    }

    @Test
    fun aListedIcCardOpensTheDoorAndAnotherDoesNot() {
        assertEquals("Successful certification", icCard(3738833940L))
        assertArrayEquals(Kiosk.DOOR_FRAME, Kiosk.doorWrites())
        // Kiosk.start resets the door writes, so the second card's count starts from 0.
        Kiosk.start()
        assertEquals("Authentication failed,please try again!", icCard(1234567890L))
        assertEquals(0, Kiosk.doorWrites().size)
    }

    /** Shows the room card (block 12: the board, block 13: the expiry) to CardActivity; gives its toast. */
    private fun roomCard(board: String, expiry: Any, keyOk: Boolean = true): String? {
        // Blocks hold text bytes: the board as given and the expiry as its decimal form.
        val blocks = mapOf(12 to board.toByteArray(), 13 to expiry.toString().toByteArray())
        Usb.attach(1306, 20763) { frame -> lotus(frame, byteArrayOf(1, 2, 3, 4), keyOk, blocks) }
        val card = Kiosk.open(CardActivity::class.java)
        Kiosk.waitFor("the card") { card.isFinishing }
        return Kiosk.toast()
    }

    private fun icCard(number: Long): String? {
        // The UID holds the number's bytes least significant first, so 0x01020304 gives 04 03 02
        // 01.
        Usb.attach(1306, 20763) { frame -> lotus(frame, ByteArray(4) { (number shr (8 * it)).toByte() }, true, emptyMap()) }
        val ic = Kiosk.open(IcActivity::class.java)
        Kiosk.waitFor("the card") { ic.isFinishing }
        return Kiosk.toast()
    }

    /** The reader's answer frame: 0xA5, status, data. */
    private fun lotus(frame: ByteArray, uid: ByteArray, keyOk: Boolean, blocks: Map<Int, ByteArray>): ByteArray {
        val answer = ByteArray(64)
        answer[0] = 0xA5.toByte()
        // The first byte of a request picks the answer. 0x10 returns the UID length at byte 2 and
        // the UID from byte 3. 0x21 sets status 1 when the key is refused. 0x30 returns the block
        // named by the second byte, starting at byte 2. Any other request gets the bare status-0
        // answer.
        when (frame[0].toInt()) {
            0x10 -> { answer[2] = uid.size.toByte(); uid.copyInto(answer, 3) }
            0x21 -> if (!keyOk) answer[1] = 1
            // A block not in the map leaves the data all zero.
            0x30 -> blocks[frame[1].toInt()]?.copyInto(answer, 2)
        }
        return answer
    }
}
