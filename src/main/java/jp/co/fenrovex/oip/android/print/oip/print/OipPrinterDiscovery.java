/*
 * Finds printers on the network through two native searches and reports each one to the caller's
 * callback as an Intent plus a printer object. A static lock lets only one search run at a time
 * across all instances. A caller that cannot take the lock either waits for the running search, by
 * polling a static volatile flag, and then replays this instance's cached devices, or replays that
 * cache at once when no search is flagged. Every report is an intent with the same action, whose
 * extras carry the model name, the IP address and a hostname built from the model name and MAC
 * address.
 */
package jp.co.fenrovex.oip.android.print.oip.print;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.fenrovex.android.print.plugin.PrinterResultCallback;
import jp.co.fenrovex.android.print.plugin.PrinterSearcher;
import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;

/**
 * A class that discovers OIP devices.
 *
 */
public class OipPrinterDiscovery implements PrinterSearcher {
    /** Object for the lock. */
    private static Object lockObject = null;
    /** Lock for the detection. */
    protected static Lock discoveryLock = null;
    /** Flag of the detection. */
    protected static volatile boolean discovering = false;
    /** cached detection. */
    private final ArrayList<OpalDevice> foundDevices = new ArrayList<>();

    /**
     * Constructor.
     */
    public OipPrinterDiscovery() {
        // The lock is static and created on first construction, so every instance shares one lock
        // and one flag. The device cache is per instance, though.
        if (lockObject == null) {
            lockObject = new Object();
            OipPrinterDiscovery.discoveryLock = new ReentrantLock();
        }
    }

