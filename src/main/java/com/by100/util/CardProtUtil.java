/*
 * Makes a serial port's input and output streams into the Port that CardUsbUtil drives, so the
 * same card-reader protocol runs over serial. The public constructor wraps the streams in a
 * StreamPort and hands it to the parent. It also keeps the StreamPort so closePort can mark it
 * disconnected and close both streams. Writes flush at once, and reads take only the bytes already
 * waiting; both return -1 on an I/O error.
 */
package com.by100.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口身份证读卡: the same reader protocol and results as CardUsbUtil, over a serial port's streams.
 */
public class CardProtUtil extends CardUsbUtil {
    private final StreamPort port;

    public CardProtUtil(InputStream inputStream, OutputStream outputStream) {
        this(new StreamPort(inputStream, outputStream));
    }

    /**
     * Private so that one StreamPort instance is both the parent's port and the one closePort
     * closes.
     */
    private CardProtUtil(StreamPort port) {
        super(port);
        this.port = port;
    }

    public void closePort() {
        port.close();
    }

    private static class StreamPort implements Port {
        private final InputStream input;
        private final OutputStream output;
        /**
         * Volatile so a close on one thread is seen by another thread polling isConnected.
         */
        private volatile boolean open = true;

        StreamPort(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        public int WriteData(byte[] buffer, int length) {
            try {
                output.write(buffer, 0, length);
                output.flush();
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        /** Reads what has arrived, without waiting: 0 when nothing has. */
        public int ReadData(byte[] buffer, int length) {
            try {
                int available = input.available();
                // Example: with 10 bytes waiting and a 64-byte buffer, 10 are read; with 100
                // waiting, only 64 are read.
                return available > 0 ? input.read(buffer, 0, Math.min(available, length)) : 0;
            } catch (IOException e) {
                return -1;
            }
        }

        public boolean isConnected() {
            return open;
        }

        void close() {
            open = false;
            try {
                input.close();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
