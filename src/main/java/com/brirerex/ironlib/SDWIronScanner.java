package com.brirerex.ironlib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.scan.DeviceDiscoveryListener;
import com.brirerex.ironlib.Tracer.TraceType;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans in cycles of 10000 ms. While scanning is true, each stop queues the next scan one second
 * later.
 */
public class SDWIronScanner implements DeviceDiscoveryListener {

    private BLEManager bleManager;
    private Activity activity;
    private boolean scanning = false;
    private boolean listChanged = false;
    private Handler handler;
    private ArrayList<SDWDevice> devicesList = new ArrayList<>();
    private boolean filterByUuid = false;
    private UUID [] serviceUuids = null;

    /***
     * Constructor of Scanner that must be instanciate with the connected Context
     * @param activity
     */
    public SDWIronScanner (Activity activity){
        this.activity = activity;
        serviceUuids = new UUID [1];
        serviceUuids[0] = UUID.fromString("419C0001-1E89-11E6-B6BA-3E1D05DEFE78");
    }

    /***
     *
     * @param filterByUuid =  if true, the BLE scanner will search only device with the iron service...
     * @return a ErrorType
     */
    public ErrorType start(boolean filterByUuid){
        // A second start while scanning returns SUCCESS and keeps the earlier filter setting.
        if (scanning)return (ErrorType.SUCCESS);
        this.filterByUuid = filterByUuid;
        bleManager = BLEManager.getInstance(activity);
        bleManager.registerCallbackOnDeviceDiscovery(this);
        // If open() fails, scanning stays false and no scan is launched, although the discovery
        // callback is already registered.
        if(bleManager.open() == false)return (ErrorType.OPENING_BLE_MANAGER);
        scanning = true;
        // The Handler binds to the calling thread's Looper, so start() must run on a thread that
        // has one.
        handler = new Handler();
        // Only the first scan runs on this thread; later restarts go through the handler.
        Thread thread = new Thread(scanRunnable);
        thread.setName("SDWIronScanner.scanLauncherRunnable");
        thread.start();
        return (ErrorType.SUCCESS);
    }


    /***
     * The stop scanning
     */
    public void stop(){
        if (scanning == false)return;
        // getDevicesList() returns an empty list after stop().
        devicesList.clear();
        scanning = false;
        handler.removeCallbacks(scanRunnable);
        if(bleManager != null){
            bleManager.interruptBLEScan();
        bleManager.close();
        }
    }

    /***
     * return the list of discovered devices
     * @return
     */
    public ArrayList<SDWDevice> getDevicesList(){
        return devicesList;
    }

    /***
     * Return whether the list of devices has changed
     * @return TRUE if the list has changed since the last call to resetListChanged
     */
    public boolean getListChanged(){
        return (listChanged);
    }

    /***
     * Reset the state of list changed
     */
    public void resetListChanged(){
        listChanged = false;
    }

    Runnable scanRunnable = new Runnable() {
        public void run() {
            boolean lostDetected = false;
            //Detects the losted devices
            for(int i = 0; i < devicesList.size(); i++) {
                SDWDevice device = devicesList.get(i);
                if(device.isLost()){
                    devicesList.remove(device);
                    // Removing shifts the next element into index i, so i is stepped back to check
                    // it.
                    i--;
                    lostDetected = true;
                }

            }
            if(lostDetected)listChanged = true;

            UUID [] emptyServiceUuids  = new UUID[0];
            // When a scan cannot start and scanning is still true, it is retried after one second.
            if(bleManager.initBLEScan((filterByUuid?serviceUuids:emptyServiceUuids),10000) == false){
                if(scanning)
                    handler.postDelayed(scanRunnable,1000);// start the scan after 1 second
            }
        }
    };

    /* callbacks */

    @Override
    public void onScanStopped() {
        Tracer.getInstance().addLog(TraceType.INFO,"Scan stopped");
        if(scanning){
            if(handler != null)
                handler.postDelayed(scanRunnable,1000);// start the scan after 1 second
        }
    }

    @Override
    public void onScanStarted() {
        Tracer.getInstance().addLog(TraceType.INFO,"Scan started");
    }

    @Override
    public void onScanInterrupted() {
        Tracer.getInstance().addLog(TraceType.INFO,"Scan interrupted");


    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {

        boolean find = false;
        for(int i=0;i<devicesList.size();i++){
            SDWDevice finddevice = devicesList.get(i);
            if(finddevice.getDevice().getAddress().equals(device.getAddress())){
                finddevice.setDevice(device);
                finddevice.setRSSI(rssi);
                finddevice.setScanData(scanRecord);
                find = true;
                listChanged = true;
                break;
            }
        }
        // Adding a new device sets listChanged too, as updates to known devices and removal of
        // lost ones do.
        if(find == false){
            SDWDevice sdwdevice = new SDWDevice(device,rssi,scanRecord);
            devicesList.add(sdwdevice);
            listChanged = true;
        }
    }
}
