/*
 * Connects to one BLE device through a bound GATTUpdateService and tracks the connection state for
 * a single listener. start() binds the service and registers a broadcast receiver. The service
 * connection then initializes the service with the adapter and asks it to connect. From there,
 * broadcasts from the service drive m_clientState, the RSSI value and MTU callbacks, and each
 * change except MTU is reported through onClientStateChanged. Read, write, notify and refresh
 * calls are forwarded to the bound service, most of them only while connected. stop() reverses
 * start() and cancels the RSSI timer. enableRSSIUpdate polls RSSI on a timer thread.
 */
package com.brirerex.ble.client;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brirerex.utils.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Simple Java API that supports BLE client role on Android platform, based on Android Bluetooth stack.
 *
 *  Provides an interface to register a listener for connection state and read/write listener, as well as callback when a characteristic
 *  notifies
 *
 */

public class GATTClient
{
    private static final String TAG = GATTClient.class.getSimpleName();
    /**
     * Set by forceRefreshServicesAtDiscoverServiceForDFU and used once, at the next
     * services-discovered broadcast.
     */
    private boolean m_willDoFirmwareUpdate = false;

    /**
     * STATE_CONNECTING is set only by connectToDevice; the other values come from broadcasts,
     * stop() or service loss.
     */
    public enum ConnectionState {
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCOVERING_SERVICES,
    }

    // service connection to access {@code Service}
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // A failed initialize is only logged, and the connect to the device given to start()
            // is still attempted.
            GATTUpdateService.LocalBinder binder = (GATTUpdateService.LocalBinder) iBinder;
            m_updateService = binder.getService();
            if (!m_updateService.initialize(m_adptr)) {
                Logger.getInstance().logError(TAG, "Unable to initialize Bluetooth");
            }

