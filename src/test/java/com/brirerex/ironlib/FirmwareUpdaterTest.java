/*
 * Tests FirmwareUpdater with the DFU library's own broadcasts and service. Before each test a
 * firmware zip is written to the cache directory, a listener collects states and error strings in
 * one list, and onResume is called. library() sends a report as the DFU service does, and
 * seconds() moves the main looper's clock, which drives the updater's watchdog. One test also runs
 * the started DfuService against an iron.
 */
package com.brirerex.ironlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.details.zalderia.stubs.DfuExample;
import ch.details.zalderia.stubs.IronStub;
import ch.details.zalderia.stubs.Phone;

import com.brirerex.ironlib.FirmwareUpdater.FirmwareUpdaterState;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firmware updates through the real DFU service, as a caller of FirmwareUpdater runs them. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {
    static final String MAC = "AA:BB:CC:DD:EE:20";
    Phone phone;
    FirmwareUpdater updater;
    String zip;
    /**
     * States and error strings go into one list so that their order can be checked together.
     */
    final List<Object> reports = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        phone = new Phone();
        zip = DfuExample.firmwareZip(phone.activity.getCacheDir()).getPath();
        updater = new FirmwareUpdater(phone.activity);
        updater.setFirmwareUpdaterListener(new FirmwareUpdater.FirmwareUpdaterListener() {
            public void onStateChanged(FirmwareUpdaterState state) { reports.add(state); }
            public void onError(String status) { reports.add(status); }
        });
        updater.onResume();
    }

    /** A report as the DFU library sends it. */
    void library(String action, int data) {
        // Each report names the device by MAC and carries its value in EXTRA_DATA; the short idle
        // delivers it to the updater's receiver.
        LocalBroadcastManager.getInstance(phone.activity).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, data));
        phone.idle(50);
    }

    static void seconds(int s) {
        // Advancing the main looper runs every delayed task that falls due in that span, including
        // the watchdog's checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void startsTheDfuServiceOnceUntilCancelledOrAborted() {
        List<Integer> actions = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(phone.activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // startUpdate starts DfuService with the device address, the name and the zip path as
        // extras. While that run is active, a second start is refused and starts no service.
        assertTrue(updater.startUpdate(MAC, "Iron20", zip));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Iron20", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(zip, started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertFalse("one update at a time", updater.startUpdate(MAC, "Iron20", zip));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Cancelling sends ACTION_ABORT to the DFU service's broadcast action, and the updater
        // then accepts a new start.
        updater.cancelUpdate();
        phone.idle(50);
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);
        assertTrue(updater.startUpdate(MAC, "Iron20", zip));

        // A PROGRESS_ABORTED report ends the run: 40 silent seconds afterwards produce no timeout,
        // and a new start is accepted.
        library(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_ABORTED);
        seconds(40);
        assertFalse("no timeout after an abort", reports.contains(FirmwareUpdaterState.Timeout));
        assertTrue(updater.startUpdate(MAC, "Iron20", zip));
    }

    @Test
    public void theLibrarysReportsReachTheCallerAndARealRunEndsInAnError() throws Exception {
        assertTrue(updater.startUpdate(MAC, "Iron20", zip));
        // A percentage reports Uploading and sets getProgress. The completed and aborted codes map
        // to Success and Aborted, and an error code reaches onError as text, for example
        // ERROR_FILE_NOT_FOUND as "DFU FILE NOT FOUND".
        library(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals(List.of(FirmwareUpdaterState.Uploading), reports);
        assertEquals(42, updater.getProgress());
        library(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(FirmwareUpdaterState.Success, reports.get(reports.size() - 1));
        library(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_ABORTED);
        assertEquals(FirmwareUpdaterState.Aborted, reports.get(reports.size() - 1));
        library(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_NOT_FOUND);
        assertEquals("DFU FILE NOT FOUND", reports.get(reports.size() - 1));

        // Creating the iron makes the device reachable for the real runs below.
        new IronStub(MAC, "Iron20", new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the updates above ran nowhere
        for (String path : new String[] {zip, zip + ".missing"}) {
            reports.clear();
            assertTrue(updater.startUpdate(MAC, "Iron20", path));
            // Runs the DfuService that was just started and waits up to 20 seconds for the first
            // error string. The zip from DfuExample fails with "DFU CHARACTERISTICS NOT FOUND",
            // and a path to no file fails with "DFU FILE NOT FOUND".
            phone.runStartedServices();
            phone.idleUntil(() -> reports.stream().anyMatch(r -> r instanceof String), 20000);
            assertEquals(path, path == zip ? "DFU CHARACTERISTICS NOT FOUND" : "DFU FILE NOT FOUND",
                    reports.stream().filter(r -> r instanceof String).findFirst().orElse(null));
        }
    }

    @Test
    public void theWatchdogCancelsAnUpdateThatStopsReporting() {
        assertTrue(updater.startUpdate(MAC, "Iron20", zip));
        // A progress report every 10 seconds, up to 60 percent, keeps the watchdog from firing.
        for (int percent = 10; percent <= 60; percent += 10) {
            seconds(10);
            library(DfuBaseService.BROADCAST_PROGRESS, percent);
        }
        assertFalse(reports.contains(FirmwareUpdaterState.Timeout));
        // Forty seconds without a report end in a Timeout state, followed by the error "Firmware
        // update timeout".
        seconds(40);
        assertEquals(List.of(FirmwareUpdaterState.Timeout, "Firmware update timeout"), reports.subList(reports.size() - 2, reports.size()));

        reports.clear();
        // The timed-out run no longer counts as active, so a new start is accepted.
        assertTrue("cancelled", updater.startUpdate(MAC, "Iron20", zip));
        // No report arrives at all after this start; nothing is sent for 19 seconds, and at the
        // 20th second the first check fires the timeout.
        seconds(19);
        assertTrue(reports.isEmpty());
        seconds(1);
        assertEquals("at the first check", List.of(FirmwareUpdaterState.Timeout, "Firmware update timeout"), reports);
    }
}
