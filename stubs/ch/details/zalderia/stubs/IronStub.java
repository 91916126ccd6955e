/*
 * State lives in memory, one byte array per characteristic UUID, read and written little-endian at
 * the offsets and sizes in FIELDS. A read answers a copy of the stored bytes, and a write either
 * acts as a button press or replaces them.
 */
package ch.details.zalderia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for an iron (a Bluetooth LE device, not rebuilt). It advertises the iron service every
 * 500 ms while a scan runs, accepts a GATT connection and offers the four services and fourteen
 * characteristics that SDWIron looks up. Its state is the bytes each characteristic reads, in the
 * layouts the Charac* classes parse; writes act on that state as an iron's buttons and settings
 * do.
 */
public class IronStub extends GattPeer {
    public static final String IRON_SERVICE = "419C0001-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String STATUS = "419C0004-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String COUNTERS = "419C0005-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String WORKING = "419C0006-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String BUTTONS = "419C0007-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String TYPE = "419C0008-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String MOVEMENTS = "419C0009-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String MAINTENANCE = "419C000A-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String CONNECTED_BITS = "419C000C-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String PAIRED_BITS = "419C000D-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String MAC = "419C000F-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String CALIBRATION = "419C0010-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String PAIRED_BITS2 = "419C0011-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String NAME = "419C0012-1E89-11E6-B6BA-3E1D05DEFE78";
    static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";

    /** The values an iron can start from: name, characteristic, offset, size in bytes. */
    static final Object[][] FIELDS = {
        {"error", STATUS, 0, 1}, {"alarm", STATUS, 1, 1}, {"status", STATUS, 2, 1},
        {"peripherals", STATUS, 3, 1}, {"leds", STATUS, 4, 1}, {"blink", STATUS, 5, 1},
        {"buttons", STATUS, 6, 1}, {"config", STATUS, 7, 1},
        {"pumpTime", COUNTERS, 0, 2}, {"descalingMl", COUNTERS, 2, 2}, {"steamLeft", COUNTERS, 4, 4},
        {"steamRight", COUNTERS, 8, 4}, {"fan1", COUNTERS, 12, 2}, {"fan2", COUNTERS, 14, 2},
        {"fan3", COUNTERS, 16, 2}, {"fan4", COUNTERS, 18, 2}, {"fanBlowing", COUNTERS, 20, 2},
        {"workingTime", WORKING, 0, 4}, {"continuousStarts", WORKING, 4, 4}, {"horizontalStarts", WORKING, 8, 4},
        {"verticalStarts", WORKING, 12, 4}, {"autoButtonStarts", WORKING, 16, 4},
        {"type", TYPE, 0, 1}, {"speed", MOVEMENTS, 18, 2},
        {"rinse", MAINTENANCE, 0, 4}, {"filter", MAINTENANCE, 4, 4}, {"cover", MAINTENANCE, 8, 4},
        {"calibration", CALIBRATION, 0, 4},
    };

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    private final Map<UUID, byte[]> memory = new HashMap<>();
    private boolean switchedOn = true;

    /**
     * An iron at address with name; values holds starting values by their FIELDS names, and
     * "firmware" as text.
     */
    public IronStub(String address, String name, Map<String, String> values) {
        super(address, name);
        addService("0000180a-0000-1000-8000-00805f9b34fb", FIRMWARE, READ);
        addService(IRON_SERVICE, STATUS, READ, COUNTERS, READ, WORKING, READ, BUTTONS, WRITE, TYPE, READ | WRITE);
        addService("419C0002-1E89-11E6-B6BA-3E1D05DEFE78", MOVEMENTS, READ, MAINTENANCE, READ | WRITE,
                CONNECTED_BITS, WRITE, PAIRED_BITS, WRITE);
        addService("419C0003-1E89-11E6-B6BA-3E1D05DEFE78", MAC, READ, CALIBRATION, READ | WRITE,
                PAIRED_BITS2, WRITE, NAME, READ | WRITE);
        int[] sizes = {8, 22, 20, 1, 20, 12, 4, 16};
        String[] sized = {STATUS, COUNTERS, WORKING, TYPE, MOVEMENTS, MAINTENANCE, CALIBRATION, NAME};
        for (int i = 0; i < sizes.length; i++)
            memory.put(UUID.fromString(sized[i]), new byte[sizes[i]]);
        byte[] mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++)
            mac[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        memory.put(UUID.fromString(MAC), mac);
        memory.put(UUID.fromString(FIRMWARE), values.getOrDefault("firmware", "1.0.0").getBytes());
        byte[] nameBytes = memory.get(UUID.fromString(NAME));
        for (int i = 0; i < nameBytes.length; i++)
            nameBytes[i] = (byte) (i < name.length() ? name.charAt(i) : ' ');
        for (Map.Entry<String, String> value : values.entrySet())
            if (!value.getKey().equals("firmware"))
                set(value.getKey(), Long.parseLong(value.getValue()));
        main.post(this::advertise);
    }

