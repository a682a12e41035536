/*
 * Tests the print service under Robolectric through onBind and a FrameworkClient helper that sends
 * requests and collects the reply intents. The tests cover which bind actions get a messenger, the
 * one-minute idle stop, and the error replies for requests that name a printer that is never
 * found.
 */
package jp.co.fenrovex.android.print.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanonPrintServiceTest {

    @Test
    public void bindGivesAMessengerOnlyForThePrintServiceAction() {
        CanonPrintService service = Robolectric.buildService(CanonPrintService.class).create().get();
        // An intent with no action and one with another action both get null; only the
        // print-service action returns a binder.
        assertNull(service.onBind(new Intent()));
        assertNull(service.onBind(new Intent("org.androidprinting.intent.ACTION_OTHER")));
        assertNotNull(service.onBind(new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE")));
        // A successful bind also starts the service, as the recorded start intent shows.
        assertEquals(CanonPrintService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void idleServiceStopsItselfAfterAMinute() {
        FrameworkClient client = new FrameworkClient();
        // A message without a request only schedules the idle stop.
        client.send(null);
        // The clock moves in two steps: at 59 seconds the service is still running, and one more
        // second stops it, which pins the delay at one minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(shadowOf(client.service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(client.service).isStoppedBySelf());
    }

    @Test
    public void requestsForAnUnknownPrinterAndResumeGetErrors() {
        FrameworkClient client = new FrameworkClient();
        String address = "127.0.0.250";
        // Resume is answered with a communication error naming its handle, without any printer
        // lookup.
        client.request("ACTION_RESUME_PRINT_JOB", "print-job-handle", "job-r");
        client.request("ACTION_GET_PRINTER_STATUS", "printer-address", address);
        client.request("ACTION_GET_PRINT_OPTIONS", "printer-address", address);
        client.request("ACTION_GET_FINAL_PRINT_SETTINGS", "printer-address", address);
        client.request("ACTION_PRINT", "printer-address", address, "print-job-handle", "job-p",
                "file-list", new String[] {"/nonexistent.jpg"});

        Intent resume = client.await("ACTION_RETURN_PRINT_ERROR", 5000,
                "request-action", FrameworkClient.PREFIX + "ACTION_RESUME_PRINT_JOB");
        assertNotNull(resume);
        assertEquals("communication-error", resume.getStringExtra("print-error"));
        assertEquals("job-r", resume.getStringExtra("print-job-handle"));

        // The printer lookup waits ten seconds per request before giving up.
        assertNotNull(client.await("ACTION_RETURN_PRINT_ERROR", 45000,
                "request-action", FrameworkClient.PREFIX + "ACTION_GET_PRINT_OPTIONS"));
        assertNotNull(client.await("ACTION_RETURN_PRINT_ERROR", 45000,
                "request-action", FrameworkClient.PREFIX + "ACTION_GET_FINAL_PRINT_SETTINGS"));
        // The printer-status error names its request; the print error for an unknown printer
        // carries no request-action.
        assertEquals("communication-error", client.await("ACTION_RETURN_PRINT_ERROR", 45000,
                "request-action", FrameworkClient.PREFIX + "ACTION_GET_PRINTER_STATUS").getStringExtra("print-error"));
        // Pumps twelve more seconds so that the print request's reply arrives after its printer
        // lookup gives up.
        client.pump(12000);
        int communicationErrors = 0;
        for (Intent reply : client.replies) {
            if (!reply.hasExtra("request-action")) {
                assertEquals(FrameworkClient.PREFIX + "ACTION_RETURN_PRINT_ERROR", reply.getAction());
                assertEquals("communication-error", reply.getStringExtra("print-error"));
                communicationErrors++;
            }
        }
        // Exactly one reply lacks request-action, the print error; with one reply each for resume,
        // status, options, final settings and print, there are five in all.
        assertEquals(1, communicationErrors);
        assertEquals(5, client.replies.size());
    }
}
