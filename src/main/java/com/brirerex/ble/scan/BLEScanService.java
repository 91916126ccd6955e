package com.brirerex.ble.scan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The bound service that scans for BLE devices; BLEManager picks the implementation by SDK.
 */
public abstract class BLEScanService extends Service
{
    public abstract void init(BluetoothAdapter bleAdapter);

    /**
     * Scans for devices advertising the given service UUIDs (all devices for none), for timeout
     * ms or, at 0 and less, until interruptScanDevices.
     */
    public abstract void scanDevices(UUID[] uuids, long timeout);

    public abstract void interruptScanDevices();

    public abstract boolean isScanning();

    public abstract ArrayList<BluetoothDevice> getBleDevices();

    public abstract void setDeviceDiscoveryListener(DeviceDiscoveryListener deviceDiscoveryListener);
}
