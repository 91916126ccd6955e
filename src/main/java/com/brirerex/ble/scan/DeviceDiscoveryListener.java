package com.brirerex.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Scan events of a BLEScanService.
 */
public interface DeviceDiscoveryListener
{
    void onScanStarted();

    // the scan ended at its timeout, or failed
    void onScanStopped();

    // the scan was ended by interruptScanDevices
    void onScanInterrupted();

    void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord);
}
