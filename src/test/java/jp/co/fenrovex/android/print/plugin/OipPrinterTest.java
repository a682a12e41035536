/*
 * Exercises the service's OIP printer path against the libmprint devices named in the class
 * comment. Each test gets a fresh FrameworkClient, and @Before waits until both DUPLEX and SIMPLEX
 * are resolved, so every test starts with both printers known. Most tests go through request
 * intents and await. The last test calls Printer.Print and Cancel directly, on threads of its own,
 * to hold two jobs on one printer at once. Printed pages are read back from the directory named by
 * the MPRINT_OUTPUT environment variable.
 */
package jp.co.fenrovex.android.print.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every service job on OIP printers, driven through the libmprint stand-in and the devices it
 * lists (stubs/mprint/devices.txt): 127.0.1.1 is a duplex color family, 127.0.1.2 a simplex mono
 * one whose status code is 6.
 */
@RunWith(RobolectricTestRunner.class)
public class OipPrinterTest {
    static final String DUPLEX = "127.0.1.1";
    static final String SIMPLEX = "127.0.1.2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FrameworkClient client;

    /** A real image file of the given format ("jpg" or "png"). */
    public static File image(TemporaryFolder tmp, String name, String format, int width, int height) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises across x and green down y, with blue fixed. For example, pixel (60,
                // 40) of a 120x80 image gets red 127 and green 127, because 60*255/120 and
                // 40*255/80 both round down to 127.
                picture.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
            }
        }
        File file = tmp.newFile(name);
        // If no writer exists for the format, ImageIO.write returns false and the file is left
        // empty.
        ImageIO.write(picture, format, file);
        return file;
    }

    @Before
    public void discover() {
        client = new FrameworkClient();
        client.request("ACTION_START_DEVICE_DISCOVERY");
        // Because these replies are already in replies, a later await for them returns at once,
        // even with timeout 0 as discoveryReportsBothDevices uses.
        assertNotNull(client.await("ACTION_RETURN_DEVICE_RESOLVED", 20000, "device.discovery.device_address", DUPLEX));
        assertNotNull(client.await("ACTION_RETURN_DEVICE_RESOLVED", 20000, "device.discovery.device_address", SIMPLEX));
    }

    /** Asks for the options first, as the print framework does before it prints. */
    private void options(String address) {
        client.request("ACTION_GET_PRINT_OPTIONS", "printer-address", address);
        assertNotNull(client.await("ACTION_RETURN_PRINT_CAPABILITIES", 20000));
    }

    private File[] outputPages() {
        // listFiles returns null when the directory is missing, and Arrays.sort rejects null. That
        // is why the print test creates the directory first.
        File[] pages = new File(System.getenv("MPRINT_OUTPUT")).listFiles();
        // Sorting by path gives the stable order that the print test compares against the files in
        // the order they were sent.
        Arrays.sort(pages);
        return pages;
    }

    private Intent completion() {
        return client.await("ACTION_RETURN_PRINT_JOB_STATUS", 60000, "print-job-status", "print-job-complete");
    }

    @Test
    public void discoveryReportsBothDevices() {
        // A timeout of 0 relies on @Before having already collected this reply.
        Intent duplex = client.await("ACTION_RETURN_DEVICE_RESOLVED", 0, "device.discovery.device_address", DUPLEX);
        assertEquals("OIP-500", duplex.getStringExtra("device.discovery.device_name"));
        assertEquals("Canon_OIP_Printer_OIP-500_00:AA:BB:CC:01:01",
                duplex.getStringExtra("device.discovery.device_hostname"));
    }

    @Test
    public void optionsComeFromTheFamilyAndFinalSettingsFromThePaper() {
        client.request("ACTION_GET_PRINT_OPTIONS", "printer-address", DUPLEX);
        // Filtering on make-model picks this printer's capabilities reply out of any others
        // received.
        Intent duplex = client.await("ACTION_RETURN_PRINT_CAPABILITIES", 20000, "printer-make-model", "OIP-500");
        assertEquals(Arrays.asList("iso_a4_210x297mm", "na_letter_8.5x11in", "na_legal_8.5x14in"),
                duplex.getStringArrayListExtra("media-size-name"));
        assertEquals(Arrays.asList("one-sided", "two-sided-long-edge"), duplex.getStringArrayListExtra("sides"));
        assertEquals(Arrays.asList("monochrome", "color"), duplex.getStringArrayListExtra("print-color-mode"));

        client.request("ACTION_GET_PRINT_OPTIONS", "printer-address", SIMPLEX);
        // Without this filter, await would return DUPLEX's reply, which is still first in replies.
        Intent simplex = client.await("ACTION_RETURN_PRINT_CAPABILITIES", 20000, "printer-make-model", "OIP-300");
        assertEquals(Arrays.asList("na_letter_8.5x11in"), simplex.getStringArrayListExtra("media-size-name"));
        assertEquals(Arrays.asList("one-sided"), simplex.getStringArrayListExtra("sides"));
        assertEquals(Arrays.asList("monochrome"), simplex.getStringArrayListExtra("print-color-mode"));

        client.request("ACTION_GET_FINAL_PRINT_SETTINGS", "printer-address", DUPLEX,
                "media-size-name", "iso_a4_210x297mm", "orientation-requested", "landscape");
        Intent a4 = client.await("ACTION_RETURN_FINAL_PARAMS", 20000);
        // Landscape swaps A4's sides, giving 11.6 by 8.2 inches. At 300 dpi that is 3480 by 2460
        // pixels.
        assertEquals(11.6F, a4.getFloatExtra("page-width", 0), 0.001);
        assertEquals(8.2F, a4.getFloatExtra("page-height", 0), 0.001);
        assertEquals(3480, a4.getIntExtra("printable-pixel-width", 0));
        assertEquals(2460, a4.getIntExtra("printable-pixel-height", 0));
        assertEquals(300, a4.getIntExtra("print-resolution", 0));
    }

    @Test
    public void printCopiesEveryPageAndReportsProgress() throws Exception {
        File a = image(tmp, "a.jpg", "jpg", 120, 80);
        File b = image(tmp, "b.png", "png", 60, 90);
        // mkdirs makes sure listFiles has a directory to read. The old pages are then deleted so
        // only this job's two files are counted.
        new File(System.getenv("MPRINT_OUTPUT")).mkdirs();
        for (File old : outputPages()) {
            old.delete();
        }
        options(DUPLEX);
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", DUPLEX, "print-job-handle", "oip-1",
                "media-size-name", "iso_a4_210x297mm", "file-list", new String[] {a.getPath(), b.getPath()});
        assertNotNull(client.await("ACTION_RETURN_PRINT_STARTED", 20000, "print-job-handle", "oip-1"));
        assertEquals("job-success", completion().getStringExtra("print-job-done-result"));

        List<Integer> pages = new ArrayList<>();
        for (Intent status : client.replies) {
            // Only page-start statuses carry current-page. [1, 2] with a total of 2 shows each
            // page started once and in order.
            if (status.hasExtra("current-page")) {
                pages.add(status.getIntExtra("current-page", 0));
                assertEquals(2, status.getIntExtra("total-pages", 0));
            }
        }
        assertEquals(Arrays.asList(1, 2), pages);
        File[] printed = outputPages();
        assertEquals(2, printed.length);
        // Byte equality shows that each file, whether JPEG or PNG, reached the output unconverted.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(printed[0].toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(printed[1].toPath()));
    }

    @Test
    public void cancelDuringAJobEndsItCancelled() throws Exception {
        File a = image(tmp, "a.jpg", "jpg", 40, 40);
        options(DUPLEX);
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", DUPLEX, "print-job-handle", "oip-c",
                "file-list", new String[] {a.getPath(), a.getPath(), a.getPath()});
        // The cancel goes in only after page 1 has started, so it lands during the run.
        assertNotNull(client.await("ACTION_RETURN_PRINT_JOB_STATUS", 20000, "current-page", 1));
        client.request("ACTION_CANCEL_PRINT_JOB", "print-job-handle", "oip-c");
        assertNotNull(client.await("ACTION_RETURN_CANCEL_JOB", 5000));
        assertEquals("job-cancelled", completion().getStringExtra("print-job-done-result"));
        // getIntExtra returns 0 for replies without current-page, so this loop only bounds page
        // numbers: page 3 never started.
        for (Intent status : client.replies) {
            assertTrue(status.getIntExtra("current-page", 0) < 3);
        }
    }

    @Test
    public void anUnregisteredReceiverGetsNoJobStatus() throws Exception {
        File a = image(tmp, "a.jpg", "jpg", 40, 40);
        options(DUPLEX);
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.pump(500);
        client.request("ACTION_UNREGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", DUPLEX, "print-job-handle", "oip-u",
                "file-list", new String[] {a.getPath()});
        assertNotNull(client.await("ACTION_RETURN_PRINT_STARTED", 20000, "print-job-handle", "oip-u"));
        // The one-page job is over within seconds; by then no job status has been sent.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            // The loop pumps for 4 s instead of awaiting, so any job status sent in that time
            // would be collected and caught below.
            client.pump(100);
        }
        client.request("ACTION_GET_ALL_JOBS_STATUS");
        Object[] jobs = (Object[]) client.await("ACTION_RETURN_GET_ALL_JOBS_STATUS", 5000)
                .getExtras().get("print-jobs-status");
        // The finished one-page job is no longer listed.
        assertEquals(0, jobs.length);
        // A timeout of 0 checks only replies already pumped, and none of them may be a job status.
        assertNull(client.await("ACTION_RETURN_PRINT_JOB_STATUS", 0));
    }

    @Test
    public void printerStatusMapsTheDeviceStatus() {
        client.request("ACTION_GET_PRINTER_STATUS", "printer-address", DUPLEX);
        assertEquals("print-state-idle", client.await("ACTION_RETURN_GET_PRINTER_STATUS", 20000,
                "printer-address", DUPLEX).getStringExtra("printer-status"));
        client.request("ACTION_GET_PRINTER_STATUS", "printer-address", SIMPLEX);
        // SIMPLEX's device status 6 must map to print-state-blocked.
        assertEquals("print-state-blocked", client.await("ACTION_RETURN_GET_PRINTER_STATUS", 20000,
                "printer-address", SIMPLEX).getStringExtra("printer-status"));
        // Monitoring answers once, naming the status request as its request.
        client.request("ACTION_START_MONITORING_PRINTER_STATUS", "printer-address", DUPLEX);
        // The monitoring reply is matched by its request-action extra, which names the status
        // request rather than the monitoring action.
        assertNotNull(client.await("ACTION_RETURN_GET_PRINTER_STATUS", 20000, "request-action",
                FrameworkClient.PREFIX + "ACTION_GET_PRINTER_STATUS"));
        // A request without an address matches no printer, after the ten-second lookup.
        client.request("ACTION_GET_PRINTER_STATUS");
        // Filtering on request-action keeps any other print error from matching. The 20 s timeout
        // covers the ten-second lookup.
        assertEquals("communication-error", client.await("ACTION_RETURN_PRINT_ERROR", 20000, "request-action",
                FrameworkClient.PREFIX + "ACTION_GET_PRINTER_STATUS").getStringExtra("print-error"));
    }

    @Test
    public void requestsWithoutAReplyMessengerAreStillCarriedOut() throws Exception {
        File a = image(tmp, "a.jpg", "jpg", 40, 40);
        options(DUPLEX);
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        // None of these three requests has a messenger to answer on. The job's completion, which
        // goes to the receiver registered above, is the sign that the print still ran.
        client.requestWithoutReplyTo("ACTION_PRINT", "printer-address", DUPLEX, "print-job-handle", "oip-n",
                "file-list", new String[] {a.getPath()});
        client.requestWithoutReplyTo("ACTION_GET_JOB_STATUS", "print-job-handle", "oip-n");
        // A cancel for an unknown handle must leave oip-n alone, since the test then expects
        // job-success.
        client.requestWithoutReplyTo("ACTION_CANCEL_PRINT_JOB", "print-job-handle", "oip-unknown");
        assertEquals("job-success", completion().getStringExtra("print-job-done-result"));
        client.request("ACTION_GET_ALL_JOBS_STATUS");
        // A later request with a reply messenger still gets its answer.
        assertNotNull(client.await("ACTION_RETURN_GET_ALL_JOBS_STATUS", 5000));
    }

    /** Runs Print on its own thread, as a print job does, and keeps the result in results[index]. */
    private Thread print(Printer printer, LinkedBlockingQueue<Bundle> statuses, String handle,
            PrintResult[] results, int index, File... files) {
        Bundle params = new Bundle();
        params.putString("print-job-handle", handle);
        params.putString("printer-address", DUPLEX);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        params.putStringArray("file-list", paths);
        // Print returns only when its job ends, so each call runs on its own thread. statuses::add
        // passes each status Bundle to the queue. The result is stored in results[index], to be
        // read after join.
        Thread thread = new Thread(() -> results[index] =
                printer.Print(statuses::add, client.service.getBaseContext(), params));
        thread.start();
        return thread;
    }

    private static void awaitStatus(LinkedBlockingQueue<Bundle> statuses, String key, Object value)
            throws InterruptedException {
        // poll waits up to 20 s for each status and skips non-matching ones. 20 s with no status
        // at all fails the test.
        for (Bundle status; (status = statuses.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (value.equals(status.get(key))) {
                return;
            }
        }
        throw new AssertionError("no status with " + key + " = " + value);
    }

    @Test
    public void aJobCancelledWhileWaitingLeavesTheRunningJobAlone() throws Exception {
        File a = image(tmp, "a.jpg", "jpg", 40, 40);
        options(DUPLEX);
        // Both jobs go to this one Printer, so the second waits behind the first.
        Printer printer = client.service.printManager.findPrinter(DUPLEX);
        PrintResult[] results = new PrintResult[2];
        LinkedBlockingQueue<Bundle> running = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Bundle> waiting = new LinkedBlockingQueue<>();
        Thread first = print(printer, running, "oip-run", results, 0, a, a, a, a);
        awaitStatus(running, "current-page", 1);
        Thread second = print(printer, waiting, "oip-wait", results, 1, a);
        // The second job reports device-busy while oip-run holds the printer, so the cancel below
        // hits a waiting job.
        awaitStatus(waiting, "print-job-blocked-info", "device-busy");

        printer.Cancel("oip-wait");
        // join with a timeout does not fail by itself. A job still running leaves results[1] null,
        // which fails the assert.
        second.join(10000);
        assertEquals(PrintResult.Canceled, results[1]);
        first.join(30000);
        assertEquals(PrintResult.Succeeded, results[0]);
        // With the queue empty, a late cancel has nothing to stop.
        printer.Cancel("oip-run");
    }
}
