package com.oblevik.oil.register.serialportpara;

/*
*  串口相关数据
* */
public class SerialPortPara {

    /*
    *   功能码
    * */
    public static final int FUNCTIONID = 2;

    /*
    *   健康码
    * */
    public static final int JIANKANGMA = 5;

    /*
    *   维度
    * */
    public static final int WEIDU = 3;

    /*
    *   结束控制码
    * */
    public static final int CLOSE = 8;

    // 数据中断
    public static final int COMMAND = 10;

    // 数据长度的高低位
    public static final int LENGHT = 8;

}
