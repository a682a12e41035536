/*
 * Adapts one networked device to the plugin's Printer interface. GetCapability reads the device's
 * page size, duplex and color settings once and caches them as capability keys. GetFinalParameters
 * turns the chosen media and quality into page inches and pixel sizes. Print calls share a static
 * queue of job handles: each call appends its handle, polls once a second until it is at the head,
 * copies the files to a temporary directory, maps the job options to device settings and calls
 * PrintExecute while holding the discovery lock. Cancel either flags the head job or drops a
 * waiting handle. The native layer reports back through the static PrintNotify, which uses the
 * callback and job id stored by whichever job last reached the head.
 */
package jp.co.fenrovex.oip.android.print.oip.print;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.fenrovex.android.print.plugin.BundleCallback;
import jp.co.fenrovex.android.print.plugin.PrintResult;
import jp.co.fenrovex.android.print.plugin.Printer;
import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;
import jp.co.fenrovex.oip.android.opal.printer.settings.OpalPrintSetting;
import jp.co.fenrovex.oip.android.opal.printer.settings.SettingsSource;
import jp.co.fenrovex.oip.android.opal.util.AppContext;
import jp.co.fenrovex.oip.android.opal.util.AppUtil;
import jp.co.fenrovex.oip.android.opal.util.AssetCopier;

public class CanonOIPPrinter extends Printer
{
    static final String TAG = "CanonOIPPrinter";
    /**
     * Passed to device.setPrintMode before any OpalPrintSetting is built, both when reading
     * capabilities and when applying job settings.
     */
    private static final int PRINT_OIP_NUMBER = 1; //print to a OIP device
    /**
     * Static and shared by all instances. Print sets it to the number of files in the running job,
     * and PrintNotify reports it as both page-num and total-pages.
     */
    public static int totalPages = 1;
    private final OpalDevice device;

    /**
     * Static, so every instance queues into the same list. The head is the one job allowed to
     * print, and later handles wait in arrival order.
     */
    private static LinkedList<String> activeJobList =null; //print-job-handle strings of the queued jobs
    /**
     * Print stores the head job's callback and handle here. PrintNotify has no other way to reach
     * the running job, so these must be set before the native layer sends notifications.
     */
    public static BundleCallback _callback;
    public static String jobID;

    /**
     * Once filled, GetCapability returns this same Bundle and does not query the device again for
     * the life of this instance.
     */
    private Bundle mCapabilityBundle = null;
    private Object mPrintLock = null;
    /**
     * Temporary copies are named with this prefix plus a 1-based index, for example tempfile1 and
     * tempfile2 under the printfile directory.
     */
    private String tempFilePrefix = "tempfile";
    /**
     * Paths of the current job's temporary copies. The job at the head clears and refills this
     * list, and its finally block deletes these files.
     */
    private ArrayList<String> fileListPath = null;
    /**
     * Set by Cancel only for the head job. Print checks it just before the device call and resets
     * it in its finally block.
     */
    private boolean cancelFlag = false;

    protected CanonOIPPrinter(OpalDevice device){
        super( device.getModelName(), device.getIpAddress() );
        this.device = device;
        fileListPath = new ArrayList<>();
        mPrintLock = new Object();

        // Only the first instance creates the queue, so later printers share it rather than
        // replacing it.
        if(activeJobList == null){
            synchronized (mPrintLock) {
                activeJobList = new LinkedList<>();
            }
        }
    }

    /**
     * Both media queries return null; supported sizes and modes are reported through GetCapability
     * instead.
     */
    @Override
    public ArrayList getSupportedMediaType(){ return null; }

    @Override
    public ArrayList getSupportedPageSize() { return null; }

