/*
 * Carries a status code, a message and a LinkDataInfo result as public fields.
 */
package com.oblevik.oil.register.server;

import com.oblevik.oil.register.http.data.LinkDataInfo;

public class LinkDataInfoData {
    public int code;
    public String message;
    public LinkDataInfo result;

}
