package ch.details.zalderia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.brirerex.ble.bst.BSTResponse;
import com.brirerex.ble.bst.ByteSequenceTransfer;
import com.brirerex.ble.bst.ByteSequenceTransferListener;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.OnClientStateListener;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's example of ByteSequenceTransfer, run against the BST peripheral stand-in: it connects,
 * sends the text given on the command line, receives the text the peripheral holds, and prints
 * what each side got.
 */
@RunWith(RobolectricTestRunner.class)
public class BstExample {
    static final String HELD = "A text the peripheral holds for the phone, longer than one batch of 179 bytes, "
            + "so that it comes in two batches of twenty-byte packets, each with its sequence number and flags.";

    public static void main(String[] args) {
        System.setProperty("example.text", String.join(" ", args));
        System.exit(JUnitCore.runClasses(BstExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Connects a GATT client to the peripheral and a ByteSequenceTransfer on it, as a caller does. */
    public static ByteSequenceTransfer open(Phone phone, BstPeripheralStub peripheral, ByteSequenceTransferListener listener) {
        ByteSequenceTransfer[] bst = new ByteSequenceTransfer[1];
        GATTClient client = new GATTClient(phone.activity, BluetoothAdapter.getDefaultAdapter());
        client.start(peripheral.getDevice(), new OnClientStateListener() {
            public void onClientStateChanged(GATTClient.ConnectionState state, int rssi) { }

            public void onMTUChanged(boolean success, int mtuSize) {
                bst[0].onMTUChanged(success, mtuSize);
            }
        });
        phone.idle(300);
        UUID service = UUID.fromString(BstPeripheralStub.SERVICE);
        BluetoothGattCharacteristic[] c = new BluetoothGattCharacteristic[5];
        String[] uuids = {BstPeripheralStub.CMD, BstPeripheralStub.RSP, BstPeripheralStub.RCV, BstPeripheralStub.SND, BstPeripheralStub.DSS};
        for (int i = 0; i < 5; i++)
            c[i] = client.getCharacteristics(service, UUID.fromString(uuids[i]));
        bst[0] = new ByteSequenceTransfer(client, c[0], c[1], c[2], c[3], c[4]);
        bst[0].registerListener(listener);
        bst[0].connect();
        return bst[0];
    }

    @Test
    public void run() {
        Phone phone = new Phone();
        BstPeripheralStub peripheral = new BstPeripheralStub("AA:BB:CC:DD:EE:10", "BST", 180, 201, 1);
        peripheral.hold(HELD.getBytes());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        List<Integer> types = new CopyOnWriteArrayList<>();
        ByteSequenceTransfer bst = open(phone, peripheral, response -> {
            types.add(response.getType());
            if (response.getType() == BSTResponse.BST_RESP_BYTES_RECEIVED)
                got.write(response.getBytes(), 0, response.getSize());
        });
        phone.idleUntil(() -> types.contains(BSTResponse.BST_RESP_CONN_STATE), 5000);
        byte[] text = System.getProperty("example.text").getBytes();
        System.out.println("sending " + text.length + " bytes: " + bst.sendBytes(text, text.length));
        phone.idleUntil(() -> types.contains(BSTResponse.BST_RESP_BYTES_SENT) && got.size() == HELD.length(), 10000);
        System.out.println("peripheral got: " + peripheral.received);
        System.out.println("phone got: " + got);
        bst.disconnect();
        phone.idle(300);
    }
}