    public synchronized long get(String field) {
        Object[] f = field(field);
        ByteBuffer b = ByteBuffer.wrap(memory.get(UUID.fromString((String) f[1]))).order(ByteOrder.LITTLE_ENDIAN);
        int offset = (Integer) f[2];
        switch ((Integer) f[3]) {
            case 1: return b.get(offset) & 0xFF;
            case 2: return b.getShort(offset) & 0xFFFF;
            default: return b.getInt(offset) & 0xFFFFFFFFL;
        }
    }

    public synchronized void set(String field, long value) {
        Object[] f = field(field);
        byte[] bytes = memory.get(UUID.fromString((String) f[1]));
        for (int i = 0; i < (Integer) f[3]; i++)
            bytes[(Integer) f[2] + i] = (byte) (value >> (8 * i));
    }

    private static Object[] field(String name) {
        for (Object[] f : FIELDS)
            if (f[0].equals(name))
                return f;
        throw new IllegalArgumentException("no iron value " + name);
    }

    /** The iron is switched off: it stops advertising and its link drops. */
    public void switchOff() {
        // Only advertising and the current link stop: reachable stays true, so a new connection
        // attempt still succeeds, unlike a switched-off device, which could not be reached.
        switchedOn = false;
        dropLink();
    }

    /** The advertisement: flags, the iron service and the name. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        UUID service = UUID.fromString(IRON_SERVICE);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        out.write(17); out.write(0x07); out.write(uuid.array(), 0, 16);
        byte[] name = device.getName().getBytes();
        // The record is not held to the 31 bytes of a legacy advertisement: flags and UUID take 21
        // bytes and the name's header 2 more, which leaves 8 bytes for the name, yet a longer name
        // still goes out whole.
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private void advertise() {
        if (!switchedOn)
            return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            byte[] record = advertisement();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                boolean match = scan.scanFilters().isEmpty();
                for (android.bluetooth.le.ScanFilter filter : scan.scanFilters())
                    match |= filter.matches(result);
                if (match && scan.scanCallback() != null)
                    scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            // Every legacy scan callback gets the advertisement, whatever service UUIDs it was
            // started with, unlike Android, which passes startLeScan callbacks only records
            // carrying those UUIDs.
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
                callback.onLeScan(device, rssi, record);
        }
        main.postDelayed(this::advertise, 500);
    }

    @Override
    protected byte[] read(BluetoothGattCharacteristic c) {
        return memory.get(c.getUuid()).clone();
    }

    @Override
    protected void written(BluetoothGattCharacteristic c, byte[] value) {
        String uuid = c.getUuid().toString().toUpperCase();
        int bits = value[0] & 0xFF;
        if (uuid.equals(BUTTONS)) {
            if ((bits & 0x08) != 0)
                stepFan();
            if ((bits & 0x02) != 0)
                set("leds", get("leds") ^ 0x02);
            if ((bits & 0x04) != 0)
                set("leds", get("leds") ^ 0x04);
            if ((bits & 0x40) != 0)
                set("peripherals", get("peripherals") ^ 0x20);
        } else if (uuid.equals(PAIRED_BITS)) {
            setBit("peripherals", 0x40, bits, 0x01, 0x02);
            setBit("config", 0x02, bits, 0x10, 0x08);
            setBit("config", 0x01, bits, 0x20, 0x40);
        } else if (uuid.equals(CONNECTED_BITS)) {
            if ((bits & 0x01) != 0)
                set("descalingMl", 0);
            if ((bits & 0x02) != 0)
                set("blink", get("leds"));
            if ((bits & 0x04) != 0)
                set("blink", 0);
            if ((bits & 0x08) != 0)
                main.post(this::dropLink);
        } else if (uuid.equals(MAINTENANCE)) {
            byte[] times = memory.get(c.getUuid());
            for (String field : new String[] {"rinse", "filter", "cover"}) {
                int offset = (Integer) field(field)[2];
                long written = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(offset) & 0xFFFFFFFFL;
                System.arraycopy(value, offset, times, offset, 4);
                if (written == 0xFFFFFFFFL)
                    set(field, get("workingTime"));
            }
        } else if (memory.containsKey(c.getUuid())) {
            memory.put(c.getUuid(), value.clone());
        }
    }

    /** The fan button steps the fan level 1, 2, 3, 4, then 1 again; its leds show the level. */
    private void stepFan() {
        long leds = get("leds");
        int level = 0;
        for (int i = 4; i >= 1 && level == 0; i--)
            if ((leds & (0x04 << i)) != 0)
                level = i;
        int next = level % 4 + 1;
        set("leds", (leds & ~0x78) | (0x04 << next));
    }

    /** Sets mask in field when the on bit is written, clears it when the off bit is. */
    private void setBit(String field, int mask, int bits, int on, int off) {
        if ((bits & on) != 0)
            set(field, get(field) | mask);
        if ((bits & off) != 0)
            set(field, get(field) & ~mask);
    }
}
