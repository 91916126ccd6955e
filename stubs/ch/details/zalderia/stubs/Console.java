/*
 * Commands are read one line at a time until end of input or quit; the first word picks the action
 * and the rest is its argument. Irons exist only in the map, keyed by upper-case address, so off
 * or show of an address never given to iron throws, and the catch prints that as a # error line
 * instead of ending the loop.
 */
package ch.details.zalderia.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start console, a stand-in for the phone and the page: it starts MainActivity under
 * Robolectric and reads commands from standard input (see README). Every reply and event the
 * plugin sends is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.onReceived = () -> System.out.println(phone.received.get(phone.received.size() - 1));
        Map<String, IronStub> irons = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("# Zalderia started; type help");
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "": case "#": break;
                    case "quit": return;
                    case "wait": phone.idle(Long.parseLong(rest)); break;
                    case "bluetooth":
                        phone.setBluetooth(rest.equals("on"), true);
                        if (!rest.equals("on")) // Android drops every GATT link when the adapter goes off
                            irons.values().forEach(IronStub::dropLink);
                        phone.idle(100);
                        break;
                    case "permissions":
                        System.out.println(phone.answerPermissions(rest.equals("grant")) ? "# answered" : "# no request");
                        phone.idle(100);
                        break;
                    case "iron": {
                        String[] p = rest.split("\\s+");
                        Map<String, String> values = new LinkedHashMap<>();
                        boolean reachable = true;
                        for (int i = 2; i < p.length; i++) {
                            if (p[i].equals("out-of-reach"))
                                reachable = false;
                            else
                                values.put(p[i].split("=")[0], p[i].split("=")[1]);
                        }
                        IronStub iron = new IronStub(p[0], p[1], values);
                        iron.reachable = reachable;
                        irons.put(p[0].toUpperCase(), iron);
                        System.out.println("# iron " + p[0] + " " + p[1] + " advertising");
                        break;
                    }
                    case "off": irons.get(rest.toUpperCase()).switchOff(); phone.idle(100); break;
                    case "show": {
                        IronStub iron = irons.get(rest.toUpperCase());
                        StringBuilder state = new StringBuilder("#");
                        for (Object[] f : IronStub.FIELDS)
                            state.append(' ').append(f[0]).append('=').append(iron.get((String) f[0]));
                        System.out.println(state);
                        break;
                    }
                    case "help":
                        System.out.println("# <iron_action> [json args] | iron <mac> <name> [out-of-reach] [key=value..] | off <mac>"
                                + " | show <mac> | bluetooth on|off | permissions grant|deny | wait <ms> | quit");
                        break;
                    default:
                        if (!words[0].startsWith("iron_"))
                            throw new IllegalArgumentException("unknown command " + words[0]);
                        if (!phone.exec(words[0], rest.isEmpty() ? "[]" : rest))
                            System.out.println("# invalid action " + words[0]);
                        phone.idle(100);
                }
            } catch (Exception e) {
                System.out.println("# error: " + e);
            }
        }
    }
}
