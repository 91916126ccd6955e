package com.brirerex.ironlib;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.IronStub;
import ch.details.zalderia.stubs.Phone;

import com.brirerex.ble.BLEManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An iron reached by its address, without a scan. */
@RunWith(RobolectricTestRunner.class)
public class SDWIronTest {
    static final String MAC = "AA:BB:CC:DD:EE:04";

    Phone phone;
    BLEManager manager;

    @Before
    public void start() {
        phone = new Phone();
        new IronStub(MAC, "Iron4", Map.of("workingTime", "4321"));
        manager = BLEManager.getInstance(phone.activity);
        manager.open();
    }

    @Test
    public void anIronByAddressConnectsAndReadsOnce() {
        SDWIron iron = new SDWIron(manager, MAC, true);
        assertEquals(ErrorType.SUCCESS, iron.connect(true));
        // This second call comes while the first link is still being set up, and the test expects
        // NULL_PARAMETER from it.
        assertEquals(ErrorType.NULL_PARAMETER, iron.connect());
        // The callbacks only run when the main looper runs, so without this idle the iron would
        // still report that it is not connected.
        phone.idle(500);
        assertTrue(iron.isConnected());
        assertTrue(iron.isInitialized());
        // Exactly one client shows that the rejected second connect opened no extra link.
        assertEquals(1, manager.getConnectedClients().size());
        assertTrue(iron.getMachineWorkingTime().readFromMachine());
        assertEquals(4321, iron.getMachineWorkingTime().getMachineWorkingTime());
        assertEquals(MAC, iron.getMacAddress());
        assertEquals(ErrorType.SUCCESS, iron.disconnect());
        phone.idle(300);
        assertFalse(iron.isConnected());
        assertEquals(0, manager.getConnectedClients().size());

        // A reconnect with no arguments after a disconnect must reach the iron again through the
        // stored address.
        assertEquals("again by its address", ErrorType.SUCCESS, iron.connect());
        phone.idle(500);
        assertTrue(iron.isConnected());
        assertTrue(iron.getMachineWorkingTime().readFromMachine());
        iron.disconnect();
        phone.idle(300);
    }

    @Test
    public void pairingReadsTheMachineNameOfAnInitializedIron() {
        SDWIron iron = new SDWIron(manager, MAC, false);
        // pairDevice must refuse until the connection has initialized the iron.
        assertFalse("not before it is initialized", iron.pairDevice());
        iron.connect();
        phone.idle(500);
        assertTrue(iron.pairDevice());
        // The name includes a non-ASCII character, so the write and the read back must keep it
        // unchanged.
        assertTrue(iron.getMachineName().setMachineName("Fer \u00e9"));
        assertTrue(iron.getMachineName().readFromMachine());
        assertEquals("Fer \u00e9", iron.getMachineName().getMachineName());
        iron.disconnect();
        phone.idle(300);
    }
}