            // try to connect when the service started
            m_updateService.connect(m_device);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On unexpected loss of the service, it closes and clears the service, marks the
            // client disconnected and notifies the listener with RSSI 0.
            Logger.getInstance().logWarning(TAG, "onServiceDisonnected()");
            m_updateService.close();
            m_updateService = null;
            m_clientState = ConnectionState.STATE_DISCONNECTED;
            if(m_clientStateListener!= null){
                m_clientStateListener.onClientStateChanged(m_clientState, 0);
            }
        }

    };
    private GATTUpdateService m_updateService;
    private BluetoothDevice m_device;
    private BluetoothAdapter m_adptr;

    private Activity m_parentActivity;
    private OnClientStateListener m_clientStateListener;

    /**
     * Written by the broadcast receiver, stop(), connectToDevice and onServiceDisconnected.
     */
    private ConnectionState m_clientState;
    /**
     * Last RSSI from a successful read. It stays 0 before any read and is kept unchanged when a
     * read fails.
     */
    private int m_clientRSSI;

    //Status for BLE in Valid state or not
    //Valid:  BLE is normal to use
    //NOT Valid: BLE is abnormal, we recommend restart BLE radio adapter
    //UPDATING: BLE is in the process of updating
    public static final int NOT_VALID   = 0;
    public static final int VALID       = 1;
    public static final int UPDATING    = 2;

    /* Handles various events fired by the Service.
    ACTION_GATT_CONNECTED: connected to a GATT server.
    ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    ACTION_GATT_SERVICES_DISCOVERING: discovering GATT services.
    ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    ACTION_GATT_RSSI_CHANGED: new RSSI value read from the device.
    ACTION_GATT_MTU_CHANGED: result of an MTU change request.
    */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each service action to a state and then notifies the listener with the state
            // and the current RSSI. An RSSI broadcast therefore also triggers
            // onClientStateChanged, with the state unchanged.
            final String action = intent.getAction();
            if (GATTUpdateService.ACTION_GATT_CONNECTED.equals(action)) {
                m_clientState   = ConnectionState.STATE_CONNECTED;
            } else if (GATTUpdateService.ACTION_GATT_DISCONNECTED.equals(action)) {
                m_clientState   = ConnectionState.STATE_DISCONNECTED;
            } else if (GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERING.equals(action)) {
                m_clientState   = ConnectionState.STATE_DISCOVERING_SERVICES;
            } else if (GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                // One-shot cache refresh: the flag is cleared so that later discoveries skip it.
                if(m_willDoFirmwareUpdate) {
                    m_updateService.forceRefreshServicesAtDisconnection(true);
                    m_updateService.refreshDeviceCache();
                    m_willDoFirmwareUpdate = false;
                }
                m_clientState   = ConnectionState.STATE_CONNECTED;
            }else if(GATTUpdateService.ACTION_GATT_RSSI_CHANGED.equals(action)){
                // Defaults to GATT_FAILURE, so a broadcast without a status leaves the RSSI
                // unchanged.
                if(intent.getIntExtra(GATTUpdateService.EXTRA_STS, BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_SUCCESS){
                    m_clientRSSI = intent.getIntExtra(GATTUpdateService.EXTRA_VALUE, 0);
                }
            }else if(GATTUpdateService.ACTION_GATT_MTU_CHANGED.equals(action)){
                // Returns early in every case, so MTU results never reach onClientStateChanged.
                if(m_clientStateListener == null){
                    return;
                }
                int status = intent.getIntExtra(GATTUpdateService.EXTRA_STS, BluetoothGatt.GATT_FAILURE);
                if(status == BluetoothGatt.GATT_SUCCESS){
                    int mtu = intent.getIntExtra(GATTUpdateService.EXTRA_VALUE, 0);
                    m_clientStateListener.onMTUChanged(true, mtu);
                }
                else{
                    m_clientStateListener.onMTUChanged(false, 0);
                }

                //MTU changed event is independent of connection state changed event
                //Thus, do not notify on connection state
                return;
            }

            // Reached for the connect, disconnect, discovering, discovered and RSSI actions.
            if(m_clientStateListener!= null){
                m_clientStateListener.onClientStateChanged(m_clientState, m_clientRSSI);
            }

        }
    };

    public BluetoothDevice getDevice(){
        return m_device;
    }

    /**
     * Does nothing while no service is bound.
     */
    public void forceRefreshServicesAtDisconnection(boolean refresh){
        if(m_updateService != null){
            m_updateService.forceRefreshServicesAtDisconnection(refresh);
        }
    }

    /**
     * Only sets the flag; the refresh happens when services are next discovered.
     */
    public void forceRefreshServicesAtDiscoverServiceForDFU(){
        m_willDoFirmwareUpdate = true;
    }

    /**
     * The client starts disconnected with no listener until start() supplies one.
     */
    public GATTClient(Activity parentActivity, BluetoothAdapter adptr){

        m_parentActivity = parentActivity;
        m_adptr = adptr;

        m_clientState = ConnectionState.STATE_DISCONNECTED;
        m_clientStateListener = null;
    }

    /**
     * bindService is asynchronous, so on a first call m_updateService is normally still null and
     * this returns true. The actual connect then happens in onServiceConnected. Both the bind and
     * the receiver are made on the activity, which stop() uses to undo them.
     */
    public boolean start(BluetoothDevice device, OnClientStateListener listener){

        Logger.getInstance().logDebug(TAG, "start client");

        m_device = device;

        m_clientStateListener = listener;

        Intent gattServiceIntent = new Intent(m_parentActivity, GATTUpdateService.class);
        Logger.getInstance().logDebug(TAG, "start(): try to bind GATT connection service");

        m_parentActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        m_parentActivity.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        boolean result = true;
        // Connects directly only when the service is already bound, and then returns the result of
        // that connect request.
        if(m_updateService != null && m_device != null) {
            result = m_updateService.connect(m_device);
            Logger.getInstance().logDebug(TAG, "Connect request result=" + result);
        }
        return result;
    }

    /**
     * Each IllegalArgumentException from unregistering or unbinding is caught and logged, so
     * calling stop() when the receiver or binding is already gone does not throw.
     */
    public void stop()
    {
        Logger.getInstance().logWarning(TAG, "stop()");
        // A cancelled java.util.Timer cannot schedule again, so RSSI polling cannot be restarted
        // on this client after stop().
        m_rssiUpdateTimer.cancel();

        try {
            m_parentActivity.unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException ex){
            Logger.getInstance().logWarning(TAG, "Receiver not registered");
        }

        // Android does not call onServiceDisconnected after an explicit unbindService. The state
        // is set here for that reason, and the listener is not notified.
        m_clientState = ConnectionState.STATE_DISCONNECTED;

        try {
            m_parentActivity.unbindService(mServiceConnection);
        }
        catch (IllegalArgumentException ex){
            Logger.getInstance().logWarning(TAG, "Service not registered");
        }

        if(m_updateService != null){
            m_updateService.close();
            m_updateService = null;
        }
    }

    public boolean connectToDevice(BluetoothDevice device){
        // Refuses unless the service is bound and the client is fully disconnected.
        if(m_updateService == null || m_clientState != ConnectionState.STATE_DISCONNECTED){
            return false;
        }

        //manually set client to connecting for notification to listener and avoid race condition with ACTION_GATT_CONNECTED
        m_clientState = ConnectionState.STATE_CONNECTING;
        return m_updateService.connect(m_device);

    }

    /**
     * Needs a bound service. The outcome arrives later as an MTU broadcast and is passed to
     * onMTUChanged.
     */
    public boolean requestMTU(int mtu){
        return m_updateService.requestMTUChange(mtu);
    }

    public ConnectionState getClientState(){
        return m_clientState;
    }

    /**
     * Each of these lookups delegates to the bound service and requires start() to have completed
     * binding.
     */
    public ArrayList<BluetoothGattService> getServices()
    {
        return m_updateService.getSupportedGattServices();
    }

    public BluetoothGattService getService(UUID uuid){
        return m_updateService.getSupportedGattService(uuid);
    }

    public GATTUpdateService getGATTUpdateService(){
        return m_updateService;
    }

    public ArrayList<BluetoothGattCharacteristic> getCharacteristics(UUID serviceUUID)
    {
        return m_updateService.getSupportedGattCharacteristics(serviceUUID);
    }

    public BluetoothGattCharacteristic getCharacteristics(UUID serviceUUID, UUID characteristicUUID){
        return m_updateService.getSupportedGattCharacteristic(serviceUUID, characteristicUUID);
    }

    /**
     * Only while connected. Asks the service to read every characteristic of the service and each
     * descriptor of those characteristics.
     */
    public void refreshGATTService(BluetoothGattService gattService){
        if( m_clientState != ConnectionState.STATE_CONNECTED){
            return;
        }

        for(BluetoothGattCharacteristic aChara: gattService.getCharacteristics()) {
            m_updateService.readCharacteristic(aChara);

            for(BluetoothGattDescriptor aDesc: aChara.getDescriptors()){
                m_updateService.readDescriptor(aDesc);
            }
        }
    }

    public void refreshGATTCharacteristic(BluetoothGattCharacteristic gattChara){
        if( m_clientState != ConnectionState.STATE_CONNECTED){
            return;
        }
        m_updateService.readCharacteristic(gattChara);
    }

    public void refreshGATTDescriptor(BluetoothGattDescriptor gattDescriptor){
        if( m_clientState != ConnectionState.STATE_CONNECTED){
            return;
        }
        m_updateService.readDescriptor(gattDescriptor);
    }

    /**
     * This and saveGATTDescriptor forward to the service's persist calls only while connected.
     */
    public void saveGATTCharacteristic(BluetoothGattCharacteristic gattChara){
        if( m_clientState != ConnectionState.STATE_CONNECTED){
            return;
        }
        m_updateService.persistCharacteristic(gattChara);
    }

    public void saveGATTDescriptor(BluetoothGattDescriptor gattDescriptor){
        if( m_clientState != ConnectionState.STATE_CONNECTED){
            return;
        }
        m_updateService.persistDescriptor(gattDescriptor);
    }

    /**
     * Replaces any earlier listener; passing null stops all state and MTU callbacks.
     */
    public void registerClientStateListener(OnClientStateListener listener){


        m_clientStateListener = listener;
    }

    // enable notification or not
    public boolean registerNotificationListener(BluetoothGattCharacteristic updateCharacteristic,
                                             boolean enabled,
                                             OnNotificationListener listener)
    {
        // Returns false without a characteristic or bound service. A null listener is allowed only
        // when disabling the notification.
        if(updateCharacteristic == null || m_updateService == null){
            Logger.getInstance().logWarning(TAG, "registerNotificationListener():characteristic or base service not set");
            return false;
        }

        if(listener == null && enabled){
            Logger.getInstance().logWarning(TAG, "listener not set for enabling a notification");
            return false;
        }

        return m_updateService.setCharacteristicNotification(updateCharacteristic, listener,enabled);
    }

    public void registerReadListener(BluetoothGattCharacteristic gattCharacteristic, BluetoothGattDescriptor gattDescriptor, OnReadListener readCallback){

        if(gattCharacteristic == null || m_updateService == null){
            Logger.getInstance().logWarning(TAG, "registerReadListener():characteristic or base service not set");
            return;
        }

        m_updateService.registerReadListener(gattCharacteristic, gattDescriptor, readCallback);
    }

    public void registerWriteListener(BluetoothGattCharacteristic gattCharacteristic, BluetoothGattDescriptor gattDescriptor, OnWriteListener writeCallback){

        if(gattCharacteristic == null || m_updateService == null){
            Logger.getInstance().logWarning(TAG, "registerWriteListener():characteristic or base service not set");
            return;
        }

        m_updateService.registerWriteListener(gattCharacteristic, gattDescriptor, writeCallback);
    }


    private int m_rssiUpdatePeriod = 1000;
    private Timer m_rssiUpdateTimer = new Timer();
    /**
     * Runs on the Timer's own thread and skips the read unless the service reports
     * STATE_CONNECTED.
     */
    private TimerTask  m_rssiUpdateTask = new TimerTask() {
        @Override
        public void run() {
            // Read once: stop() may clear the field on another thread meanwhile.
            GATTUpdateService updateService = m_updateService;
            if(updateService == null || updateService.getConnectionState()
                    != GATTUpdateService.STATE_CONNECTED)
                return;

            updateService.readRSSI();
        }
    };
    /**
     * updatePeriodMS serves as both the first delay and the period, so 1000 means a read after 1 s
     * and then every 1 s. java.util.Timer throws IllegalStateException if the same task is
     * scheduled twice or the timer was already cancelled.
     */
    public void enableRSSIUpdate(boolean enable, int updatePeriodMS){
        if(enable){
            m_rssiUpdatePeriod = updatePeriodMS;
            m_rssiUpdateTimer.schedule(m_rssiUpdateTask, updatePeriodMS, updatePeriodMS);
        }else{
            m_rssiUpdateTimer.cancel();
        }
    }


    /**
     * Lists exactly the six actions the receiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERING);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_RSSI_CHANGED);
        intentFilter.addAction(GATTUpdateService.ACTION_GATT_MTU_CHANGED);
        return intentFilter;
    }
}
