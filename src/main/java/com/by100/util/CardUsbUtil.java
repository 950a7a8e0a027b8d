/*
 * Drives an identity-card reader and a contactless IC-card module over a byte-level Port, which
 * the public constructor builds from a CH34xUARTDriver. ReadCard is the entry point: until a read
 * has succeeded it sends the find, select and read commands in turn, each reply checked by
 * unifyUsbRead and preGetDataLen; after a success it goes straight to readCardInfo. readCardInfo
 * gathers the reply in recData, cuts the UTF-16LE text into decodeInfo fields, lets IDCReaderSDK
 * unpack the rest and fills a reused IDCard. The IC-card methods patch fixed command frames
 * through byte_Check, which sets an address byte and a trailing CRC16 in place, then sleep and
 * read one reply.
 */
package com.by100.util;

import android.os.Environment;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.by100.util.optimize.ConvertUtil;
import com.velbevo.android.IDCard;
import com.ivsign.android.IDCReader.IDCReaderSDK;

/**
 *  usb身份证读卡
 */
public class CardUsbUtil {
    private final static String TAG = "CardUsbUtil";
    private final static int TIME_OUT = 2 * 1000;

    /**
     * Mode values pick which reply check preGetDataLen applies and which label getName writes to
     * the log.
     */
    private static final int MODE_FIND = 0;
    private static final int MODE_SELECT = 1;
    private static final int MODE_READ = 2;
    /**
     * Ten text fields cut from the card text on each successful read; they are overwritten on
     * every read and never cleared.
     */
    String[] decodeInfo = new String[10];

