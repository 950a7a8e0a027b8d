/*
 * Reads an access card on a USB card reader and, if the card checks out, shows a success toast and
 * sends a command over a serial port. onCreate opens the serial link, and onResume finds the
 * reader and puts its connection and endpoints into static LotusCardDriver fields. onResume then
 * starts a one-second Timer whose task opens the reader once and tries to read a card on every
 * tick. The driver routes each USB transfer through callBackReadWriteProcess. Block 0x0C must
 * decode to the string stored in Hawk under LocalDataParameters.MAC, and block 0x0D to a
 * millisecond deadline later than now. Every outcome is posted to the UI thread, which shows a
 * toast and finishes.
 */
package com.oblevik.oil.register;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import cc.lotuscard.ILotusCallBack;
import cc.lotuscard.LotusCardDriver;
import cc.lotuscard.LotusCardParam;

import com.oblevik.oil.register.serialportpara.TXSerialPortUtils;
import com.oblevik.oil.register.server.LocalDataParameters;
import com.orhanobut.hawk.Hawk;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class CardActivity extends Activity implements ILotusCallBack {
    /**
     * A USB device is taken as the reader only when both its vendor ID and its product ID match
     * these values in SetUsbCallBack.
     */
    private final int m_nVID = 1306;	//Vendor ID
    private final int m_nPID = 20763;	//Product ID
    /**
     * Holds the result of the last SetUsbCallBack; when it is false, onResume does not start the
     * polling timer.
     */
    private Boolean m_bCanUseUsbHostApi = true;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Created while the activity is built on the main thread, so every runnable the timer thread
     * posts here, including each toast and finish, runs on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Static, so the posted runnables and onDestroy reach the same serial helper; it is assigned
     * in onCreate.
     */
    public static TXSerialPortUtils TXserialPortUtils;
    private UsbManager m_UsbManager = null;
    private UsbDevice m_LotusCardDevice = null;
    private UsbInterface m_LotusCardInterface = null;
    private UsbDeviceConnection m_LotusCardDeviceConnection = null;
    private LinearLayout ll_back;
    /**
     * A new instance is created on every onResume; the timer task checks it for null before using
     * it.
     */
    public static LotusCardDriver mLotusCardDriver;
    /**
     * -1 means the reader is not open yet; the timer task opens it and keeps the handle for later
     * ticks.
     */
    public long m_nDeviceHandle = -1;
    private int carIndex = 0;
    long lCardNo = 0;
    public SerialPort serialPort;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity);
        ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(view -> {
            finish();
        });
        // The path and baud rate are fixed here; this link is used only to send the command after
        // a valid card.
        TXserialPortUtils = new TXSerialPortUtils("/dev/ttyS4", 9600);
        openSerialPortUtils();
    }
    private void openSerialPortUtils() {
        // A null port is only logged, so the activity still runs, and onDestroy then skips
        // closing.
        serialPort = TXserialPortUtils.openSerialPort();
        if (serialPort == null) {
            Log.e("TAG", "串口TTYS4打开失败");
        } else {
            Log.e("TAG", "串口TTYS4已打开");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This must run before the timer starts, because every transfer the driver makes depends
        // on the static connection and endpoints set here.
        m_bCanUseUsbHostApi = SetUsbCallBack();

        mLotusCardDriver = new LotusCardDriver();
        // The driver's callback is static, so registering this activity sends every USB read and
        // write through callBackReadWriteProcess.
        LotusCardDriver.m_lotusCallBack = CardActivity.this;

   
        if (m_bCanUseUsbHostApi) {
            // onStop cancels the timer and sets it to null, and a cancelled Timer accepts no new
            // tasks, so a fresh one is made here. Each resume schedules one task with a 1 s delay
            // and a 1 s period.
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new RequestTimerTask(), 1000, 1000);
        }
    }

    /**
     * Returns true only when the matching device is found, interface 0 exists, permission is
     * already held, the interface can be claimed and the driver's static connection and endpoints
     * are set. Any failure returns false.
     */
    private Boolean SetUsbCallBack(){
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        m_UsbManager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        if (null == m_UsbManager)
            return false;

        HashMap<String, UsbDevice> deviceList = m_UsbManager.getDeviceList();
        // The first device whose vendor and product IDs both match is taken, and the others are
        // ignored.
        if(!deviceList.isEmpty())
        {
            Iterator<UsbDevice> lotusCardDevices = deviceList.values().iterator();
            while(lotusCardDevices.hasNext())
            {
                UsbDevice lotusCardDeviceList = lotusCardDevices.next();
                if (m_nVID == lotusCardDeviceList.getVendorId() && m_nPID == lotusCardDeviceList.getProductId() ) {
                    this.m_LotusCardDevice = lotusCardDeviceList;
                    break;
                }
            }
        }
        if (m_LotusCardDevice == null)
            return false;

        m_LotusCardInterface = m_LotusCardDevice.getInterface(0);
        if (m_LotusCardInterface == null)
            return false;

        // requestPermission answers later by broadcast, so the check below succeeds only if
        // permission was held before this call. Otherwise false is returned and a later onResume
        // tries again.
        if (!m_UsbManager.hasPermission(m_LotusCardDevice)) {
            m_UsbManager.requestPermission(m_LotusCardDevice, mPermissionIntent);
        }

        UsbDeviceConnection UsbConnection = null;
        if (m_UsbManager.hasPermission(m_LotusCardDevice))
            UsbConnection = m_UsbManager.openDevice(m_LotusCardDevice);
        if (UsbConnection == null)
            return false;

        // The interface is claimed with force set. On success, any earlier connection is closed
        // and replaced. On failure, the new connection is closed and any earlier one is kept.
        if(UsbConnection.claimInterface(m_LotusCardInterface, true)) {
            if (m_LotusCardDeviceConnection != null) m_LotusCardDeviceConnection.close();
            m_LotusCardDeviceConnection = UsbConnection;
        } else {
            UsbConnection.close();
        }
        if (m_LotusCardDeviceConnection == null)
            return false;

        // callBackReadWriteProcess checks and uses these static fields for every transfer.
        LotusCardDriver.m_UsbDeviceConnection = m_LotusCardDeviceConnection;

        // Endpoint 1 is used for sending and endpoint 0 for receiving.
        if (m_LotusCardInterface.getEndpoint(1) != null) {
            LotusCardDriver.m_OutEndpoint = m_LotusCardInterface.getEndpoint(1);
        }
        if (m_LotusCardInterface.getEndpoint(0) != null) {
            LotusCardDriver.m_InEndpoint = m_LotusCardInterface.getEndpoint(0);
        }
        return true;
    }

    /**
     * @param nDeviceHandle 	Calling callback function to provide the device handle ID
     * @param bRead 			Read or Send
     * @param arrBuffer 	 	Buffer receiving the read data, or holding the data to send
     * @return bool				Read or send success or fail
     */
    @Override
    public boolean callBackReadWriteProcess(long nDeviceHandle, boolean bRead, byte []arrBuffer) {
        // Every transfer moves 64 bytes with a 3000 ms timeout. bRet is never changed, so the
        // method returns true only when the chosen branch passes all of its checks.
        boolean bRet = true;
        int nLength = arrBuffer.length;

        if (null == LotusCardDriver.m_UsbDeviceConnection) {
            return false;
        }
        if (null == LotusCardDriver.m_OutEndpoint) {
            return false;
        }
        if (null == LotusCardDriver.m_InEndpoint) {
            return false;
        }

        // A read shifts the data one byte to the right so that a length can be stored in front, so
        // 64 data bytes need a buffer of at least 65 bytes.
        if (nLength < 65) {
            return false;
        }

        int nCount = 0;
        int nRet = 0;

        if(true == bRead ) {
            // Byte 0 is cleared so that a transfer that leaves it at zero counts as no data and is
            // retried.
            arrBuffer[0] = 0;

            // The loop retries while byte 0 stays zero. nCount runs from 0 to 1000, so there are
            // at most 1001 transfers, and a failed or empty transfer ends the loop at once.
            do {
                nRet = LotusCardDriver.m_UsbDeviceConnection.bulkTransfer(LotusCardDriver.m_InEndpoint, arrBuffer, 64, 3000);
                if (nRet <= 0) {
                    break;
                }

                if (arrBuffer[0] != 0) {
                    // System.arraycopy copies overlapping ranges as if through a temporary array,
                    // so the nRet received bytes move to positions 1 through nRet. Byte 0 then
                    // holds the count; a full read sets it to 64.
                    System.arraycopy(arrBuffer, 0, arrBuffer, 1, nRet);
                    arrBuffer[0] = (byte)nRet;
                    break;
                }
                nCount +=1;
            } while (nCount <= 1000);

            // Only a full 64-byte read counts as success, even after the retries run out.
            if (nRet != 64) {
                return false;
            }
        } else {
            // Sends the first 64 bytes of the buffer; a short or failed write makes the call fail.
            if (LotusCardDriver.m_UsbDeviceConnection.bulkTransfer(LotusCardDriver.m_OutEndpoint, arrBuffer, 64, 3000) != 64) {
                return false;
            }

        }

        return bRet;
    }

    /**
     * Runs on the timer thread once per tick. When no card answers it returns quietly so that the
     * next tick retries, and it posts every visible result through mHandler.
     */
    private void testIcCardReaderNew(long nDeviceHandle) {
        LotusCardParam mCardParam = new LotusCardParam();

        // If no card answers GetCardNo, this tick ends without a toast and polling continues.
        if (!mLotusCardDriver.GetCardNo(nDeviceHandle, 0x26, mCardParam))
        {
            return;
        }

        // Six key bytes, each set to 0xFF, are loaded here; the authentication below uses the same
        // mode and sector arguments.
        mCardParam.arrKeys[0] = (byte)0xFF;
        mCardParam.arrKeys[1] = (byte)0xFF;
        mCardParam.arrKeys[2] = (byte)0xFF;
        mCardParam.arrKeys[3] = (byte)0xFF;
        mCardParam.arrKeys[4] = (byte)0xFF;
        mCardParam.arrKeys[5] = (byte)0xFF;
        mCardParam.nKeysSize = 6;
        if (!mLotusCardDriver.LoadKey(nDeviceHandle, 0x60, 3, mCardParam)) {
            return;
        }

        //	密钥验证

        if (!mLotusCardDriver.Authentication(nDeviceHandle, 0x60, 3, mCardParam))
        {
            // An authentication or block-read failure shows a toast and finishes the activity,
            // which leaves the timer to be cancelled by onStop.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(CardActivity.this, "密钥验证失败,请检验密钥值，密钥类型与扇区位置是否正常", Toast.LENGTH_LONG).show();
                    CardActivity.this.finish();
                }
            });
            return;
        }

        if (!mLotusCardDriver.Read(nDeviceHandle, 0x0C, mCardParam))
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(CardActivity.this, "数据块区域设置有误").show();
                    CardActivity.this.finish();
                }
            });
            return;
        }
        // Integer.toHexString sign-extends each byte: 0x05 gives "5" and 0xAB gives "ffffffab".
        // leftString turns these into "05" and "ab", so each byte becomes exactly two hex digits.
        String ha= Integer.toHexString(mCardParam.arrBuffer[0]);
        String ma= Integer.toHexString(mCardParam.arrBuffer[1]);
        String un= Integer.toHexString(mCardParam.arrBuffer[2]);
        String ta= Integer.toHexString(mCardParam.arrBuffer[3]);
        String ven= Integer.toHexString(mCardParam.arrBuffer[4]);
        String dor= Integer.toHexString(mCardParam.arrBuffer[5]);
        String on= Integer.toHexString(mCardParam.arrBuffer[6]);
        String tws= Integer.toHexString(mCardParam.arrBuffer[7]);
        String tra= Integer.toHexString(mCardParam.arrBuffer[8]);
        String tor= Integer.toHexString(mCardParam.arrBuffer[9]);
        String tve= Integer.toHexString(mCardParam.arrBuffer[10]);
        String tdo= Integer.toHexString(mCardParam.arrBuffer[11]);
        String ton= Integer.toHexString(mCardParam.arrBuffer[12]);
        String not= Integer.toHexString(mCardParam.arrBuffer[13]);
        String now= Integer.toHexString(mCardParam.arrBuffer[14]);
        String woc= Integer.toHexString(mCardParam.arrBuffer[15]);


        // The 16 bytes give 32 upper-case hex digits. Only the first 24, covering bytes 0 to 11,
        // are kept and decoded into 12 characters.
        String ow=leftString(ha, 2).toUpperCase() +
                leftString(ma, 2).toUpperCase() +
                leftString(un, 2).toUpperCase() +
                leftString(ta, 2).toUpperCase() +
                leftString(ven, 2).toUpperCase() +
                leftString(dor, 2).toUpperCase() +
                leftString(on, 2).toUpperCase() +
                leftString(tws, 2).toUpperCase() +
                leftString(tra, 2).toUpperCase() +
                leftString(tor, 2).toUpperCase() +
                leftString(tve, 2).toUpperCase() +
                leftString(tdo, 2).toUpperCase() +
                leftString(ton, 2).toUpperCase() +
                leftString(not, 2).toUpperCase() +
                leftString(now, 2).toUpperCase() +
                leftString(woc, 2).toUpperCase();
        ow=ow.substring(0, 24);
        String mccc = hexToString(ow);

        // If Hawk holds no value, equals returns false and the card-error branch runs.
        if(mccc.equals((String) Hawk.get(LocalDataParameters.MAC))){//验证密钥
            // Block 0x0D is read under the same authentication as block 0x0C.
            if (!mLotusCardDriver.Read(nDeviceHandle, 0x0D, mCardParam))
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.error(CardActivity.this, "数据块区域设置有误").show();
                        CardActivity.this.finish();
                    }
                });
                return;
            }
                     String ha2 = Integer.toHexString(mCardParam.arrBuffer[0]);
                     String ma2 = Integer.toHexString(mCardParam.arrBuffer[1]);
                     String un2 = Integer.toHexString(mCardParam.arrBuffer[2]);
                     String ta2 = Integer.toHexString(mCardParam.arrBuffer[3]);
                     String ven2 = Integer.toHexString(mCardParam.arrBuffer[4]);
                     String dor2 = Integer.toHexString(mCardParam.arrBuffer[5]);
                     String on2 = Integer.toHexString(mCardParam.arrBuffer[6]);
                     String tws2 = Integer.toHexString(mCardParam.arrBuffer[7]);
                     String tra2 = Integer.toHexString(mCardParam.arrBuffer[8]);
                     String tor2 = Integer.toHexString(mCardParam.arrBuffer[9]);
                     String tve2 = Integer.toHexString(mCardParam.arrBuffer[10]);
                     String tdo2 = Integer.toHexString(mCardParam.arrBuffer[11]);
                     String ton2 = Integer.toHexString(mCardParam.arrBuffer[12]);
                     String not2 = Integer.toHexString(mCardParam.arrBuffer[13]);
                     String now2 = Integer.toHexString(mCardParam.arrBuffer[14]);
                     String woc2 = Integer.toHexString(mCardParam.arrBuffer[15]);
            String ow2=leftString(ha2, 2).toUpperCase() +
                    leftString(ma2, 2).toUpperCase() +
                    leftString(un2, 2).toUpperCase() +
                    leftString(ta2, 2).toUpperCase() +

                    leftString(ven2, 2).toUpperCase() +
                    leftString(dor2, 2).toUpperCase() +
                    leftString(on2, 2).toUpperCase() +
                    leftString(tws2, 2).toUpperCase() +

                    leftString(tra2, 2).toUpperCase() +
                    leftString(tor2, 2).toUpperCase() +
                    leftString(tve2, 2).toUpperCase() +
                    leftString(tdo2, 2).toUpperCase() +

                    leftString(ton2, 2).toUpperCase() +
                    leftString(not2, 2).toUpperCase() +
                    leftString(now2, 2).toUpperCase() +
                    leftString(woc2, 2).toUpperCase();
            // Keeping 26 hex digits covers bytes 0 to 12, which decode into 13 characters that
            // Long.decode must parse as a time in milliseconds.
            ow2=ow2.substring(0, 26);
            String mccc2 = hexToString(ow2);
            long endTime;
            try {
                // Long.decode accepts a sign and a 0x or # prefix; any other text throws and is
                // reported as a card error. For example, a value 5000 above currentTimeMillis
                // gives endTime 5000, which passes.
                endTime =Long.decode(mccc2)- System.currentTimeMillis();  // 距截止时间的剩余毫秒数
            } catch (NumberFormatException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.error(CardActivity.this, "房卡错误").show();
                        CardActivity.this.finish();
                    }
                });
                return;
            }
            // A positive remaining time shows the success toast and sends the serial command
            // before finishing; zero or a negative time shows the expiry toast instead.
            if (endTime > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.success(CardActivity.this, "门已开启").show();
                        // The serial send runs on the UI thread, inside the posted runnable,
                        // before finish.
                        TXserialPortUtils.sendData(0x0A, 0x02, (byte) 0x08, 0x01);
                        CardActivity.this.finish();
                    }
                });
            }else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.error(CardActivity.this, "房间已到期，请续住").show();
                        CardActivity.this.finish();
                    }
                });
            }

        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(CardActivity.this, "房卡错误").show();
                    CardActivity.this.finish();
                }
            });
        }

        // This is reached after a MAC mismatch or after the deadline check, but not after any
        // early return. The beep and the timer cancel stop polling once a card has been judged.
        mLotusCardDriver.Beep(nDeviceHandle, 10);
        if(timer != null)  {
            timer.cancel();
            timer=null;
        }

    }
   /**
    * Created with the activity; onStop and testIcCardReaderNew cancel it and set it to null, and
    * onResume creates a new one.
    */
   Timer timer = new Timer();
    class RequestTimerTask extends TimerTask {
        @Override
        public void run() {

            if (mLotusCardDriver== null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toasty.warning(CardActivity.this, "IC读取失败，请再重试一次", Toast.LENGTH_LONG).show();
                    }
                });
                CardActivity.this.finish();
            }
            // OpenDevice is retried on every tick until it returns a handle other than -1.
            if (m_nDeviceHandle == -1)
                m_nDeviceHandle = mLotusCardDriver.OpenDevice("", 0, 0, 0, 0, true);

            // Once a handle exists, each tick attempts one full card read.
            if (m_nDeviceHandle != -1) {
                testIcCardReaderNew(m_nDeviceHandle);
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling whenever the activity is no longer visible.
        if(timer != null){
            timer.cancel();
            timer=null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The serial helper is closed only if onCreate managed to open the port.
        if (serialPort != null) TXserialPortUtils.closeSerialPort();
    }

    /**
     * @param objUser			The context of operate user
     * @param arrBuffer			The read or send data of Extend ID device
     * @return					Always false
     */
    @Override
    public boolean callBackExtendIdDeviceProcess(Object objUser, byte []arrBuffer) {
        // Declines every extended-ID device request.
        return false;
    }
    /**
     * 功能说明:高位补齐
     * <p><p>业务说明:@param strText 文本
     * <p><p>业务说明:@param nLeftLength 对齐的长度
     * <p><p>业务说明:@return 补齐后的文本
     */
    public String leftString(String strText, int nLeftLength) {
        // For example, "5" becomes "05", and "ffffffab" with a length of 2 keeps its last two
        // characters, "ab". An empty string is returned unchanged, and a null argument throws.
        if (1 == strText.length())
        {
            strText = "0" + strText;
        }
        String strResult = "";
        if (strText.length() <= nLeftLength)
        {
            strResult = strText;
        }
        else
        {
            strResult = strText.substring(strText.length() - nLeftLength, strText.length());
        }
        return strResult;
    }
    /**
     * Turns each pair of hex digits into one char, so "414243" gives "ABC". The loop stops before
     * a lone last digit, so an odd-length input drops it, and a non-hex pair throws
     * NumberFormatException.
     */
    public static String hexToString(String src) {
        // 用于接收转换结果
        String result = "";
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < src.length() - 1; i += 2) {
            String output = src.substring(i, i + 2);
            // 转换为10进制
            int decimal = Integer.parseInt(output, 16);
            // 转换为字符
            hexString.append((char) decimal);
        }
        result = hexString.toString();

        return result;
    }




}
