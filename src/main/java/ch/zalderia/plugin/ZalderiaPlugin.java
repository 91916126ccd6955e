/*
 * Bridges JavaScript actions from a Cordova web view to an iron device that the hosting
 * MainActivity controls over Bluetooth Low Energy. execute picks a private handler by action name.
 * Each handler calls MainActivity, wraps the result in a common JSON envelope built by
 * forgeResponseWithJsonObject, and replies on that call's callback with keep-callback set.
 * Asynchronous events, such as Bluetooth on or off, scan start or stop, detected devices, connect,
 * disconnect and permission errors, go through sendNotification to the one callback stored by the
 * iron_notificationsCenter action. That action must therefore run before any event is raised.
 * Several write actions block for 250 or 1000 ms before they read the device back or reply.
 */
package ch.zalderia.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import ch.details.zalderia.MainActivity;

import com.brirerex.ironlib.SDWDevice;
import com.brirerex.ironlib.SDWIron;
import com.brirerex.ironlib.SDWIronScanner;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates this plugin and calls execute for each JavaScript call. Every handler casts
 * cordova.getActivity() to MainActivity, so the plugin only works when that activity hosts it; any
 * other host makes the cast fail at the first such call.
 */
public class ZalderiaPlugin extends CordovaPlugin {

    private static final String TAG = "ZalderiaPlugin";

    private ArrayAdapter<SDWDevice> m_devicesArrayAdapter;
    private SDWIronScanner m_ironScanner;

    /**
     * Channel for all unsolicited events. It is written only by ironNotificationsCenter, and a
     * later registration replaces it, so events always go to the most recently registered
     * JavaScript callback.
     */
    private CallbackContext connectionCallbackContextForNotification = null;
    private boolean          registerNotificationCenter  = false;

    /**
     * Numeric event ids sent to JavaScript as eventTypeId, paired with the string from
     * getNotificationName. Ids 10 to 15 have no constant here; getNotificationName and
     * setBLEScannerState use them as literals, so a new constant must not reuse 10 through 15.
     */
    private static final int NOTIFICATION_IRON_REGISTER_SUCCESS   = 0;
    private static final int NOTIFICATION_IRON_CONNECTED          = 1;
    private static final int NOTIFICATION_IRON_DISCONNECTED       = 2;
    private static final int NOTIFICATION_IRON_WATER_ALARM        = 3;
    private static final int NOTIFICATION_APP_BLE_NOT_ENABLED     = 4;
    private static final int NOTIFICATION_APP_BLE_ENABLED         = 5;
    private static final int NOTIFICATION_BLE_DEVICES_DETECTED    = 6;
    private static final int NOTIFICATION_BLE_DEVICE_NOT_DETECTED = 7;
    private static final int NOTIFICATION_BLE_DEVICE_FAIL_CONNECT = 8;
    private static final int NOTIFICATION_APP_PERMS_ERROR = 9;


    /**
     * Wait times in milliseconds passed to Thread.sleep. The 250 ms wait comes between a write and
     * its read-back; the 1000 ms wait delays the reply to the three reset actions.
     */
    private long ThreadSleepingTime250  = 250;
    private long ThreadSleepingTime1000 = 1000;

    private SDWIron m_iron = null;

    private ArrayList<SDWDevice> m_lDeviceItems = new ArrayList<>();

    private SDWDevice m_selectedDevice = null;

