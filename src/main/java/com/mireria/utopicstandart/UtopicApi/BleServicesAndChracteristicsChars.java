package com.mireria.utopicstandart.UtopicApi;

public class BleServicesAndChracteristicsChars {


    public static final String DEVICE_NAME_CONTENT = "UTOPIC";


    public static final String CLIENT_CHARACTERISTIC_CONFIG = "";


    // BLE services
    public static final String[] BLE_SERVICES = {
            "",
            "",
            "" };

    // BLE write characteristics
    public static final String[] BLE_WRITE_CHARACTERISTICS = {
            "",
            "",
            ""
    };

    // BLE read characteristics
    public static final String[] BLE_READ_CHARACTERISTICS = {
            "",
            "",
            ""
    };

}
