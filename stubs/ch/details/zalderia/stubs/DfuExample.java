package ch.details.zalderia.stubs;

import com.brirerex.ironlib.FirmwareUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's example of FirmwareUpdater, run against the iron stand-in: it makes a well-formed DFU
 * firmware zip (or takes the path given on the command line), starts the update and prints what
 * the updater reports. The iron stand-in has no bootloader, so the run ends in the DFU library's
 * error.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuExample {
    public static void main(String[] args) {
        System.setProperty("example.zip", String.join(" ", args));
        System.exit(JUnitCore.runClasses(DfuExample.class).wasSuccessful() ? 0 : 1);
    }

    /** A DFU zip: manifest.json naming an application image and its init packet. */
    public static File firmwareZip(File dir) throws IOException {
        File zip = new File(dir, "firmware.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[4096]);
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(new byte[14]);
        }
        return zip;
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        new IronStub("AA:BB:CC:DD:EE:20", "Iron20", new HashMap<>());
        String given = System.getProperty("example.zip", "");
        String zip = given.isEmpty() ? firmwareZip(phone.activity.getCacheDir()).getPath() : given;
        boolean[] ended = new boolean[1];
        FirmwareUpdater updater = new FirmwareUpdater(phone.activity);
        updater.setFirmwareUpdaterListener(new FirmwareUpdater.FirmwareUpdaterListener() {
            public void onStateChanged(FirmwareUpdater.FirmwareUpdaterState state) {
                System.out.println("state: " + state);
            }

            public void onError(String status) {
                System.out.println("error: " + status);
                ended[0] = true;
            }
        });
        updater.onResume();
        System.out.println("started: " + updater.startUpdate("AA:BB:CC:DD:EE:20", "Iron20", zip));
        phone.runStartedServices();
        phone.idleUntil(() -> ended[0], 60000);
        updater.onDestroy();
    }
}