    /**
     * Uppercase hex of the 1024 fingerprint bytes, or empty when the reply has none; it is handed
     * to IDCard.setFp.
     */
    String zwString = "";
    /**
     * Shared receive buffer for the ID-card replies and the antenna checks. Its 2321 bytes are the
     * full reply readCardInfo waits for when byte 5 is 0x09. readCardInfo fills it from offset 0
     * and does not clear it first, so bytes beyond the new data keep their old contents.
     */
    private byte[] recData = new byte[2321];
    byte[] xData = new byte[2321];
    /**
     * Holds the 1024 bytes copied from recData at offset 1296 when the reply carries a
     * fingerprint.
     */
    byte[] zwData = new byte[1024];
    /**
     * Each ID-card frame starts with the same five bytes that preGetDataLen expects at the head of
     * every reply.
     */
    byte[] cmd_find = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) 0x22};
    byte[] cmd_selt = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02, (byte) 0x21};
    byte[] cmd_read = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x01, (byte) 0x32};
    byte[] cmd_zw = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x10, (byte) 0x23};

    //IC卡
    byte[] cmd_IDuid = {0x02, 0x02, 0x03, 0x00, 0x01, 0x03, 0x52, (byte) 0xB0, (byte) 0xCD};
    /**
     * antennaOpen and antennaClose are sent by getStartProtocol, getValidate, getIDUid and typeIC,
     * which then test a byte of the reply.
     */
    byte[] antennaClose = {0x02, 0x02, 0x03, 0x00, 0x0c, 0x01, 0x00, (byte) 0xa1, (byte) 0x93};
    byte[] antennaOpen = {0x02, 0x02, 0x03, 0x00, 0x0c, 0x01, 0x01, (byte) 0x60, (byte) 0x53};
    byte[] cmd_icTypeB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x60, 0x63};
    byte[] cmd_icChipA = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, (byte) 0x20, 0x62};
    byte[] cmd_icChipB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, (byte) 0x20, 0x62};
    byte[] cmd_icID = {0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40, (byte) 0x98};
    /**
     * byte_Check overwrites the address byte and the last two CRC bytes of this frame and of
     * cmd_icRead, cmd_icWrite and cmd_icWritePassWord in place. passWord, writeICdata and
     * writeICpassword also copy key or data bytes into them, so these arrays keep the values from
     * the last call.
     */
    byte[] cmd_icPassWord = {0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0x5A, (byte) 0xC7};
    byte[] cmd_icWrite = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12, 0x34, 0x56, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x78, 0x09, 0x16, 0x72};
    byte[] cmd_icRead = {0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08, (byte) 0xe1, 0x64};
    byte[] cmd_icWritePassWord = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xFF, (byte) 0x07, (byte) 0x80, (byte) 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x68, (byte) 0x24};
    /**
     * Hex key last given to passWord, after an empty or all-zero key is replaced by twelve F's. It
     * stays "" until passWord runs, and in that case writeICpassword returns false because an
     * empty string decodes to zero bytes.
     */
    private String usedPassWord = "";

    /**
     * This is null when the public constructor got a null driver. Only ReadCard checks for that;
     * the other public methods expect a port.
     */
    private Port driver;
    /**
     * Byte count from the last ReadData in the IC-card methods, shared by all of them.
     */
    private int datalen;
    /**
     * Set only by readCardInfo. When true, ReadCard skips find and select and reads again
     * directly.
     */
    private boolean mFlagReadSuccess = false;//是否读取成功
    /**
     * Created on the first successful read and then reused, so every success returns the same
     * object with its fields overwritten.
     */
    private IDCard idCard;
    /**
     * Set by findCard and used only for elapsed-time logs. On a direct re-read it still holds the
     * time of the last find.
     */
    private long startTime;

    /**
     * The line to the reader: the CH34x USB chip here, a serial port in CardProtUtil.
     */
    protected interface Port {
        int WriteData(byte[] buffer, int length);

        /**
         * Used as a poll: callers treat a return above zero as data received and otherwise sleep
         * and retry, or go on to inspect the buffer.
         */
        int ReadData(byte[] buffer, int length);

        boolean isConnected();
    }

    /**
     * Adapts the driver to Port. A null driver gives a null port, so ReadCard logs and returns
     * null instead of sending anything.
     */
    public CardUsbUtil(CH34xUARTDriver driver) {
        this(driver == null ? null : new Port() {
            public int WriteData(byte[] buffer, int length) {
                return driver.WriteData(buffer, length);
            }

            public int ReadData(byte[] buffer, int length) {
                return driver.ReadData(buffer, length);
            }

            public boolean isConnected() {
                return driver.isConnected();
            }
        });
    }

    protected CardUsbUtil(Port port) {
        this.driver = port;
    }

    /**
     * Sends antennaOpen, antennaClose and cmd_icTypeB in that order, each followed by 100 ms and
     * one read into recData. It returns true only when byte 5 is 0x20 after all three. The first
     * mismatch stops the chain and yields false, as does an interrupt.
     */
    public boolean getStartProtocol() {
        try {
            driver.WriteData(antennaOpen, antennaOpen.length);
            Thread.sleep(100);
            driver.ReadData(recData, recData.length);
            if (recData[5] == 0x20) {
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                driver.ReadData(recData, recData.length);
                if (recData[5] == 0x20) {
                    driver.WriteData(cmd_icTypeB, cmd_icTypeB.length);
                    Thread.sleep(100);
                    driver.ReadData(recData, recData.length);
                    if (recData[5] == 0x20) {
                        return true;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 传送指令公共调用方法
     *
     * @param mode
     * @return
     */
    private synchronized boolean unifyUsbRead(int mode) {
        boolean ok = false;
        try {
            long startTime = System.currentTimeMillis();
            int read = -1;
            while (System.currentTimeMillis() - startTime < 2000) {
                read = driver.ReadData(recData, recData.length);
                if (read > 0) {
                    break;
                } else {
                    Thread.sleep(50);
                }
            }
            if (read > 0) {
                int usbLen = preGetDataLen(recData, mode);
                if (usbLen > 0) {
                    ok = true;
                    Log.i(TAG, "" + getName(mode) + ":" + ConvertUtil.toHexString1(recData, recData.length));
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "" + getName(mode) + " read Exception ~");
        }
        return ok;
    }

    /**
     * 通过一次读取接受到的数据，来预测下一次真正读取的长度
     *
     * @param data
     * @param mode
     */
    public synchronized int preGetDataLen(byte[] data, int mode) {

        switch (mode) {
            case MODE_FIND:
                if (data != null && data.length >= 11 && data[0] == (byte) 0xAA
                        && data[1] == (byte) 0xAA && data[2] == (byte) 0xAA
                        && data[3] == (byte) 0x96 && data[4] == (byte) 0x69
                        && data[9] == (byte) 0x9F) {
                    return 0x07;
                } else {
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                }
                break;
            case MODE_SELECT:
                if (data != null && data.length >= 11 && data[0] == (byte) 0xAA
                        && data[1] == (byte) 0xAA
                        && data[2] == (byte) 0xAA
                        && data[3] == (byte) 0x96
                        && data[4] == (byte) 0x69
                        && data[9] == (byte) 0x90) {
                    return 0x07;
                } else {
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                }
                break;
            case MODE_READ:
                if (data != null && data.length >= 0x0B && data[0] == (byte) 0xAA
                        && data[1] == (byte) 0xAA
                        && data[2] == (byte) 0xAA
                        && data[3] == (byte) 0x96
                        && data[4] == (byte) 0x69
                        && data[9] == (byte) 0x90) {
                    return 0x07;
                } else {
                    Log.i(TAG, getName(mode) + "校验回包失败~ ");
                }
                break;
        }

        return 0;
    }

    /**
     * 寻卡
     *
     * @return
     */
    private synchronized IDCard findCard() {
        Log.i(TAG, "开始写入寻卡指令");
        startTime = System.currentTimeMillis();
        driver.WriteData(cmd_find, cmd_find.length);

        if (unifyUsbRead(MODE_FIND)) {
            Log.i(TAG, "寻卡成功,开始选卡" + " 时间=" + (System.currentTimeMillis() - startTime) + " ms");
            return selectCard();
        }
        return null;
    }

    /**
     * 选卡
     *
     * @return
     */
    private synchronized IDCard selectCard() {
        Log.i(TAG, "开始写入选卡指令");
        driver.WriteData(cmd_selt, cmd_selt.length);

        if (unifyUsbRead(MODE_SELECT)) {
            Log.i(TAG, "选卡成功,开始读卡" + " 时间=" + (System.currentTimeMillis() - startTime) + " ms");
            return readCardInfo();
        }
        return null;
    }

    /**
     * 读取个人信息并生成IDCard
     *
     * @return
     */
    private IDCard readCardInfo() {
        synchronized (this) {
            driver.WriteData(cmd_zw, cmd_zw.length);
            //usb接受数据
            byte[] tempData;
            boolean isReadOK = false;
            try {
                int dataLen = 0;
                int usbLen = 0;
                long readStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - readStart < 2000) {
                    tempData = new byte[2400];
                    int read = driver.ReadData(tempData, tempData.length);
                    if (read > 0) {
                        //每次读完,都要合并数组
                        int copyLen = Math.min(read, recData.length - dataLen);
                        if (copyLen > 0) {
                            System.arraycopy(tempData, 0, recData, dataLen, copyLen);
                            //dataLen 为已经接受数据的长度
                            dataLen = dataLen + copyLen;
                        }
                    }
                    //第9位为0x41时结束读取
                    if (read > 0 && recData.length > 10 && recData[9] == 0x41) {
                        break;
                    }
                    //校验回包，直到校验通过
                    if (usbLen == 0 && dataLen >= 11) {
                        usbLen = preGetDataLen(recData, MODE_READ);
                    }
                    // Success needs the whole packet: 1295 bytes, or the full buffer when byte 5
                    // (0x09) tells that the fingerprint follows. The usbLen check does not affect
                    // when the loop exits.
                    if (dataLen >= (recData[5] == 0x09 ? recData.length : 1295)) {
                        //退出循环。  只判断 dataLen
                        isReadOK = true;
                        break;
                    }
                }

                if (isReadOK) {
                    Log.i(TAG, "读卡的结果:" + ConvertUtil.toHexString1(recData, recData.length));
                    Log.i(TAG, "返回的长度dataLen=" + dataLen + "时间=" + (System.currentTimeMillis() - startTime) + " ms");
                    // tempData receives recData[0..13] unchanged, then recData[16..1282] at offset
                    // 14, which is 1281 bytes in all. recData[16] lands at tempData[14], and
                    // everything after byte 1280 stays zero.
                    tempData = new byte[2400];
                    // 去掉第14、15两个字节
                    System.arraycopy(recData, 0, tempData, 0, 0x0E);
                    System.arraycopy(recData, 0x10, tempData, 0x0E, 1267);
                    //指纹
                    if (recData[5] == 0x09) {
                        zwString = "";
                        System.arraycopy(recData, 1296, zwData, 0, 1024);
                        zwString = bytes2HexString(zwData, zwData.length);
                    } else {
                        zwString = "";
                    }

                    //第9位为0x90表示读取成功
                    if (tempData[9] == (byte) 0x90) {
                        //获取文字部分
                        byte[] nameData = new byte[256];
                        // The 256 bytes starting at offset 14 decode to exactly 128 UTF-16LE
                        // characters.
                        System.arraycopy(tempData, 0x0E, nameData, 0, nameData.length);

                        //解码文字数据
                        String name = new String(nameData, "UTF-16LE");
                        // Re-encodes the text as UTF-8 and decodes it with the platform charset.
                        // On Android that charset is UTF-8, so the string keeps its 128 characters
                        // for the substring ranges below.
                        String getIDCardInfo = new String(name.getBytes("UTF-8"));

                        // The fixed character ranges are 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18
                        // long, covering exactly 0 to 128. Nothing trims them, so any padding
                        // inside a field stays in it.
                        decodeInfo[0] = getIDCardInfo.substring(0, 15); //姓名
                        decodeInfo[1] = getIDCardInfo.substring(15, 16); //性别
                        decodeInfo[2] = getIDCardInfo.substring(16, 18); //民族
                        decodeInfo[3] = getIDCardInfo.substring(18, 26); //出生日期
                        decodeInfo[4] = getIDCardInfo.substring(26, 61); //住址
                        decodeInfo[5] = getIDCardInfo.substring(61, 79); //身份证号
                        decodeInfo[6] = getIDCardInfo.substring(79, 94); //签发机关
                        decodeInfo[7] = getIDCardInfo.substring(94, 102); //有效期起始日
                        decodeInfo[8] = getIDCardInfo.substring(102, 110);//有效期终止日
                        decodeInfo[9] = getIDCardInfo.substring(110, 128);//保留信息

                        //转换性别
                        if (decodeInfo[1].equals("1")) {
                            decodeInfo[1] = "男";
                        } else {
                            decodeInfo[1] = "女";
                        }
                        //转换民族
                        try {
                            int nat = Integer.parseInt(decodeInfo[2]);
                            decodeInfo[2] = NationDeal.decodeNation(nat);
                        } catch (Exception e) {
                            decodeInfo[2] = "";
                        }

                        try {
                            // Init runs on every read and must return 0. unpack must return 1, or
                            // the read fails even though the text already decoded.
                            if (IDCReaderSDK.Init() == 0) {
                                //解码图片数据
                                byte[] dataJpg = new byte[1384];
                                byte[] path = {0x05, 0x00, 0x01, 0x00, 0x5b, 0x03, 0x33, 0x01, 0x5a, (byte) 0xb3, 0x1e, 0x00};
                                System.arraycopy(tempData, 0, dataJpg, 0, 1297);
                                int unpack = IDCReaderSDK.unpack(dataJpg, path);
                                if (unpack == 1) {
                                    if (this.idCard == null) {
                                        this.idCard = new IDCard();
                                    }
                                    this.idCard.setIdName(decodeInfo[0]);
                                    this.idCard.setIdSex(decodeInfo[1]);
                                    this.idCard.setIdNation(decodeInfo[2]);
                                    this.idCard.setIdDate(decodeInfo[3]);
                                    this.idCard.setIdAddress(decodeInfo[4]);
                                    this.idCard.setIdNum(decodeInfo[5]);
                                    // The start date goes to setCreateTime and the end date to
                                    // setValidDate. decodeInfo[9] is not stored on the card.
                                    this.idCard.setCreateTime(decodeInfo[7]);
                                    this.idCard.setValidDate(decodeInfo[8]);
                                    this.idCard.setOffice(decodeInfo[6]);
                                    // The IDCard gets only this fixed file path under external
                                    // storage; no image bytes are read here.
                                    this.idCard.setIdPhoto(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                                    this.idCard.setFp(zwString);

                                    // This flag makes the next ReadCard skip find and select and
                                    // call readCardInfo directly.
                                    this.mFlagReadSuccess = true;
                                    Log.i(TAG, "读卡成功，拼装数据=" + (System.currentTimeMillis() - startTime) + " ms");
                                    return this.idCard;
                                } else {
                                    // Every failure path clears the flag, so the next ReadCard
                                    // starts over with find.
                                    this.mFlagReadSuccess = false;
                                    Log.i(TAG, "IDCReaderSDK.unpack 失败");
                                }
                            } else {
                                this.mFlagReadSuccess = false;
                                Log.i(TAG, "IDCReaderSDK init 失败");
                            }
                        } catch (Exception e) {
                            this.mFlagReadSuccess = false;
                            Log.i(TAG, "读卡解析发生异常");
                        }
                    } else {
                        this.mFlagReadSuccess = false;
                        Log.i(TAG, "身份证长度太小 < 1294 ,第九位不等于 -112 ");
                    }
                } else {
                    Log.i(TAG, "读卡超时~ ");
                    this.mFlagReadSuccess = false;
                }
            } catch (Exception e) {
                this.mFlagReadSuccess = false;
                Log.i(TAG, "读卡 read Exception ~");
            }
        }
        return null;
    }

    /**
     * 身份证读卡，判定是获取新卡还是读旧的卡
     *
     * @return
     */
    public synchronized IDCard ReadCard() {
        if (this.driver == null) {
            Log.i(TAG, "驱动为空，停止寻卡");
            return null;
        }

        if (mFlagReadSuccess) {
            //已经读取到了卡
            return readCardInfo();
        } else {
            //没有读取到
            return findCard();
        }
    }

    /**
     * Returns true only when the port is connected and, after antennaOpen and 100 ms, a read
     * returns data whose byte 5 is 0x20. An interrupt gives false.
     */
    public boolean getValidate() {
        try {
            if (driver.isConnected()) {
                driver.WriteData(antennaOpen, antennaOpen.length);
                Thread.sleep(100);
                int read = driver.ReadData(recData, recData.length);
                if (read > 0 && recData[5] == 0x20) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取Uid
     *
     * @return
     */
    public String getIDUid() {
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        String uid = "0000000000000000";
        if (driver.isConnected()) {
            try {
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                driver.ReadData(readBuf, recbuflen);
                if (readBuf[5] == 0x20) {
                    Thread.sleep(100);
                    driver.WriteData(antennaOpen, antennaOpen.length);
                    Thread.sleep(100);
                    driver.ReadData(readBuf, recbuflen);
                    if (readBuf[5] == 0x20) {
                        Thread.sleep(100);
                        driver.WriteData(cmd_IDuid, cmd_IDuid.length);
                        Thread.sleep(200);
                        int read = driver.ReadData(readBuf, recbuflen);
                        if (readBuf[2] == 0x0b && read >= 17) {
                            int i = read - 9;
                            byte[] uuid = new byte[i];
                            System.arraycopy(readBuf, 5, uuid, 0, i);
                            uid = bytes2HexString(uuid, 8);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return uid;
    }

    /**
     * 选卡，寻卡,A/B卡   0=A卡   1=B卡
     **/
    public void typeIC(int type) {
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        try {
            if (driver.isConnected()) {
                driver.WriteData(antennaClose, antennaClose.length);
                Thread.sleep(100);
                driver.WriteData(antennaOpen, antennaOpen.length);
                Thread.sleep(100);
                driver.WriteData(cmd_icTypeB, cmd_icTypeB.length);
                Thread.sleep(100);
                if (type == 0) {
                    driver.WriteData(cmd_icChipA, cmd_icChipA.length);
                    Thread.sleep(100);
                    driver.ReadData(readBuf, recbuflen);
                } else if (type == 1) {
                    driver.WriteData(cmd_icChipB, cmd_icChipB.length);
                    Thread.sleep(100);
                    driver.ReadData(readBuf, recbuflen);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte 6 of the reply must be a length from 4 to 10; that many bytes from offset 7 are
     * returned as uppercase hex. For example, byte 6 = 4 gives 8 hex digits. Any other length, or
     * a disconnected port, returns null.
     */
    public String idIC() {
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        try {
            if (driver.isConnected()) {
                driver.WriteData(cmd_icID, cmd_icID.length);
                Thread.sleep(50);
                datalen = driver.ReadData(readBuf, recbuflen);
                Log.i(TAG, "IC卡 读取=" + ConvertUtil.toHexString1(readBuf, datalen));
                if (readBuf[6] >= 0x04 && readBuf[6] <= 0x0a) {
                    // 第6字节为卡号长度，卡号从第7字节开始
                    int uidLen = readBuf[6];
                    byte[] uid = new byte[99];
                    System.arraycopy(readBuf, 7, uid, 0, uidLen);
                    Log.i(TAG, "IC卡 读取 成功=" + ConvertUtil.toHexString1(uid, datalen));
                    return bytes2HexString(uid, uidLen);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 密码认证     block 地址
     */
    public boolean passWord(int addr, String pwd) {
        usedPassWord = pwd;
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        byte[] cmd;
        if (usedPassWord.equals("") || usedPassWord.equals("00000000000000000000000000000000")) {
            usedPassWord = "FFFFFFFFFFFF";
        }

        byte[] pass = hexStringToByte(usedPassWord);
        if (pass.length != 6) {
            return false;
        }

        System.arraycopy(pass, 0, cmd_icPassWord, 8, 6);
        cmd = byte_Check(cmd_icPassWord, 7, addr, true);

        try {
            if (driver.isConnected() && cmd != null) {
                Thread.sleep(100);
                driver.WriteData(cmd, cmd.length);
                Thread.sleep(100);
                datalen = driver.ReadData(readBuf, recbuflen);
                if (datalen == 7 && readBuf[4] == 0x00) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取数据
     */
    public String readICdata(int addr) {
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        byte[] cmd = byte_Check(cmd_icRead, 6, addr, false);

        try {
            if (driver.isConnected() && cmd != null) {
                Thread.sleep(50);
                driver.WriteData(cmd, cmd.length);
                Thread.sleep(50);
                datalen = driver.ReadData(readBuf, recbuflen);
                if (readBuf[4] == 0x00 && datalen > 16) {
                    byte[] blockData = new byte[99];
                    if ((addr + 1) % 4 == 0) {
                        //处理返回控制块
                        return usedPassWord;
                    }
                    Log.i(TAG, "USB读取IC数据=" + ConvertUtil.toHexString1(readBuf, readBuf.length));
                    System.arraycopy(readBuf, 5, blockData, 0, 16);
                    return bytes2HexString(blockData, 16);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "00000000000000000000000000000000";
    }

    /**
     * 写入数据
     */
    public boolean writeICdata(int startBlock, String data) {
        byte[] sendDatas = new byte[99];
        byte[] datas = hexStringToByte(data);
        System.arraycopy(datas, 0, sendDatas, 0, 16);
        System.arraycopy(sendDatas, 0, cmd_icWrite, 7, 16);
        int recbuflen = 999;
        byte[] readBuf = new byte[recbuflen];
        byte[] cmd = byte_Check(cmd_icWrite, 6, startBlock, false);
        try {
            if (driver.isConnected() && cmd != null) {
                Thread.sleep(50);
                driver.WriteData(cmd, cmd.length);
                Thread.sleep(50);
                datalen = driver.ReadData(readBuf, recbuflen);
                if (readBuf[4] == 0x00 && datalen >= 7) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更改密码
     */
    public boolean writeICpassword(int addr, String password) {
        byte[] pasData = hexStringToByte(password);
        if (pasData.length != 6) {
            return false;
        }
        //认证密码+不认证密码位数+控制字+新密码+原密码
        byte[] OldPasData = hexStringToByte(usedPassWord);
        if (OldPasData.length != 6) {
            return false;
        }
        System.arraycopy(OldPasData, 0, cmd_icWritePassWord, 17, 6);
        System.arraycopy(pasData, 0, cmd_icWritePassWord, 7, 6);

        try {
            if (driver.isConnected()) {
                byte[] SendData = byte_Check(cmd_icWritePassWord, 6, addr, false);
                int recbuflen = 999;
                byte[] readBuf = new byte[recbuflen];
                Thread.sleep(50);

                driver.WriteData(SendData, SendData.length);
                Thread.sleep(50);
                datalen = driver.ReadData(readBuf, recbuflen);
                if (datalen == 7 && readBuf[4] == 0x00) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 校验
     */
    private byte[] byte_Check(byte[] data, int address, int addr, boolean isN) {
        if (isN) {
            addr = 4 * addr;
        }
        byte[] result = data;
        byte[] bytes;
        String Sendcmd;
        byte[] cmd = data;
        int crc;

        //校验地址
        int dataLen = result.length;
        Sendcmd = String.format("%04x", addr);
        bytes = hexStringToByte(Sendcmd);
        cmd[address] = (byte) addr;

        //校验
        crc = CRC16_Check(result);
        Sendcmd = String.format("%04x", crc);
        bytes = hexStringToByte(Sendcmd);
        cmd[dataLen - 2] = bytes[1];
        cmd[dataLen - 1] = bytes[0];
        return cmd;
    }

    /**
     * Hex字符串转byte
     *
     * @param hexStr 需要转换的字符串
     * @return 转换后的byte
     */
    public static byte[] hexStringToByte(String hexStr) {
        byte[] bResult = new byte[0];
        if (hexStr != null && !hexStr.trim().equals("")) {
            bResult = new byte[hexStr.length() / (2)];
            for (int i = 0; i < hexStr.length() / 2; i++) {
                bResult[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
            }
        }
        return bResult;
    }

    /**
     * Encodes the first len bytes as two uppercase hex digits each; len must not exceed b.length.
     */
    private String bytes2HexString(byte[] b, int len) {
        String ret = "";
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * crc16校验
     */
    private int CRC16_Check(byte[] entity) {
        int crc = 0x0000ffff;
        int polynomial = 0x0000a001;
        int i, j;
        for (i = 2; i < entity.length - 2; i++) {
            int q = entity[i];
            if (entity[i] < 0) {
                q = entity[i] + 256;
            }
            crc ^= (q & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((crc & 0x00000001) == 1) {
                    crc = ((crc >> 1) ^ polynomial);
                } else {
                    crc = (crc >> 1);
                }
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * Logs the bytes as space-separated uppercase hex under the tag "cmd".
     */
    public static void printHexString(byte[] b) {
        StringBuilder sbf = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sbf.append(hex.toUpperCase()).append(" ");
        }
        Log.i("cmd", sbf.toString());
    }

    /**
     * Builds lowercase hex, two digits per byte, and returns null for null or empty input. check 0
     * returns characters 10–25, which are bytes 5–12. check 1 reads byte 6: 04 returns the 4 bytes
     * from byte 7, 07 returns 7 bytes, and any other value returns "". The input must be long
     * enough for these ranges.
     */
    public static String bytesToHexString(byte[] src, int check) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        if (check == 0) {
            return stringBuilder.substring(10, 26);
        } else if (check == 1) {
            if (stringBuilder.substring(12, 14).equals("04")) {
                return stringBuilder.substring(14, 22);
            } else if (stringBuilder.substring(12, 14).equals("07")) {
                return stringBuilder.substring(14, 28);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Gives the log label for a mode, or "" for an unknown one.
     */
    private String getName(int mode) {
        switch (mode) {
            case MODE_FIND:
                return "寻卡";
            case MODE_SELECT:
                return "选卡";
            case MODE_READ:
                return "读卡";
        }
        return "";
    }
}
