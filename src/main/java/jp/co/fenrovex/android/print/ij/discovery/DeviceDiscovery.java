package jp.co.fenrovex.android.print.ij.discovery;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;

import jp.co.fenrovex.android.print.ij.network.protocol.BJNPData;
import jp.co.fenrovex.android.print.plugin.PrinterResultCallback;
import jp.co.fenrovex.android.print.plugin.Printer;
import jp.co.fenrovex.android.print.plugin.PrinterSearcher;

/**
 * Builds a list of the Canon printers on the local network.
 * 
 * Subclasses may override {@link #createDevice(BJNPData)} to customize the printer objects.
 */
public class DeviceDiscovery implements PrinterSearcher
{
    /**
     * Name of the discovery
     */
    final String discoveryName = "CanonIJPrinterDiscovery";

    /**
     * Seconds after which the cached device list is cleared.
     */
    final int cacheLifetimeSeconds = 300;

    /**
     * Time at which the cache was last cleared.
     */
    private Date lastScanTime;
    
    /**
     * Contains a map of device descriptors keyed by the device's MAC address
     */
    HashMap devices = new HashMap();

    /**
     * Simple constructor that can be extended to customize the discovery class.
     */
    public DeviceDiscovery() {
    }
    
    /**
     * Creates a new device. Subclasses should override to have this method create more customized instances of
     * printers.
     * @param bjnpData info retrieved about device
     * @return new printer for the device
     */
    protected Printer createDevice(BJNPData bjnpData) {
        // Overrides must still return a DiscoveredPrinter or a subclass of it, because
        // DeviceDiscoveryListener casts the result.
        return new DiscoveredPrinter(bjnpData);
    }

    @Override
    public void searchPrinters(PrinterResultCallback progressCallback, Context context) {
        // Expire ancient results
        synchronized (devices) {
            // For example, with a 300 second lifetime, a search at time T clears the cache only if
            // the last clear was before T minus 300000 ms. Searches within that window keep the
            // cached printers and do not move lastScanTime.
            long cutoff = new Date().getTime() - (1000L * cacheLifetimeSeconds);
            if ((lastScanTime == null) || lastScanTime.getTime() < cutoff) {
                devices.clear();
                lastScanTime = new Date();
            }
        }

        // Search for printers and await responses
        jp.co.fenrovex.android.print.ij.network.protocol.PrinterSearcher searcher = new jp.co.fenrovex.android.print.ij.network.protocol.PrinterSearcher();
        // Results come back through the listener, which adds to the same devices map under its
        // lock.
        searcher.searchPrinters(new DeviceDiscoveryListener(this, context, progressCallback));
    }
}
