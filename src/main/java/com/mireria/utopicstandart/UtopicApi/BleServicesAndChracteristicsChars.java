/*
 * Holds the string constants used to find and talk to the device over Bluetooth Low Energy: a
 * device-name text, the client characteristic configuration descriptor UUID, and three UUIDs each
 * for services, write characteristics and read characteristics.
 */
package com.mireria.utopicstandart.UtopicApi;

public class BleServicesAndChracteristicsChars {


    public static final String DEVICE_NAME_CONTENT = "UTOPIC";


    /**
     * The standard 16-bit descriptor 0x2902 written in full Bluetooth base UUID form; the third
     * write and read characteristics are the same UUID.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    // BLE services
    public static final String[] BLE_SERVICES = {
            "49535343-fe7d-4ae5-8fa9-9fafd205e455",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "0000ffe0-0000-1000-8000-00805f9b34fb" };

    // BLE write characteristics
    public static final String[] BLE_WRITE_CHARACTERISTICS = {
            "49535343-8841-43f4-a8d4-ecbe34729bb3",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            "0000ffe1-0000-1000-8000-00805f9b34fb"
    };

    // BLE read characteristics
    public static final String[] BLE_READ_CHARACTERISTICS = {
            "49535343-1e4d-4bd9-ba61-23c647249616",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e",
            "0000ffe1-0000-1000-8000-00805f9b34fb"
    };

}
