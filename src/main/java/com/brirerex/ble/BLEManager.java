/*
 * Keeps one shared manager per process, created by getInstance(Activity), which ties together the
 * Bluetooth adapter, a bound scan service and the GATT clients made for found devices. Call open()
 * before scanning: it reads the adapter and binds the scan service class that matches the SDK
 * level, and the connection callback then stores the service, gives it the adapter and passes on
 * any discovery listener. Scan calls delegate to that service and do nothing or return false until
 * it is connected. Clients made here are tracked in a list until close() stops and forgets them.
 */
package com.brirerex.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.ble.scan.BLEScanService;
import com.brirerex.ble.scan.DeviceDiscoveryListener;
import com.brirerex.ble.scan.L21BLEScanService;
import com.brirerex.ble.scan.LegacyBLEScanService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Entry class for all BLE operations: initialize Android BLE stack, start BLE scan, access BLE scan results, get Client to connect and work
 * with a particular BLE device
 *
 */
public class BLEManager {

    /**
     * Set by open(); null before that and reset to null when Bluetooth is still off. Passed to the
     * scan service and to every client made here.
     */
    private BluetoothAdapter m_bleAdptr;
    private BLEScanService   m_scanService;
    /**
     * True from an accepted bindService in open() until close() or onServiceDisconnected.
     */
    private boolean m_scanServiceBound = false;
    private ServiceConnection m_bleScanServiceConnection;

    /**
     * Each client made by createClientForDevice, kept until removeClientForDevice or close().
     */
    private ArrayList<GATTClient> m_gattClients;

    private Activity m_parentActivity;

    /**
     * Set true once by the first getInstance(Activity); nothing in this class sets it back.
     */
    private static boolean initialized = false;
    private static BLEManager sharedManager;
    private DeviceDiscoveryListener m_deviceDiscoveryListener;


    /**
     * Results of getScanStatus().
     */
    public static final int SCAN_EMPTY = 0;
    public static final int SCAN_ONGOING = 1;
    public static final int SCAN_COMPLETED = 2;

    /**
     * The parent activity receives the enable-Bluetooth answer under this request code.
     */
    private static final int REQUEST_ENABLE_BT = 2846;

    private BLEManager(Activity parentActivity){
        m_parentActivity = parentActivity;
        m_bleAdptr = null;
        m_gattClients = new ArrayList<>();

        // The binder cast must match the service class that open() bound under the same SDK test;
        // a mismatch would throw ClassCastException.
        m_bleScanServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    L21BLEScanService.BLEScanBinder l21Binder = (L21BLEScanService.BLEScanBinder) iBinder;
                    m_scanService = l21Binder.getService();
                } else {
                    LegacyBLEScanService.BLEScanBinder legacyBinder = (LegacyBLEScanService.BLEScanBinder) iBinder;
                    m_scanService = legacyBinder.getService();
                }

                m_scanServiceBound = true;
                // open() reads the adapter before binding, so a bind made by a successful open()
                // hands a non-null adapter here.
                m_scanService.init(m_bleAdptr);

