/*
 * Runs the whole request sequence against every printer discovery finds and prints every reply.
 * run() collects discovery replies for discovery.seconds and keeps each distinct address. For each
 * printer it then sends options and final settings, an optional print followed by job status
 * queries until completion, and a printer status request. Each request goes through request(),
 * which waits for one more reply of the expected action or a print error. collect() pumps the
 * client, and show() prints replies past the shown index, so each reply is printed once, in
 * arrival order.
 */
package jp.co.fenrovex.android.print.plugin.example;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.fenrovex.android.print.plugin.FrameworkClient;

/**
 * Starts the print service under Robolectric and does the print framework's part: binds it, runs
 * discovery, then options, final settings, print, job status and printer status for the printers
 * it finds, and prints every reply intent with its extras. Not part of the test run; start it by
 * name (see README). System properties: printer.address (only that printer), print.files (comma
 * list of files to print), discovery.seconds (how long to collect printers, default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintFrameworkExample {
    private FrameworkClient client;
    /**
     * Index of the next reply that show() will print. It only grows, so replies are printed once.
     */
    private int shown = 0;

    @Test
    public void run() {
        client = new FrameworkClient();
        String only = System.getProperty("printer.address", "");
        String files = System.getProperty("print.files", "");
        // discovery.seconds must parse as an int. For example, 5 gives 5000 ms.
        long discoverMs = 1000L * Integer.parseInt(System.getProperty("discovery.seconds", "20"));

        client.request("ACTION_START_DEVICE_DISCOVERY");
        collect(discoverMs);
        List<String> printers = new ArrayList<>();
        // A copy is iterated so that the list can grow during the loop without disturbing it.
        for (Intent reply : new ArrayList<>(client.replies)) {
            String address = reply.getStringExtra("device.discovery.device_address");
            // contains keeps each address once. An empty printer.address accepts every address.
            if (address != null && !printers.contains(address) && (only.isEmpty() || only.equals(address))) {
                printers.add(address);
            }
        }
        client.request("ACTION_REGISTER_STATUS_RECEIVER");
        int job = 0;
        for (String address : printers) {
            request("ACTION_RETURN_PRINT_CAPABILITIES", "ACTION_GET_PRINT_OPTIONS", "printer-address", address);
            request("ACTION_RETURN_FINAL_PARAMS", "ACTION_GET_FINAL_PRINT_SETTINGS", "printer-address", address);
            if (!files.isEmpty()) {
                String handle = "example-job-" + (++job);
                if (!request("ACTION_RETURN_PRINT_STARTED", "ACTION_PRINT", "printer-address", address,
                        "print-job-handle", handle, "file-list", files.split(","))) {
                    continue;
                }
                request("ACTION_RETURN_GET_JOB_STATUS", "ACTION_GET_JOB_STATUS", "print-job-handle", handle);
                request("ACTION_RETURN_GET_ALL_JOBS_STATUS", "ACTION_GET_ALL_JOBS_STATUS");
                // There is no time limit here. A job that never reports completion keeps this loop
                // running.
                while (!completed(handle)) {
                    collect(500);
                }
            }
            request("ACTION_RETURN_GET_PRINTER_STATUS", "ACTION_GET_PRINTER_STATUS", "printer-address", address);
        }
        collect(2000);
        System.out.println("printers: " + printers);
    }

    /**
     * Sends a request and waits up to a minute for one more reply of the given action or an error;
     * true when the given action came.
     */
    private boolean request(String replyAction, String action, Object... extras) {
        // Counts are taken before sending, so only a new reply ends the wait. For example, with
        // one earlier capabilities reply and no errors, before is 1, and the loop stops as soon as
        // either count rises.
        int replied = count(replyAction);
        int before = replied + count("ACTION_RETURN_PRINT_ERROR");
        client.request(action, extras);
        long end = System.currentTimeMillis() + 60000;
        while (count(replyAction) + count("ACTION_RETURN_PRINT_ERROR") == before
                && System.currentTimeMillis() < end) {
            collect(100);
        }
        // An error reply, or the minute running out, gives false.
        return count(replyAction) > replied;
    }

    private int count(String actionSuffix) {
        int n = 0;
        for (Intent reply : new ArrayList<>(client.replies)) {
            if (reply.getAction().endsWith(actionSuffix)) {
                n++;
            }
        }
        return n;
    }

    private boolean completed(String handle) {
        for (Intent reply : new ArrayList<>(client.replies)) {
            if (handle.equals(reply.getStringExtra("print-job-handle"))
                    && "print-job-complete".equals(reply.getStringExtra("print-job-status"))) {
                return true;
            }
        }
        return false;
    }

    private void collect(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            client.pump(100);
            show();
        }
    }

    private void show() {
        for (; shown < client.replies.size(); shown++) {
            Intent reply = client.replies.get(shown);
            StringBuilder line = new StringBuilder(reply.getAction());
            Bundle extras = reply.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    line.append("\n    ").append(key).append(" = ")
                            .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
                }
            }
            System.out.println(line);
        }
    }
}
