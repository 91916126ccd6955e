/*
 * Checks ByteSequenceTransfer end to end against a BST peripheral: connecting, sending and
 * receiving data longer than one batch, recovering from losses, working with a smaller MTU, and
 * cancelling a send. Before each test the link is opened with a listener that records every
 * response and appends the bytes of each successful receive to got, and the test waits for the
 * first connection-state response. After each test the link is closed.
 */
package com.brirerex.ble.bst;

import static org.junit.Assert.*;

import ch.details.zalderia.stubs.BstExample;
import ch.details.zalderia.stubs.BstPeripheralStub;
import ch.details.zalderia.stubs.Phone;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Byte sequences to and from a BST peripheral from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ByteSequenceTransferTest {
    Phone phone;
    BstPeripheralStub peripheral;
    ByteSequenceTransfer bst;
    final List<BSTResponse> responses = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream got = new ByteArrayOutputStream();

    @Before
    public void connect() {
        phone = new Phone();
        peripheral = new BstPeripheralStub("AA:BB:CC:DD:EE:10", "BST", 180, 201, 7);
        bst = BstExample.open(phone, peripheral, response -> {
            responses.add(response);
            // Only the first getSize bytes of each successful receive are appended, so got holds
            // the received bytes in the order they arrived.
            if (response.getType() == BSTResponse.BST_RESP_BYTES_RECEIVED && response.getResult())
                got.write(response.getBytes(), 0, response.getSize());
        });
        assertTrue(await(BSTResponse.BST_RESP_CONN_STATE, 1));
    }

    @After
    public void disconnect() {
        bst.disconnect();
        phone.idle(300);
    }

    boolean await(int type, int count) {
        // Idles the phone until at least count responses of the given type have been recorded, for
        // at most 10 seconds, and returns whether the count was reached.
        return phone.idleUntil(() -> responses.stream().filter(r -> r.getType() == type).count() >= count, 10000);
    }

    /**
     * Fills the bytes with a repeating lowercase alphabet so that any change in order shows; for
     * example, index 27 holds 'b'.
     */
    static byte[] text(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) ('a' + i % 26);
        return bytes;
    }

    @Test
    public void connectsAfterTheInitExchangeAndDisconnects() {
        BSTResponse connected = responses.get(0);
        assertEquals(BSTResponse.BST_RESP_CONN_STATE, connected.getType());
        assertEquals(ByteSequenceTransfer.STATE_CONNECTED, connected.getConnState());
        // The connection-state response carries the version reported by the peripheral, 7 here.
        assertEquals(7, connected.getVersion());
        bst.disconnect();
        assertTrue(await(BSTResponse.BST_RESP_CONN_STATE, 2));
        assertEquals(ByteSequenceTransfer.STATE_DISCONNECTED, responses.get(responses.size() - 1).getConnState());
        assertFalse(peripheral.isConnected());
    }

    @Test
    public void sendsBytesLongerThanABatchWholeAndInOrderAgainAfterALoss() {
        // The peripheral is set to lose part of the transfer; loseSnd ending at -1 shows the loss
        // happened, and the bytes still arrive whole.
        peripheral.loseSnd = 2;
        byte[] sent = text(450);
        assertTrue(bst.sendBytes(sent, sent.length));
        assertTrue(await(BSTResponse.BST_RESP_BYTES_SENT, 1));
        BSTResponse done = responses.get(responses.size() - 1);
        assertEquals(BSTResponse.BST_RESP_BYTES_SENT, done.getType());
        assertTrue(done.getResult());
        assertArrayEquals(sent, peripheral.received.toByteArray());
        // The 450 bytes produce three progress responses ahead of the final sent response.
        assertEquals(3, responses.stream().filter(r -> r.getType() == BSTResponse.BST_RESP_BYTES_SENT_PROGRESS).count());
        assertEquals(-1, peripheral.loseSnd);
    }

    @Test
    public void sendsInFramesThatTheNegotiatedMtuCarries() {
        bst.disconnect();
        assertTrue(await(BSTResponse.BST_RESP_CONN_STATE, 2));
        // The link is reopened with an MTU of 23. Its connection-state response is the third,
        // after the first connect and the disconnect, and the new listener only records responses.
        peripheral.mtu = 23;
        bst = BstExample.open(phone, peripheral, responses::add);
        assertTrue(await(BSTResponse.BST_RESP_CONN_STATE, 3));
        byte[] sent = text(300);
        assertTrue(bst.sendBytes(sent, sent.length));
        assertTrue(await(BSTResponse.BST_RESP_BYTES_SENT, 1));
        assertTrue(responses.get(responses.size() - 1).getResult());
        assertArrayEquals(sent, peripheral.received.toByteArray());
    }

    @Test
    public void receivesBytesLongerThanABatchAgainAfterALoss() {
        peripheral.loseRcv = 3;
        byte[] held = text(400);
        peripheral.hold(held);
        // 400 held bytes arrive in three receive responses despite the loss set by loseRcv, and
        // got matches them exactly.
        assertTrue(await(BSTResponse.BST_RESP_BYTES_RECEIVED, 3));
        assertArrayEquals(held, got.toByteArray());
        assertEquals(-1, peripheral.loseRcv);
    }

    @Test
    public void cancelSendStopsTheSendingAndTheLinkStillCloses() {
        byte[] sent = text(2000);
        assertTrue(bst.sendBytes(sent, sent.length));
        phone.idle(100);
        bst.cancelSend();
        // The bytes that arrived 500 ms after the cancel are counted, and 1.5 seconds later the
        // count must not have grown.
        phone.idle(500);
        int arrived = peripheral.received.size();
        phone.idle(1500);
        assertTrue(arrived < sent.length);
        assertEquals("nothing more goes out", arrived, peripheral.received.size());
        // A cancelled send ends with exactly one sent response whose result is false, and
        // sendBytes accepts a new send afterwards.
        assertEquals("the send ends as failed", List.of(false), responses.stream()
                .filter(r -> r.getType() == BSTResponse.BST_RESP_BYTES_SENT).map(BSTResponse::getResult).collect(Collectors.toList()));
        assertTrue("a new send is taken", bst.sendBytes(sent, sent.length));
        bst.disconnect();
        assertTrue(await(BSTResponse.BST_RESP_CONN_STATE, 2));
    }
}
