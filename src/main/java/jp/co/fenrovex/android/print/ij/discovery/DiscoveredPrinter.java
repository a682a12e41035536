/*
 * Adapts one printer found on the network to the plugin's Printer contract. GetCapability has to
 * succeed first. It fetches and parses the capability XML and stores the capabilities, the Context
 * and the full-bleed flag. Before that, the size and media getters return null, and Print falls
 * back to plain paper without borderless. GetFinalParameters uses only a fixed table of page sizes
 * at 300 dpi and never contacts the printer. Print registers its NetworkPrintJob under the job
 * handle so that Cancel, possibly on another thread, can reach it, and runs a PrintJobMonitor
 * beside it until the job returns.
 */
package jp.co.fenrovex.android.print.ij.discovery;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.fenrovex.android.print.ij.network.print.NetworkPrintJob;
import jp.co.fenrovex.android.print.ij.network.print.PrintParams;
import jp.co.fenrovex.android.print.ij.network.print.PrintStatus;
import jp.co.fenrovex.android.print.ij.network.protocol.BJNPData;
import jp.co.fenrovex.android.print.ij.network.protocol.PrinterCapabilities;
import jp.co.fenrovex.android.print.ij.network.protocol.PrinterInfoFetcher;
import jp.co.fenrovex.android.print.plugin.BundleCallback;
import jp.co.fenrovex.android.print.plugin.PageEvent;
import jp.co.fenrovex.android.print.plugin.PageProgressListener;
import jp.co.fenrovex.android.print.plugin.PrintResult;
import jp.co.fenrovex.android.print.plugin.Printer;

/**
 * An IJ printer found by DeviceDiscovery. Capabilities, jobs and status go over the IJ network
 * protocol to the printer named by its BJNPData.
 */
public class DiscoveredPrinter extends Printer {
    /** Page width and height in inches for each media size name. */
    private static final HashMap<String, float[]> PAGE_SIZES = new HashMap<>();
    static {
        // Sizes are in inches, rounded to two places; for A4, 210 mm / 25.4 gives about 8.27 and
        // 297 mm / 25.4 about 11.69.
        PAGE_SIZES.put("iso_a4_210x297mm", new float[] {8.27F, 11.69F});
        PAGE_SIZES.put("na_letter_8.5x11in", new float[] {8.5F, 11F});
        PAGE_SIZES.put("na_legal_8.5x14in", new float[] {8.5F, 14F});
        PAGE_SIZES.put("na_index-4x6_4x6in", new float[] {4F, 6F});
        PAGE_SIZES.put("na_5x7_5x7in", new float[] {5F, 7F});
        PAGE_SIZES.put("om_small-photo_100x150mm", new float[] {3.94F, 5.91F});
        PAGE_SIZES.put("na_index-3x5_3x5in", new float[] {3F, 5F});
        PAGE_SIZES.put("oe_l_3.5x5in", new float[] {3.5F, 5F});
    }
    /**
     * Dots per inch used to turn page inches into printable pixels; Letter gives 8.5 × 300 = 2550
     * by 11 × 300 = 3300.
     */
    private static final int RESOLUTION = 300;

    private final BJNPData data;
    /**
     * Null until a GetCapability call parses successfully; the two list getters return null until
     * then.
     */
    private PrinterCapabilities capabilities;
    /**
     * Kept from the last successful GetCapability, because the capability lists are built with it.
     */
    private Context context;
    /**
     * True when at least one supported size reports the feature on; Print honours a full-bleed
     * request only while this is true.
     */
    private boolean fullBleed;
    /** Running jobs by print-job-handle. */
    private final HashMap<String, NetworkPrintJob> jobs = new HashMap<>();

    /**
     * The model name and the IP address from the discovery data become the Printer's name and
     * address.
     */
    public DiscoveredPrinter(BJNPData data) {
        super(data.getModel(), data.getIpAddress());
        this.data = data;
    }

    @Override
    protected ArrayList getSupportedPageSize() {
        return capabilities == null ? null : capabilities.listPaperSizes(context);
    }

    @Override
    protected ArrayList getSupportedMediaType() {
        return capabilities == null ? null : capabilities.listMediaTypes(context);
    }

    /**
     * Fetches the printer's capability XML and builds the capability bundle. Returns null when
     * the printer can't be reached, lacks JPEG or sends no capability response.
     */
    @Override
    public Bundle GetCapability(Context context) {
        PrinterInfoFetcher fetcher = new PrinterInfoFetcher();
        // The short-circuit || means setDeviceInfoXml runs only after a successful fetch; if
        // either step fails, nothing is stored.
        if (!fetcher.fetchInfo(IPAddress()) || !data.setDeviceInfoXml(fetcher.getCapabilities())) {
            return null;
        }
        PrinterCapabilities caps = data.parseDeviceInfo();
        if (caps == null) {
            return null;
        }
        // Fields are assigned only after parsing succeeds, so a failed call leaves the state of an
        // earlier success in place.
        this.context = context;
        capabilities = caps;

        // getSupportedPageSize reads the fields set just above, so these assignments must come
        // first; the list is copied into a new ArrayList.
        ArrayList<String> sizes = new ArrayList<String>(getSupportedPageSize());
        // Reset before the OR loop so that a repeated query can't keep a true value from an
        // earlier printer state.
        fullBleed = false;
        for (String size : sizes) {
            // OR over every size: one size with the feature on is enough to advertise full-bleed.
            fullBleed |= caps.isFeatureOn(size, "_current_");
        }
        Bundle result = new Bundle();
        result.putBoolean("is-supported", true);
        // Appending the MAC address keeps two printers of the same model apart in the displayed
        // name.
        result.putString("printer-name", DeviceName() + " " + data.getMacAddress());
        result.putString("printer-make-model", DeviceName());
        result.putStringArrayList("media-size-name", sizes);
        // Sides, colour mode and quality are each offered as one fixed value, whatever the printer
        // reports.
        result.putStringArrayList("sides", list("one-sided"));
        result.putStringArrayList("print-color-mode", list("color"));
        result.putStringArrayList("print-quality", list("normal"));
        result.putBoolean("full-bleed-supported", fullBleed);
        return result;
    }