    /**
     * If the handle is the queue head, the running job is flagged and the native layer is asked to
     * stop. Otherwise the handle is removed, and the waiting Print call sees it gone and returns
     * Canceled. With an empty queue there is nothing to cancel.
     */
    @Override
    public void Cancel(String jobHandle)
    {
        // Uses the same monitor as Print, so peeking at the head and removing a handle see a
        // consistent queue.
        synchronized(activeJobList)
        {
            String currentJobID = activeJobList.peekFirst();
            if( currentJobID != null && currentJobID.equals(jobHandle) ){
                // The flag covers the window before Print reaches PrintExecute.print. Once that
                // call has started, only the native cancel can act on the job.
                cancelFlag = true;
                PrintExecute.nativePrintCancel();
            } else {
                // LinkedList.remove of a handle that is not queued leaves the list unchanged.
                activeJobList.remove(jobHandle);
            }
        }
    }

    /**
     * Returns null when context or device is null, or when initialization throws. Otherwise it
     * builds the Bundle once and caches it.
     */
    @Override
    public Bundle GetCapability(Context context) {
        Bundle result = null;

        if (null == context) {
            return result;
        }

        if (mCapabilityBundle != null) {
            result = mCapabilityBundle;
        }
        else if (device == null) {
            Log.d(TAG, "GetCapability: device is null.");
        }
        else {

            try {

                // App and data-file setup runs before settings are read. An exception returns null
                // without caching anything, so the next call tries again.
                AppUtil.initializeOnMainActivityCreate(context);
                AppUtil.initializeOnSplashSurfaceAttach(context);
                AssetCopier.initializeDataFiles(AppContext.getContext(), true);

            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            Log.i(TAG, "OIP get capbility");

            // The print mode must be set before OpalPrintSetting is constructed from the device.
            device.setPrintMode(PRINT_OIP_NUMBER);
            SettingsSource settingsSource = new OpalPrintSetting(device);
            List pageSizeValueList = settingsSource.getContents("PageSize");
            List duplexValueList = settingsSource.getContents("Duplex");
            List colorValueList = settingsSource.getContents("Color");

            result = new Bundle();
            result.putBoolean("is-supported", true);
            String modelName = device.getModelName();
            // The name is the model name, a space, then the MAC address, so two units of the same
            // model get different names.
            result.putString("printer-name", modelName + " " + device.getMacAddress());
            result.putString("printer-make-model", modelName);

            // Only A4, Letter and Legal are mapped. If the device lists none of them, A4 is added
            // so the list is never empty; a device offering only B5, for example, yields just
            // iso_a4_210x297mm.
            ArrayList<String> mediaSizes = new ArrayList<String>();
            if (pageSizeValueList.contains("A4"))       mediaSizes.add("iso_a4_210x297mm");
            if (pageSizeValueList.contains("Letter"))   mediaSizes.add("na_letter_8.5x11in");
            if (pageSizeValueList.contains("Legal"))    mediaSizes.add("na_legal_8.5x14in");
            if (mediaSizes.size() == 0)                 mediaSizes.add("iso_a4_210x297mm");
            result.putStringArrayList("media-size-name", mediaSizes);

            // DuplexFront is advertised only as long-edge. The fallback is one-sided, so the list
            // always has at least one entry.
            ArrayList<String> sideModes = new ArrayList<String>();
            if (duplexValueList.contains("None"))       sideModes.add("one-sided");
            if (duplexValueList.contains("DuplexFront"))sideModes.add("two-sided-long-edge");
            if (sideModes.size() == 0)                  sideModes.add("one-sided");
            result.putStringArrayList("sides", sideModes);

            // With neither mono nor color reported, color is advertised alone.
            ArrayList<String> colors = new ArrayList<String>();
            if (colorValueList.contains("mono"))        colors.add("monochrome");
            if (colorValueList.contains("color"))       colors.add("color");
            if (colors.size() == 0) colors.add("color");
            result.putStringArrayList("print-color-mode", colors);

             // Only normal quality is advertised, and full bleed is reported as unsupported.
             ArrayList<String> qualityList = new ArrayList<String>();
            qualityList.add("normal");
            result.putStringArrayList("print-quality", qualityList);

            result.putBoolean("full-bleed-supported", false);
            // Caching here means later changes on the device are not seen by this instance.
            mCapabilityBundle = result;

            Log.i(TAG, "OIP get capbility end");
        }
        return result;
    }

    /**
     * Writes into the caller's args and returns that same Bundle, filling in quality and media
     * keys when they are missing.
     */
    @Override
    public Bundle GetFinalParameters(Bundle args){

        float pageWidth = 8.5F;
        float pageHeight = 11.0F;
        float imageableWidthInBorder = 0F;
        float imageableHeightInBorder = 0F;
        // Only draft lowers the resolution, to 150 dpi. Both high and normal, and any other value,
        // keep 300 dpi.
        int resolution = 300;
        // Writing the value back ensures print-quality is present in the returned bundle even when
        // the caller left it out.
        args.putString("print-quality", args.getString("print-quality", "normal"));
        if(args.getString("print-quality", "normal").equals("high")){
            resolution = 300;
        } else if(args.getString("print-quality", "normal").equals("draft")) {
            resolution = 150;
        }
        // A missing media name becomes Letter and is written back. Unknown names also fall into
        // the final else and get 8.5 by 11 inches.
        String paperSize = args.getString("media-size-name", "na_letter_8.5x11in");
        args.putString("media-size-name", paperSize);
        if(paperSize.equals("na_index-4x6_4x6in")){
            pageWidth = 4F;
            pageHeight = 6F;
        } else if(paperSize.equals("na_5x7_5x7in")){
            pageWidth = 5F;
            pageHeight = 7F;
        } else if (paperSize.equals("na_legal_8.5x14in")){
            pageWidth = 8.5F;
            pageHeight = 14F;
        } else if(paperSize.equals("na_letter_8.5x11in")){
            pageWidth = 8.5F;
            pageHeight = 11F;
        } else if (paperSize.equals("iso_a4_210x297mm")) {
            // A4 is approximated as 8.2 by 11.6 inches, and the 100x150 mm photo size as 3.9 by
            // 5.9 inches.
            pageWidth = 8.2F;
            pageHeight = 11.6F;
        } else if (paperSize.equals("om_small-photo_100x150mm")) {
            pageWidth = 3.9F;
            pageHeight = 5.9F;
        } else if (paperSize.equals("na_index-3x5_3x5in")) {
            pageWidth = 3.5F;
            pageHeight = 5F;
        } else if (paperSize.equals("oe_l_3.5x5in")) {
            pageWidth = 3.5F;
            pageHeight = 5F;
        } else {
            pageWidth = 8.5F;
            pageHeight = 11F;
        }

        // Orientation swapping is skipped entirely when the client application is
        // com.android.browser.
        String clientApp = args.getString("client-application");
        if ((clientApp == null) || ! clientApp.equals("com.android.browser")){
            // In portrait, width and height swap only when print-landscape is true. In landscape
            // they always swap: Letter becomes 11 by 8.5 inches, which is 3300 by 2550 pixels at
            // 300 dpi.
            String orientation = args.getString("orientation-requested");
            if (orientation != null && orientation.equals("portrait")) {
                if (args.containsKey("print-landscape") && args.getBoolean("print-landscape")) {
                    float temp = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = temp;
                }
            } else if (orientation != null && orientation.equals("landscape")) {
                    float temp = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = temp;
            }
        }

        // Inches are scaled and then rounded to whole pixels. For example, A4 at 300 dpi gives
        // 8.2*300 = 2460 by 11.6*300 = 3480 pixels, and Letter at 150 dpi gives 1275 by 1650.
        int printableWidth = Math.round((pageWidth - (imageableWidthInBorder + 0f))*resolution);
        // Both border values are zero, so the printable area is the whole page.
        int printableHeight = Math.round((pageHeight - (imageableHeightInBorder + 0F))*resolution);
        // The chosen resolution is returned so the caller renders at the same dpi used for the
        // pixel sizes.
        args.putInt("print-resolution", resolution);

        args.putInt("printable-pixel-width", printableWidth);
        args.putInt("printable-pixel-height", printableHeight);
        args.putFloat("page-width", pageWidth);
        args.putFloat("page-height", pageHeight);
        // All margins are zero, which matches the zero borders used above.
        args.putFloat("page-margin-top", 0F);
        args.putFloat("page-margin-left", 0F);
        args.putFloat("page-margin-right", 0F);
        args.putFloat("page-margin-bottom", 0F);

        return args;
    }

    /**
     * Maps the device's integer state to a plugin state string. Codes 1 and 2 mean running and 4
     * through 9 mean blocked; 3 and any unlisted code map to print-state-unknown.
     */
    @Override
    public Bundle GetPrinterStatus() {
        Bundle resultBundle = new Bundle();

        Log.d(TAG, "OIP GetPrinterStatus: started.");
        String result = "print-state-idle";
        // The device is queried by IP address on every call, and nothing is cached.
        final int uStatus = OpalPrintSetting.getPrinterStatus(device.getIpAddress());
        switch (uStatus){
            case 0:
                result = "print-state-idle";
                break;
            case 1:
            case 2:
                result = "print-state-running";
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                result = "print-state-blocked";
                break;
            default:
                result = "print-state-unknown";
                break;
        }

        Log.d(TAG, "OIP GetPrinterStatus: result = " + result);
        resultBundle.putString("printer-status", result);

        return resultBundle;
    }

    /**
     * Returns Failed immediately unless the callback, context and params are all non-null.
     * Otherwise it queues the job and returns only after it has printed, failed, timed out or been
     * cancelled.
     */
    @Override
    public PrintResult Print(BundleCallback printCallback, Context context, Bundle params) {

        // This stays the result if an exception is caught before any outcome is set.
        PrintResult result = PrintResult.Failed;
        if (printCallback != null && context != null && params != null){
            Log.d(TAG, "OIP Print(): started.");
            String jobHandle = null;
            // Set once this job is the head; only then are the shared copies its own.
            boolean reachedHead = false;
            try{
                jobHandle = params.getString("print-job-handle");
                synchronized(activeJobList){
                    // Appended at the tail, so jobs reach the printer in the order their Print
                    // calls arrived.
                    activeJobList.add(jobHandle);
                }

                Log.i("que manage", "before !activeJobList.getFirst().equals(currentJobID)");
                // Each pass either runs this job, once it is at the head, and exits, or reports
                // the job as blocked, sleeps one second and checks that the handle is still
                // queued.
                while(true){
                    String firstJobID;
                    synchronized(activeJobList){
                        firstJobID = activeJobList.getFirst();
                    }

                    if( firstJobID.equals(jobHandle) ){
                        reachedHead = true;
                        synchronized (printCallback) {
                            // Stores the callback and handle in the statics read by PrintNotify,
                            // replacing those of the previous job.
                            _callback = printCallback;
                        }
                        jobID = jobHandle;

                        Bundle resultBundle = new Bundle();
                        resultBundle.putString("print-job-status", "print-job-running");
                        // The running status is sent before any settings or files are checked, so
                        // a job can report running and then still fail.
                        printCallback.onBundleReady(resultBundle);

                        String paperSize = params.getString("media-size-name");
                        String sideMode = params.getString("sides");
                        String colorMode = params.getString("print-color-mode");
                        // Bundle.getInt yields 0 when copies is absent, so the string passed on is
                        // then 0.
                        String copies = Integer.valueOf(params.getInt("copies")).toString();
                        // Null options become empty strings so the comparisons below fall through
                        // to their defaults instead of throwing.
                        paperSize = (paperSize == null) ? "" : paperSize;
                        sideMode = (sideMode == null) ? "" : sideMode;
                        colorMode = (colorMode == null) ? "" : colorMode;
                        copies = (copies == null) ? "1" : copies;

                        device.setPrintMode(PRINT_OIP_NUMBER);
                        OpalPrintSetting settingsSource = new OpalPrintSetting(device);
                        settingsSource.setValue("PrintDocumentName", "image");
                        settingsSource.setValue("LoginName", "CanonPrintPlugin");
                        settingsSource.setValue("BoxNumber", "0");
                        settingsSource.setValue("HostName", Build.MODEL);
                        settingsSource.setValue("UserName", Build.MODEL);
                        settingsSource.setValue("Copies", copies);

                        // Both long-edge and short-edge requests map to DuplexFront. Anything
                        // else, including an empty string, maps to None.
                        if(sideMode.equals("two-sided-long-edge")){
                            settingsSource.setValue("Duplex", "DuplexFront");
                        } else if(sideMode.equals("two-sided-short-edge")){
                            settingsSource.setValue("Duplex", "DuplexFront");
                        } else if(sideMode.equals("one-sided")) {
                            settingsSource.setValue("Duplex", "None");
                        } else {
                            //default value
                            settingsSource.setValue("Duplex", "None");
                        }

                        // Only three sizes map directly. Others, including the 4x6 and photo sizes
                        // that GetFinalParameters accepts, are sent as Letter.
                        if (paperSize.equals("na_letter_8.5x11in"))         settingsSource.setValue("PageSize", "Letter");
                        else if (paperSize.equals("na_legal_8.5x14in"))     settingsSource.setValue("PageSize", "Legal");
                        else if (paperSize.equals("iso_a4_210x297mm"))      settingsSource.setValue("PageSize", "A4");
                        else                                                settingsSource.setValue("PageSize", "Letter");

                        // Anything other than monochrome is sent as color.
                        if (colorMode.equals("color"))                      settingsSource.setValue("Color", "color");
                        else if (colorMode.equals("monochrome"))            settingsSource.setValue("Color", "mono");
                        else                                                settingsSource.setValue("Color", "color");


                        // A break leaves the while loop with Failed; the finally block still
                        // removes the handle.
                        String[] url = params.getStringArray("file-list");
                        if(url == null) {
                            result = PrintResult.Failed;
                            break;
                        }
                        totalPages = url.length;
                        // The printfile directory is emptied before the source files are checked,
                        // so leftovers from an earlier job are gone even if this job then fails.
                        FileUtils.clearDirectory(context.getExternalFilesDir("printfile").toString(), true);
                        File[] files = new File[totalPages];
                        // Every source path must exist. The first missing one returns Failed at
                        // once, and the finally block still dequeues the job.
                        for(int i=0;i<totalPages;i++){
                            files[i] = new File(url[i]);

                            if(!files[i].exists()){
                                result = PrintResult.Failed;
                                return result;
                            }
                        }

                        // Clears the previous job's paths so they are neither printed nor deleted
                        // a second time.
                        fileListPath.clear();
                        int filecount = 0;
                        String fileprefix = context.getExternalFilesDir("printfile").toString() + "/" + tempFilePrefix;

                        // Copies are numbered from 1; three sources become tempfile1, tempfile2
                        // and tempfile3. If a copy fails, Failed is returned, and copies already
                        // made are deleted in finally because reachedHead is true.
                        for(String sourcePath:url){
                            filecount++;
                            boolean isCopied = FileUtils.copyFile(sourcePath, fileprefix + filecount);
                            if(isCopied) {
                                fileListPath.add(fileprefix + filecount);
                            } else {
                                result = PrintResult.Failed;
                                return result;
                            }
                        }

                        // The target address comes from the job parameters, not from the device
                        // object.
                        String printerIP = params.getString("printer-address");
                        if(printerIP == null) {
                            result = PrintResult.Failed;
                            break;
                        }

                        // Printing needs the discovery lock shared with OipPrinterDiscovery. Each
                        // failed tryLock sleeps one second; the check count >= 60 is first true at
                        // count 60, so after 61 failed attempts (about 61 seconds) the job gives
                        // up as Canceled.
                        for(int count=0; ; count++){
                            if( OipPrinterDiscovery.discoveryLock.tryLock() ){
                                try{
                                    if(url[0] != null){
                                        // If Cancel flagged this job before this point, the device
                                        // call is skipped and the result is Canceled.
                                        if(!cancelFlag){
                                            // The temporary copies are printed, not the caller's
                                            // original files.
                                            boolean ret = PrintExecute.print(printerIP, fileListPath.toArray(new String[fileListPath.size()]), device, settingsSource);
                                            if (!ret)   result  = PrintResult.Failed;
                                            else        result  = PrintResult.Succeeded;
                                        } else {
                                            result = PrintResult.Canceled;
                                        }
                                    } else {
                                        result = PrintResult.Failed;
                                    }
                                } finally {
                                    // Unlocking in finally releases the discovery lock even if the
                                    // print call throws.
                                    OipPrinterDiscovery.discoveryLock.unlock();
                                    Log.i(TAG, "print unLock ok");
                                }
                                break;
                            } else {
                                try{ Thread.sleep(1000);} catch(final InterruptedException exception) {}
                                if(count >= 60){
                                    result = PrintResult.Canceled; //time over
                                    break;
                                }
                            }
                        }
                        // Ends the while loop after this job's single print attempt, whatever its
                        // result.
                        break; //under of while(true)
                    }


                    Log.i("que manage", "!activeJobList.getFirst().equals(currentJobID)");

                    // A job that is not at the head reports device-busy. It uses the static jobID,
                    // which is the handle of the last job that reached the head, not this job's
                    // own handle.
                    Bundle resultBundle = new Bundle();
                    resultBundle.putBoolean("status-printer-state", false);
                    resultBundle.putString("print-job-status", "print-job-blocked");
                    resultBundle.putString("print-job-blocked-info", "device-busy");
                    resultBundle.putString("print-job-handle", jobID);
                    printCallback.onBundleReady(resultBundle);

                    // Polls once a second, and an interrupt only shortens that one wait.
                    try{ Thread.sleep(1000);} catch(final InterruptedException exception) {}
                    boolean exists;
                    synchronized(activeJobList){
                        exists = activeJobList.contains(jobHandle);
                    }
                    // The handle disappears only when Cancel removed it while the job was waiting,
                    // so the result is Canceled.
                    if(!exists){
                        result = PrintResult.Canceled; //cancelled by user
                        break; //under of while(true)
                    }

                }
            } catch (Exception e) {
                // The exception is only logged, and Print returns whatever result was set before
                // it was thrown.
                e.printStackTrace();
            }  finally{
                // Drops this job's handle, the head once it printed, so the next waiting job can
                // advance, and clears cancelFlag for that job.
                synchronized(activeJobList){
                    activeJobList.remove(jobHandle);
                    cancelFlag = false;
                }

                // Only the temporary copies are deleted, and only by the job that made them. The
                // caller's files are left in place.
                if(reachedHead && fileListPath.size() > 0){
                    for (String externalPath : fileListPath) {
                        File f = new File(externalPath);
                        if (f.exists() && f.isFile()) {
                            f.delete();
                        }
                    }
                }
            }

        } else {
            // A null callback, context or params skips the queue entirely.
            result = PrintResult.Failed;
        }

        return result;
    }



    /**
     * Notify the print progress or job status change.
     * @param type PRINT_NOTIFY_PAGE_COUNT, PRINT_STATUS_NOTIFY or PRINT_CANCEL
     * @param value  type of PRINT_NOTIFY_PAGE_COUNT -> Page no. then 1,2,3...
     *               type of PRINT_STATUS_NOTIFY -> printer status
     *               type of PRINT_CANCEL -> PRINT_END when the job was cancelled
     */
    public static void PrintNotify(int type, int value){
        // These local constants are the type and value codes the native layer passes in. Only the
        // codes listed here produce a bundle.
        final int PRINT_NOTIFY_PAGE_COUNT = 0;
        final int PRINT_STATUS_NOTIFY = 4;
        final int PRINT_CANCEL = 5;

        final int STATUS_DEVICE_BUSY = 2;
        final int STATUS_JAMMED = 4;
        final int STATUS_COVER_OPEN = 5;
        final int STATUS_OUT_OF_PAPER = 6;
        final int STATUS_OUT_OF_TONER = 7;
        final int STATUS_CHECK_PRINTER = 8;
        final int STATUS_DEVICE_OFFLINE = 9;

        final int PRINT_END = 1;


        // Each branch builds a fresh Bundle and sends it through the static callback, so
        // notifications always go to the job that last reached the head.
        switch(type){
            // copy-num is fixed at 1 and current-page is the value passed in. For the third of
            // five files the bundle reports current-page 3, with page-num and total-pages both 5.
            case PRINT_NOTIFY_PAGE_COUNT:
                Bundle bundle0 = new Bundle();
                bundle0.putString("print-job-status", "print-job-running");
                bundle0.putBoolean("status-page-info", true);
                bundle0.putBoolean("page-start-info", true);
                bundle0.putInt("copy-num", 1);
                bundle0.putInt("page-num", totalPages);
                bundle0.putInt("current-page", value);
                bundle0.putInt("total-pages", totalPages);
                _callback.onBundleReady(bundle0);
                break;

            case PRINT_STATUS_NOTIFY:
                // Each blocked reason sends status-printer-state false with its own reason string
                // and the static jobID. Status values not listed, such as 0, 1 or 3, send nothing.
                switch(value) {
                    case STATUS_OUT_OF_PAPER:
                        Bundle bundle4 = new Bundle();
                        bundle4.putBoolean("status-printer-state", false);
                        bundle4.putString("print-job-status", "print-job-blocked");
                        bundle4.putString("print-job-blocked-info", "input-media-supply-empty");
                        bundle4.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle4);
                        break;

                    case STATUS_OUT_OF_TONER:
                        Bundle bundle5 = new Bundle();
                        bundle5.putBoolean("status-printer-state", false);
                        bundle5.putString("print-job-status", "print-job-blocked");
                        bundle5.putString("print-job-blocked-info", "marker-toner-empty");
                        bundle5.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle5);
                        break;

                    case STATUS_COVER_OPEN:
                        Bundle bundle6 = new Bundle();
                        bundle6.putBoolean("status-printer-state", false);
                        bundle6.putString("print-job-status", "print-job-blocked");
                        bundle6.putString("print-job-blocked-info", "cover-open");
                        bundle6.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle6);
                        break;

                    case STATUS_JAMMED:
                        Bundle bundle7 = new Bundle();
                        bundle7.putBoolean("status-printer-state", false);
                        bundle7.putString("print-job-status", "print-job-blocked");
                        bundle7.putString("print-job-blocked-info", "jam");
                        bundle7.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle7);
                        break;

