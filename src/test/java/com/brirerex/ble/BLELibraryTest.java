/*
 * Tests the BLE library below the plugin: the legacy scan service built on its own, and
 * BLEManager, whose scan service is bound by open. Each test starts with a fresh phone and one
 * iron at MAC. The scan tests check the order and timing of events by idling the main looper. The
 * client tests check connections and RSSI through OnClientStateListener.
 */
package com.brirerex.ble;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ch.details.zalderia.stubs.IronStub;
import ch.details.zalderia.stubs.Phone;

import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.ble.scan.DeviceDiscoveryListener;
import com.brirerex.ble.scan.LegacyBLEScanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The BLE library's own calls, with services bound as Android binds them, against an iron. */
@RunWith(RobolectricTestRunner.class)
public class BLELibraryTest {
    static final String MAC = "AA:BB:CC:DD:EE:02";
    /**
     * The iron advertises this service; OTHER is a service it does not advertise and gives scans
     * that find nothing.
     */
    static final UUID IRON = UUID.fromString(IronStub.IRON_SERVICE);
    static final UUID OTHER = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    Phone phone;
    IronStub iron;

    @Before
    public void start() {
        phone = new Phone();
        iron = new IronStub(MAC, "Iron2", new HashMap<>());
    }

    @Test
    public void legacyScanReportsTheIronsMatchingItsFilterUntilTimeoutOrInterrupt() {
        LegacyBLEScanService service = Robolectric.buildService(LegacyBLEScanService.class).create().get();
        List<String> events = new ArrayList<>();
        service.setDeviceDiscoveryListener(new DeviceDiscoveryListener() {
            public void onScanStarted() { events.add("started"); }
            public void onScanStopped() { events.add("stopped"); }
            public void onScanInterrupted() { events.add("interrupted"); }
            public void onDeviceDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.add(device.getAddress() + " " + rssi);
            }
        });
        // Before init the service has no adapter, so a scan reports started and then stopped at
        // once, with no device found.
        service.scanDevices(new UUID[] {OTHER}, 2000);
        assertEquals("no adapter before init: the scan ends at once", List.of("started", "stopped"), events);
        assertFalse(service.isScanning());

        events.clear();
        service.init(BluetoothAdapter.getDefaultAdapter());
        service.scanDevices(new UUID[] {OTHER}, 2000);
        // After 1 of the 2 seconds only the start has been reported, because nothing matches the
        // filter; the stop follows after the timeout, by 2.5 seconds.
        phone.idle(1000);
        assertEquals("a filter the iron does not match", List.of("started"), events);
        assertTrue(service.isScanning());
        phone.idle(1500);
        assertEquals(List.of("started", "stopped"), events);
        assertFalse(service.isScanning());

        events.clear();
        // A timeout of 0 keeps the scan running until it is interrupted; within 1.2 seconds the
        // iron is reported with RSSI -60 and kept in the device list.
        service.scanDevices(new UUID[] {IRON}, 0);
        phone.idle(1200);
        assertTrue(events.contains(MAC + " -60"));
        assertEquals(List.of(iron.getDevice()), service.getBleDevices());
        // The interrupt is reported as interrupted, not as stopped, and nothing more arrives
        // during the following second.
        service.interruptScanDevices();
        int seen = events.size();
        phone.idle(1000);
        assertEquals("interrupted", events.get(seen - 1));
        assertEquals(seen, events.size());
        assertFalse(service.isScanning());
    }

    @Test
    public void managerScansWithAFilterAndATimeout() {
        BLEManager manager = BLEManager.getInstance(phone.activity);
        // initBLEScan returns false while no scan service is bound; open binds one, and the 100 ms
        // idle lets the binding complete.
        assertFalse("no scan service before open", manager.initBLEScan(new UUID[] {IRON}, 2000));
        assertTrue(manager.open());
        phone.idle(100);
        assertTrue(manager.initBLEScan(new UUID[] {IRON}, 2000));
        assertEquals(BLEManager.SCAN_ONGOING, manager.getScanStatus());
        phone.idle(2500);
        // When the timeout ends, the status becomes completed if a device was found, and empty if
        // none was, as the OTHER filter shows.
        assertEquals(BLEManager.SCAN_COMPLETED, manager.getScanStatus());
        assertEquals(List.of(iron.getDevice()), manager.getBLEDevices());
        assertEquals(iron.getDevice(), manager.getBLEDevice(MAC));
        // getBLEDevice looks a device up by address among those scanned and gives null for an
        // address that was not found.
        assertNull(manager.getBLEDevice("AA:BB:CC:DD:EE:03"));

        assertTrue(manager.initBLEScan(new UUID[] {OTHER}, 2000));
        phone.idle(2500);
        assertEquals(BLEManager.SCAN_EMPTY, manager.getScanStatus());

        assertTrue(manager.initBLEScan(new UUID[] {IRON}, 0));
        // Interrupting an endless scan takes the status off SCAN_ONGOING, and after close a new
        // initBLEScan is refused.
        manager.interruptBLEScan();
        assertNotEquals(BLEManager.SCAN_ONGOING, manager.getScanStatus());
        manager.close();
        assertFalse("no scan once closed", manager.initBLEScan(new UUID[] {IRON}, 2000));
    }

    @Test
    public void aConnectionToAnotherDeviceReleasesTheFirst() {
        BLEManager manager = BLEManager.getInstance(phone.activity);
        manager.open();
        IronStub other = new IronStub("AA:BB:CC:DD:EE:03", "Iron3", new HashMap<>());
        // createClientForDevice accepts either an address string or a BluetoothDevice, and a null
        // state listener; a client for a second device disconnects the first.
        manager.createClientForDevice(MAC, null);
        phone.idle(500);
        assertTrue(iron.isConnected());
        manager.createClientForDevice(other.getDevice(), null);
        phone.idle(500);
        assertTrue(other.isConnected());
        assertFalse(iron.isConnected());
        manager.close();
        // The idle after close lets the disconnect of the remaining client finish.
        phone.idle(300);
    }

    @Test
    public void rssiUpdatesReachTheClientStateListener() {
        iron.rssi = -42;
        BLEManager manager = BLEManager.getInstance(phone.activity);
        manager.open();
        List<Integer> rssi = new ArrayList<>();
        List<GATTClient.ConnectionState> states = new ArrayList<>();
        GATTClient client = manager.createClientForDevice(MAC, new OnClientStateListener() {
            public void onClientStateChanged(GATTClient.ConnectionState state, int value) {
                states.add(state);
                rssi.add(value);
            }
            public void onMTUChanged(boolean success, int mtuSize) { }
        });
        phone.idle(500);
        assertEquals(GATTClient.ConnectionState.STATE_CONNECTED, client.getClientState());
        assertEquals(List.of(client), manager.getConnectedClients());
        // The connect reports carry no RSSI reading yet, so -42 appears only once updates are
        // enabled.
        assertFalse(rssi.contains(-42));
        // The RSSI is read every 200 ms; within one second the last report carries -42 with the
        // state still connected, which shows that RSSI updates arrive through
        // onClientStateChanged.
        client.enableRSSIUpdate(true, 200);
        phone.idle(1000);
        assertEquals(Integer.valueOf(-42), rssi.get(rssi.size() - 1));
        assertEquals(GATTClient.ConnectionState.STATE_CONNECTED, states.get(states.size() - 1));
        manager.close();
        phone.idle(300);
        assertFalse(iron.isConnected());
    }
}
