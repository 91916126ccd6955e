package com.brirerex.ironlib;

import com.brirerex.ble.client.GATTClient;

/**
 * Events raised when the iron reports a change.
 */
public interface OnCharacteristicListener
{
    void onCharacteristicAlarmChanged();

    //we receive this event if the iron signal an error has changed
    void onCharacteristicErrorChanged();

    //we receive this event if the iron connection status has changed
    void onConnectChanged(GATTClient.ConnectionState connectState);
}
