/*
 * Hosts the hybrid web app and relays its Bluetooth iron requests to the shared IronObject
 * singleton. onCreate first loads the start page and then hands IronObject this activity, its
 * message callback and the bridge plugin, so the other methods assume onCreate has run. Most
 * public methods only forward a call to IronObject and return its value unchanged. A broadcast
 * receiver, registered on demand, reports adapter on and off to the bridge plugin. A runtime
 * permission check reports any refusal to the bridge plugin through onRequestPermissionsResult.
 */
package ch.details.zalderia;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ch.zalderia.plugin.IronObject;
import ch.zalderia.plugin.ZalderiaPlugin;
import ch.zalderia.plugin.ironCallBackInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/**
 * This is the Cordova host activity. It forwards the iron calls to the IronObject singleton and
 * reports Bluetooth on/off and permission refusals to ZalderiaPlugin. As ironCallBackInterface it
 * receives messages from IronObject and shows them as dialogs.
 */
public class MainActivity extends CordovaActivity implements ironCallBackInterface{

    /**
     * Result code checked in onRequestPermissionsResult; results carrying any other code are
     * passed to the superclass instead.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10; // Constant for multiple permissions result request
    /**
     * Taken at field initialisation, so each instance of this activity shares the one IronObject
     * and its connection state; the setters in onCreate point it at the newest instance.
     */
    private IronObject ironObject = IronObject.getInstance();

    // Set once startBroadcastStateChange has registered mReceiver
    private boolean mReceiverRegistered = false;

    // Create a BroadcastReceiver for BLE
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // The plugin is looked up on each broadcast rather than cached, so it reflects the current
        // appView's plugin manager.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            ZalderiaPlugin bridge = (ZalderiaPlugin) appView.getPluginManager().getPlugin("ZalderiaPlugin");

            // BLE state change
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, state becomes BluetoothAdapter.ERROR, which matches no
                // case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                        // Only the settled OFF and ON states reach the plugin; the two
                        // transitional states are logged and nothing else.
                        bridge.BLEIsOFF();

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_ON");
                        bridge.BLEIsON();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // CordovaActivity.loadUrl creates appView when it does not exist yet, so this must run
        // before the getPluginManager lookups below.
        loadUrl(launchUrl);

