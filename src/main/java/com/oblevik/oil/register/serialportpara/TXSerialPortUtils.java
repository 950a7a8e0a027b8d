/*
 * Drives one serial port. Opening it starts a background reader that polls every 200 ms, stitches
 * incoming chunks into frames, and hands each complete frame to the registered ReceiveListener
 * after posting an event on the default EventBus. Outgoing commands are built by the sendData*
 * methods as frames laid out as field1, field2, 16-bit length low/high, data, CRC low/high, 0x40,
 * using bulidCrc, toByteArray and byteMerger. The streams and the threadStatus flag are shared
 * between the caller's thread and the reader. openSerialPort must run before any send, and
 * closeSerialPort stops the reader through threadStatus.
 */
package com.oblevik.oil.register.serialportpara;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.oblevik.oil.register.utils.EventBusCarrier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.simple.eventbus.EventBus;

public class TXSerialPortUtils {

    // #######################################################

    // 1. 所用到的类

    private final String TAG = "SerialPortUtils"; // LOG

    /**
     * Set only by the constructor and handed to new File(...) in openSerialPort.
     */
    private String path = "";   // 串口号
    private int baudrate = 0;   // 波特率

    // #######################################################

    // 2. 检查串口状态

    public boolean serialPortStatus = false; // 默认串口为关闭

    /**
     * Inverted stop flag for ReadThread: false keeps the reader looping and true makes it leave
     * after its current pass. It is volatile so the reader thread sees the change made by
     * closeSerialPort.
     */
    public volatile boolean threadStatus; // 线程状态，为了安全的结束线程

    // #######################################################

    // 3. Serial对象

    public SerialPort serialPort = null;

    /**
     * Taken from serialPort in openSerialPort and null until then, so every send method needs the
     * port opened first.
     */
    public InputStream inputStream = null;

    public OutputStream outputStream = null;



    // s数据接受
    public String data_;

    // #######################################################

    // 4. 回调接口

    public ReceiveListener receiveListener = null;

    /**
     * Partial frame collected by ReadThread across polls; it is null when no frame is in progress.
     */
    byte[] bufferData = null;
    static byte newBuffer[] = null;

    // #######################################################

    // 5.功能函数

    // 构造函数

    public TXSerialPortUtils(String path, int baudrate) {
        this.path = path;
        this.baudrate = baudrate;
    }

    /**
     * 打开串口
     *
     * @return serialPort串口对象
     */

    public SerialPort openSerialPort() {
        try {
            // If this constructor throws, serialPortStatus stays false and no reader is started.
            this.serialPort = new SerialPort(new File(path), baudrate, 0);
            this.serialPortStatus = true;
            // Cleared before the reader starts, because after closeSerialPort it is true and a new
            // ReadThread would otherwise exit at once.
            threadStatus = false; //线程状态

            //获取打开的串口中的输入输出流，以便于串口数据的收发
            inputStream = this.serialPort.getInputStream();
            outputStream = this.serialPort.getOutputStream();

            // One new reader thread per successful open; it runs until threadStatus becomes true.
            new ReadThread().start();//开始线程监控是否有数据要接收
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort: 打开串口异常：" + e.toString());
            // Returns the field as it was before the failed open, so a first failed open yields
            // null.
            return serialPort;
        }
        Log.d(TAG, "openSerialPort: 打开串口");
        return serialPort;
    }


    /**
     * 关闭串口
     */

    public void closeSerialPort() {
        try {
            // The streams are closed before the flags change; if either close throws, the method
            // returns with serialPortStatus still true and the reader still running.
            this.inputStream.close();
            this.outputStream.close();

            serialPortStatus = false;
            // ReadThread notices this at its next loop check, up to one 200 ms sleep later.
            threadStatus = true; //线程状态

            this.serialPort.close();
        } catch (IOException e) {
            Log.e(TAG, "closeSerialPort: 关闭串口异常：" + e.toString());
            return;
        }
        Log.d(TAG, "closeSerialPort: 关闭串口成功");
    }



    /**
     * 发送数据 data 发送数据内容
     */
    public void sendSerialPort(String data) {
        // Every text command ends with ';' followed by a newline byte, so A1 is sent as A1; then
        // '\n'. An empty string becomes ";", so the length check below always passes.
        if (!data.endsWith(";")) data = data + ";";
        try {
            // getBytes uses the platform default charset.
            byte[] sendData = data.getBytes(); //string转byte[]
            data_ = new String(sendData);
            if (sendData.length > 0) {
                this.outputStream.write(sendData);
                this.outputStream.write('\n');
                this.outputStream.flush();
                Log.d(TAG, "sendSerialPort: 串口数据发送成功");
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + e.toString());
        }

    }

