/*
 * Checks the service's IJ printer path end to end. Before each test, IjPrinterStandIn is started
 * with three printer specs and writes the pages it receives into a temporary folder. A
 * FrameworkClient then binds the service and starts discovery. Each test sends requests and awaits
 * the matching reply intents, using resolved() and completion() to find them by action and extra.
 * Because await looks at every reply received so far, a test that reuses an action must clear
 * client.replies first, or it gets the earlier match.
 */
package jp.co.fenrovex.android.print.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IjPrinterStandIn;

/** Every service job on IJ printers, served by the stand-in printer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class IjPrinterTest {
    /**
     * The assertions below expect FIRST to be served as the IJ-100 spec and SECOND as IJ-200.
     */
    private static final String FIRST = "127.0.0.2";
    private static final String SECOND = "127.0.0.3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IjPrinterStandIn standIn;
    private File pages;
    private FrameworkClient client;

    @Before
    public void start() throws Exception {
        pages = tmp.newFolder("pages");
        // The first slash field reappears in the device name, and the second in the hostname.
        // Options for IJ-100 report only A4 and letter from its size list. The IJ-PNG spec is the
        // printer the discovery test expects never to be reported.
        standIn = new IjPrinterStandIn(pages,
                "IJ-100/00:1A:2B:3C:4D:01/iso_a4_210x297mm,na_letter_8.5x11in,custom_9x9/plain,photo,unknown_paper",
                "IJ-200/00:1A:2B:3C:4D:02/na_index-4x6_4x6in/photo",
                "IJ-PNG/00:1A:2B:3C:4D:03/iso_a4_210x297mm/plain/PNG");
        client = new FrameworkClient();
        // Discovery is started once here for every test, so resolved() can wait for any printer
        // without asking again.
        client.request("ACTION_START_DEVICE_DISCOVERY");
    }

    @After
    public void stop() {
        standIn.close();
    }

    private Intent resolved(String address) {
        // Matching on the address makes the order in which printers are found irrelevant.
        return client.await("ACTION_RETURN_DEVICE_RESOLVED", 20000, "device.discovery.device_address", address);
    }

    private File jpeg(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable for each size. The first two bytes are
        // set to FF D8, the JPEG start-of-image marker. The random rest lets the byte comparisons
        // prove that pages pass through unchanged.
        new Random(size).nextBytes(data);
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xD8;
        File file = tmp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    private Intent completion() {
        // Only the final status of a job matches here. Progress statuses carry other
        // print-job-status values.
        return client.await("ACTION_RETURN_PRINT_JOB_STATUS", 120000, "print-job-status", "print-job-complete");
    }

    @Test
    public void discoveryReportsEachPrinterThatTakesJpeg() {
        Intent first = resolved(FIRST);
        assertNotNull(first);
        assertEquals("Canon IJ Printer IJ-100", first.getStringExtra("device.discovery.device_name"));
        assertEquals("Canon_IJ_Printer_IJ-100_00:1A:2B:3C:4D:01",
                first.getStringExtra("device.discovery.device_hostname"));
        assertNotNull(resolved(SECOND));
        // The third printer's capability reply lacks JPEG, so it is never reported.
        client.pump(8000);
        // This is checked after an 8 s pump, so a null means the printer was left out, not that it
        // was slow. await then spends its own 20 s before returning null.
        assertNull(resolved("127.0.0.4"));
    }

    @Test
    public void optionsAndFinalSettingsFollowThePrinter() {
        assertNotNull(resolved(FIRST));
        client.request("ACTION_GET_PRINT_OPTIONS", "printer-address", FIRST);
        Intent options = client.await("ACTION_RETURN_PRINT_CAPABILITIES", 20000);
        // custom_9x9 is absent from the reported sizes even though IJ-100's spec lists it.
        assertEquals(Arrays.asList("iso_a4_210x297mm", "na_letter_8.5x11in"),
                options.getStringArrayListExtra("media-size-name"));
        assertEquals("IJ-100", options.getStringExtra("printer-make-model"));
        assertTrue(options.getBooleanExtra("full-bleed-supported", false));

        client.request("ACTION_GET_FINAL_PRINT_SETTINGS", "printer-address", FIRST,
                "media-size-name", "na_letter_8.5x11in");
        Intent settings = client.await("ACTION_RETURN_FINAL_PARAMS", 20000);
        // Letter at 8.5 by 11 inches gives 2550 by 3300 pixels. That is 300 pixels per inch on
        // each side, with nothing taken off for margins.
        assertEquals(8.5F, settings.getFloatExtra("page-width", 0), 0.001);
        assertEquals(11F, settings.getFloatExtra("page-height", 0), 0.001);
        assertEquals(2550, settings.getIntExtra("printable-pixel-width", 0));
        assertEquals(3300, settings.getIntExtra("printable-pixel-height", 0));
    }

    @Test
    public void printSendsEveryPageAndReportsJobStatus() throws Exception {
        File a = jpeg("a.jpg", 10000);
        File b = jpeg("b.jpg", 5000);
        assertNotNull(resolved(SECOND));
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", SECOND, "print-job-handle", "ij-1",
                "file-list", new String[] {a.getPath(), b.getPath()});
        assertNotNull(client.await("ACTION_RETURN_PRINT_STARTED", 20000, "print-job-handle", "ij-1"));

        client.request("ACTION_GET_JOB_STATUS", "print-job-handle", "ij-1");
        Intent job = client.await("ACTION_RETURN_GET_JOB_STATUS", 5000);
        assertEquals("ij-1", job.getStringExtra("print-job-handle"));
        client.request("ACTION_GET_ALL_JOBS_STATUS");
        // The extra is an array of Bundles, one per known job. Only ij-1 has been sent, so the
        // length is 1.
        Object[] all = (Object[]) client.await("ACTION_RETURN_GET_ALL_JOBS_STATUS", 5000)
                .getExtras().get("print-jobs-status");
        assertEquals(1, all.length);
        assertEquals("ij-1", ((Bundle) all[0]).getString("print-job-handle"));

        // Once the complete status has been found, every earlier status of the job is already in
        // replies, because replies keep arrival order.
        assertEquals("job-success", completion().getStringExtra("print-job-done-result"));
        List<Integer> pagesStarted = new ArrayList<>();
        boolean queued = false;
        // Only statuses that carry current-page count as page starts. [1, 2] shows each page
        // started once and in order, each with a total of 2.
        for (Intent status : client.replies) {
            if (status.getAction().endsWith("ACTION_RETURN_PRINT_JOB_STATUS")) {
                assertEquals("ij-1", status.getStringExtra("print-job-handle"));
                queued |= "print-job-queued".equals(status.getStringExtra("print-job-status"));
                if (status.hasExtra("current-page")) {
                    pagesStarted.add(status.getIntExtra("current-page", 0));
                    assertEquals(2, status.getIntExtra("total-pages", 0));
                }
            }
        }
        assertTrue(queued);
        assertEquals(Arrays.asList(1, 2), pagesStarted);
        // Pages land in the pages folder as model-number.jpg. IJ-200-1.jpg is therefore the first
        // file sent to SECOND.
        assertArrayEquals(Files.readAllBytes(a.toPath()),
                Files.readAllBytes(new File(pages, "IJ-200-1.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()),
                Files.readAllBytes(new File(pages, "IJ-200-2.jpg").toPath()));
    }

    @Test
    public void cancelEndsTheRunningJobCancelled() throws Exception {
        File a = jpeg("a.jpg", 3000);
        assertNotNull(resolved(FIRST));
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", FIRST, "print-job-handle", "ij-c",
                "file-list", new String[] {a.getPath(), a.getPath(), a.getPath()});
        assertNotNull(client.await("ACTION_RETURN_PRINT_STARTED", 20000));
        assertNotNull(client.await("ACTION_RETURN_PRINT_JOB_STATUS", 20000, "current-page", 1));

        client.request("ACTION_CANCEL_PRINT_JOB", "print-job-handle", "ij-c");
        assertNotNull(client.await("ACTION_RETURN_CANCEL_JOB", 5000));
        // The cancelled job still ends with a complete status, with its result set to
        // job-cancelled.
        assertEquals("job-cancelled", completion().getStringExtra("print-job-done-result"));

        client.request("ACTION_CANCEL_ALL_PRINT_JOBS");
        assertNotNull(client.await("ACTION_RETURN_CANCEL_ALL_JOBS", 5000));
        // Neither a cancelled job's handle nor an unknown one can be cancelled again.
        client.request("ACTION_CANCEL_PRINT_JOB", "print-job-handle", "ij-c");
        // A repeated cancel is answered with a print error rather than a cancel reply.
        assertEquals("communication-error",
                client.await("ACTION_RETURN_PRINT_ERROR", 5000).getStringExtra("print-error"));
    }

    @Test
    public void printerStatusOfAServedPrinterIsIdle() {
        assertNotNull(resolved(FIRST));
        client.request("ACTION_GET_PRINTER_STATUS", "printer-address", FIRST);
        Intent status = client.await("ACTION_RETURN_GET_PRINTER_STATUS", 30000);
        assertEquals("print-state-idle", status.getStringExtra("printer-status"));
        assertEquals(FIRST, status.getStringExtra("printer-address"));
    }

    @Test
    public void printWithoutFilesOrToAPrinterThatStopsAnsweringFails() throws Exception {
        assertNotNull(resolved(SECOND));
        // There is no file-list extra, so the service must answer with a communication error tied
        // to this handle.
        client.request("ACTION_PRINT", "printer-address", SECOND, "print-job-handle", "ij-none");
        Intent error = client.await("ACTION_RETURN_PRINT_ERROR", 20000, "print-job-handle", "ij-none");
        assertEquals("communication-error", error.getStringExtra("print-error"));

        File a = jpeg("a.jpg", 3000);
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        client.request("ACTION_PRINT", "printer-address", SECOND, "print-job-handle", "ij-lost",
                "file-list", new String[] {a.getPath(), a.getPath()});
        assertNotNull(client.await("ACTION_RETURN_PRINT_JOB_STATUS", 20000, "current-page", 1));
        // Closing the printer after page 1 cuts off page 2. The test only requires that the result
        // is not job-success, whichever failure is reported.
        standIn.close();
        assertNotEquals("job-success", completion().getStringExtra("print-job-done-result"));

        // Nor is a print that no search finds the printer for.
        synchronized (client.replies) {
            // Cleared under the same lock that pump and await take. Without this, completion()
            // would return the ij-lost completion already received.
            client.replies.clear();
        }
        // The printer is closed by now, so this job has no printer at SECOND to reach.
        client.request("ACTION_PRINT", "printer-address", SECOND, "print-job-handle", "ij-gone",
                "file-list", new String[] {a.getPath()});
        assertNotEquals("job-success", completion().getStringExtra("print-job-done-result"));
    }
}
