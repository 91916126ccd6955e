package ch.details.zalderia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import ch.details.zalderia.MainActivity;
import ch.zalderia.plugin.IronObject;
import ch.zalderia.plugin.ZalderiaPlugin;

import com.brirerex.ble.BLEManager;

import com.brirerex.ble.client.GATTUpdateService;
import com.brirerex.ble.scan.L21BLEScanService;
import com.brirerex.ble.scan.LegacyBLEScanService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the host around the app: Android (service binding, the Bluetooth adapter and its
 * state broadcast, the permission dialog, time passing) and the page, which calls the plugin's
 * actions as cordova.exec does and collects every reply and event.
 */
public class Phone {
    public final MainActivity activity;
    public final ZalderiaPlugin plugin;
    /** Everything the plugin sent to the page, in order: action, status and message. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Called with each line received, as it arrives. */
    public Runnable onReceived = () -> { };
    private ShadowActivity.PermissionsRequest answered;

    /** Starts the app in a new process with Bluetooth on, as a launcher does. */
    public Phone() {
        newProcess();
        bindServices();
        setBluetooth(true, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = activity.findViewById(100);
        plugin = (ZalderiaPlugin) view.getCordovaWebView().getPluginManager().getPlugin("ZalderiaPlugin");
    }

    /**
     * Android runs one instance of each service, and binding hands out its binder; unbinding
     * calls no onServiceDisconnected.
     */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<?> service : new Class<?>[] {L21BLEScanService.class, LegacyBLEScanService.class, GATTUpdateService.class}) {
            @SuppressWarnings("unchecked")
            android.app.Service instance = Robolectric.buildService((Class<android.app.Service>) service).create().get();
            Intent intent = new Intent(app, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), instance.onBind(intent));
        }
    }

    /** The app's singletons start empty, as in a process of its own. */
    public static void newProcess() {
        try {
            Field iron = IronObject.class.getDeclaredField("instance");
            iron.setAccessible(true);
            iron.set(null, null);
            Field ble = BLEManager.class.getDeclaredField("initialized");
            ble.setAccessible(true);
            ble.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app is closed: its scan stops and its iron is let go. */
    public void close() {
        IronObject.getInstance().stopScanner();
        IronObject.getInstance().disconnectIron();
        idle(300);
    }

    /** Android runs each service the app started, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService((Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
    }

    /** Calls action with args (a JSON array) on the plugin; its replies go to received. */
    public boolean exec(String action, String args) throws JSONException {
        return plugin.execute(action, new JSONArray(args), new Page(action));
    }

    /** The last message received for action, or null. */
    public JSONObject last(String action) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).optString("action").equals(action))
                return received.get(i).optJSONObject("message");
        return null;
    }

    /** The events received on the notification callback with eventTypeName name. */
    public int count(String eventName) {
        int n = 0;
        for (JSONObject line : received) {
            JSONObject values = line.optJSONObject("message") == null ? null : line.optJSONObject("message").optJSONObject("values");
            if (values != null && eventName.equals(values.optString("eventTypeName")))
                n++;
        }
        return n;
    }

    /** Lets ms of time pass, on the main looper's clock and on the wall clock alike. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Idles until an event named eventName has come count times, for timeoutMs at most. */
    public boolean await(String eventName, int count, long timeoutMs) {
        return idleUntil(() -> count(eventName) >= count, timeoutMs);
    }

    /** Idles until done holds, for timeoutMs at most; answers whether it holds. */
    public boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        for (long t = 0; t < timeoutMs && !done.getAsBoolean(); t += 50)
            idle(50);
        return done.getAsBoolean();
    }

    /** Switches the adapter on or off; with broadcast, Android tells the apps. */
    public void setBluetooth(boolean on, boolean broadcast) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(state);
        if (broadcast)
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** The user answers the app's pending permission request; false when there is none. */
    public boolean answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf((Activity) activity).getLastRequestedPermission();
        if (request == null || request == answered)
            return false;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The page's side of one call: what cordova.exec hands the plugin. */
    private class Page extends CallbackContext {
        private final String action;

        Page(String action) {
            super(action, null);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            try {
                JSONObject line = new JSONObject().put("action", action)
                        .put("status", PluginResult.Status.values()[result.getStatus()].name());
                line.put("message", result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON
                        ? new JSONObject(result.getMessage()) : result.getMessage());
                received.add(line);
                onReceived.run();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
