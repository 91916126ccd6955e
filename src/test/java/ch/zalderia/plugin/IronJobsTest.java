/*
 * Drives the plugin's getters, toggles and resets against an IronStub iron and checks both each
 * reply's values and the iron's own words. Each test first builds the iron from key=value settings
 * and then connects, because connect waits for the connected notification and for the read-back of
 * the characteristics. The call helpers send one action and return the values object of that
 * action's latest reply, so from the test's view every call is synchronous.
 */
package ch.zalderia.plugin;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.IronStub;

import org.json.JSONObject;
import org.junit.Test;

/** Reading and changing the connected iron through the plugin, as the page does. */
public class IronJobsTest extends PluginTestBase {
    JSONObject call(String action) throws Exception {
        return call(action, "[]");
    }

    /**
     * Returns null when the latest reply has no values object, because values() uses
     * optJSONObject.
     */
    JSONObject call(String action, String args) throws Exception {
        phone.exec(action, args);
        return values(action);
    }

    @Test
    public void maintenanceAndWorkingTimesAreTheIrons() throws Exception {
        iron("workingTime=7200", "filter=100", "cover=200", "rinse=300");
        connect();
        assertEquals(100, call("iron_getTimeFilter").getLong("timeFilter"));
        assertEquals(200, call("iron_getTimeCover").getLong("timeCover"));
        assertEquals(300, call("iron_getTimeRinse").getLong("timeRinse"));
        assertEquals(7200, call("iron_getWorkingTime").getLong("timeWorking"));
    }

    @Test
    public void statusGettersReadTheIronsStatus() throws Exception {
        // steam on, vacuum, sound on; leds: auto, pulsed, fan speed 3, no water; auto steam side on, left
        iron("status=3", "peripherals=" + (0x08 | 0x20 | 0x40), "leds=" + (0x02 | 0x04 | 0x20 | 0x80), "config=3", "speed=12");
        connect();
        // One setup serves every getter because several of them read flags from the same words;
        // for example, the peripherals word 0x08 | 0x20 | 0x40 gives steam on, fan state VACCUM
        // with direction 2, and sound on.
        assertEquals(3, call("iron_getMachineState").getInt("machineStatus"));
        assertTrue(call("iron_getWaterState").getBoolean("waterState"));
        assertEquals(3, call("iron_getFanLevel").getInt("fanLevel"));
        assertEquals(12, call("iron_getSpeedValue").getInt("ironSpeed"));
        assertTrue(call("iron_getSteamState").getBoolean("steamState"));
        assertTrue(call("iron_getPulseState").getBoolean("pulseState"));
        assertTrue(call("iron_getAutoSteamState").getBoolean("autoState"));
        assertEquals("VACCUM", call("iron_getMachineFanState").getString("machineFanStateName"));
        assertEquals(2, call("iron_getMachineFanDirection").getInt("machineFanDirection"));
        assertEquals("LEFT", call("iron_getSteamSideState").getString("autoSteamSide"));
        assertTrue(call("iron_getAutoSteamSideEnabled").getBoolean("autoSteamSideEnable"));
        assertTrue(call("iron_getSoundState").getBoolean("soundState"));
    }

    @Test
    public void buttonsChangeTheIronAndTheReplyShowsIt() throws Exception {
        IronStub iron = iron("leds=" + 0x40);
        connect();
        // leds=0x40 starts the fan at speed 4, so the first increment wraps to 1 and the next one
        // gives 2.
        assertEquals("from speed 4 back to 1", 1, call("iron_incrementFanLevel").getInt("fanLevel"));
        assertEquals(2, call("iron_incrementFanLevel").getInt("fanLevel"));
        assertTrue(call("iron_changeAutoState").getBoolean("autoState"));
        assertTrue(call("iron_changePulseState").getBoolean("pulseState"));
        // Each toggle answers with the state after the change; auto is switched on here and then
        // off again two calls later.
        assertEquals(2, call("iron_changeFanDirection").getInt("machineFanDirection"));
        assertFalse(call("iron_changeAutoState").getBoolean("autoState"));
        // At the end the leds word holds the new fan level and the pulse flag but no auto flag,
        // and the direction change has set the peripherals word to 0x20.
        assertEquals(0x10 | 0x04, iron.get("leds"));
        assertEquals(0x20, iron.get("peripherals"));
    }

