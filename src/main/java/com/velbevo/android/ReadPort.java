/*
 * Puts one API over a card reader that is reached either through a serial device file or through a
 * CH34x USB-to-serial adapter. The chosen constructor sets driverType to 0 for serial, which then
 * needs openPort, or to 1 for USB, which is fully set up in the constructor. Each card method then
 * forwards to CardProtUtil or CardUsbUtil according to driverType. driverV records whether the
 * link is usable, and readCard checks it.
 */
package com.velbevo.android;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.by100.util.CardProtUtil;
import com.by100.util.CardUsbUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadPort {
    private SerialPort mSerialPort;
    private InputStream mInputStream=null;
    private OutputStream mOutputStream=null;
    private CardProtUtil cardUtil;
    private String mPath;
    private int mBurate;
    private Context mContext;
    byte[] recData = new byte[2321];
    private IDCard idCard;
    /**
     * Stays -1 until a constructor runs; 0 selects the serial path and 1 the USB path.
     */
    private int driverType=-1;
    /**
     * Set from cardUtil.getValidate() on the serial path or after a successful USB setup; readCard
     * returns null while it is false.
     */
    private boolean driverV=false;
    private CH34xUARTDriver driver;
    private CardUsbUtil usbUtil;
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    /**
     * serialPath 串口路径
     * burate 串口波特率
     * */
    public ReadPort(Context context,String serialPath,int burate){
        // Only stores the settings; nothing is opened until openPort.
        mContext=context;
        driverType=0;
        mContext=context;
        mPath=serialPath;
        mBurate=burate;
    }

    /**
     * Each step runs only if the previous one succeeded: USB support and permission, a device list
     * with a connection, UART init, then configuration at 115200 baud. Any failure is only logged
     * and leaves driverV false and usbUtil null.
     */
    public ReadPort(Context context){
        driverType=1;
        mContext=context;
        //实例化连接对象
       driver = new CH34xUARTDriver(
                (UsbManager) mContext.getSystemService(Context.USB_SERVICE), mContext,
                ACTION_USB_PERMISSION);
        driver.ResumeUsbPermission();
        if (driver.UsbFeatureSupported() && driver.ResumeUsbPermission() == 0) {
            if (driver.ResumeUsbList() == 0 && driver.mDeviceConnection != null) {
                if (driver.UartInit()) {//对串口设备进行初始化操作
                    if(driver.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0)){
                        usbUtil=new CardUsbUtil(driver);
                        driverV=true;
                    }else{
                        Log.i("CH34driver","实例化失败");
                    }
                }else {
                    //初始化失败
                    Log.i("CH34driver","初始化失败");
                }
            } else {
                //打开设备失败
                Log.i("CH34driver","找不到设备");
            }
        } else {
            Log.i("CH34driver","没有权限");
        }
    }

    public boolean openPort(){
        // An empty path or a baud rate of zero or less shows a toast and returns false without
        // opening anything.
        if(TextUtils.isEmpty(mPath)){
            Toast.makeText(mContext,"串口名称为空",Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mBurate<=0){
            Toast.makeText(mContext,"波特率为0",Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            mSerialPort = new SerialPort(new File(mPath),mBurate,0);
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            // cardUtil and driverV are set only when both streams exist, yet true is returned
            // whenever the port opens without an exception.
            if(null!=mInputStream&&null!=mOutputStream){
                cardUtil=new CardProtUtil(mInputStream, mOutputStream);
                driverV=cardUtil.getValidate();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public Boolean isUsbDevice(){
       return driver != null && driver.UsbFeatureSupported();
    }
    public boolean isPort(){
        // Serial readiness is judged only by the streams; USB readiness is judged by driverV.
        if(driverType==0){
            return null!=mInputStream&&null!=mOutputStream;
        }else{
            return driverV;
        }

    }
    public boolean getStartProtocol(){
        if(driverType==1){
            return usbUtil != null && usbUtil.getStartProtocol();
        }else if(driverType==0){
            return cardUtil.getStartProtocol();
        }
        return true;
    }
    /**
     * Returns null when driverV is false or driverType is neither 0 nor 1.
     */
    public IDCard readCard(){
        if(driverType==0&&driverV){
            return cardUtil.ReadCard();
        }else if(driverType==1&&driverV){
            return usbUtil.ReadCard();
        }
        return null;
    }
    /**
     * Calls cardUtil directly without checking driverType or driverV.
     */
    public IDCard readCard2(){

        return cardUtil.ReadCard();
    }
    public String readCardUid(){
        // This method and the IC methods below choose the helper by driverType alone: 0 uses
        // cardUtil and any other value uses usbUtil.
        if(driverType==0){
            return  cardUtil.getIDUid();
        }else{
            return usbUtil.getIDUid();
        }
    }

    public void icType(int idIC){
        if(driverType==0){
             cardUtil.typeIC(idIC);
        }else{
            usbUtil.typeIC(idIC);
        }
    }
    public String icID(){
        if(driverType==0){
            return  cardUtil.idIC();
        }else{
            return usbUtil.idIC();
        }
    }

    public boolean icPassWord(int sector, String password){
        if(driverType==0){
            return  cardUtil.passWord(sector, password);
        }else{
            return usbUtil.passWord(sector, password);
        }
    }

    public String icReadData(int byteAddress){
        if(driverType==0){
            return  cardUtil.readICdata(byteAddress);
        }else{
            return usbUtil.readICdata(byteAddress);
        }
    }

    public boolean icWriteData(int byteAddress, String data){
        if(driverType==0){
            return  cardUtil.writeICdata( byteAddress,  data);
        }else{
            return usbUtil.writeICdata( byteAddress,  data);
        }
    }

    public boolean icWritePassword(int nsector, String password){
        if(driverType==0){
            return  cardUtil.writeICpassword( nsector,  password);

        }else{
            return usbUtil.writeICpassword( nsector,  password);
        }
    }
    public void closePort(){
        // Runs only when openPort created cardUtil; it closes the protocol helper before the
        // serial port.
        if(cardUtil!=null){
            cardUtil.closePort();
            mSerialPort.close();
        }
    }
    public void closeUsbDevice(){
          // Closes the USB device only when the USB constructor created a driver.
          if(driver!=null){
                driver.CloseDevice();
          }
    }

}
