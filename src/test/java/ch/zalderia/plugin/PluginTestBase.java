/*
 * Gives each plugin test a fresh phone whose notifications center is open, so every notification
 * reaches the page, and closes the phone afterwards. iron() and connect() give a test one iron at
 * a fixed address and a finished connection to it.
 */
package ch.zalderia.plugin;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.IronStub;
import ch.details.zalderia.stubs.Phone;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page and the phone around the plugin, and irons from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final String MAC = "AA:BB:CC:DD:EE:01";
    protected Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.exec("iron_notificationsCenter", "[]");
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * Each argument must contain "=", the key before it and the value after; a repeated key keeps
     * its last value.
     */
    protected static IronStub iron(String... values) {
        Map<String, String> map = new HashMap<>();
        for (String value : values)
            map.put(value.split("=")[0], value.split("=")[1]);
        return new IronStub(MAC, "Iron1", map);
    }

    protected JSONObject values(String action) {
        return phone.last(action).optJSONObject("values");
    }

    protected JSONObject connect() throws Exception {
        phone.exec("iron_scanDevices", "[{\"androidMacAddress\":\"" + MAC + "\"}]");
        // Counting first lets connect() run twice in one test: it waits, for up to 20 seconds, for
        // one more connected notification than had been seen.
        int connected = phone.count("NOTIFICATION_IRON_CONNECTED");
        assertTrue(phone.await("NOTIFICATION_IRON_CONNECTED", connected + 1, 20000));
        // Reads the connection data from the notifications center's latest message before the idle
        // lets later messages replace it.
        JSONObject data = values("iron_notificationsCenter");
        phone.idle(3000); // the iron's update thread reads all its characteristics
        return data;
    }
}
