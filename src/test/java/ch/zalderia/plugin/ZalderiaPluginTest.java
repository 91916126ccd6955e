/*
 * Exercises the plugin's Bluetooth, permission, scan, connect and disconnect actions as the page
 * sends them, and counts the notifications the page receives. The notifications center is opened
 * before each test, so every count starts from that registration. Waits are long where the plugin
 * retries a connection.
 */
package ch.zalderia.plugin;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.IronStub;

import com.brirerex.ble.BLEManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The plugin's connection actions as the page calls them, against irons from the stand-in. */
public class ZalderiaPluginTest extends PluginTestBase {
    @Test
    public void initReportsBluetoothAsTheAdapterStands() throws Exception {
        phone.exec("iron_init", "[]");
        assertTrue(values("iron_init").getBoolean("BLE_Enabled"));
        // With the adapter turned off, BLE is still reported as supported but as not enabled.
        phone.setBluetooth(false, false);
        phone.exec("iron_init", "[]");
        assertTrue(values("iron_init").getBoolean("BLE_Supported"));
        assertFalse(values("iron_init").getBoolean("BLE_Enabled"));
    }

    @Test
    public void notificationsCenterReportsBluetoothChangesAndARefusedPermission() throws Exception {
        assertEquals(1, phone.count("NOTIFICATION_IRON_REGISTER_SUCCESS"));
        // Each adapter change reaches the page as one notification once the looper has run.
        phone.setBluetooth(false, true);
        phone.idle(100);
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_NOT_ENABLED"));
        phone.setBluetooth(true, true);
        phone.idle(100);
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_ENABLED"));

        // A refused permission gives one error notification; answerPermissions returns whether a
        // request was pending.
        assertTrue(phone.answerPermissions(false));
        assertEquals(1, phone.count("NOTIFICATION_APP_PERMS_ERROR"));
        phone.exec("iron_notificationsCenter", "[]");
        assertTrue(phone.answerPermissions(true));
        // Granting the repeated request adds no error, and once the permission is granted no
        // further request is made.
        assertEquals(1, phone.count("NOTIFICATION_APP_PERMS_ERROR"));
        phone.exec("iron_notificationsCenter", "[]");
        assertFalse("nothing is asked once granted", phone.answerPermissions(true));
    }

    @Test
    public void scanListsTheAdvertisingIronsUntilStopped() throws Exception {
        iron();
        phone.exec("iron_scanDevices", "[]");
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_SCAN_ON"));
        assertTrue(phone.await("NOTIFICATION_BLE_DEVICE_DETECTED", 1, 5000));
        JSONArray devices = values("iron_notificationsCenter").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("Iron1", devices.getJSONObject(0).getString("machineName"));
        assertEquals(MAC, devices.getJSONObject(0).getString("macAddress"));
        // Each device entry carries the name, the address and the RSSI, along with a description
        // built from all three.
        assertEquals(-60, devices.getJSONObject(0).getInt("rssi"));
        assertEquals("Device Iron1 at " + MAC + " signal -60", devices.getJSONObject(0).getString("description"));
        phone.exec("iron_stopScanDevices", "[]");
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_SCAN_OFF"));

        phone.exec("iron_scanDevices", "[]");
        phone.activity.onPause();
        phone.activity.onResume();
        phone.exec("iron_scanDevices", "[]");
        // A count of 3 shows that the scan the pause stopped can be started again after the
        // resume.
        assertEquals("a scan the pause stopped starts again", 3, phone.count("NOTIFICATION_APP_BLE_SCAN_ON"));
    }

    @Test
    public void scanWithAnAddressConnectsAndReportsTheIronsData() throws Exception {
        iron("workingTime=5000", "leds=16", "filter=1200");
        JSONObject data = connect();
        assertEquals("Iron1", data.getString("machineName").trim());
        assertTrue(data.getBoolean("isConnected"));
        assertEquals(5000, data.getLong("timeMachineOn"));
        assertEquals(1200, data.getLong("lastTimeFilterChanged"));
        assertEquals(2, data.getInt("fanLevel"));
        assertEquals(MAC, data.getString("deviceUUID"));
    }

    @Test
    public void anIronOutOfReachEndsInFailConnectAfterTheRetries() throws Exception {
        // With the iron out of reach, every attempt fails and each retry scans again, so four
        // scan-on notifications come before the fail-connect notification, which is awaited for up
        // to 70 seconds.
        iron().reachable = false;
        phone.exec("iron_scanDevices", "[{\"androidMacAddress\":\"" + MAC + "\"}]");
        assertTrue(phone.await("NOTIFICATION_BLE_DEVICE_FAIL_CONNECT", 1, 70000));
        assertEquals(0, phone.count("NOTIFICATION_IRON_CONNECTED"));
        assertEquals("the first attempt and three retries", 4, phone.count("NOTIFICATION_APP_BLE_SCAN_ON"));
        assertTrue("each attempt's client is let go", BLEManager.getInstance().getClients().isEmpty());
    }

    @Test
    public void disconnectDuringAConnectAttemptEndsIt() throws Exception {
        iron().reachable = false;
        phone.exec("iron_scanDevices", "[{\"androidMacAddress\":\"" + MAC + "\"}]");
        // Waits until a client exists, so that the disconnect arrives during a connect attempt.
        assertTrue(phone.idleUntil(() -> !BLEManager.getInstance().getClients().isEmpty(), 5000));
        phone.exec("iron_disconnect", "[]");
        // Over the next 14 seconds no retry scan starts and no fail-connect notification is sent.
        phone.idle(14000);
        assertEquals(1, phone.count("NOTIFICATION_APP_BLE_SCAN_ON"));
        assertEquals(0, phone.count("NOTIFICATION_BLE_DEVICE_FAIL_CONNECT"));
    }

    @Test
    public void isConnectedAnswersTheConnectionState() throws Exception {
        phone.exec("iron_isConnected", "[]");
        assertFalse(values("iron_isConnected").getBoolean("isConnected"));
        iron();
        connect();
        phone.exec("iron_isConnected", "[]");
        assertTrue(values("iron_isConnected").getBoolean("isConnected"));
    }

    @Test
    public void disconnectAndAnIronGoingAwayReportDisconnected() throws Exception {
        IronStub iron = iron();
        connect();
        phone.exec("iron_disconnect", "[]");
        assertEquals(1, phone.count("NOTIFICATION_IRON_DISCONNECTED"));
        // Calling the plugin's deviceDisconnected hook directly sends the disconnected
        // notification again without a new connection.
        phone.plugin.deviceDisconnected(new JSONObject());
        assertEquals("the activity's hook", 2, phone.count("NOTIFICATION_IRON_DISCONNECTED"));
        assertEquals(1, phone.count("NOTIFICATION_IRON_CONNECTED"));
        connect();
        // Switching the iron off after the second connect gives the third disconnected
        // notification within 5 seconds, and isConnected then answers false.
        iron.switchOff();
        assertTrue(phone.await("NOTIFICATION_IRON_DISCONNECTED", 3, 5000));
        phone.exec("iron_isConnected", "[]");
        assertFalse(values("iron_isConnected").getBoolean("isConnected"));
    }
}
