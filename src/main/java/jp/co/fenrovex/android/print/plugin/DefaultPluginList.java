/*
 * Fills the searcher list with two entries: DeviceDiscovery first, then OipPrinterDiscovery.
 */
package jp.co.fenrovex.android.print.plugin;

import java.util.ArrayList;

import jp.co.fenrovex.android.print.ij.discovery.DeviceDiscovery;
import jp.co.fenrovex.oip.android.print.oip.print.OipPrinterDiscovery;

class DefaultPluginList extends ArrayList<PrinterSearcher> {
    DefaultPluginList() {
        add(new DeviceDiscovery());
        add(new OipPrinterDiscovery());
    }
}