                    case STATUS_DEVICE_BUSY:
                        Bundle bundle8 = new Bundle();
                        bundle8.putBoolean("status-printer-state", false);
                        bundle8.putString("print-job-status", "print-job-blocked");
                        bundle8.putString("print-job-blocked-info", "device-busy");
                        bundle8.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle8);
                        break;

                    case STATUS_DEVICE_OFFLINE:
                        Bundle bundle9 = new Bundle();
                        bundle9.putBoolean("status-printer-state", false);
                        bundle9.putString("print-job-status", "print-job-blocked");
                        bundle9.putString("print-job-blocked-info", "device-offline");
                        bundle9.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundle9);
                        break;

                    // A check-printer status is passed on as blocked with reason unknown.
                    case STATUS_CHECK_PRINTER:
                        Log.i(TAG, "Check Printer");

                        Bundle bundlex = new Bundle();
                        bundlex.putBoolean("status-printer-state", false);
                        bundlex.putString("print-job-status", "print-job-blocked");
                        bundlex.putString("print-job-blocked-info", "unknown");
                        bundlex.putString("print-job-handle", jobID);
                        _callback.onBundleReady(bundlex);
                    break;

                    default:
                        break;
                }
                break;

            case PRINT_CANCEL:
                Log.i(TAG, "cancel check");
                // Only the PRINT_END value sends a completion bundle marked job-cancelled. Any
                // other value under PRINT_CANCEL is ignored.
                switch(value){
                    case PRINT_END:
                        Bundle bundle1 = new Bundle();
                        bundle1.putBoolean("status-printer-state", true);
                        bundle1.putString("print-job-status", "print-job-complete");
                        bundle1.putString("print-job-done-result", "job-cancelled");
                        _callback.onBundleReady(bundle1);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

}
