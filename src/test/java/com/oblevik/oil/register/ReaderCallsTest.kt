/*
 * Drives the reader classes ReadPort, BYIDRead, GabRead, HidUtil and CopyFileToSD against replies
 * that the test scripts itself. Serial tests set IcReader.answer as the responder for /dev/ttyS7.
 * USB tests pass it to Usb.attach, whose PlayedConnection returns each reply on the inbound
 * transfers. checkCalls runs the shared sequence: decoder files first, then the ID card read, the
 * card UID, and the IC type, ID, key, write and read calls. The IC calls keep their state in
 * IcReader's key and blocks. sam() builds the module reply that BYIDRead checks the device id in.
 */
package com.oblevik.oil.register

import android.os.Environment

import android_serialport_api.SerialDevice

import com.by100.util.AppConfigs
import com.by100.util.CopyFileToSD
import com.by100.util.HidUtil
import com.velbevo.android.BYIDRead
import com.velbevo.android.GabRead
import com.velbevo.android.ReadPort

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import java.io.File

/**
 * The reader calls, through the played devices: an ID card module that is also an IC card
 * (Mifare) reader, on a serial port or behind the CH34x USB chip.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Usb.PlayedConnection::class])
class ReaderCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Sex "2" and nation "10" are raw codes. readCard must turn them into the displayed values
     * that checkCalls asserts, while GabRead's text keeps the codes as they are.
     */
    private val card = IdCard("郑十", "2", "10", "19950315", "杭州市西湖区1号", "330106199503151228", IdCard.photo(5))
    private val port = "/dev/ttyS7"

    @Before
    fun setUp() = Kiosk.start()

    @Test
    fun theSerialReaderReadsTheIdCardAndTheIcCard() {
        val reader = IcReader()
        // The responder gets every command the port writes, and its reply is what the port reads
        // back.
        SerialDevice.of(port).responder = { reader.answer(it) }
        val readPort = ReadPort(context, port, 115200)
        assertTrue(readPort.openPort())
        checkCalls(readPort, reader)
        readPort.closePort()
    }

    @Test
    fun theUsbReaderReadsTheIdCardAndTheIcCard() {
        val reader = IcReader()
        // These are the vendor and product ids of the CH34x chip. ReadPort(context) must find the
        // device with no port path, and isPort() must report it.
        Usb.attach(0x1A86, 0x7523) { reader.answer(it) }
        val readPort = ReadPort(context)
        assertTrue(readPort.isPort())
        checkCalls(readPort, reader)
    }

    @Test
    fun badReplyStatusesGiveEachCallsFailureValue() {
        val reader = IcReader()
        SerialDevice.of(port).responder = { reader.answer(it) }
        val readPort = ReadPort(context, port, 115200)
        readPort.openPort()
        // From here on, every IC command is answered with status 1 and no data, except the UID
        // command, which gets status 0 with 12 zero bytes. Each call must turn that into its own
        // failure value: 16 zeros, null, false, 32 zeros, false.
        reader.failing = true
        assertEquals("0000000000000000", readPort.readCardUid())
        assertNull(readPort.icID())
        assertFalse(readPort.icPassWord(3, "FFFFFFFFFFFF"))
        assertEquals("00000000000000000000000000000000", readPort.icReadData(12))
        assertFalse(readPort.icWriteData(12, "00112233445566778899AABBCCDDEEFF"))
        // With no card, the ID card read must give null rather than a card.
        reader.card = null
        assertNull(readPort.readCard())
    }

    @Test
    fun theModuleWithTheExpectedSamGivesTheCard() {
        // The decoder files must be in place before any read that yields a photo.
        CopyFileToSD().initDB(context)
        // IcReader answers null to the ID command that has 0x12 in byte 7, so the elvis falls
        // through to the sam() reply. The module with id 20160719 is accepted, and 20160720 must
        // give null.
        SerialDevice.of(port).responder = { IcReader(fingerprintLength = false).answer(it) ?: sam(20160719) }
        val read = BYIDRead(context, port, 115200).getMsg_cui()!!
        assertEquals(listOf(card.name, "女", "朝鲜", card.number), listOf(read.idName.trim(), read.idSex, read.idNation, read.idNum))
        assertTrue(File(read.idPhoto).exists())
        SerialDevice.of(port).responder = { IcReader(fingerprintLength = false).answer(it) ?: sam(20160720) }
        assertNull(BYIDRead(context, port, 115200).getMsg_cui())
    }

    @Test
    fun aFailedModuleReadAfterAGoodOneGivesNoCard() {
        CopyFileToSD().initDB(context)
        var packet: (ByteArray) -> ByteArray = { it }
        // Only replies of exactly 1295 bytes pass through packet. The steps below can spoil that
        // one reply and leave every other reply intact.
        SerialDevice.of(port).responder = { (IcReader(fingerprintLength = false).answer(it) ?: sam(20160719)).let { reply -> if (reply.size == 1295) packet(reply) else reply } }
        val module = BYIDRead(context, port, 115200)
        assertEquals(card.number, module.getMsg_cui()!!.idNum)
        // Overwriting byte 9 of that reply, or cutting it to 800 bytes, must make the same module
        // give null after a good read.
        packet = { it.also { reply -> reply[9] = 0x41 } }
        assertNull(module.getMsg_cui())
        packet = { it.copyOf(800) }
        assertNull(module.getMsg_cui())
        // HexToInt returns a Long: "80000000" reads as 2147483648, one above the Int range.
        assertEquals(0x80000000L, BYIDRead.HexToInt("80000000"))
    }

    @Test
    fun gabReadGivesTheTextTheFieldsAndThePhoto() {
        CopyFileToSD().initDB(context)
        SerialDevice.of(port).responder = { IdCard.answer(it, card, fingerprintLength = false) }
        // NUL characters are stripped before the text is compared.
        val text = GabRead(context, port, 115200).getDate()!!.replace("\u0000", "")
        assertTrue(text.startsWith("姓名：郑十\n性别：2\n民族：10\n出生日期：19950315\n住址：杭州市西湖区1号\n"))
        // Split on "#", field 1 is the photo path, fields 2 to 5 are name, sex, nation and birth
        // date, and field 7 is the ID number.
        val fields = text.split("#")
        assertEquals(listOf("郑十", "2", "10", "19950315"), fields.subList(2, 6))
        assertEquals(card.number, fields[7])
        assertTrue(File(fields[1]).length() > 0)
    }

    @Test
    fun hidReaderSendsItsTwoFramesOnlyWhenAttached() {
        // With no device attached the send gives 0. Once attached, each frame sends 10 bytes, and
        // each frame shows as 20 hex digits below.
        assertEquals(0, HidUtil(context).usb_sendData(0))
        // A null player means frames are only recorded and never answered.
        Usb.attach(0x0483, 0x5750, null)
        val hid = HidUtil(context)
        assertEquals(10, hid.usb_sendData(0))
        assertEquals(10, hid.usb_sendData(1))
        // attach cleared Usb.sent, so it holds just these two frames, in the order they were sent.
        assertEquals(listOf("AAAAAA96690002057135", "AAAAAA9669000105115D"),
            Usb.sent.map { frame -> frame.joinToString("") { String.format("%02X", it) } })
    }

    @Test
    fun copyFileToSdPutsTheDecoderFilesAndKeepsExistingOnes() {
        File(AppConfigs.RootFile).mkdirs()
        // An existing licence file must survive initDB, while the decoder base file is written.
        File(AppConfigs.LIC).writeText("kept")
        CopyFileToSD().initDB(context)
        assertTrue(File(AppConfigs.WITLIB).readText().startsWith("Photo decoder base data"))
        assertEquals("kept", File(AppConfigs.LIC).readText())
        assertEquals(File(Environment.getExternalStorageDirectory(), "wltlib").path, AppConfigs.RootFile)
    }

    /**
     * The order matters. icType(0) comes before icID. The wrong key is tried before the right one.
     * Block 12 is written and then read back. The key block is read before icWritePassword changes
     * the key.
     */
    private fun checkCalls(readPort: ReadPort, reader: IcReader) {
        CopyFileToSD().initDB(context)
        val read = readPort.readCard()!!
        assertEquals(listOf(card.name, "女", "朝鲜", "19950315", card.number),
            listOf(read.idName.trim(), read.idSex, read.idNation, read.idDate, read.idNum))
        assertEquals(Environment.getExternalStorageDirectory().path + "/wltlib/zp.bmp", read.idPhoto)
        assertTrue(File(read.idPhoto).exists())
        assertEquals("0102030405060708", readPort.readCardUid())
        readPort.icType(0)
        assertEquals("DEADBEEF", readPort.icID())
        // IcReader's key still holds six 0xFF bytes, so any other key is refused.
        assertFalse(readPort.icPassWord(3, "A0A1A2A3A4A5"))
        assertTrue(readPort.icPassWord(3, "FFFFFFFFFFFF"))
        assertTrue(readPort.icWriteData(12, "00112233445566778899AABBCCDDEEFF"))
        assertEquals("00112233445566778899AABBCCDDEEFF", readPort.icReadData(12))
        // For block 15, (15+1)%4 is 0, so it is a key block. Its reply is the key plus 10 zero
        // bytes, and the read must show only the six key bytes.
        assertEquals("FFFFFFFFFFFF", readPort.icReadData(15))
        assertTrue(readPort.icWritePassword(15, "A0A1A2A3A4A5"))
        // icWritePassword on block 15 must leave exactly the new six bytes as IcReader's key.
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0xA1.toByte(), 0xA2.toByte(), 0xA3.toByte(), 0xA4.toByte(), 0xA5.toByte()), reader.key)
    }

    /** The module's answer to the SAM command, for the given device id. */
    private fun sam(cpu: Long): ByteArray {
        val reply = ByteArray(30)
        IdCard.header(reply, 0x90)
        reply[10] = 0x05
        reply[12] = 0x0D
        // Each value is written as 4 bytes, least significant first. For example, cpu 20160719
        // (0x0133A0CF) puts CF A0 33 01 at offsets 14 to 17.
        for ((offset, value) in listOf(14 to cpu, 18 to 141601L, 22 to 2490297261L)) {
            for (i in 0 until 4) reply[offset + i] = (value shr (8 * i)).toByte()
        }
        return reply
    }

    /**
     * The reader: ID card commands (0xAA...) answered with the card; IC commands (0x02 0x02 len 0
     * code ...) answered as a Mifare card with 6-byte sector keys: [0x02, 0x02, len, 0, status, data].
     */
    inner class IcReader(private val fingerprintLength: Boolean = true) {
        /**
         * Set to null by the failure test, so that the ID card read finds no card.
         */
        var card: IdCard? = this@ReaderCallsTest.card
        var failing = false
        /**
         * Starts as six 0xFF bytes, which is the key that icPassWord accepts as "FFFFFFFFFFFF".
         */
        var key = ByteArray(6) { 0xFF.toByte() }
        /**
         * Data blocks by block number. A block that was never written reads as 16 zero bytes.
         */
        private val blocks = HashMap<Int, ByteArray>()

        fun answer(command: ByteArray): ByteArray? {
            if (command[0] == 0xAA.toByte()) {
                // A null here lets the caller's elvis supply the sam() reply.
                return if (command[7] == 0x12.toByte()) null else IdCard.answer(command, card, fingerprintLength)
            }
            // Failure mode: the UID command gets status 0 with 12 zero bytes, and every other IC
            // command gets status 1 with empty data.
            if (failing) return if (command[4].toInt() == 0x01) reply(0, ByteArray(12)) else reply(1, ByteArray(0))
            return when (command[4].toInt()) {
                // When byte 5 is 1, the answer is the single byte 0x20. Otherwise byte 6 is the
                // block number. Blocks 3, 7, 11, 15 and so on, where block+1 is a multiple of 4,
                // return the key plus 10 zeros; other blocks return their stored 16 bytes.
                0x0c, 0x08 -> if (command[5].toInt() == 1) reply(0, byteArrayOf(0x20))
                    else reply(0, if ((command[6] + 1) % 4 == 0) key + ByteArray(10) else blocks[command[6].toInt()] ?: ByteArray(16))
                // This is written out by hand, but it is the same frame that reply(0, ...) would
                // build for data 1 to 8 followed by two zeros: len 0x0b counts the status plus
                // those ten bytes. readCardUid shows it as 0102030405060708.
                0x01 -> byteArrayOf(0x02, 0x02, 0x0b, 0x00, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0)
                // After the two leading bytes 00 04 come the four bytes that icID shows as
                // "DEADBEEF".
                0x12 -> reply(0, byteArrayOf(0x00, 0x04, 0xDE.toByte(), 0xAD.toByte(), 0xBE.toByte(), 0xEF.toByte()))
                // The key to check is bytes 8 to 13 of the command.
                0x07 -> reply(if (command.copyOfRange(8, 14).contentEquals(key)) 0 else 1, ByteArray(0))
                0x09 -> {
                    // For a key block, bytes 7 to 12 become the new key. For any other block,
                    // bytes 7 to 22 are stored as its 16 data bytes.
                    if ((command[6] + 1) % 4 == 0) key = command.copyOfRange(7, 13)
                    else blocks[command[6].toInt()] = command.copyOfRange(7, 23)
                    reply(0, ByteArray(0))
                }
                else -> null
            }
        }

        /**
         * Frame layout: 0x02 0x02, a length that counts the status byte plus the data, 0, the
         * status, the data, then two zero bytes. With empty data the frame is 7 bytes long and the
         * length byte is 1.
         */
        private fun reply(status: Int, data: ByteArray): ByteArray =
            byteArrayOf(0x02, 0x02, (data.size + 1).toByte(), 0x00, status.toByte()) + data + byteArrayOf(0, 0)
    }
}
