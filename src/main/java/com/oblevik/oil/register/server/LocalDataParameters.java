/*
 * Defines string key names as static fields, most of them final constants.
 */
package com.oblevik.oil.register.server;

public class LocalDataParameters {
    /**
     * These three are not final, so code elsewhere may reassign them, while the keys below stay
     * fixed.
     */
    public static String MAC = "mac";
    public static String DEVICE_INFO = "device_info";
    public static String LINK_MQTT = "link_mqtt";
    public static final String houseNumber = "houseNumber";
    public static final String modalId_dictText = "modalId_dictText";
    public static final String TEMPERATURE = "temperature";
    public static final String deposit = "deposit";

    /**
     * Two identity entries, each with its own separate photo key.
     */
    public static final String ID_INFO_ONE = "id_info_one";
    public static final String ID_INFO_Two = "id_info_two";
    public static final String ID_INFO_ONE_PHOTO = "id_info_one_photo";
    public static final String ID_INFO_Two_PHOTO = "id_info_two_photo";

    public static final String STATE = "state";

    /**
     * VOC1 and VOC2 keep upper-case values, unlike most keys here.
     */
    public static final String VOC1 = "VOC1";
    public static final String VOC2 = "VOC2";

    public static final String IOT = "iot";
}