    public void sendSerialPortToast(Context context, String data) {
        // Uses the same framing and write as sendSerialPort(String), but without the success log.
        if (!data.endsWith(";")) data = data + ";";
        Log.d(TAG, "sendSerialPort: 发送数据" + data);
        try {
            byte[] sendData = data.getBytes(); //string转byte[]
            data_ = new String(sendData);
            if (sendData.length > 0) {
                this.outputStream.write(sendData);
                this.outputStream.write('\n');
                this.outputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPortToast: 串口数据发送失败：" + e.toString());
        }

    }

    /**
     * 发送数据 sendData 发送数据内容
     */
    public void sendSerialPort(byte[] sendData) {

        Log.d(TAG, "sendSerialPort: 发送数据" + sendData);

        try {
            // Writes the raw bytes plus a trailing '\n'; an empty array writes nothing, not even
            // the newline.
            if (sendData.length > 0) {
                this.outputStream.write(sendData);
                this.outputStream.write('\n');
                this.outputStream.flush();
                Log.d(TAG, "sendSerialPort: 串口数据发送成功");
            }
        } catch (IOException e) {
            Log.e(TAG, "sendSerialPort: 串口数据发送失败：" + e.toString());
        }
    }


    /**
     * 线程监控类
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!TXSerialPortUtils.this.threadStatus) {
                try {
                    try {
                        // Each pass waits 200 ms and then reads whatever has arrived, so one frame
                        // can span several passes.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // available() may be 0. The buffer is then empty, read returns 0, and the pass
                    // does nothing.
                    int available = inputStream.available();

                    newBuffer = null;
                    byte[] buffer = new byte[available];
                    int bytes = inputStream.read(buffer);
                    for (int i= 0;i<available;i++){
                        Log.e("qqqqqqqq",""+buffer[i]);
                    }
                    // Bytes read while no listener is registered are dropped, not kept for later.
                    if (bytes > 0 && receiveListener != null) {
                        // 帧以 11 开头，不完整时继续拼接
                        if( buffer[0] == 11 && bufferData == null){
                            // A new frame starts only on a chunk whose first byte is 11 while
                            // nothing is pending. A chunk that starts with any other byte while
                            // nothing is pending is discarded.
                            bufferData = buffer;
                        }else if(bufferData != null){
                            // While a frame is pending, every chunk is appended whole, whatever
                            // its first byte.
                            bufferData = byteMerger(bufferData,buffer);
                        }
                        // 以 0x40 结尾且长度字段与实际长度一致时视为完整帧
                        if( bufferData != null && bufferData[bufferData.length-1] == 64 && bufferData.length >= 8 && (getUnsignedByte(bufferData[3]) * 256 + getUnsignedByte(bufferData[2])==bufferData.length)) {
                            // The length test reads byte 3 * 256 + byte 2. For example, bytes
                            // 0x09, 0x00 match a 9-byte frame, and 0x2C, 0x01 would require
                            // exactly 300 bytes. A frame longer than its length field never
                            // completes.
                            EventBusCarrier eventBusCarrier = new EventBusCarrier();
                            eventBusCarrier.setEventType("00");
                            eventBusCarrier.setObject("1");
                            // The EventBus post happens before dataReceive, and both run on the
                            // reader thread.
                            EventBus.getDefault().post(eventBusCarrier);
                            receiveListener.dataReceive(bufferData, bufferData.length);
                            // Reset so that the next frame must again begin with 11.
                            bufferData = null;
                        }
                    }
                } catch (IOException e) {
                    // A read failure ends only this pass; the loop keeps polling.
                    Log.e(TAG, "run: 数据读取异常：" + e.toString());
                }
            }
        }
    }


    /**
     * 设置串口数据接收回调接口
     * receiveListener 串口数据接收对象
     */
    public void setReceiveListener(ReceiveListener receiveListener) {
        // The reader checks this field on each pass, so it can be set before or after
        // openSerialPort.
        this.receiveListener = receiveListener;
    }

    /**
     * 数据接收回调接口
     */
    public interface ReceiveListener {
        /**
         * 数据接收
         */
        void dataReceive(byte[] buffer, int size);
    }


/*********************************************二进制转换***************************************************************/
    /*
    *       十六进制发送数据
    * */
// 发送系统时间，长度拆为低位、高位
public void sendSystemData(int length_1,int length_2,int length_3,int length_4,int length_5,int length_6,int length_7,int length_8,int length_9){
    // Builds a 13-byte frame: length_1, length_2, length_3 low/high, length_4 to length_9, CRC
    // low/high, 0x40. Each single-byte value must be 0..255, because toByteArray keeps only the
    // low byte while bulidCrc XORs the full int.
    int length_11;
    int length_10;
    // For example, length_3 = 300 gives low 44 (0x2C) and high 1.
    length_10 = length_3 & 0xff;
    length_11 = length_3 >> 8;
        try {
            int[] ints = {length_1, length_2,length_10,length_11,
                    length_4,length_5,length_6,
                    length_7,length_8,length_9};
            // The CRC covers the ten header and data bytes but not the trailing 0x40.
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity>> 8;
            int[] functionID ={crc_1, crc_2, 0x40};
            byte[] sendDataBegin = byteMerger(toByteArray(ints),toByteArray(functionID));
            if(sendDataBegin.length > 0) {

                this.outputStream.write(sendDataBegin);
                this.outputStream.flush();
            }

        } catch (Exception e) {
            // Write failures are logged; the caller gets no indication.
            String error_info_temp = e.getMessage();
            Log.e(TAG, "sendSystemData: 串口数据发送失败：" + error_info_temp);
        }
    }


    /*
    *   发送单个数据
    * */
    public void sendData(int length_1,int length_2,int length_3,int length_4){
        // Builds an eight-byte frame: length_1, length_2, length_3 low/high, length_4, CRC
        // low/high, 0x40. Any exception is caught without a log entry.
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;

        try {

            int[] ints = {length_1, length_2, length_10, length_11,length_4
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity >> 8;
            int[] functionID = {crc_1, crc_2, 0x40};
            byte[] sendDataQ = byteMerger(toByteArray(ints), toByteArray(functionID));
            if (sendDataQ.length > 0) {
                this.outputStream.write(sendDataQ);
               this.outputStream.flush();
            }
        } catch (Exception e) {
        }
    }

    /*
    *   上传回执
    *
    * */
    public void sendDataUpHand(int length_1,int length_2,int length_3,byte[] length_4){
        // The CRC is computed over the four header values only. concatAll places length_4 between
        // the header and the CRC bytes without it entering bulidCrc. The frame size is 4 +
        // length_4.length + 3.
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;

        try {
            int[] ints = {length_1, length_2, length_10, length_11,
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity >> 8;
            int[] functionID = {crc_1, crc_2, 0x40};
            byte[] MacNumberZie_2 = toByteArray(ints);
            byte[] crcZie_1 = toByteArray(functionID);

            byte[] sendDataQ = concatAll(MacNumberZie_2,length_4,crcZie_1);
            if (sendDataQ.length > 0) {
                this.outputStream.write(sendDataQ);
                this.outputStream.flush();
            }
        } catch (Exception e) {
        }
    }

    /*
    *   货道
    * */
    public void sendDataHuoDao(int length_1,int length_2,int length_3,int length_4,int length_5){
        // Builds a nine-byte frame with two data bytes, length_4 and length_5.
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;

        try {

            int[] ints = {length_1, length_2, length_10, length_11,length_4,length_5
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity >> 8;
            int[] functionID = {crc_1, crc_2, 0x40};
            byte[] sendDataQ = byteMerger(toByteArray(ints), toByteArray(functionID));
            if (sendDataQ.length > 0) {
                this.outputStream.write(sendDataQ);
                this.outputStream.flush();
            }
        } catch (Exception e) {
        }
    }

    /*
    *   出货
    * */
    public void sendDataDiaoHuo(int length_1,int length_2,int length_3,int length_4){
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;

        try {

            // Like sendData, but a fixed 0x01 byte follows length_4, giving nine bytes. Here
            // failures are logged.
            int[] ints = {length_1, length_2, length_10, length_11,length_4,0x01
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity >> 8;
            int[] functionID = {crc_1, crc_2, 0x40};
            byte[] sendDataQ = byteMerger(toByteArray(ints), toByteArray(functionID));
            if (sendDataQ.length > 0) {
                this.outputStream.write(sendDataQ);
                this.outputStream.flush();
            }
        } catch (Exception e) {
            String error_info_temp = e.getMessage();
            Log.e(TAG, "sendDataDiaoHuo: 串口数据发送失败：" + error_info_temp);
        }
    }

    /*
    *   握手
    * */
    public void sendDataWoshou(int length_1,int length_2,int length_3,int length_4){
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;
        int length_110;
        int length_100;
        // length_4 is also split low byte first, so length_3 and length_4 may each range 0..65535;
        // for example, length_4 = 513 is sent as 1, 2.
        length_100 = length_4 & 0xff;
        length_110 = length_4 >> 8;

        try {

            int[] ints = {length_1, length_2, length_10, length_11,length_100,length_110
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity >> 8;
            int[] functionID = {crc_1, crc_2, 0x40};
            byte[] sendDataQ = byteMerger(toByteArray(ints), toByteArray(functionID));
            if (sendDataQ.length > 0) {

                this.outputStream.write(sendDataQ);
                this.outputStream.flush();
            }
        } catch (Exception e) {
        }
    }


    /*
    *   设置数据修改数据
    * */
    public void sendSetData(int length_1,int length_2,int length_3,int length_4,int length_5){
        int length_11;
        int length_10;
        length_10 = length_3 & 0xff;
        length_11 = length_3 >> 8;

        try {

            // Uses the same nine-byte layout as sendDataHuoDao, with length_4 and length_5 as
            // data.
            int[] ints = {length_1, length_2, length_10, length_11,length_4,length_5
            };
            int crcParity = bulidCrc(ints);
            int crc_1;
            int crc_2;
            crc_1 = crcParity & 0xff;
            crc_2 = crcParity>> 8;
            int[] functionID ={crc_1, crc_2, 0x40};
            byte[] sendDataQ = byteMerger(toByteArray(ints),toByteArray(functionID));
            if(sendDataQ.length > 0) {
                this.outputStream.write(sendDataQ);
                this.outputStream.flush();
            }

        } catch (Exception e) {
        }

    }

    // //数组合并byte_1和byte_2,并返回合并后的字节数组byte_3
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        // Used both to build outgoing frames and by ReadThread to grow bufferData. Neither
        // argument is modified, and neither may be null.
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }


    /*
    *   Crc 校验码
    * */
    public static int bulidCrc(int[] data){
        // Computes the CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, taking
        // each value low bit first (the Modbus variant). The result fits in 16 bits, and callers
        // send the low byte first.
        int crc = 0xFFFF;
        for (int i = 0;i < data.length;i++){
            crc = crc ^ data[i];
            for(int j = 0; j < 8; j++){
                // Shifts right one bit; when the bit shifted out was 1, the polynomial is XORed
                // in.
                int temp = crc >> 1;
                if( (crc & 0x01) == 1 )
                    crc = temp ^ 0xA001;
                else
                    crc = temp;
            }
        }
        return crc;
    }


    //  获取十六进制数据的长度
    public static int getLength(byte[] length) {
        int length_1 = 0;
        // Reads the first two bytes as an unsigned little-endian 16-bit value, so {0x2C, 0x01}
        // gives 300. The array needs at least two bytes.
        int length_2 = (0x0000ff) & length[0];
        int length_3 = (0x0000ff) & length[1];

        length_3 = length_3 << 8;
        length_1 = length_3 | length_2;

        return length_1;
    }


    //   数组合并
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // copyOf sizes the result and copies first into it; the loop then appends each rest array
        // in order.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    //int[]转换为byte[]
    public static byte[] toByteArray(int[] ints) {
        byte[] bytes = new byte[ints.length];
        for (int i = 0; i < bytes.length; i++) {
            // Keeps only the low 8 bits, so 300 becomes 44 and 255 becomes the byte -1.
            bytes[i] = (byte) ints[i];
        }
        return bytes;
    }

    //  int[] to String
    private  String ArrayTransformString(int[] SafetyMeasure){
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<SafetyMeasure.length;i++){
            // Joins the numbers with no separator, so {1, 23} gives 123.
            sb.append(SafetyMeasure[i]);
        }
        return sb.toString();
    }


    /**
     * Masks to the unsigned value, so the byte -1 becomes 255. ReadThread uses it to read the
     * frame length bytes.
     */
    public int getUnsignedByte (byte data){      //将data字节型数据转换为0~255 (0xFF) 的整数
        return data&0xFF;
    }

    public static int[] toIntArray(byte[] bytes) {  //把字节数据转换为int数据
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Reverses toByteArray for values 0..255 by masking each byte to its unsigned value.
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }

}
