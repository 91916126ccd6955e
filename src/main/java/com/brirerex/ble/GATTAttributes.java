package com.brirerex.ble;

/**
 * Standard GATT attribute UUIDs.
 */
public class GATTAttributes
{
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
