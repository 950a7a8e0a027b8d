// Stand-in for the LotusCard reader driver (not served here). It talks to the reader through the
// activity's callBackReadWriteProcess: one 64-byte request frame (command byte, then its arguments),
// then one 64-byte answer frame (0xA5, status 0 for success, then the data).
package cc.lotuscard;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Each call packs a command byte and its argument bytes into a 65-byte request and writes it
 * through the static m_lotusCallBack. It then reads a 65-byte answer and accepts it only when byte
 * 1 is 0xA5 and byte 2 is 0. OpenDevice gives handle 1 once a callback is set, else -1, which
 * every exchange refuses.
 */
public class LotusCardDriver {
    private static final int CMD_CARD_NO = 0x10;
    private static final int CMD_LOAD_KEY = 0x20;
    private static final int CMD_AUTH = 0x21;
    private static final int CMD_READ = 0x30;
    private static final int CMD_BEEP = 0x40;

    public static ILotusCallBack m_lotusCallBack;
    public static UsbDeviceConnection m_UsbDeviceConnection;
    public static UsbEndpoint m_OutEndpoint;
    public static UsbEndpoint m_InEndpoint;

    public long OpenDevice(String strDeviceName, int nVID, int nPID, int nUsbDeviceIndex, int nUartBaudRate,
                           boolean bUseExendReadWrite) {
        return m_lotusCallBack == null ? -1 : 1;
    }

    public boolean GetCardNo(long nDeviceHandle, int nRequestType, LotusCardParam param) {
        byte[] answer = exchange(nDeviceHandle, CMD_CARD_NO, nRequestType);
        if (answer == null) {
            return false;
        }
        int length = Math.min(answer[3] & 0xFF, param.arrCardNo.length);
        System.arraycopy(answer, 4, param.arrCardNo, 0, length);
        return true;
    }

    public boolean LoadKey(long nDeviceHandle, int nAuthMode, int nSectionIndex, LotusCardParam param) {
        byte[] args = new byte[2 + param.nKeysSize];
        args[0] = (byte) nAuthMode;
        args[1] = (byte) nSectionIndex;
        System.arraycopy(param.arrKeys, 0, args, 2, param.nKeysSize);
        return exchange(nDeviceHandle, CMD_LOAD_KEY, args) != null;
    }

    public boolean Authentication(long nDeviceHandle, int nAuthMode, int nSectionIndex, LotusCardParam param) {
        return exchange(nDeviceHandle, CMD_AUTH, nAuthMode, nSectionIndex) != null;
    }

    public boolean Read(long nDeviceHandle, int nAddress, LotusCardParam param) {
        byte[] answer = exchange(nDeviceHandle, CMD_READ, nAddress);
        if (answer == null) {
            return false;
        }
        System.arraycopy(answer, 3, param.arrBuffer, 0, 16);
        return true;
    }

    public boolean Beep(long nDeviceHandle, int nBeepLen) {
        return exchange(nDeviceHandle, CMD_BEEP, nBeepLen) != null;
    }

    private byte[] exchange(long handle, int command, int... args) {
        byte[] bytes = new byte[args.length];
        for (int i = 0; i < args.length; i++) {
            bytes[i] = (byte) args[i];
        }
        return exchange(handle, command, bytes);
    }

    /** Sends one request; gives the answer (its byte 0 is the length the callback read) or null on failure. */
    private synchronized byte[] exchange(long handle, int command, byte[] args) {
        if (m_lotusCallBack == null || handle == -1) {
            return null;
        }
        byte[] frame = new byte[65];
        frame[0] = (byte) command;
        System.arraycopy(args, 0, frame, 1, args.length);
        if (!m_lotusCallBack.callBackReadWriteProcess(handle, false, frame)) {
            return null;
        }
        byte[] answer = new byte[65];
        if (!m_lotusCallBack.callBackReadWriteProcess(handle, true, answer)) {
            return null;
        }
        return answer[1] == (byte) 0xA5 && answer[2] == 0 ? answer : null;
    }
}