    /**
     * Discover OIP printers and report them to the callback.
     */
    @Override
    public void searchPrinters(PrinterResultCallback callback, Context context) {
        // A null callback or context returns silently, without logging and without touching the
        // lock.
        if (callback == null || context == null) {
            return;
        }

        Log.d("CanonOIPPrinterDiscovery", "OIP Discover() started.");

        // tryLock does not block, so a second caller goes straight to the cache branches. Because
        // the lock is reentrant, a callback that calls searchPrinters again on the same thread
        // takes the lock again and runs a nested search.
        if (OipPrinterDiscovery.discoveryLock.tryLock()) {
            OipPrinterDiscovery.discovering = true;
            try {
                OpalDevice[] devices = null;
                // Runs three passes (i = 0, 1, 2), each a directed search followed by a limited
                // search.
                for (int i = 0; i <= 2; ++i) {
                    Log.d("CanonOIPPrinterDiscovery", "jni Discover started.");
                    devices = FindDeviceThread.OIPNewFindDevice_directed();
                    Log.d("CanonOIPPrinterDiscovery", "jni Discover ended.");

                    // Cleared after the directed search returns and before anything is reported.
                    // The cache therefore keeps only the devices from the final pass.
                    foundDevices.clear();

                    // A null result reports nothing here; the limited search and the remaining passes
                    // still run.
                    if (devices == null) {
                        Log.i("CanonOIPPrinterDiscovery", "no OIP Device found. ");
                        // An empty array turns the report loop below into a no-op.
                        devices = new OpalDevice[0];
                    }
                    for (OpalDevice opalDevice : devices) {

                        CanonOIPPrinter printer = new CanonOIPPrinter(opalDevice);

                        // Built as the fixed prefix, then the model name, an underscore and the
                        // MAC address; model "M1" with MAC "AB12" ends in "M1_AB12".
                        final String deviceHostname
                        = "Canon_OIP_Printer_" + opalDevice.getModelName()
                        + "_" + opalDevice.getMacAddress();

                        Log.d("CanonOIPPrinterDiscovery", "foundDevice(): detected: "
                              + opalDevice.getModelName());

                        // The model name fills both the device name and the bonjour name, and the
                        // hostname fills the hostname, bonjour domain and service name extras.
                        Intent deviceIntent = new Intent(
                                        "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
                        deviceIntent.putExtra("package-name", context.getPackageName());
                        deviceIntent.putExtra("device.discovery.device_name", opalDevice.getModelName());
                        deviceIntent.putExtra("device.discovery.device_address", opalDevice.getIpAddress());
                        deviceIntent.putExtra("device.discovery.device_hostname", deviceHostname);
                        deviceIntent.putExtra("device.discovery.device_bonjour_name", opalDevice.getModelName());
                        deviceIntent.putExtra("device.discovery.device_bonjour_domain_name", deviceHostname);
                        deviceIntent.putExtra("device.discovery.service_name", deviceHostname);

                        // Directed results are cached unconditionally, so a device returned twice
                        // in one directed result is cached twice.
                        foundDevices.add(opalDevice);
                        callback.onResult(deviceIntent, printer);
                    }

                    // On a null limited result, continue starts the next pass; on the third pass
                    // it ends the loop.
                    devices = FindDeviceThread.OIPNewFindDevice_limited();
                    Log.d("CanonOIPPrinterDiscovery", "jni Discover ended.");
                    if (devices == null) {
                        Log.i("CanonOIPPrinterDiscovery", "no OIP Device found. ");
                        continue;
                    }
                    for (OpalDevice opalDevice : devices) {

                        CanonOIPPrinter printer = new CanonOIPPrinter(opalDevice);

                        final String deviceHostname
                            = "Canon_OIP_Printer_" + opalDevice.getModelName()
                            + "_" + opalDevice.getMacAddress();

                        Log.d("CanonOIPPrinterDiscovery", "foundDevice(): detected: "
                                  + opalDevice.getModelName());

                        Intent deviceIntent = new Intent(
                                        "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
                        deviceIntent.putExtra("package-name", context.getPackageName());
                        deviceIntent.putExtra("device.discovery.device_name", opalDevice.getModelName());
                        deviceIntent.putExtra("device.discovery.device_address", opalDevice.getIpAddress());
                        deviceIntent.putExtra("device.discovery.device_hostname", deviceHostname);
                        deviceIntent.putExtra("device.discovery.device_bonjour_name", opalDevice.getModelName());
                        deviceIntent.putExtra("device.discovery.device_bonjour_domain_name", deviceHostname);
                        deviceIntent.putExtra("device.discovery.service_name", deviceHostname);

                        // Skip devices already found by the directed search.
                        if (foundDevices.indexOf(opalDevice) < 0) {
                            foundDevices.add(opalDevice);
                        }
                        callback.onResult(deviceIntent, printer);
                    }
                }
            } finally {
                // Runs on every exit, including exceptions thrown by the callback. The flag is
                // cleared before unlocking, so it never clears the flag of the next discovery.
                OipPrinterDiscovery.discovering = false;
                OipPrinterDiscovery.discoveryLock.unlock();
                Log.i("CanonOIPPrinterDiscovery", "unlocked");
            }

        } else {

            // The else branch is reached only while another thread holds the lock. If the flag is
            // already false at this point, the cache is replayed without waiting.
            if (discovering) {
                // Wait for the running discovery; give up on timeout.
                int i = 0;
                // Polls every 300 ms. It returns at the check after the 61st sleep (i = 60), so
                // the wait lasts at most about 18.3 s. It exits early once the flag clears.
                do {
                    try {
                           Thread.sleep(300);
                    } catch (InterruptedException ie) {
                           // An interrupt ends the wait, and the thread keeps its interrupt status.
                           Thread.currentThread().interrupt();
                           return;
                    }

                    if (i >= 60) {
                        return;
                    }
                    ++i;
                } while (discovering);

                 // The cache replayed here belongs to this instance. If the running search was
                 // started through another instance, these devices come from this instance's own
                 // earlier search, or there are none.
                 if (foundDevices == null || foundDevices.size() == 0) {
                    return;
                 }

                // The replay rebuilds the same intent for each cached device and creates a new
                // printer object each time.
                for (OpalDevice opalDevice : foundDevices) {
                    final String deviceHostname =
                            "Canon_OIP_Printer_" + opalDevice.getModelName()
                            + "_" + opalDevice.getMacAddress();

                     Intent deviceIntent = new Intent(
                            "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
                     deviceIntent.putExtra("package-name", context.getPackageName());
                     deviceIntent.putExtra("device.discovery.device_name", opalDevice.getModelName());
                     deviceIntent.putExtra("device.discovery.device_address", opalDevice.getIpAddress());
                     deviceIntent.putExtra("device.discovery.device_hostname", deviceHostname);
                     deviceIntent.putExtra("device.discovery.device_bonjour_name", opalDevice.getModelName());
                     deviceIntent.putExtra("device.discovery.device_bonjour_domain_name", deviceHostname);
                     deviceIntent.putExtra("device.discovery.service_name", deviceHostname);

                     CanonOIPPrinter printer = new CanonOIPPrinter(opalDevice);
                     callback.onResult(deviceIntent, printer);
                 }
                // This return skips the closing log line below, as do the empty-cache returns.
                return;
            } else {
                // This path needs no waiting because no search is flagged, so whatever this
                // instance last cached is reported immediately.
                if (foundDevices == null || foundDevices.size() == 0) {
                    Log.d("CanonOIPPrinterDiscovery", "mFoundDevices == null");
                    return;
                } else if (foundDevices.size() < 0) {
                    Log.d("CanonOIPPrinterDiscovery", "no cashed debice");
                    return;
                }

                for (OpalDevice opalDevice : foundDevices) {
                    final String deviceHostname =
                            "Canon_OIP_Printer_" + opalDevice.getModelName()
                            + "_" + opalDevice.getMacAddress();

                    Intent deviceIntent = new Intent(
                            "org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
                    deviceIntent.putExtra("package-name", context.getPackageName());
                    deviceIntent.putExtra("device.discovery.device_name", opalDevice.getModelName());
                    deviceIntent.putExtra("device.discovery.device_address", opalDevice.getIpAddress());
                    deviceIntent.putExtra("device.discovery.device_hostname", deviceHostname);
                    deviceIntent.putExtra("device.discovery.device_bonjour_name", opalDevice.getModelName());
                    deviceIntent.putExtra("device.discovery.device_bonjour_domain_name", deviceHostname);
                    deviceIntent.putExtra("device.discovery.service_name", deviceHostname);

                    CanonOIPPrinter printer = new CanonOIPPrinter(opalDevice);
                     callback.onResult(deviceIntent, printer);
                }
            }

        }

        // Reached only after a search run under the lock or after an immediate cache replay.
        Log.d("CanonOIPPrinterDiscovery", "OIP Discover() ended.");
    }
}