    @Test
    public void parametersChangeTheIronsSettings() throws Exception {
        IronStub iron = iron();
        connect();
        // The side and its enable flag share the config word: after left the word is 0x03, and
        // after right, disable and enable it is 0x01.
        assertEquals("LEFT", call("iron_setSteamStateLeft").getString("autoSteamSide"));
        assertEquals(0x03, iron.get("config"));
        assertEquals("RIGHT", call("iron_setSteamStateRight").getString("autoSteamSide"));
        assertFalse(call("iron_setAutoSteamSideDisabled").getBoolean("autoSteamSideEnable"));
        assertTrue(call("iron_setAutoSteamSideEnabled").getBoolean("autoSteamSideEnable"));
        assertEquals(0x01, iron.get("config"));

        call("iron_setSoundEnable");
        assertEquals(0x40, iron.get("peripherals"));
        // Waits one second so the iron's update thread reads the new sound flag back before the
        // getter is asked.
        phone.idle(1000);
        assertTrue(call("iron_getSoundState").getBoolean("soundState"));
        call("iron_setSoundDisable");
        assertEquals(0, iron.get("peripherals"));
        // setSoundState takes 1 for on and 2 for off, and for these the reply's status is OK.
        call("iron_setSoundState", "[{\"soundState\":1}]");
        assertEquals("OK", phone.received.get(phone.received.size() - 1).getString("status"));
        assertEquals(0x40, iron.get("peripherals"));
        call("iron_setSoundState", "[{\"soundState\":2}]");
        assertEquals(0, iron.get("peripherals"));
        // Any other value, and a missing argument, gives an ERROR reply and leaves the sound flag
        // off.
        for (String wrong : new String[] {"[{\"soundState\":3}]", "[]"}) {
            call("iron_setSoundState", wrong);
            assertEquals("ERROR", phone.received.get(phone.received.size() - 1).getString("status"));
            assertEquals(0, iron.get("peripherals"));
        }
    }

    @Test
    public void aResetSetsItsTimeToTheWorkingTimeAndKeepsTheOthers() throws Exception {
        IronStub iron = iron("workingTime=9000", "filter=100", "cover=200", "rinse=300");
        connect();
        // A reset copies the iron's current working time into that one maintenance time: with
        // workingTime 9000 the filter becomes 9000, while cover stays 200 and rinse stays 300.
        call("iron_resetTimeFilter");
        assertEquals(9000, call("iron_getTimeFilter").getLong("timeFilter"));
        assertEquals(200, call("iron_getTimeCover").getLong("timeCover"));
        assertEquals(300, call("iron_getTimeRinse").getLong("timeRinse"));
        // Changing the working time between resets shows that each reset takes the value current
        // at that moment, here 9500, while the earlier filter reset stays at 9000.
        iron.set("workingTime", 9500);
        call("iron_resetTimeCover");
        assertEquals(9500, call("iron_getTimeCover").getLong("timeCover"));
        call("iron_resetTimeRinse");
        assertNotNull("the reply names its action", phone.last("iron_resetTimeRinse"));
        assertEquals("iron_resetTimeRinse", phone.last("iron_resetTimeRinse").getString("message"));
        assertEquals(9500, call("iron_getTimeRinse").getLong("timeRinse"));
        assertEquals(9000, call("iron_getTimeFilter").getLong("timeFilter"));
    }

    @Test
    public void dataReportsComeFromTheIronAndThePhone() throws Exception {
        // Without a connected iron, both reports answer an empty values object.
        for (String action : new String[] {"iron_getMacaddressAndTimestampForWS", "iron_debugData"})
            assertEquals(0, call(action).length());
        iron("calibration=1234567", "type=2", "firmware=2.1.0", "horizontalStarts=120", "verticalStarts=30",
                "continuousStarts=50", "steamLeft=7", "fan4=9", "status=3", "config=1");
        connect();
        JSONObject stamp = call("iron_getMacaddressAndTimestampForWS");
        assertEquals(1234567, stamp.getLong("machineTimeStamp"));
        assertEquals(MAC, stamp.getString("machineMacAddress"));

        // This report arrives after the call returns, so the test polls for its reply for up to 5
        // seconds before reading the values.
        phone.exec("iron_DevicesDataForWS", "[]");
        phone.idleUntil(() -> phone.last("iron_DevicesDataForWS") != null, 5000);
        JSONObject data = values("iron_DevicesDataForWS");
        assertEquals("SB", data.getString("machineTypeName"));
        assertEquals("2.1.0", data.getString("machineFwVersion"));
        assertEquals(100, data.getLong("nbSteamPulseOn"));
        assertEquals(7, data.getLong("nbSteamStartLeft"));
        assertEquals(9, data.getInt("nbFanStartsSpeed4"));
        // config=1 reads as RIGHT, the same 0x01 word that the parameter test ends with.
        assertEquals("RIGHT", data.getString("autoSteamSide"));
        assertEquals(35, data.getInt("deviceOSSDKVersion"));
        assertEquals("ANDROID", data.getString("deviceType"));

        JSONObject debug = call("iron_debugData");
        assertEquals("READY", debug.getString("machineStatusName"));
        assertEquals(MAC, debug.getString("deviceUUID"));

        // After a disconnect the timestamp report is empty again, just as it was before the
        // connection.
        phone.exec("iron_disconnect", "[]");
        assertEquals(0, call("iron_getMacaddressAndTimestampForWS").length());
    }
}
