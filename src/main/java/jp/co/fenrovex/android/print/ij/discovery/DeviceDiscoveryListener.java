package jp.co.fenrovex.android.print.ij.discovery;

import android.content.Context;
import android.content.Intent;

import jp.co.fenrovex.android.print.ij.network.protocol.BJNPData;
import jp.co.fenrovex.android.print.ij.network.protocol.SearchListener;
import jp.co.fenrovex.android.print.plugin.PrinterResultCallback;

/**
 * Receives each printer found by the network search, caches it in the owning DeviceDiscovery and reports it to the
 * print framework callback.
 */
class DeviceDiscoveryListener implements SearchListener
{
    /** Print callback for android to receive printer descriptions */
    private final PrinterResultCallback callback;

    /** Context in which run */
    private final Context context;

    /** Owner */
    final DeviceDiscovery owner;

    /**
     * Constructs a new callback listener
     * @param discovery owning discovery object
     * @param ctx context in which run
     * @param cb callback to be notified of discovered devices
     */
    DeviceDiscoveryListener(DeviceDiscovery discovery, Context ctx, PrinterResultCallback cb) {
        owner = discovery;
        this.context = ctx;
        this.callback = cb;
    }

    /**
     * Invoked when a new device is discovered on the network.
     * @param bjnpData info retrieved about device
     */
    @Override
    public void onDeviceFound(BJNPData bjnpData) {
        // The lookup, the capability probe and the callback all run while holding the map lock.
        // This orders them against other results and against the cache expiry in searchPrinters.
        synchronized (owner.devices) {
            // Retrieve data about the discovered device
            DiscoveredPrinter device = (DiscoveredPrinter) owner.devices.get(bjnpData.getMacAddress());

            // Allocate new object if this is the first time we've seen this printer
            if (device == null) {
                // A printer whose capability query returns null is neither cached nor reported. It
                // is probed again each time it is found.
                device = (DiscoveredPrinter) owner.createDevice(bjnpData);

                // Ensure new object can query successfully before registering it
                if (device.GetCapability(context) == null)
                    return;

                // Successfully created new object.  Now save it for future callers.
                owner.devices.put(bjnpData.getMacAddress(), device);
            }

            // Create this device for the default discovery's printer.
            String deviceName = "Canon IJ Printer " + device.DeviceName();
            // The MAC address is appended so that two printers with the same device name still get
            // distinct host names.
            String hostName = "Canon_IJ_Printer_" + device.DeviceName() + "_" + bjnpData.getMacAddress();

            Intent result = new Intent("org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED");
            result.putExtra("package-name", context.getPackageName());
            result.putExtra("device.discovery.device_name", deviceName);
            // The address comes from the cached object, which may date from an earlier sighting
            // within the cache lifetime rather than from this bjnpData.
            result.putExtra("device.discovery.device_address", device.IPAddress());
            result.putExtra("device.discovery.device_hostname", hostName);
            result.putExtra("device.discovery.device_bonjour_name", deviceName);
            result.putExtra("device.discovery.device_bonjour_domain_name", deviceName);
            result.putExtra("device.discovery.service_name", deviceName);

            callback.onResult(result, device);
        }
    }
}
