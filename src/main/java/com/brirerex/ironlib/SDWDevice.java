/*
 * Holds one scanned Bluetooth device with its latest RSSI, scan data and serial number. It records
 * when it was last seen, so a scan list can drop it once isLost reports silence. Each setRSSI call
 * counts as a fresh sighting.
 */
package com.brirerex.ironlib;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;
import java.util.Date;

public class SDWDevice
{
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanData;
    /**
     * Starts at construction time; only setRSSI refreshes it, setScanData does not.
     */
    private Date lastSeenTime = Calendar.getInstance().getTime();
    /**
     * Placeholder shown until setSerialNumber stores a real value.
     */
    private String serialNumber = "????";

    public SDWDevice(BluetoothDevice dev, int rssi, byte[] scanData)
    {
        this.device = dev;
        this.rssi = rssi;
        this.scanData = scanData;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public void setDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    public void setRSSI(int rssi)
    {
        this.rssi = rssi;
        lastSeenTime = Calendar.getInstance().getTime();
    }

    public int getRSSI()
    {
        return rssi;
    }

    public void setScanData(byte[] scanData)
    {
        this.scanData = scanData;
    }

    //consider the device lost if it has not been seen for 10 seconds
    public boolean isLost()
    {
        // Strictly greater: last seen at 1000 ms and now 11000 ms gives 10000, not lost; one more
        // millisecond makes it lost.
        return (Calendar.getInstance().getTime().getTime() - lastSeenTime.getTime()) > 10000;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String toString()
    {
        if(device == null)
        {
            return "No device";
        }

        String name = device.getName();
        // A device without a known name still prints, as "UNKNOWN".
        if(name == null) name = "UNKNOWN";
        return "Device " + name + " at " + device.getAddress() + " signal " + rssi;
    }
}
