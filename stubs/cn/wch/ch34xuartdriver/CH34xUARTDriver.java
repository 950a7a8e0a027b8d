// Stand-in for the WCH CH34x USB serial driver (not served here), over the USB host API: it finds the
// CH34x chip (VID 0x1A86, PID 0x7523), opens it, and moves bytes by bulk transfer on interface 0
// (endpoint 0 in, endpoint 1 out). A reader thread keeps what arrives, so ReadData never blocks.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class CH34xUARTDriver {
    private static final int VID = 0x1A86;
    private static final int PID = 0x7523;

    public UsbDeviceConnection mDeviceConnection;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean open;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        this.usbManager = manager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return usbManager != null;
    }

    /** 0 when the chip is attached with permission; asks for the permission otherwise. */
    public int ResumeUsbPermission() {
        device = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() == VID && candidate.getProductId() == PID) {
                device = candidate;
            }
        }
        if (device == null) {
            return -1;
        }
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0));
            return -2;
        }
        return 0;
    }

    /** 0 when the chip is opened and its interface claimed. */
    public int ResumeUsbList() {
        if (ResumeUsbPermission() != 0) {
            return -1;
        }
        usbInterface = device.getInterface(0);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            return -1;
        }
        mDeviceConnection = connection;
        return 0;
    }

    public boolean UartInit() {
        if (mDeviceConnection == null || usbInterface.getEndpointCount() < 2) {
            return false;
        }
        open = true;
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[64];
            while (open) {
                int read = mDeviceConnection.bulkTransfer(usbInterface.getEndpoint(0), chunk, chunk.length, 100);
                if (read > 0) {
                    synchronized (received) {
                        received.write(chunk, 0, read);
                    }
                } else if (read < 0) {
                    open = false;
                }
            }
        }, "CH34x reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return open;
    }

    public boolean isConnected() {
        return open;
    }

    public int WriteData(byte[] buffer, int length) {
        if (!open) {
            return -1;
        }
        return mDeviceConnection.bulkTransfer(usbInterface.getEndpoint(1), buffer, length, 1000);
    }

    /** Copies what has arrived, at most length bytes, and gives their count (0 when nothing came). */
    public int ReadData(byte[] buffer, int length) {
        synchronized (received) {
            byte[] all = received.toByteArray();
            int count = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, 0, count);
            received.reset();
            received.write(all, count, all.length - count);
            return count;
        }
    }

    public void CloseDevice() {
        open = false;
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
        }
    }
}
