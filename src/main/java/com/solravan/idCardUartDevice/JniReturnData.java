/*
 * Mutable holder with no behavior: an int result, a data length and two strings.
 */
package com.solravan.idCardUartDevice;

public class JniReturnData {
    public int result;
    public int iDCardDataLen;
    public String iDCardData;
    public String tupianShow;
}
