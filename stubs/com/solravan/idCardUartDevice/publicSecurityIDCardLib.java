// Stand-in for a vendor's ID card reader library (native, not to be had here). readBaseMsg reads a
// card over the serial port with the reader's find, select and read commands and fills the buffers
// with each field as UTF-16 text; the photo is the packet's 1024 photo bytes, a 32 x 32 grey image.
package com.solravan.idCardUartDevice;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class publicSecurityIDCardLib {
    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03};
    private static final int PACKET = 1295;
    private static final int TEXT = 14;
    private static final int PHOTO = TEXT + 256;

    /** 0 when a card was read, negative otherwise (pErrMsg says why). */
    public int readBaseMsg(String port, String packageName, byte[] fingerprint, byte[] bmpFile, byte[] name,
                           byte[] sex, byte[] nation, byte[] birth, byte[] address, byte[] idNo,
                           byte[] department, byte[] effectDate, byte[] expireDate, byte[] errMsg) {
        byte[] packet = new byte[PACKET];
        try {
            SerialPort serialPort = new SerialPort(new File(port), 115200, 0);
            try {
                if (command(serialPort, 0x20, 0x01, 11)[9] != (byte) 0x9F
                        || command(serialPort, 0x20, 0x02, 11)[9] != (byte) 0x90) {
                    return fail(errMsg, "no card");
                }
                packet = command(serialPort, 0x30, 0x01, PACKET);
            } finally {
                serialPort.close();
            }
        } catch (Exception e) {
            return fail(errMsg, "port");
        }
        if (packet[9] != (byte) 0x90) {
            return fail(errMsg, "read");
        }
        String text = new String(packet, TEXT, 256, StandardCharsets.UTF_16LE);
        put(name, text.substring(0, 15).trim());
        put(sex, text.substring(15, 16));
        put(nation, text.substring(16, 18));
        put(birth, text.substring(18, 26));
        put(address, text.substring(26, 61).trim());
        put(idNo, text.substring(61, 79));
        put(department, text.substring(79, 94).trim());
        put(effectDate, text.substring(94, 102));
        put(expireDate, text.substring(102, 110));
        System.arraycopy(packet, PHOTO, bmpFile, 0, 1024);
        return 0;
    }

    /** The photo's pixels at 102 x 126, scaled from its 32 x 32 grey levels. */
    public int[] convertByteToColor(byte[] photo) {
        int[] pixels = new int[102 * 126];
        for (int y = 0; y < 126; y++) {
            for (int x = 0; x < 102; x++) {
                int level = photo[(y * 32 / 126) * 32 + x * 32 / 102] & 0xFF;
                pixels[y * 102 + x] = 0xFF000000 | level << 16 | level << 8 | level;
            }
        }
        return pixels;
    }

    /** Sends one command and reads the whole answer of at least minimum bytes. */
    private byte[] command(SerialPort port, int command, int parameter, int minimum) throws Exception {
        OutputStream out = port.getOutputStream();
        byte[] frame = Arrays.copyOf(HEAD, 10);
        frame[7] = (byte) command;
        frame[8] = (byte) parameter;
        frame[9] = (byte) (0x03 ^ command ^ parameter);
        out.write(frame);
        InputStream in = port.getInputStream();
        byte[] answer = new byte[Math.max(minimum, 11)];
        int count = 0;
        do {
            count += in.read(answer, count, answer.length - count);
        } while (count < minimum);
        return answer;
    }

    /** The text as UTF-16 after a byte order mark, cut to the buffer. */
    private static void put(byte[] buffer, String text) {
        Arrays.fill(buffer, (byte) 0);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16);
        System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
    }

    private static int fail(byte[] errMsg, String reason) {
        put(errMsg, reason);
        return -1;
    }
}
