package jp.co.fenrovex.android.print.plugin;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents a specific printer.
 * Holds its name and address and provides status, capability
 * and job submission (print) functionality.
 */
public abstract class Printer {

    protected String mDeviceName="";
    protected final Date mCreatedDate;
    protected String mIPAddress = "";
    protected String mBonjourName = "";
    
    
    /**
     * Both arguments are stored as given. A null argument replaces the empty-string default.
     */
    protected Printer(final String deviceName, final String address) {
        mDeviceName = deviceName;
        // Creation time is fixed once, when the object is built.
        mCreatedDate = new Date();
        mIPAddress = address;
    }
    /**
     * Accessors return the stored objects without copying. The Date returned is the same mutable
     * instance, so changing it changes this printer's creation time.
     */
    public String IPAddress() { return mIPAddress; }
    public String DeviceName() { return mDeviceName; }
    public String GetBonjourName() { return mBonjourName; }
    public Date CreatedDate() { return mCreatedDate; }
    
    /**
     * Retrieves the list of supported paper sizes.
     */
    protected abstract ArrayList getSupportedPageSize();
    
    /**
     * Retrieves the list of supported paper types.
     */
    protected abstract ArrayList getSupportedMediaType();
    
    /**
     * Queries the printer about its current status.
     */
    public abstract Bundle GetPrinterStatus();
    
    /**
     * Queries the capabilities of the printer.
     * @param context The Android context to use.
     * @return The capabilities of the printer in a bundle.
     */
    public abstract Bundle GetCapability(final Context context);

    /**
     * Cancels the given print job.
     * 
     * @param jobHandle The handle that identifies the job, as stored in the "print-job-handle" field of the job bundle.
     */
    public abstract void Cancel(final String jobHandle);
    
    /**
     * Prints the job on the printer.
     * @param progressReporter Receives status updates of the job.
     * @param context The Android context to use.
     * @param jobParams The job attributes and information to use in submitting the job to the printer.
     * @return The result of the job.
     */
    public abstract PrintResult Print(final BundleCallback progressReporter, final Context context, final Bundle jobParams);

    /**
     * Provides the final job parameters for this printer.
     * @param jobParams The requested job parameters.
     * @return The final job parameters.
     */
    public abstract Bundle GetFinalParameters(final Bundle jobParams);
}