        // Set the callBack, the current MainActivity and the bridge on the IronObject
        ironObject.setCallBack(this);
        ironObject.setCurrentActivity(this);
        ironObject.setCurrentBridge( (ZalderiaPlugin) appView.getPluginManager().getPlugin("ZalderiaPlugin") );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag keeps onDestroy from doing that when no scan-state listening was started.
        if(mReceiverRegistered){
            unregisterReceiver(mReceiver);
        }
    }

    // Forward life cicle events to IronObject
    @Override
    public void onPause(){
        super.onPause();
        // IronObject is told after the superclass has handled the pause, and the same order is
        // used in onResume.
        ironObject.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        ironObject.onResume();
    }

    /**
     * Public entry point for the permission request; the work is done by the private
     * checkMultiplePermissions.
     */
    public void checkApplicationPermission(){
        checkMultiplePermissions();
    }

    // Start broadcast state change
    public void startBroadcastStateChange(){
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        // Recorded so that onDestroy knows it has a receiver to unregister.
        mReceiverRegistered = true;
    }

    // Start scanning BLE Devices
    public void startBLEScanner(){
        ironObject.startBLEScanner();
    }


    /**
     * Returns false both when the device has no adapter and when the adapter is switched off;
     * isBluetoothSupported only checks that an adapter exists.
     */
    public static boolean isBluetoothAvailable(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isBluetoothSupported(){
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * The address is passed unchanged; IronObject decides how it is used during the scan.
     */
    public void startScanner(String addressToConnect){
        ironObject.startScanner(addressToConnect);
    }

    public void disconnectIron(){
        ironObject.disconnectIron();
    }

    public void stopScanDevices(){
        ironObject.stopScanner();
    }

    public boolean isIronConnected(){
        return ironObject.isIronConnected();
    }

    /**
     * The getters from here on hold no state of their own; each returns what IronObject currently
     * reports, including the boxed Boolean values as they are.
     */
    public int getFanLevel(){
        return ironObject.getIronFanLevel();
    }

    public long getWorkingTime(){
        return ironObject.getMachineWorkingTime();
    }

    public long getTimeFilter(){
        return ironObject.getLastTimeFilterChanged();
    }

    public long getTimeCover(){
        return ironObject.getLastTimeProtectiveCoverChanged();
    }

    public long getTimeRinse(){
        return ironObject.getLastTimeRinse();
    }

    public short getMachineState(){
        return ironObject.getMachineStatus();
    }

    public boolean getWaterState(){
        return ironObject.getWaterState();
    }

    public int getSpeed(){
        return ironObject.getIronSpeed();
    }

    public Boolean getSteamState(){
        return ironObject.getIronSteamState();
    }

    public Boolean getAutoState(){
        return ironObject.getIronAutoState();
    }

    public Boolean getPulseState(){
        return ironObject.getIronPulseState();
    }

    public int getFanDirection(){
        return ironObject.getMachineFanDirection();
    }

    public String getSteamSideState(){
        return ironObject.getIronAutoSteamSide();
    }

    public Boolean getAutoSteamSideEnabled(){
        return ironObject.getIronAutoSteamActive();
    }

    public boolean getSoundState(){
        return ironObject.getIronSoundState();
    }

    /**
     * The JSON is built by IronObject; this method and getDevicesDataForWS only pass it back to
     * the caller.
     */
    public JSONObject getMacaddressAndTimestampForWS(){
        return ironObject.getMacaddressAndTimestamp();
    }

    public JSONObject getDevicesDataForWS(Context context){
        return ironObject.getDevicesData(context);
    }


    /**
     * The commands from here on change the iron through IronObject and return nothing, so a caller
     * reads the new value with the matching getter.
     */
    public void incrementFanLevel(){
        ironObject.incrementIronFanLevel();
    }

    public void resetTimeFilter(){
        ironObject.resetTimeFilter();
    }

    public void resetTimeCover(){
        ironObject.resetTimeCover();
    }

    public void resetTimeRinse(){
        ironObject.resetTimeRinse();
    }

    public void changePulseState(){
        ironObject.changeIronPulseState();
    }

    public void changeAutoState(){
        ironObject.changeIronAutoState( );
    }

    public void changeFanDirection(){
        ironObject.changeIronFanDirection();
    }

    public void setSteamStateLeft() {
        ironObject.setIronSteamStateLeft();
    }

    public void setSteamStateRight(){
        ironObject.setIronSteamStateRight();
    }

    public void setAutoSteamSide(boolean active) {
        ironObject.setIronAutoSteamSide(active);
    }

    public void setSoundState(boolean active){
        ironObject.setIronSoundState(active);
    }

    public JSONObject getDebugData(){
        return ironObject.getDeviceData();
    }

    // Check multiple permissions
    private void checkMultiplePermissions() {

        // Check API Level for Marshmallow min version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission and requestPermissions exist only from API 23, which is why the
            // whole check sits inside the version guard; on older versions nothing is requested.
            int ACCESS_FINE_LOCATION = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int READ_PHONE_STATE = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int ACCESS_COARSE_LOCATION = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Holds only the permissions not yet granted, so already granted ones are not asked
            // for again.
            List<String> listPermissionsNeeded = new ArrayList<>();

            if (ACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

            }
            if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

            }
            if (ACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            }


            // When all three are granted no request is made, and onRequestPermissionsResult is not
            // called for this request code.
            if (!listPermissionsNeeded.isEmpty()) {

                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Initial Permissions response array
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with required permissions
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // The map starts with every permission marked granted, so a permission left out of
                // the request because it was already granted still passes the check below.
                // Example: only READ_PHONE_STATE was requested and denied; both location entries
                // keep their GRANTED default, phone state becomes denied, and the else branch
                // runs.
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Loop for result we got
                for (int i = 0; i < permissions.length; i++) {
                    // Actual results overwrite the defaults by permission name, one entry per
                    // requested permission.
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check the result for permissions is granted or not
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                } else {

                    // Tell the user and the plugin that permissions are missing
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The user gets a long toast and the web side is told through the plugin's
                        // permissionsError, so both learn of the refusal.
                        Toast.makeText(getApplicationContext(), "Zalderia App cannot run without Read phone state, Location, Fine LocationPermissions.\n" +
                                "Relaunch Zalderia App or allow permissions in Applications Settings", Toast.LENGTH_LONG).show();
                        ZalderiaPlugin appbridge = (ZalderiaPlugin) appView.getPluginManager().getPlugin("ZalderiaPlugin");
                        appbridge.permissionsError();

                    }
                }
                break;

            default:
                // Request codes this activity did not issue are passed to CordovaActivity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onShowMessage(String text){
        // IronObject may call back from any thread, so the text goes through showMessage, which
        // moves the dialog onto the UI thread.
        showMessage(text);
    }

    private void showMessage(final String text){
        // The dialog is built inside runOnUiThread because Android views must be created and shown
        // on the main thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setMessage(text);
                alertDialogBuilder.setTitle("MAIN ACTIVITY");
                // A null listener means OK only closes the dialog; with setCancelable(true), back
                // or tapping outside closes it too.
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

}
