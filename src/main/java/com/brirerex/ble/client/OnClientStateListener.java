package com.brirerex.ble.client;

/**
 * Connection events of a GATTClient.
 */
public interface OnClientStateListener
{
    // the client state changed; the int is the last RSSI read, 0 when none was
    void onClientStateChanged(GATTClient.ConnectionState state, int rssi);

    void onMTUChanged(boolean success, int mtuSize);
}
