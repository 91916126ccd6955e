/*
 * Starts the app's activity under Robolectric and checks three things: that it loads the bundled
 * page, that the plugin answers init, and that its Bluetooth receiver comes and goes with the
 * notifications center.
 */
package ch.details.zalderia;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.Phone;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsLoadsThePageAndThePluginAnswersIt() throws Exception {
        Phone phone = new Phone();
        SystemWebView view = phone.activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", view.getCordovaWebView().getUrl());

        phone.exec("iron_init", "[]");
        JSONObject values = phone.last("iron_init").getJSONObject("values");
        assertTrue(values.getBoolean("BLE_Supported"));
        assertTrue(values.getBoolean("BLE_Enabled"));

        phone.exec("iron_notificationsCenter", "[]");
        phone.setBluetooth(false, false);
        // With the adapter off, a scan request is refused, so the page gets one scan-off
        // notification and never a scan-on.
        phone.exec("iron_scanDevices", "[]");
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_SCAN_OFF"));
        assertEquals(0, phone.count("NOTIFICATION_APP_BLE_SCAN_ON"));
    }

    @Test
    public void closingUnregistersTheBluetoothReceiverOnlyOnceRegistered() throws Exception {
        // Destroying an activity whose notifications center was never opened must go through
        // without an error.
        new Phone().activity.onDestroy();
        Phone phone = new Phone();
        phone.exec("iron_notificationsCenter", "[]");
        phone.activity.onDestroy();
        // After the destroy, a Bluetooth change no longer reaches the page, so the not-enabled
        // count stays at 0.
        phone.setBluetooth(false, true);
        phone.idle(100);
        assertEquals(0, phone.count("NOTIFICATION_APP_BLE_NOT_ENABLED"));
    }
}