                // The listener is passed on only at connection time, so
                // registerCallbackOnDeviceDiscovery must run before the service connects to take
                // effect.
                if(m_deviceDiscoveryListener != null){
                    m_scanService.setDeviceDiscoveryListener(m_deviceDiscoveryListener);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // m_scanService keeps its old value, but initBLEScan still refuses because the
                // flag is false.
                m_scanServiceBound = false;
            }
        };
    }

    /**
     * Returns null until getInstance(Activity) has run once.
     */
    public static BLEManager getInstance(){
        if(!initialized) {
            return null;
        }
        return sharedManager;
    }

    /**
     * Later calls keep the same instance and only swap the activity. Clients created afterwards
     * use the new activity, while existing clients keep the one they were given.
     */
    public static BLEManager getInstance(Activity parentActivity){
        if(!initialized) {
            sharedManager = new BLEManager(parentActivity);
            initialized = true;
        }
        else
        {
            //refresh the parent activity
            sharedManager.m_parentActivity = parentActivity;
        }
        return sharedManager;
    }

    public Activity getParentActivity(){
        return m_parentActivity;
    }

    /**
     * True means the bind was accepted, not that the service is connected yet, so initBLEScan can
     * still return false right after.
     */
    public boolean open(){
        final BluetoothManager bluetoothManager =
                (BluetoothManager) m_parentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        m_bleAdptr = bluetoothManager.getAdapter();

        //request enabling bluetooth if it is not enabled, then check the adapter again
        if (m_bleAdptr == null || !m_bleAdptr.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            m_parentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            m_bleAdptr = bluetoothManager.getAdapter();
            if (m_bleAdptr == null || !m_bleAdptr.isEnabled()) {
                m_bleAdptr = null;
                return false;
            }
        }

        //start the scan service
        Intent serviceIntent;
        // LOLLIPOP is API level 21; older devices get the legacy scan service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serviceIntent = new Intent(m_parentActivity, L21BLEScanService.class);
        }
        else{
            serviceIntent = new Intent(m_parentActivity, LegacyBLEScanService.class);
        }

        // Bound through the application, so close() can unbind it whichever activity it has then.
        // The flag follows the bind itself, so a close() before onServiceConnected still unbinds.
        m_scanServiceBound = m_parentActivity.getApplicationContext().bindService(serviceIntent, m_bleScanServiceConnection, Context.BIND_AUTO_CREATE);
        return m_scanServiceBound;
    }

    public void close()
    {
        // Unbinds through the application context, the same context used for the bind.
        if(m_scanServiceBound){
            m_parentActivity.getApplicationContext().unbindService(m_bleScanServiceConnection);
            m_scanServiceBound = false;
        }

        // Every tracked client that is not already disconnected is stopped, then the whole list is
        // emptied.
        for(GATTClient client: m_gattClients){
            if(client.getClientState() != GATTClient.ConnectionState.STATE_DISCONNECTED) {
                client.stop();
            }
        }

        m_gattClients.clear();
    }


    /**
     * Returns false while no connected scan service exists. The UUID filter and timeout are passed
     * to the service unchanged.
     */
    public boolean initBLEScan(UUID [] filteredByUUID, int timeoutPeriodMS){
        if(m_scanService == null || !m_scanServiceBound){
            return false;
        }

        m_scanService.scanDevices(filteredByUUID, timeoutPeriodMS);
        return true;
    }

    public void interruptBLEScan(){
        if(m_scanService != null ){
            m_scanService.interruptScanDevices();
        }
    }

    /**
     * A running scan wins over results. For example, not scanning with 3 devices listed gives
     * SCAN_COMPLETED, and not scanning with 0 devices gives SCAN_EMPTY.
     */
    public int getScanStatus(){
        if(m_scanService.isScanning()){
            return SCAN_ONGOING;
        }
        else if(m_scanService.getBleDevices().size() > 0){
            return BLEManager.SCAN_COMPLETED;
        }

        return BLEManager.SCAN_EMPTY;
    }

    public void registerCallbackOnDeviceDiscovery(DeviceDiscoveryListener listener){
        m_deviceDiscoveryListener = listener;
    }

    public ArrayList<BluetoothDevice> getBLEDevices(){
        if(m_scanService == null){
            return new ArrayList<>();
        }
        return m_scanService.getBleDevices();
    }

    /**
     * Compares each listed device address for exact string equality and returns the first match,
     * or null when none matches.
     */
    public BluetoothDevice getBLEDevice(String address){
        for(BluetoothDevice target: m_scanService.getBleDevices()){
            if(target.getAddress().equals(address)){
                return target;
            }
        }
        return null;
    }

    /**
     * The client begins binding and connecting at once and is tracked for close().
     */
    public GATTClient createClientForDevice(BluetoothDevice device, OnClientStateListener stateListener){
        GATTClient gattClient = new GATTClient(m_parentActivity, m_bleAdptr);
        gattClient.start(device, stateListener);

        m_gattClients.add(gattClient);
        return gattClient;
    }

    //create client from the string MAC address, no need to perform BLE scan
    public GATTClient createClientForDevice(String address, OnClientStateListener stateListener) {
        GATTClient gattClient = new GATTClient(m_parentActivity, m_bleAdptr);

        BluetoothDevice device = m_bleAdptr.getRemoteDevice(address);
        if(device == null)
            return null;

        gattClient.start(device, stateListener);

        m_gattClients.add(gattClient);
        return gattClient;
    }

    /**
     * Only stops tracking the client; the caller must stop it itself.
     */
    public void removeClientForDevice(GATTClient target){
        m_gattClients.remove(target);
    }

    /**
     * Returns the live list, so changes made by the caller affect the manager.
     */
    public ArrayList<GATTClient> getClients(){
        return m_gattClients;
    }

    /**
     * Builds a new list on each call holding only clients in STATE_CONNECTED. Connecting or
     * discovering clients are left out.
     */
    public ArrayList<GATTClient> getConnectedClients(){
        ArrayList<GATTClient> connectedClients = new ArrayList<>();
        for(GATTClient client: m_gattClients){

            if(client.getClientState() == GATTClient.ConnectionState.STATE_CONNECTED) {
                connectedClients.add(client);
            }
        }

        return connectedClients;
    }

}
