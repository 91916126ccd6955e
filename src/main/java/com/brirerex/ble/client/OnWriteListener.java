package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Result of a queued GATT write; one of characteristic and descriptor is null.
 */
public interface OnWriteListener
{
    void onWriteCompleted(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status);
}
