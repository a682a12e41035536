package jp.co.fenrovex.android.print.plugin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import jp.co.fenrovex.android.print.R;

/**
 * Runs one print job off the main thread and reports every status change to the request handler as
 * a JobStatusUpdate. The job handle tags every report.
 */
class PrintJobTask extends AsyncTask<Void, Bundle, String> implements BundleCallback {
    private final WeakReference<CanonPrintService> serviceRef;
    private final WeakReference<RequestHandler> handlerRef;
    private final Bundle jobParams;
    private final Printer printer;
    
    /**
     * Read once from the job bundle; validate() rejects a task whose handle is empty.
     */
    public final String jobHandle;
    /**
     * Set only by validate(), and only when the job is valid.
     */
    public Bundle pendingStatus = null;
    
    public PrintJobTask(CanonPrintService service, Printer printer, RequestHandler msgHandler, Bundle printParams) {
        this.serviceRef = new WeakReference<CanonPrintService>(service);
        this.handlerRef = new WeakReference<RequestHandler>(msgHandler);
        this.jobParams = printParams;
        this.printer = printer;

        // jobParams must not be null here, or the constructor throws.
        jobHandle = this.jobParams.getString("print-job-handle");        
    }

    private Bundle buildQueuedStatus() {
        Bundle status = new Bundle();
        
        status.putString("print-job-handle", jobParams.getString("print-job-handle"));
        status.putBoolean("status-printer-state", true);
        status.putString("print-job-status", "print-job-queued");
        
        return status;
    }

    private void sendCompletion(String status) {
        Bundle bStatus = new Bundle();
        
        bStatus.putString("print-job-handle", jobParams.getString("print-job-handle"));
        bStatus.putBoolean("status-printer-state", true);
        bStatus.putString("print-job-status", "print-job-complete");
        bStatus.putString("print-job-done-result", status);

        RequestHandler msgHandler = handlerRef.get();
        // The remove-job message is queued ahead of the completion status, and the handler
        // processes both in that order.
        msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__remove_job, this));
        msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__job_status_update, new JobStatusUpdate(this, bStatus)));
    }
    
    @Override
    protected String doInBackground(Void... params) {
        CanonPrintService service = serviceRef.get();
        // Blocks this background thread until the printer returns. Progress arrives meanwhile
        // through onBundleReady.
        PrintResult result = printer.Print(this, service.getBaseContext(), jobParams);
    
        // Any other result, including null, becomes "job-result-unknown".
        return ((result == PrintResult.Succeeded) ? "job-success" :
            ((result == PrintResult.Failed) ? "job-failed" : 
                ((result == PrintResult.Canceled) ? "job-cancelled" : "job-result-unknown")));
    }

    @Override
    public void onBundleReady(Bundle status) {
        // Status reported by the printer is tagged with this job before it is forwarded.
        status.putString("print-job-handle", jobParams.getString("print-job-handle"));
        status.putBoolean("status-printer-state", true);

        RequestHandler msgHandler = handlerRef.get();
        // May be called from the printing thread; the handler delivers the update on its own
        // thread.
        msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__job_status_update, new JobStatusUpdate(this, status)));
    }
    
    @Override
    protected void onPreExecute() {
        // Report the job as queued before it starts.
        RequestHandler msgHandler = handlerRef.get();
        msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__job_status_update, new JobStatusUpdate(this, buildQueuedStatus())));
    }

    @Override
    protected void onCancelled(String result) {
        // Called in the message loop thread after cancel() is called on the task.
        // If we are notified of cancellation we'll just go with "cancelled" no matter what.
        sendCompletion("job-cancelled");
    }

    @Override
    protected void onPostExecute(String result) {
        // Called in the message loop thread after background work completes
        finishPrint(result);
    }

    protected void finishPrint(String result)
    {
        sendCompletion(result);
    }
    
    @Override
    protected void onProgressUpdate(Bundle... statusReport) {
        publishStatus(statusReport);
    }

    protected void publishStatus(Bundle... status) {
        RequestHandler msgHandler = handlerRef.get();
        // Only the first bundle is forwarded and any extra ones are ignored; a call with no
        // bundles throws.
        msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__job_status_update, new JobStatusUpdate(this, status[0])));
    }
    
    /**
     * Returns false for null or empty parameters, a missing printer, an empty handle, or a missing
     * or empty "file-list".
     */
    public boolean validate() {
        // Make sure we have a job handle to identify ourselves by.
        boolean valid = jobParams != null && !jobParams.isEmpty() && 
                        printer != null && !TextUtils.isEmpty(jobHandle);

        // A job without files is not valid.
        if (valid) {
            String[] fileList = jobParams.getStringArray("file-list");
            if ((fileList == null) || (fileList.length == 0)) {
                valid = false;
            }
        }

        if (valid) {
            // If we're valid prebuild the queued status message.
            pendingStatus = buildQueuedStatus();
        }
    
        return valid;
    }
    
    public void cancelPrint() {
        RequestHandler msgHandler = handlerRef.get();
        
        // Send a notification that we're going to kill the current job
        // before actually asking for that state to happen. Otherwise the job
        // can finish and send its completion notification before we get a 
        // chance to send our cancellation state notification.
        if ((getStatus() == Status.RUNNING) && !isCancelled()) {
            Bundle status = new Bundle();
            status.putString("print-job-handle", jobParams.getString("print-job-handle"));
            status.putBoolean("status-printer-state", true);
            status.putString("print-job-status", "print-job-running");
            status.putStringArray("print-job-blocked-info", new String[] {"print-job-cancelled"});
            

            msgHandler.sendMessage(msgHandler.obtainMessage(R.id.handler_msg__job_status_update, new JobStatusUpdate(this, status)));
        }
        
        // Ask the printer to stop running the job.
        printer.Cancel(jobParams.getString("print-job-handle"));
        
        // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the reported
        // result is always "job-cancelled".
        cancel(true);
    }    
}
