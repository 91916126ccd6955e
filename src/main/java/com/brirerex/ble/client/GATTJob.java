/*
 * Holds one GATT operation as a plain value: an int type code, a characteristic, a descriptor and
 * one int parameter. All are set once by the constructor and only read afterwards, since no
 * setters exist. getTypeString turns the type code back into its constant's name.
 */
package com.brirerex.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GATTJob
{
    /**
     * The six type codes are the distinct values 0 to 5, and getTypeString maps each one to its
     * own name.
     */
    public static final int GATT_JOB_READ_CHAR = 0;
    public static final int GATT_JOB_WRITE_CHAR = 1;
    public static final int GATT_JOB_READ_DESC = 2;
    public static final int GATT_JOB_WRITE_DESC = 3;
    public static final int GATT_JOB_READ_RSSI = 4;
    public static final int GATT_JOB_SET_MTU = 5;

    private int                         m_type;
    private BluetoothGattCharacteristic m_characteristic;
    private BluetoothGattDescriptor     m_descriptor;
    private int                         m_param;

    /**
     * Nothing is checked here: any type, a null characteristic or descriptor, and any parameter
     * are stored exactly as given.
     */
    public GATTJob(int a_type, BluetoothGattCharacteristic a_c, BluetoothGattDescriptor a_d, int a_param)
    {
        m_type = a_type;
        m_characteristic = a_c;
        m_descriptor = a_d;
        m_param = a_param;
    }

    public int getType() { return m_type; }
    /**
     * Any type outside 0 to 5, such as 6 or -1, falls to the default branch and yields "UNKNOWN".
     */
    public String getTypeString()
    {
        String l_out;
        switch(m_type)
        {
            case GATT_JOB_READ_CHAR: l_out = "GATT_JOB_READ_CHAR"; break;
            case GATT_JOB_WRITE_CHAR: l_out = "GATT_JOB_WRITE_CHAR"; break;
            case GATT_JOB_READ_DESC: l_out = "GATT_JOB_READ_DESC"; break;
            case GATT_JOB_WRITE_DESC: l_out = "GATT_JOB_WRITE_DESC"; break;
            case GATT_JOB_READ_RSSI: l_out = "GATT_JOB_READ_RSSI"; break;
            case GATT_JOB_SET_MTU: l_out = "GATT_JOB_SET_MTU"; break;
            default: l_out = "UNKNOWN"; break;
        }
        return l_out;
    }
    public BluetoothGattCharacteristic getCharacteristic() { return m_characteristic; }
    public BluetoothGattDescriptor getDescriptor() { return m_descriptor; }

    public int getParameter() { return m_param; }

}
