package ch.details.zalderia.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Stand-in for a BST peripheral (a device, not rebuilt): the other end of ByteSequenceTransfer.
 * Its BST service has CMD (written), RSP (read), RCV (notified), SND (written without response)
 * and DSS (notified). It answers the init command with its batch sizes and version on RSP, sends
 * the data it holds for the phone as RCV packets of 20 bytes (SN, flags, 18 bytes) after each next
 * command, again the asked ones after a get command, and the end SN on RSP; it gathers the phone's
 * SND packets into batches and answers each on DSS: next when whole, get with the missing
 * intervals when not. It can lose a chosen packet once, as a radio link does.
 */
public class BstPeripheralStub extends GattPeer {
    public static final String SERVICE = "0000b570-0000-1000-8000-00805f9b34fb";
    public static final String CMD = "0000b571-0000-1000-8000-00805f9b34fb";
    public static final String RSP = "0000b572-0000-1000-8000-00805f9b34fb";
    public static final String RCV = "0000b573-0000-1000-8000-00805f9b34fb";
    public static final String SND = "0000b574-0000-1000-8000-00805f9b34fb";
    public static final String DSS = "0000b575-0000-1000-8000-00805f9b34fb";

    private final int phoneReceiveBatch;
    private final int phoneSendBatch;
    private final int version;
    /** What the phone sent, padding removed, batch after batch. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] held = new byte[0];
    private byte[] response = {0x13};
    private byte[][] rcvBatch = new byte[0][];
    private final TreeMap<Integer, byte[]> sndBatch = new TreeMap<>();
    private int sndEnd = -1;
    private int dssCounter;
    /** The packet of this SN is lost once, on its way to the phone or from it (-1: none). */
    public int loseRcv = -1, loseSnd = -1;

    public BstPeripheralStub(String address, String name, int phoneReceiveBatch, int phoneSendBatch, int version) {
        super(address, name);
        this.phoneReceiveBatch = phoneReceiveBatch;
        this.phoneSendBatch = phoneSendBatch;
        this.version = version;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addService(SERVICE, CMD, write, RSP, BluetoothGattCharacteristic.PROPERTY_READ, RCV, notify,
                SND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, DSS, notify);
    }

    /** Bytes the peripheral holds for the phone; they go out batch after batch. */
    public synchronized void hold(byte[] data) {
        byte[] all = Arrays.copyOf(held, held.length + data.length);
        System.arraycopy(data, 0, all, held.length, data.length);
        held = all;
    }

    @Override
    protected byte[] read(BluetoothGattCharacteristic c) {
        return response;
    }

    @Override
    protected void written(BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().toString().equals(SND)) {
            for (int i = 0; i + 20 <= value.length; i += 20)
                gather(Arrays.copyOfRange(value, i, i + 20));
        } else if (value[0] == 0x01) {
            response = new byte[] {0x11, (byte) (phoneReceiveBatch >> 8), (byte) phoneReceiveBatch,
                    (byte) (phoneSendBatch >> 8), (byte) phoneSendBatch,
                    (byte) (version >> 24), (byte) (version >> 16), (byte) (version >> 8), (byte) version};
        } else if (value[0] == 0x02) {
            nextBatch();
            for (int sn = 0; sn < rcvBatch.length; sn++)
                send(sn);
        } else if (value[0] == 0x04) {
            for (int i = 1; i + 1 < value.length && !(value[i] == (byte) 0xFF && value[i + 1] == 0); i += 2)
                for (int sn = value[i]; sn <= value[i + 1]; sn++)
                    send(sn);
        }
    }

    /** Cuts the next batch from the held bytes: at most a batch less one byte, then padding. */
    private void nextBatch() {
        int size = Math.min(held.length, phoneReceiveBatch - 1);
        if (size == 0) {
            rcvBatch = new byte[0][];
            response = new byte[] {0x13};
            return;
        }
        int padding = 18 - size % 18;
        byte[] batch = Arrays.copyOf(held, size + padding);
        Arrays.fill(batch, size, batch.length, (byte) padding);
        held = Arrays.copyOfRange(held, size, held.length);
        rcvBatch = new byte[batch.length / 18][];
        for (int sn = 0; sn < rcvBatch.length; sn++) {
            rcvBatch[sn] = new byte[20];
            rcvBatch[sn][0] = (byte) sn;
            rcvBatch[sn][1] = (byte) ((sn == rcvBatch.length - 1 ? 0x01 : 0) | (sn * 18 + 18 > size ? 0x04 : 0));
            System.arraycopy(batch, sn * 18, rcvBatch[sn], 2, 18);
        }
        response = new byte[] {0x12, (byte) (rcvBatch.length - 1)};
    }

    private void send(int sn) {
        if (sn == loseRcv) {
            loseRcv = -1;
            return;
        }
        byte[] packet = rcvBatch[sn];
        main.post(() -> notifyPhone(characteristic(RCV), packet));
    }

    private void gather(byte[] packet) {
        int sn = packet[0] & 0xFF;
        if (sn == loseSnd) {
            loseSnd = -1;
            return;
        }
        sndBatch.put(sn, packet);
        if ((packet[1] & 0x01) != 0 && sndEnd < 0)
            sndEnd = sn;
        if (sndEnd < 0)
            return;
        ByteArrayOutputStream missing = new ByteArrayOutputStream();
        for (int s = 0; s <= sndEnd; s++) {
            if (!sndBatch.containsKey(s)) {
                int e = s;
                while (e < sndEnd && !sndBatch.containsKey(e + 1))
                    e++;
                missing.write(s);
                missing.write(e);
                s = e;
            }
        }
        if (missing.size() == 0) {
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            for (byte[] p : sndBatch.values())
                batch.write(p, 2, 18);
            byte[] bytes = batch.toByteArray();
            received.write(bytes, 0, bytes.length - bytes[bytes.length - 1]);
            sndBatch.clear();
            sndEnd = -1;
            dss(0x01, new byte[0]);
        } else if (sn == sndEnd) {
            missing.write(0xFF);
            missing.write(0x00);
            dss(0x02, missing.toByteArray());
        }
    }

    /** A data status signal: status, counter, then the status's data. */
    private void dss(int status, byte[] data) {
        byte[] value = new byte[data.length + 2];
        value[0] = (byte) status;
        value[1] = (byte) dssCounter++;
        System.arraycopy(data, 0, value, 2, data.length);
        main.post(() -> notifyPhone(characteristic(DSS), value));
    }
}
