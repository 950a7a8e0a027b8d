package com.oblevik.oil.register

import android_serialport_api.SerialDevice

import com.oblevik.oil.register.utils.ReadUtil

/**
 * Plays the ID card module on the reader's serial port: it answers the antenna commands, and find,
 * select and read with the packet of the card on it.
 */
class IdCard(
    val name: String, val sex: String, val nation: String, val birth: String, val address: String,
    val number: String, val photo: ByteArray
) {
    /**
     * The module's read answer: header, status 0x90, text and photo lengths, then (with the
     * fingerprint length, as the reader of CardUsbUtil sends it) the fingerprint length, text, photo.
     */
    fun packet(fingerprintLength: Boolean = true): ByteArray {
        val text = (name.padEnd(15) + sex + nation + birth + address.padEnd(35) + number + "公安局".padEnd(15) +
            "20200101" + "20400101").padEnd(128)
        val start = if (fingerprintLength) 16 else 14
        val packet = ByteArray(start + 256 + 1024 + 1)
        header(packet, 0x90)
        packet[10] = 0x00; packet[11] = 0x01; packet[12] = 0x00; packet[13] = 0x04
        text.toByteArray(Charsets.UTF_16LE).copyInto(packet, start)
        photo.copyInto(packet, start + 256)
        return packet
    }

    companion object {
        /** A 32 x 32 grey photo; seeds give different faces. */
        fun photo(seed: Int): ByteArray = ByteArray(1024) {
            val x = it % 32
            val y = it / 32
            ((x * seed * 7 + y * 13) % 256 xor (if ((x / 8 + y / 8 + seed) % 2 == 0) 0x80 else 0)).toByte()
        }

        fun header(packet: ByteArray, status: Int) {
            byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69, 0x05, 0x08).copyInto(packet)
            packet[9] = status.toByte()
        }

        /** Puts the card on the reader (null: no card). */
        fun onReader(card: IdCard?, path: String = ReadUtil.SERIAL_PATH) {
            SerialDevice.of(path).responder = { command -> answer(command, card) }
        }

        fun answer(command: ByteArray, card: IdCard?, fingerprintLength: Boolean = true): ByteArray {
            if (command[0] == 0x02.toByte()) {
                return byteArrayOf(0x02, 0x02, 0x03, 0x00, 0x00, 0x20, 0x00)
            }
            val reply = ByteArray(11)
            return when (command[7].toInt() to command[8].toInt()) {
                0x20 to 0x01 -> reply.also { header(it, if (card == null) 0x80 else 0x9F) }
                0x20 to 0x02 -> reply.also { header(it, 0x90) }
                else -> card?.packet(fingerprintLength) ?: reply.also { header(it, 0x41) }
            }
        }
    }
}
