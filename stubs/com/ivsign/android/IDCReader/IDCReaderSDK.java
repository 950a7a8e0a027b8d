// Stand-in for the ID card photo decoder (a native vendor library, not to be had here). Its packet's
// 1024 photo bytes (after the 14-byte header and the 256-byte text) are taken as a 32 x 32 grey image
// and written to wltlib/zp.bmp as a 24-bit BMP.
package com.ivsign.android.IDCReader;

import com.by100.util.AppConfigs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IDCReaderSDK {
    private static final int PHOTO_OFFSET = 14 + 256;
    private static final int SIDE = 32;

    /** 0 when the decoder's two data files are in place. */
    public static int Init() {
        return new File(AppConfigs.WITLIB).exists() && new File(AppConfigs.LIC).exists() ? 0 : -1;
    }

    /** 1 when the photo was written. */
    public static int unpack(byte[] packet, byte[] key) {
        if (packet.length < PHOTO_OFFSET + SIDE * SIDE) {
            return -1;
        }
        int rowSize = SIDE * 3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * SIDE).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        bmp.putInt(40).putInt(SIDE).putInt(SIDE).putShort((short) 1).putShort((short) 24);
        bmp.putInt(0).putInt(rowSize * SIDE).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = SIDE - 1; y >= 0; y--) {
            for (int x = 0; x < SIDE; x++) {
                byte level = packet[PHOTO_OFFSET + y * SIDE + x];
                bmp.put(level).put(level).put(level);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(AppConfigs.RootFile, "zp.bmp"))) {
            out.write(bmp.array());
            return 1;
        } catch (IOException e) {
            return -2;
        }
    }
}