    private static ArrayList<String> list(String value) {
        ArrayList<String> values = new ArrayList<String>();
        values.add(value);
        return values;
    }

    /**
     * Fills in the page geometry for the requested media size (Letter when none is given) and
     * returns the same bundle.
     */
    @Override
    public Bundle GetFinalParameters(Bundle args) {
        // An unknown size name stays in the bundle as given, but the page geometry comes from
        // Letter; "iso_a5_148x210mm" would return 2550 × 3300 pixels.
        String paperSize = args.getString("media-size-name", "na_letter_8.5x11in");
        float[] size = PAGE_SIZES.containsKey(paperSize)
                ? PAGE_SIZES.get(paperSize) : PAGE_SIZES.get("na_letter_8.5x11in");
        args.putString("media-size-name", paperSize);
        args.putString("print-quality", args.getString("print-quality", "normal"));
        args.putInt("print-resolution", RESOLUTION);
        // The cast truncates toward zero; 4x6 gives 4 × 300 = 1200 by 6 × 300 = 1800 pixels.
        args.putInt("printable-pixel-width", (int) (size[0] * RESOLUTION));
        args.putInt("printable-pixel-height", (int) (size[1] * RESOLUTION));
        args.putFloat("page-width", size[0]);
        args.putFloat("page-height", size[1]);
        // Margins are zero for every size, whether or not the printer supports full-bleed.
        args.putFloat("page-margin-top", 0F);
        args.putFloat("page-margin-left", 0F);
        args.putFloat("page-margin-right", 0F);
        args.putFloat("page-margin-bottom", 0F);
        return args;
    }

    /**
     * Prints the job's files on the printer's first paper type, relaying job status and page progress to the callback while it runs.
     */
    @Override
    public PrintResult Print(final BundleCallback callback, Context context, Bundle jobParams) {
        // The handle is the key into jobs, and Cancel must be given the same string.
        String handle = jobParams.getString("print-job-handle");
        ArrayList types = getSupportedMediaType();
        // The printer's first media type is used, or "plain" when capabilities were never fetched
        // or list no types.
        String paperType = (types == null || types.isEmpty()) ? "plain" : (String) types.get(0);
        // Borderless needs both printer support, found by GetCapability, and an explicit "on" in
        // the request.
        boolean borderless = fullBleed && "on".equals(jobParams.getString("full-bleed"));
        PrintParams params = new PrintParams(data.getMacBytes(), jobParams.getStringArray("file-list"),
                jobParams.getString("media-size-name", "na_letter_8.5x11in"), paperType,
                borderless ? "ON" : "OFF");

        NetworkPrintJob job = new NetworkPrintJob();
        // Every access to jobs holds its lock, so Print and Cancel can run on different threads.
        synchronized (jobs) {
            jobs.put(handle, job);
        }
        // The monitor is started before printing so that status bundles reach the callback while
        // the job runs.
        PrintJobMonitor monitor = new PrintJobMonitor(this, new JobStatusListener() {
            @Override
            public void onStatus(Bundle status) {
                callback.onBundleReady(status);
            }
        }, handle, job);
        monitor.start();
        try {
            // Whatever job.print returns is passed back as the print result; only PageStarted
            // events become status bundles.
            return job.print(new PageProgressListener() {
                @Override
                public void onPageProgress(int page, int total, int percent, PageEvent event) {
                    if (event == PageEvent.PageStarted) {
                        Bundle status = new Bundle();
                        status.putString("print-job-status", "print-job-running");
                        status.putBoolean("status-page-info", true);
                        status.putBoolean("page-start-info", true);
                        status.putInt("copy-num", 1);
                        // page-num is given the total, the same as total-pages; page 2 of 5 is
                        // sent as current-page 2, page-num 5, total-pages 5, copy-num 1.
                        status.putInt("page-num", total);
                        status.putInt("current-page", page);
                        status.putInt("total-pages", total);
                        callback.onBundleReady(status);
                    }
                }
            }, params, context);
        } finally {
            // In finally, so the monitor is told to stop and the handle is removed even when print
            // throws; a later Cancel then does nothing.
            monitor.requestStop();
            synchronized (jobs) {
                jobs.remove(handle);
            }
        }
    }

    /** Cancels the running job with that handle, if there is one. */
    @Override
    public void Cancel(String jobHandle) {
        // Only the lookup holds the lock; cancel runs outside it, so Print's finally block is not
        // held up while a cancel is in progress.
        NetworkPrintJob job;
        synchronized (jobs) {
            job = jobs.get(jobHandle);
        }
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * Opens and closes one connection to the printer: idle when it connects, blocked when it
     * refuses a session, unknown otherwise.
     */
    @Override
    public Bundle GetPrinterStatus() {
        PrintStatus status = new NetworkPrintJob().sendRaw(data.getMacBytes());
        Bundle result = new Bundle();
        // Only states 1 and 6 are mapped; any other value, for example 0, is reported as unknown.
        switch (status.getState()) {
            case 1:
                result.putString("printer-status", "print-state-idle");
                break;
            case 6:
                result.putString("printer-status", "print-state-blocked");
                break;
            default:
                result.putString("printer-status", "print-state-unknown");
                break;
        }
        return result;
    }
}
