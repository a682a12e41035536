package jp.co.fenrovex.android.print.ij.discovery;

import android.os.Bundle;
import android.os.RemoteException;

import jp.co.fenrovex.android.print.ij.network.print.NetworkPrintJob;
import jp.co.fenrovex.android.print.ij.network.print.PrintStatus;

/**
 * A thread which polls the status of a print job and passes each status to the callback listener.
 */
class PrintJobMonitor extends Thread
{
    /**
     * Owning discovery device
     */
    final DiscoveredPrinter owner;

    /**
     * Determines if the thread should exit
     */
    private volatile boolean stopRequested = false;

    /**
     * The actual network client to monitor
     */
    private NetworkPrintJob jobClient = null;

    /**
     * Print job handle
     */
    private String jobHandle = null;

    /**
     * Callback invoked upon job status updates
     */
    private JobStatusListener listener = null;

    /**
     * Constructs a new job monitor thread.
     * @param owner discovered device
     * @param listener callback to be invoked upon status updates
     * @param handle print job handle
     * @param jobClient the actual network-level client
     */
    public PrintJobMonitor(DiscoveredPrinter owner, JobStatusListener listener, String handle, NetworkPrintJob jobClient) {
        this.owner = owner;
        this.jobClient = jobClient;
        this.listener = listener;
        this.jobHandle = handle;
    }

    /**
     * Initiates shutdown
     */
    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        String jobStatus;
        String jobBlockedInfo;

        while (!stopRequested) {
            // Sleep a few seconds
            try {
                // The wait comes before the first query, so the first status arrives about three
                // seconds after start. An interrupt only cuts the wait short and does not end the
                // loop; only requestStop does.
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
                // Intentionally empty
            }

            // These are reset on every pass so that a failed query reports a null status instead
            // of repeating the previous one.
            jobStatus = null;
            jobBlockedInfo = null;
            try {
                PrintStatus status = jobClient.getStatus();

                switch (status.getState()) {
                    case 1:
                    case 2:
                        jobStatus = "print-job-queued";
                        break;
                    case 3:
                        jobStatus = "print-job-running";
                        break;
                    case 4:
                        jobStatus = "print-job-running";
                        break;
                    case 8:
                        // Paper jam: the job is cancelled
                        jobStatus = "print-job-blocked";
                        jobBlockedInfo = "jam";
                        // The loop keeps polling after the cancel. If cancel throws, the jam
                        // status set above is still reported.
                        jobClient.cancel();
                        break;
                    case 6:
                        jobStatus = "print-job-blocked";
                        jobBlockedInfo = "device-busy";
                        break;
                    case 7:
                        jobStatus = "print-job-blocked";
                        jobBlockedInfo = "input-media-supply-empty";
                        break;
                    case 9:
                        jobStatus = "print-job-blocked";
                        jobBlockedInfo = "cover-open";
                        break;
                    case 10:
                        jobStatus = "print-job-blocked";
                        jobBlockedInfo = "unknown";
                        break;
                    case 12:
                        jobStatus = "print-job-running";
                        break;
                    // States not listed above, such as 5 and 11, are reported as unknown.
                    default:
                        jobStatus = "print-job-unknown";
                        break;
                }

            }
            catch (RemoteException e) {
                e.printStackTrace();
            }

            // Report to callback
            Bundle outgoing = new Bundle();
            outgoing.putBoolean("status-printer-state", false);
            outgoing.putString("print-job-status", jobStatus);
            if (jobBlockedInfo != null) {
                outgoing.putString("print-job-blocked-info", jobBlockedInfo);
            }
            outgoing.putString("print-job-handle", jobHandle);

            // This is checked again after the wait and the query, so no status reaches the
            // listener once requestStop has been called.
            if (!stopRequested)
                listener.onStatus(outgoing);
        }
    }
}
