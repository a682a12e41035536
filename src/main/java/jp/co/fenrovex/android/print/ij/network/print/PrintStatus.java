package jp.co.fenrovex.android.print.ij.network.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable status of a print job.
 */
public class PrintStatus implements Parcelable
{
    /** Current printer state. */
    private int state;

    /** Error code. */
    private int errorCode;

    /** Job number. */
    private int jobCode;

    /** Page being printed. */
    private int pageCode;

    /** Creates a new instance that defaults to the normal job state. */
    public PrintStatus() {
        // Default to normal
        state = 1;

        // Ensure status getters do not return garbage if caller forgets to initialize code
        errorCode = 0;
        jobCode = 0;
        pageCode = 0;
    }

    /** Creates a new instance based on parceled data. */
    public PrintStatus(Parcel source) {
        // The fields are read in the order writeToParcel writes them: state, error, job, page.
        state = source.readInt();
        errorCode = source.readInt();
        jobCode = source.readInt();
        pageCode = source.readInt();
    }

    /** Retrieves the job status. */
    public int getState() {
        // PrintJobMonitor maps 1 and 2 to queued, 3, 4 and 12 to running, and 6 to 10 to blocked.
        // Any other value is reported as unknown.
        return state;
    }

    /**
     * Resets this object to the normal state with the specified job code.
     * @param jobCode new job code
     */
    void setJobCode(int jobCode) {
        // This also clears any earlier failure, returning state to 1 and the error and page codes
        // to 0.
        state = 1;
        errorCode = 0;
        this.jobCode = jobCode;
        pageCode = 0;
    }

    /**
     * Sets the given state and marks the error, job and page codes as -1.
     * @param state new state
     */
    void setFailure(int state) {
        // The -1 in the other three fields sets a failure apart from a reset by setJobCode, which
        // uses 0.
        this.state = state;
        this.errorCode = -1;
        jobCode = -1;
        pageCode = -1;
    }

    /**
     * Sets the current job state.
     * @param state new status
     */
    void setState(int state) {
        this.state = state;
    }

    /**
     * Sets the error code.
     * @param errorCode new status
     */
    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Sets the current page.
     * @param pageCode new status
     */
    void setPageCode(int pageCode) {
        this.pageCode = pageCode;
    }

    @Override
    public int describeContents() {
        // Nothing special to pass
        return 0;
    }

    /** Marshals all fields. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(errorCode);
        dest.writeInt(jobCode);
        dest.writeInt(pageCode);
    }

    /** Required to be called CREATOR, otherwise the parceler won't recognize this class. */
    public static final Parcelable.Creator CREATOR = new PrintStatusCreator();
}