    private Handler handler = new Handler();
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {



            }
        });
    }



    /**
     * Matches the action string exactly, with case counting, against each supported name and hands
     * data and the callback to that handler. Only ironScanDevices and iron_setSoundState read
     * data; the other handlers ignore it. Every handler returns true, so the only false result is
     * the unknown-action path at the end.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        // Logs every action at verbose level before dispatch, including actions that are not
        // recognised.
        LOG.v(TAG, "ZalderiaPlugin execute > Executing action: " + action);
        if (action.equals("iron_init"))
        {
            return this.ironInit(data, callbackContext);
        }
        else if(action.equals("iron_notificationsCenter"))
        {
            return this.ironNotificationsCenter(data, callbackContext);
        }
        else if(action.equals("iron_scanDevices"))
        {
            Log.d(TAG, "iron scan and connect devices");
            return this.ironScanDevices(data, callbackContext);
        }else if(action.equals("iron_disconnect"))
        {
            return this.iron_disconnect(data, callbackContext);
        }else if(action.equals("iron_stopScanDevices"))
        {
            return this.iron_stopScanDevices(data, callbackContext);
        }else if(action.equals("iron_isConnected"))
        {
            return this.iron_isConnected(data, callbackContext);
        }else if(action.equals("iron_getTimeFilter"))
        {
            return this.iron_getTimeFilter(data, callbackContext);
        }else if(action.equals("iron_getTimeCover"))
        {
            return this.iron_getTimeCover(data, callbackContext);
        }else if(action.equals("iron_getTimeRinse"))
        {
            return this.iron_getTimeRinse(data, callbackContext);
        }else if(action.equals("iron_getWorkingTime"))
        {
            return this.iron_getWorkingTime(data, callbackContext);
        }else if(action.equals("iron_getWaterState"))
        {
            return this.iron_getWaterState(data, callbackContext);
        }else if(action.equals("iron_getFanLevel"))
        {
            return this.iron_getFanLevel(data, callbackContext);
        }else if(action.equals("iron_getSpeedValue"))
        {
            return this.iron_getSpeedValue(data, callbackContext);
        }else if(action.equals("iron_getSteamState"))
        {
            return this.iron_getSteamState(data, callbackContext);
        }else if(action.equals("iron_getPulseState"))
        {
            return this.iron_getPulseState(data, callbackContext);
        }else if(action.equals("iron_getAutoSteamState"))
        {
            return this.iron_getAutoSteamState(data, callbackContext);
        }else if(action.equals("iron_getMachineFanState"))
        {
            return this.iron_getMachineFanState(data, callbackContext);
        }else if(action.equals("iron_getMachineFanDirection"))
        {
            return this.iron_getMachineFanDirection(data, callbackContext);
        }
        else if(action.equals("iron_getMachineState"))
        {
            return this.iron_getMachineState(data, callbackContext);
        }else if(action.equals("iron_getSteamSideState"))
        {
            return this.iron_getSteamSideState(data, callbackContext);
        }else if(action.equals("iron_getAutoSteamSideEnabled"))
        {
            return this.iron_getAutoSteamSideEnabled(data, callbackContext);
        }else if(action.equals("iron_getSoundState"))
        {
            return this.iron_getSoundState(data, callbackContext);
        }else if(action.equals("iron_incrementFanLevel"))
        {
            return this.iron_incrementFanLevel(data, callbackContext);
        }else if(action.equals("iron_changeAutoState"))
        {
            return this.iron_changeAutoState(data, callbackContext);
        }else if(action.equals("iron_changePulseState"))
        {
            return this.iron_changePulseState(data, callbackContext);
        }else if(action.equals("iron_resetTimeFilter"))
        {
            return this.iron_resetTimeFilter(data, callbackContext);
        }else if(action.equals("iron_resetTimeCover"))
        {
            return this.iron_resetTimeCover(data, callbackContext);
        }else if(action.equals("iron_resetTimeRinse"))
        {
            return this.iron_resetTimeRinse(data, callbackContext);
        }else if(action.equals("iron_changeFanDirection"))
        {
            return this.iron_changeFanDirection(data, callbackContext);
        }else if(action.equals("iron_setSteamStateLeft"))
        {
            return this.iron_setSteamStateLeft(data, callbackContext);
        }else if(action.equals("iron_setSteamStateRight"))
        {
            return this.iron_setSteamStateRight(data, callbackContext);
        }else if(action.equals("iron_setAutoSteamSideEnabled"))
        {
            return this.iron_setAutoSteamSideEnabled(data, callbackContext);
        }else if(action.equals("iron_setAutoSteamSideDisabled"))
        {
            return this.iron_setAutoSteamSideDisabled(data, callbackContext);
        }else if(action.equals("iron_setSoundState"))
        {
            return this.iron_setSoundState(data, callbackContext);
        }else if(action.equals("iron_setSoundEnable"))
        {
            return this.iron_setSoundEnable(data, callbackContext);
        }else if(action.equals("iron_setSoundDisable"))
        {
            return this.iron_setSoundDisable(data, callbackContext);
        }else if(action.equals("iron_getMacaddressAndTimestampForWS"))
        {
            return this.iron_getMacaddressAndTimestampForWS(data, callbackContext);
        }else if(action.equals("iron_DevicesDataForWS"))
        {
            return this.iron_DevicesDataForWS(data, callbackContext);
        }else if(action.equals("iron_debugData"))
        {
            return this.iron_debugData(data, callbackContext);
        }

        // Returning false tells Cordova the action is not handled, and Cordova then reports an
        // invalid-action error to the JavaScript caller; no callback result is sent from here.
        return false;
    }



    public void connectedToDevice(){


    }

    /**
     * Public entry point for code outside this class when Bluetooth turns off; it raises event 4
     * on the notification channel.
     */
    public void BLEIsOFF()
    {
        setBLEIsOFF();

    }

    /**
     * Public counterpart of BLEIsOFF; it raises event 5 on the notification channel.
     */
    public void BLEIsON()
    {
        setBLEIsON();

    }

    /**
     * Passes the scanner state through; true becomes event 10 and false becomes event 11 in
     * setBLEScannerState.
     */
    public void BLEScannerState(boolean scanning)
    {
        setBLEScannerState(scanning);
    }

    /**
     * The list is embedded as-is under "devices" in event 6, so its element format is whatever the
     * caller built.
     */
    public void updateDeviceList(JSONArray deviceList)
    {
        setBLEDevicesDetected(deviceList);
    }

    /**
     * Raises event 9 on the notification channel with no further payload.
     */
    public void permissionsError()
    {
        setPermissionsError();
    }
    /**
     * The caller's object is reused as the event payload, so the event keys are added to that same
     * instance.
     */
    public void deviceConnected(JSONObject deviceValues)
    {
        setDeviceConnected(deviceValues);
    }
    /**
     * The event sent carries only eventTypeName and eventTypeId; nothing from the argument is
     * copied into it.
     */
    public void deviceDisconnected(JSONObject deviceValues)
    {
        setDeviceDisconnected();
    }

    /**
     * Answers the first handshake call with three flags: whether the platform supports Bluetooth,
     * whether it is enabled, and an allowed flag. The reply goes to this call's own callback, not
     * to the notification channel, so it works before registration.
     */
    private boolean ironInit(JSONArray data, CallbackContext callbackContext)
    {
        // Both values come from static MainActivity queries, so no activity instance or prior scan
        // is needed.
        boolean b_BLE_Enabled = isBleAvailable();
        boolean b_BLE_Supported = isBluetoothSupported();

        JSONObject globalStatesValues = new JSONObject();

        try {
            globalStatesValues.put("BLE_Supported",b_BLE_Supported);
            // BLE_Allowed is reported as true in every case; no permission check feeds it.
            globalStatesValues.put("BLE_Allowed",true);
            globalStatesValues.put("BLE_Enabled",b_BLE_Enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        // The action name is echoed as "message" so JavaScript can tell which request a reply
        // belongs to, since several replies can share one callback.
        message = forgeResponseWithJsonObject(globalStatesValues, "iron_init",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // Keep-callback leaves the JavaScript callback registered after this result, so Cordova
        // does not release it; every reply in this class sets it.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

        return true;

    }

    /**
     * Registers the JavaScript callback that receives all later events. It then starts the
     * activity's state broadcasts and permission check, and confirms registration with event 0.
     */
    private boolean ironNotificationsCenter(JSONArray data, CallbackContext callbackContext)
    {
        // Stored before the two activity calls below, so any event those calls raise synchronously
        // already has a callback to go to.
        this.connectionCallbackContextForNotification = callbackContext;
        this.registerNotificationCenter = true;

        ((MainActivity) this.cordova.getActivity()).startBroadcastStateChange();
        ((MainActivity) this.cordova.getActivity()).checkApplicationPermission();

        JSONObject values = new JSONObject();

        try {
            // The confirmation travels through sendNotification like any other event, so
            // JavaScript receives it on the same handler as later events, with eventTypeId 0 and
            // the name NOTIFICATION_IRON_REGISTER_SUCCESS.
            values.put("eventTypeName",getNotificationName(NOTIFICATION_IRON_REGISTER_SUCCESS));
            values.put("eventTypeId",NOTIFICATION_IRON_REGISTER_SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_notificationsCenter",true, "", 0);

        // sendNotification always returns true, so execute reports this action as handled.
        return sendNotification(message);

    }

    /**
     * Starts a scan in MainActivity, optionally aimed at one device address. No result goes to
     * this call's callback; found devices and connection outcomes arrive later as notification
     * events.
     */
    private boolean ironScanDevices(JSONArray data, CallbackContext callbackContext)
    {

        // Stays null unless data[0] is an object with an androidMacAddress string, so a call with
        // an empty array or without that key scans with a null target.
        String targetAddress = null;
        try {
            // getJSONObject(0) throws when the array is empty or the first item is not an object,
            // and getString throws when the key is missing; the empty catch turns both cases into
            // the null target.
            JSONObject valuesObject = data.getJSONObject(0);
            targetAddress = valuesObject.getString("androidMacAddress");
        } catch (JSONException e) {

        }
        ((MainActivity) this.cordova.getActivity()).startScanner(targetAddress);

        return true;
    }


    /**
     * Asks MainActivity to disconnect, then raises the disconnected event on the notification
     * channel. This call's own callback receives nothing.
     */
    private boolean iron_disconnect(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).disconnectIron();
        // The event is queued on the UI thread inside ironDisconnected, so it may be delivered
        // after this method has already returned true.
        ironDisconnected();
        return true;
    }

    /**
     * Only forwards the stop request; any scan-off event comes through BLEScannerState if the
     * activity reports it.
     */
    private boolean iron_stopScanDevices(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).stopScanDevices();
        return true;
    }

    /**
     * Event 5 payload. isConnected is always false here, and machineName is the fixed literal
     * "machine_name" rather than a value read from any device.
     */
    private void setBLEIsON()
    {

        JSONObject globalStatesValues = new JSONObject();

        int eventType = NOTIFICATION_APP_BLE_ENABLED;

        try {
            globalStatesValues.put("eventTypeName", getNotificationName(eventType));
            globalStatesValues.put("eventTypeId",eventType);
            globalStatesValues.put("isConnected",false);
			globalStatesValues.put("machineName","machine_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(globalStatesValues, "iron_notificationsCenter",true, "", 0);

        sendNotification(message);

    }
    /**
     * Same shape as setBLEIsON with event id 4; JavaScript can rely on both Bluetooth events
     * carrying isConnected and machineName.
     */
    private void setBLEIsOFF()
    {

        JSONObject globalStatesValues = new JSONObject();

        int eventType = NOTIFICATION_APP_BLE_NOT_ENABLED;

        try {
            globalStatesValues.put("eventTypeName", getNotificationName(eventType));
            globalStatesValues.put("eventTypeId",eventType);
            globalStatesValues.put("isConnected",false);
			globalStatesValues.put("machineName","machine_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(globalStatesValues, "iron_notificationsCenter",true, "", 0);

        sendNotification(message);

    }

    /**
     * Maps the scanner flag to ids that have no named constant. For example, started true gives
     * eventType 10, which getNotificationName turns into "NOTIFICATION_APP_BLE_SCAN_ON", while
     * false gives 11 and "NOTIFICATION_APP_BLE_SCAN_OFF".
     */
    private void setBLEScannerState(boolean started)
    {

        // The initial 0 is always overwritten by the branch below, so this method never sends the
        // register-success id.
        int eventType = 0;

        // 10 = scan on, 11 = scan off
        if(started)
            eventType = 10;
        else
            eventType = 11;

        JSONObject values = new JSONObject();

        try {
            values.put("eventTypeName", getNotificationName(eventType));
            values.put("eventTypeId",eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_notificationsCenter",true, "", 0);

        sendNotification(message);

    }


    /**
     * Event 9 carries only the two event fields; JavaScript must query again for details of the
     * permission problem.
     */
    private void setPermissionsError()
    {

        JSONObject values = new JSONObject();

        int eventType = NOTIFICATION_APP_PERMS_ERROR;

        try {
            values.put("eventTypeName", getNotificationName(eventType));
            values.put("eventTypeId",eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_notificationsCenter",true, "", 0);

        sendNotification(message);

    }

    private boolean ironConnected()  {

        JSONObject globalStatesValues = new JSONObject();

        int eventType = NOTIFICATION_IRON_CONNECTED;

        try {
            globalStatesValues.put("eventTypeName", getNotificationName(eventType));
            globalStatesValues.put("eventTypeId",eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(globalStatesValues, "iron_notificationsCenter",true, "", 0);

        return sendNotification(message);
    }

    /**
     * Builds and sends event 2 on the UI thread and returns true at once, without waiting for
     * delivery.
     */
    private boolean ironDisconnected()  {
        // The runnable runs later on the main looper, so the payload is created there and not on
        // the thread that called iron_disconnect.
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
        JSONObject globalStatesValues = new JSONObject();

        int eventType = NOTIFICATION_IRON_DISCONNECTED;

        try {
            globalStatesValues.put("eventTypeName", getNotificationName(eventType));
            globalStatesValues.put("eventTypeId",eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(globalStatesValues, "iron_notificationsCenter",true, "", 0);
       sendNotification(message);
         }});
        return true;
    }
    /**
     * Public entry point that raises event 8 so JavaScript learns that a connection attempt did
     * not succeed.
     */
    public void ironFailConnect()  {

        JSONObject values = new JSONObject();

        int eventType = NOTIFICATION_BLE_DEVICE_FAIL_CONNECT;

        try {
            values.put("eventTypeName", getNotificationName(eventType));
            values.put("eventTypeId",eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_notificationsCenter",true, "", 0);

        sendNotification(message);

    }
    /**
     * Reads the connection flag from MainActivity at call time and returns it under "isConnected";
     * nothing is cached in this class.
     */
    private boolean iron_isConnected(JSONArray data, CallbackContext callbackContext)
    {
        boolean isConnected = ((MainActivity) this.cordova.getActivity()).isIronConnected();

        JSONObject returnedObject = new JSONObject();

        try {
            returnedObject.put("isConnected", isConnected);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		JSONObject message;

        message = forgeResponseWithJsonObject(returnedObject, "iron_isConnected",true, "", 0);

		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
	   return true;
    }
    /**
     * Returns the filter time as a long under "timeFilter". The unit and meaning come from
     * MainActivity, and this method passes the value through unchanged.
     */
    private boolean iron_getTimeFilter(JSONArray data, CallbackContext callbackContext)
    {
        long timeFilter = ((MainActivity) this.cordova.getActivity()).getTimeFilter();

        JSONObject values = new JSONObject();

        try {
            values.put("timeFilter", timeFilter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getTimeFilter",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Same pattern as the filter query, with the cover time sent under "timeCover".
     */
    private boolean iron_getTimeCover(JSONArray data, CallbackContext callbackContext)
    {
        long timeCover = ((MainActivity) this.cordova.getActivity()).getTimeCover();

        JSONObject values = new JSONObject();

        try {
            values.put("timeCover", timeCover);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getTimeCover",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Same pattern again, with the rinse time under "timeRinse".
     */
    private boolean iron_getTimeRinse(JSONArray data, CallbackContext callbackContext)
    {
        long timeRinse = ((MainActivity) this.cordova.getActivity()).getTimeRinse();

        JSONObject values = new JSONObject();

        try {
            values.put("timeRinse", timeRinse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getTimeRinse",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * The payload key is "timeWorking" even though the action is iron_getWorkingTime, so
     * JavaScript must read that exact key.
     */
    private boolean iron_getWorkingTime(JSONArray data, CallbackContext callbackContext)
    {
        long workingTime = ((MainActivity) this.cordova.getActivity()).getWorkingTime();

        JSONObject values = new JSONObject();

        try {
            values.put("timeWorking", workingTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getWorkingTime",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Returns the boolean water state under "waterState".
     */
    private boolean iron_getWaterState(JSONArray data, CallbackContext callbackContext)
    {
        boolean waterState = ((MainActivity) this.cordova.getActivity()).getWaterState();

        JSONObject values = new JSONObject();

        try {
            values.put("waterState", waterState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getWaterState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Returns the integer fan level under "fanLevel", the same key iron_incrementFanLevel uses for
     * its read-back.
     */
    private boolean iron_getFanLevel(JSONArray data, CallbackContext callbackContext)
    {
        int fanLevel = ((MainActivity) this.cordova.getActivity()).getFanLevel();

        JSONObject values = new JSONObject();

        try {
            values.put("fanLevel", fanLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getFanLevel",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * The value from getSpeed is sent under "ironSpeed", not "speed".
     */
    private boolean iron_getSpeedValue(JSONArray data, CallbackContext callbackContext)
    {
        int speed = ((MainActivity) this.cordova.getActivity()).getSpeed();

        JSONObject values = new JSONObject();

        try {
            values.put("ironSpeed", speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getSpeedValue",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Returns the boolean steam state under "steamState".
     */
    private boolean iron_getSteamState(JSONArray data, CallbackContext callbackContext)
    {
        boolean steamState = ((MainActivity) this.cordova.getActivity()).getSteamState();

        JSONObject values = new JSONObject();

        try {
            values.put("steamState", steamState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getSteamState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Returns the boolean pulse state under "pulseState", the key also used by
     * iron_changePulseState.
     */
    private boolean iron_getPulseState(JSONArray data, CallbackContext callbackContext)
    {
        boolean pulseState = ((MainActivity) this.cordova.getActivity()).getPulseState();

        JSONObject values = new JSONObject();

        try {
            values.put("pulseState", pulseState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getPulseState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Returns getAutoState under "autoState", the key iron_changeAutoState also uses.
     */
    private boolean iron_getAutoSteamState(JSONArray data, CallbackContext callbackContext)
    {
        boolean autoState = ((MainActivity) this.cordova.getActivity()).getAutoState();

        JSONObject values = new JSONObject();

        try {
            values.put("autoState", autoState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getAutoSteamState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Reads the same getFanDirection value as iron_getMachineFanDirection and differs only in key
     * names. For example, a value of 1 gives machineFanState 1 and machineFanStateName "BLOWING".
     */
    private boolean iron_getMachineFanState(JSONArray data, CallbackContext callbackContext)
    {
        int fanState = ((MainActivity) this.cordova.getActivity()).getFanDirection();

        JSONObject values = new JSONObject();

        try {
            values.put("machineFanState", fanState);
            // Only the value 1 maps to "BLOWING"; every other integer, including 0 and negatives,
            // is labelled "VACCUM".
            values.put("machineFanStateName", (fanState == 1) ? "BLOWING" : "VACCUM");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getMachineFanState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Sends the number and its label under direction keys; the 1-to-"BLOWING" rule matches
     * iron_getMachineFanState.
     */
    private boolean iron_getMachineFanDirection(JSONArray data, CallbackContext callbackContext)
    {
        int fanState = ((MainActivity) this.cordova.getActivity()).getFanDirection();

        JSONObject values = new JSONObject();

        try {
            values.put("machineFanDirection", fanState);
            values.put("machineFanDirectionName", (fanState == 1) ? "BLOWING" : "VACCUM");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getMachineFanDirection",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * The short from getMachineState is stored as a JSON number under "machineStatus"; this class
     * does not interpret its codes.
     */
    private boolean iron_getMachineState(JSONArray data, CallbackContext callbackContext)
    {
        short machineState = ((MainActivity) this.cordova.getActivity()).getMachineState();

        JSONObject values = new JSONObject();

        try {
            values.put("machineStatus", machineState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getMachineState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Returns the steam side as a string under "autoSteamSide". Its possible values come from
     * MainActivity, and the two setSteamState actions reply with the same key.
     */
    private boolean iron_getSteamSideState(JSONArray data, CallbackContext callbackContext)
    {
        String autoSteamSide = ((MainActivity) this.cordova.getActivity()).getSteamSideState();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSide", autoSteamSide);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getSteamSideState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * The flag is a boxed Boolean. If getAutoSteamSideEnabled returns null, Android's
     * JSONObject.put removes the key, so the payload then has no "autoSteamSideEnable" entry.
     */
    private boolean iron_getAutoSteamSideEnabled(JSONArray data, CallbackContext callbackContext)
    {
        Boolean autoSteamSideEnable = ((MainActivity) this.cordova.getActivity()).getAutoSteamSideEnabled();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSideEnable", autoSteamSideEnable);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getAutoSteamSideEnabled",true, "", 0);


        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }



    /**
     * Returns the boolean sound state under "soundState".
     */
    private boolean iron_getSoundState(JSONArray data, CallbackContext callbackContext)
    {
        boolean soundState = ((MainActivity) this.cordova.getActivity()).getSoundState();

        JSONObject values = new JSONObject();

        try {
            values.put("soundState", soundState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_getSoundState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }



    /**
     * Sends the increment, blocks the calling thread for 250 ms, then reads the level back, so the
     * reply reports the level seen after the wait rather than a computed old value plus one.
     */
    private boolean iron_incrementFanLevel(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).incrementFanLevel();

        // give the iron time to apply the change before reading it back
        try {
            // An interrupt ends the wait early and is swallowed, so the read-back may run before
            // the iron has applied the change.
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        // Reads the level through a fresh activity cast; no value from before the increment is
        // kept.
        int fanLevel = ((MainActivity) this.cordova.getActivity()).getFanLevel();

        JSONObject values = new JSONObject();

        try {
            values.put("fanLevel", fanLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_incrementFanLevel",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    private boolean iron_incrementFanLevel2(JSONArray data, final CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).incrementFanLevel();

        Handler handler = new Handler();

        handler.postDelayed(new Runnable(){
            @Override
            public void run(){

                        int fanLevel = ((MainActivity) cordova.getActivity()).getFanLevel();

                        JSONObject values = new JSONObject();

                        try {
                            values.put("fanLevel", fanLevel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject message;

                        message = forgeResponseWithJsonObject(values, "iron_incrementFanLevel",true, "", 0);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }

        }, ThreadSleepingTime250);
        return true;
    }

    /**
     * Requests the reset, then replies with an empty values object after a 1000 ms wait. No value
     * is read back, so JavaScript must call iron_getTimeFilter to see the new time.
     */
    private boolean iron_resetTimeFilter(JSONArray data, CallbackContext callbackContext)
    {
            ((MainActivity) this.cordova.getActivity()).resetTimeFilter();
            // The reply is built before the wait and holds no device data, so the wait only delays
            // when JavaScript is told the reset finished.
            JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_resetTimeFilter", true, "", 0);
        try
        {
            Thread.sleep(ThreadSleepingTime1000);
        }catch (InterruptedException e)
        {
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Same sequence as the filter reset: reset request, reply built, 1000 ms block, empty OK
     * reply.
     */
    private boolean iron_resetTimeCover(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).resetTimeCover();
        JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_resetTimeCover", true, "", 0);
        try
        {
            Thread.sleep(ThreadSleepingTime1000);
        }catch (InterruptedException e)
        {
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
       return true;
    }

    /**
     * Same sequence for the rinse counter; the three reset actions differ only in the activity
     * method and the echoed action name.
     */
    private boolean iron_resetTimeRinse(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).resetTimeRinse();
        JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_resetTimeRinse", true, "", 0);
        try
        {
            Thread.sleep(ThreadSleepingTime1000);
        }catch (InterruptedException e)
        {
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Requests the auto-state change, waits 250 ms, then reports getAutoState, so the reply holds
     * whatever the device shows after the wait, not the state that was asked for.
     */
    private boolean iron_changeAutoState(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).changeAutoState();
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        boolean autoState = ((MainActivity) this.cordova.getActivity()).getAutoState();

        JSONObject values = new JSONObject();

        try {
            values.put("autoState", autoState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_changeAutoState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Same write-wait-read pattern for the pulse state, replying with "pulseState".
     */
    private boolean iron_changePulseState(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).changePulseState();
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        boolean pulseState = ((MainActivity) this.cordova.getActivity()).getPulseState();

        JSONObject values = new JSONObject();

        try {
            values.put("pulseState", pulseState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_changePulseState",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
       return true;
    }


    /**
     * After the change and the 250 ms wait, only the numeric direction is returned; unlike
     * iron_getMachineFanDirection, no "machineFanDirectionName" label is added.
     */
    private boolean iron_changeFanDirection(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).changeFanDirection();

        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        int fanState = ((MainActivity) this.cordova.getActivity()).getFanDirection();

        JSONObject values = new JSONObject();

        try {
            values.put("machineFanDirection", fanState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_changeFanDirection",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }


    /**
     * Selects the left steam side, waits 250 ms, turns auto steam side on, then reads the side
     * string back, so the reply always reflects both writes.
     */
    private boolean iron_setSteamStateLeft(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setSteamStateLeft();
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        ((MainActivity) this.cordova.getActivity()).setAutoSteamSide(true);

        // Read right after setAutoSteamSide(true) with no wait in between, so it shows whatever
        // state MainActivity reports at that moment.
        String autoSteamSide = ((MainActivity) this.cordova.getActivity()).getSteamSideState();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSide", autoSteamSide);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_setSteamStateLeft",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Mirror of iron_setSteamStateLeft for the right side, using the same order of writes and the
     * same "autoSteamSide" reply key.
     */
    private boolean iron_setSteamStateRight(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setSteamStateRight();
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        ((MainActivity) this.cordova.getActivity()).setAutoSteamSide(true);

        String autoSteamSide = ((MainActivity) this.cordova.getActivity()).getSteamSideState();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSide", autoSteamSide);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_setSteamStateRight",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }



    /**
     * Writes true, waits 250 ms, and returns the read-back value under "autoSteamSideEnable"; as
     * in the getter, a null read-back leaves the key out.
     */
    private boolean iron_setAutoSteamSideEnabled(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setAutoSteamSide(true);
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        Boolean autoSteamSide = ((MainActivity) this.cordova.getActivity()).getAutoSteamSideEnabled();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSideEnable", autoSteamSide);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_setAutoSteamSideEnabled",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Writes false and then follows the same wait and read-back as the enable action.
     */
    private boolean iron_setAutoSteamSideDisabled(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setAutoSteamSide(false);
        try {
            Thread.sleep(ThreadSleepingTime250);
        } catch (InterruptedException e) {
        }
        Boolean autoSteamSide = ((MainActivity) this.cordova.getActivity()).getAutoSteamSideEnabled();

        JSONObject values = new JSONObject();

        try {
            values.put("autoSteamSideEnable", autoSteamSide);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_setAutoSteamSideDisabled",true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
       return true;
    }



    /**
     * Turns sound on and replies at once with an empty values object; there is no wait or
     * read-back, unlike the other write actions.
     */
    private boolean iron_setSoundEnable(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setSoundState(true);
        JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_setSoundEnable", true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return  true;
    }


    /**
     * Turns sound off with the same immediate empty reply as iron_setSoundEnable.
     */
    private boolean iron_setSoundDisable(JSONArray data, CallbackContext callbackContext)
    {
        ((MainActivity) this.cordova.getActivity()).setSoundState(false);
        JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_setSoundDisable", true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }



    /**
     * Sets sound from an integer in data[0].soundState. For example, {"soundState":2} calls
     * setSoundState(false), while {"soundState":3}, a missing key or an empty array gets an ERROR
     * reply and no write.
     */
    private boolean iron_setSoundState(JSONArray data, CallbackContext callbackContext)
    {
        // -1 marks "no valid input": if either JSON read throws, the value stays -1 and falls into
        // the rejection branch.
        int soundStateValue = -1;
        try {
            JSONObject valuesObject = data.getJSONObject(0);
            soundStateValue = valuesObject.getInt("soundState");
        } catch (JSONException e) {

        }


        // 1 = sound on, 2 = sound off; anything else is rejected
        if((soundStateValue != 1) && (soundStateValue != 2))
        {
            // The rejection is signalled only by the ERROR status. The body is built exactly like
            // the OK reply, so JavaScript has to check which of its callbacks fired.
            JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_setSoundState", true, "", 0);

            PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);


        }else
        {
        ((MainActivity) this.cordova.getActivity()).setSoundState(soundStateValue == 1);
        // soundStateValue == 1 turns the accepted code into the boolean the activity expects: 1
        // gives true and 2 gives false.
        JSONObject message = forgeResponseWithJsonObject(new JSONObject(), "iron_setSoundState", true, "", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        }
        return true;
    }

    /**
     * Returns the activity's object as the values field. A null result becomes an empty object, so
     * the envelope always has a "values" object.
     */
    private boolean iron_getMacaddressAndTimestampForWS(JSONArray data, CallbackContext callbackContext)
    {
       JSONObject ironState = ((MainActivity) this.cordova.getActivity()).getMacaddressAndTimestampForWS();

        if(ironState == null)
            ironState = new JSONObject();


        JSONObject message = forgeResponseWithJsonObject(ironState, "iron_getMacaddressAndTimestampForWS", true, "", 0);
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
       return true;
    }


    /**
     * Collects device data on Cordova's thread pool, so the possibly slow call does not block the
     * thread that runs execute. The action returns true before the result is sent.
     */
    private boolean iron_DevicesDataForWS(JSONArray data, CallbackContext callbackContext)
    {
        // Captured as a final local before the runnable is created, so the worker thread uses this
        // activity instance instead of casting again.
        final MainActivity mainActivity = ((MainActivity) cordova.getActivity());
        // collected on a worker thread, the result is sent back from there
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

        // The activity is passed as the argument to its own method; the result is sent from the
        // pool thread through the same callback, which keep-callback leaves usable.
        JSONObject ironState = mainActivity.getDevicesDataForWS(mainActivity);

        if(ironState == null)
            ironState = new JSONObject();
        JSONObject message = forgeResponseWithJsonObject(ironState, "iron_DevicesDataForWS", true, "", 0);
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
            }
        });
        return true;
    }

    /**
     * Public entry point for a successful connection. The caller's device fields, or an empty
     * object when null, get eventTypeName and eventTypeId added and are sent as event 1.
     */
    public void setDeviceConnected(JSONObject deviceValues)
    {
        Log.d(TAG, "setDeviceConnected");

        if(deviceValues == null)
            deviceValues = new JSONObject();

        try {
            // Written into the caller's object, so any keys with these names that it already had
            // are overwritten.
            deviceValues.put("eventTypeName", getNotificationName(NOTIFICATION_IRON_CONNECTED));
            deviceValues.put("eventTypeId",NOTIFICATION_IRON_CONNECTED);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(deviceValues, "iron_notificationsCenter",true, "", 0);

         sendNotification(message);
    }
    /**
     * Public entry point that sends event 2 on the calling thread; unlike ironDisconnected, it
     * does not post to the UI thread.
     */
    public void setDeviceDisconnected()
    {
        Log.d(TAG, "setDeviceDisconnected");

        JSONObject deviceValues = new JSONObject();

        try {
            deviceValues.put("eventTypeName", getNotificationName(NOTIFICATION_IRON_DISCONNECTED));
            deviceValues.put("eventTypeId", NOTIFICATION_IRON_DISCONNECTED);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(deviceValues, "iron_notificationsCenter", true, "", 0);

        sendNotification(message);
    }
    /**
     * Sends event 6 with the detected device list under "devices". The name sent is the singular
     * "NOTIFICATION_BLE_DEVICE_DETECTED" from getNotificationName.
     */
    private void setBLEDevicesDetected(JSONArray deviceList)
    {

        Log.d(TAG, "setBLEDevicesDetected");

       JSONObject values = new JSONObject();

        try {
            values.put("eventTypeName", getNotificationName(NOTIFICATION_BLE_DEVICES_DETECTED));
            values.put("eventTypeId",NOTIFICATION_BLE_DEVICES_DETECTED);
            values.put("devices",deviceList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject message;

        message = forgeResponseWithJsonObject(values, "iron_notificationsCenter",true, "", 0);

         sendNotification(message);
    }


    /**
     * Passes MainActivity's debug object through as values; null becomes an empty object, as in
     * the other pass-through queries.
     */
    private boolean iron_debugData(JSONArray data, CallbackContext callbackContext)
    {
        JSONObject deviceData = ((MainActivity) this.cordova.getActivity()).getDebugData();

        if(deviceData == null)
            deviceData = new JSONObject();

        JSONObject message = forgeResponseWithJsonObject(deviceData, "iron_debugData", true, "", 0);


        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;

    }


    /**
     * Sends a result on the stored notification callback instead of the current call's callback.
     * Keep-callback lets the same JavaScript handler receive every later event, and the stored
     * callback must be set by ironNotificationsCenter before this runs.
     */
    private boolean sendNotification(JSONObject message) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            connectionCallbackContextForNotification.sendPluginResult(result);
        // Always returns true, whatever happens during delivery.
        return true;
    }

    /**
     * Static query that needs no activity instance, so ironInit can call it before any scan or
     * registration.
     */
    private boolean isBleAvailable() {
        return MainActivity.isBluetoothAvailable();
    }
    /**
     * Also static; reports platform support, which ironInit sends separately from the enabled
     * flag.
     */
    private boolean isBluetoothSupported() {
        return MainActivity.isBluetoothSupported();
    }
    /**
     * Builds the envelope used by every reply and event: message (the action name), success,
     * errorCode, errorDescription and values. Every call in this class passes true, "" and 0, so
     * for example a sound query comes out as
     * {"message":"iron_getSoundState","success":true,"errorCode":0,"errorDescription":"","values":{"soundState":true}}.
     */
    private JSONObject forgeResponseWithJsonObject(JSONObject values, String responseMessage, boolean success, String errorDescription, int errorCode) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("message", responseMessage);
            jsonResult.put("success", success);
            jsonResult.put("errorCode", errorCode);
            jsonResult.put("errorDescription", errorDescription);
            // values is stored as the same object reference, so changes made to it after this call
            // would appear in the message if it has not yet been serialised.
            jsonResult.put("values", values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Maps an id to the eventTypeName string sent with it, so JavaScript that matches on names
     * depends on these exact strings. Ids 10 to 15 are literals. Any id outside 0 to 15 gives
     * NOTIFICATION_UNKNOW, and the initial "-" is never returned.
     */
    private String getNotificationName(int notification)
    {
        String notificationName = "-";

        switch (notification){

            case NOTIFICATION_IRON_REGISTER_SUCCESS:
                notificationName = "NOTIFICATION_IRON_REGISTER_SUCCESS";
                break;
            case NOTIFICATION_IRON_CONNECTED:
                notificationName = "NOTIFICATION_IRON_CONNECTED";
                break;
            case NOTIFICATION_IRON_DISCONNECTED:
                notificationName = "NOTIFICATION_IRON_DISCONNECTED";
                break;
            case NOTIFICATION_IRON_WATER_ALARM:
                notificationName = "NOTIFICATION_IRON_WATER_ALARM";
                break;
            case NOTIFICATION_APP_BLE_NOT_ENABLED:
                notificationName = "NOTIFICATION_APP_BLE_NOT_ENABLED";
                break;
            case NOTIFICATION_APP_BLE_ENABLED:
                notificationName = "NOTIFICATION_APP_BLE_ENABLED";
                break;
            case NOTIFICATION_BLE_DEVICES_DETECTED:
                // The constant's name is plural but the string sent is singular, and JavaScript
                // matching on eventTypeName must use the singular form.
                notificationName = "NOTIFICATION_BLE_DEVICE_DETECTED";
                break;
            case NOTIFICATION_BLE_DEVICE_NOT_DETECTED:
                notificationName = "NOTIFICATION_BLE_DEVICE_NOT_DETECTED";
                break;

            case NOTIFICATION_BLE_DEVICE_FAIL_CONNECT:
                notificationName = "NOTIFICATION_BLE_DEVICE_FAIL_CONNECT";
                break;
            case NOTIFICATION_APP_PERMS_ERROR:
                notificationName = "NOTIFICATION_APP_PERMS_ERROR";
                break;
            // 10 and 11 are the scanner ids produced by setBLEScannerState; the cases up to 15
            // only supply names for ids that have no constant.
            case 10:
                notificationName = "NOTIFICATION_APP_BLE_SCAN_ON";
                break;
            case 11:
                notificationName = "NOTIFICATION_APP_BLE_SCAN_OFF";
                break;
            case 12:
                notificationName = "NOTIFICATION_IRON_MACHINESTATUS_CHANGE";
                break;
            case 13:
                notificationName = "NOTIFICATION_IRON_ERROR";
                break;
            case 14:
                notificationName = "NOTIFICATION_IRON_ALARM";
                break;
            case 15:
                notificationName = "NOTIFICATION_IRON_PAIRING_FAILED";
                break;

            default:
                notificationName = "NOTIFICATION_UNKNOW";
                break;
        }
        return notificationName;
    }
}
