/*
 * Finds the USB device with vendor ID 0x0483 and product ID 0x5750, gets permission for it, opens
 * it and sends fixed command frames to it by bulk transfer. The constructor builds the permission
 * PendingIntent and then calls scanUSBDevice three times. A pass without permission only asks for
 * it. A pass with permission takes interface 0, uses its endpoints 0 and 1 as in and out, and
 * opens and claims a connection. usb_sendData turns one of two hex strings into bytes through
 * decodeHex and toDigit and writes them to the out endpoint.
 */
package com.by100.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class HidUtil {
    private static String TAG = "HidUtil";
    private static final String ACTION_USB_PERMISSION = "com.years.USB_PERMISSION";

    private UsbInterface mUsbInterface;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbEndpoint mUsbInEndpoint;
    private UsbEndpoint mUsbOutEndpoint;
    private UsbDeviceConnection mConnection;

    private PendingIntent mIntent; //是否有权限的意图
    private Context mContext;

    /**
     * searchDevice selects a device only when both this vendor ID and PID match.
     */
    private static final int VID = 0x0483;//USB设备的VID和PID
    private static final int PID = 0x5750;

    public HidUtil(Context context){
        mContext = context;
        initFilter();
        // Each pass searches again and, once permission is granted, closes the last connection,
        // reopens it and claims the interface.
        for (int i=0;i<3;i++){
            scanUSBDevice();
        }
    }

    public void scanUSBDevice(){
        mUsbManager  = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);//获取UsbManager
        if(null == mUsbManager){
            Log.i(TAG,"该设备不支持OTG,mUsbManager为空");
            return;
        }//判断该手机是否支持USB通信
        if(searchDevice()){
            Log.i(TAG,"搜索到指定设备");
            if(mUsbManager.hasPermission(mUsbDevice)){//有权限的话
                int interfaceCount=mUsbDevice.getInterfaceCount();
                Log.i(TAG,"======接收数量InterfaceCount======="+interfaceCount);
                if(interfaceCount < 0){
                    return;
                }
                mUsbInterface=mUsbDevice.getInterface(0);//取第一个Interface
                mUsbInEndpoint = mUsbInterface.getEndpoint(0);//第一个端点是输入端点，即接收端点
                mUsbOutEndpoint = mUsbInterface.getEndpoint(1);//第二个端点是输出端点
                // The earlier connection is closed first, so the repeated scans in the constructor
                // do not leave several connections open.
                if (mConnection != null) mConnection.close();
                mConnection = mUsbManager.openDevice(mUsbDevice);//打开设备，获取UsbDeviceConnection对象，连接设备，用于后面的通讯
                mConnection.claimInterface(mUsbInterface, true);//赋予对UsbInterface的独占权，并且强制赋予
            }else{//没有权限询问用户是否授予权限
                // The answer comes later as a broadcast with ACTION_USB_PERMISSION, so this pass
                // leaves mConnection unset, and only a later scanUSBDevice call after the grant
                // opens the device.
                mUsbManager.requestPermission(mUsbDevice, mIntent); //该代码执行后，系统弹出一个对话框，
                // 提示用户是否授予权限
            }
        }else{
            Log.e(TAG,"没有搜索到指定设备");
        }
    }

    private boolean searchDevice(){//搜索USB设备
        boolean find=false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if(deviceList.isEmpty()){//判断是否找到设备
            Log.i(TAG, "===============未找到任何设备===============");
            return false;
        }else{
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {//遍历查找
                // mUsbDevice is overwritten by each device visited, so when nothing matches it
                // holds the last device listed; only the returned flag tells whether it is the
                // wanted one.
                mUsbDevice = iterator.next();
                Log.i(TAG, "========DeviceName======" + mUsbDevice.getDeviceName()+"PID="+mUsbDevice.getProductId()+";VID="+mUsbDevice.getVendorId());
                if((mUsbDevice.getProductId()==PID)&&(mUsbDevice.getVendorId()==VID)){
                    find = true;
                    break;
                }
            }
        }
        return find;
    }

    //发送数据开始
    public int usb_sendData(int data){
        // Zero selects the first frame and any other value the second; each is 20 hex characters,
        // which decode to 10 bytes.
        String send_data = "";
        if(data == 0){
            send_data = "aaaaaa96690002057135";
        }else{
            send_data = "aaaaaa9669000105115D";
        }
        int length = send_data.length();//获取输入数据长度
        char[] chars = new char[length];//创建同等长度的字符数组
        for(int i = 0; i<send_data.length();i++){
            chars[i] = send_data.charAt(i);//获取指定字符的方法charAt
        }
        byte[] sendData = decodeHex(chars);
        Log.i(TAG, "=====send_data=====text="+chars.toString()+";length:"+length);
        Log.i(TAG, "=====send_data=====byte="+sendData.toString()+";length:"+sendData.length);
        //进行USB数据交互
        int sendCount = 0;
        // Without an open connection and out endpoint nothing is sent and 0 is returned; otherwise
        // the bulkTransfer result is returned, which is the byte count or a negative value on
        // failure, with a 2000 ms timeout.
        if (mConnection != null && mUsbOutEndpoint != null) {
            sendCount =  mConnection.bulkTransfer(mUsbOutEndpoint, sendData, sendData.length, 2000);
            Log.i(TAG,"sendCount="+sendCount);
        }
        return sendCount;
    }

    public byte[] decodeHex(char[] data) {//将指定字符转换成字节型数据
        int len = data.length;
        // An odd character count cannot be paired into bytes, so it throws before any output is
        // built.
        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }
        byte[] out = new byte[len >> 1];//长度减半
        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            // For the pair 'a','5', toDigit gives 10, shifted to 160, ORed with 5 to 165, and
            // stored as byte 0xA5, which reads as -91 when signed.
            int f = toDigit(data[j], j) << 4;//高四位
            j++;
            f = f | toDigit(data[j], j);//|或
            j++;
            out[i] = (byte) (f & 0xFF);//&与
        }
        return out;
    }
    protected  int toDigit(char ch, int index) {
        // Character.digit accepts both upper- and lower-case hex letters, as the mixed-case frames
        // need, and returns -1 for any other character.
        int digit = Character.digit(ch, 16);//返回指定基数中字符ch的值
        //这里基数为16，则返回为16进制数
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;//返回16进制数
    }
    //发送数据结束

    private void initFilter(){
        // The intent carries only the ACTION_USB_PERMISSION action, which is the action the
        // permission result is broadcast with.
        mIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION),0);
    }
}
