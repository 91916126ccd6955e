package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A notification of a characteristic whose notification was enabled.
 */
public interface OnNotificationListener
{
    void onNotificationReceived(BluetoothGattCharacteristic characteristic);
}
