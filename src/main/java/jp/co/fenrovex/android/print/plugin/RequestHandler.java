/*
 * Processes print-client messages on the looper it is given, choosing a branch by msg.what. The
 * branches cover binding, status receivers, capability and final-parameter queries, print jobs,
 * job status, cancellation and printer status. Slow printer work runs on separate threads that
 * reply straight to the sender's Messenger, while job bookkeeping stays on this thread in
 * activeJobs. Each reply is a Message whose obj is an Intent. After any message except exit, the
 * service's idle stop is scheduled if no job is active and no bind is in effect.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.fenrovex.android.print.common.handler.HandlerMessages;

class RequestHandler extends Handler {

    /**
     * Messengers that receive every job status update. A Messenger already in the list is not
     * added again.
     */
    private LinkedList<Messenger> statusReceivers = new LinkedList<>();
    /**
     * A bind message sets this and an unbind message clears it. While it is set, the idle stop is
     * not scheduled.
     */
    private boolean bindRequested = false;
    /**
     * Jobs started here and not yet removed. Lookups by handle and all cancellations walk this
     * list.
     */
    private ArrayList<PrintJobTask> activeJobs = new ArrayList<>();

    /**
     * Held weakly, so this handler alone does not keep the manager or service reachable.
     */
    final WeakReference<PrintManager> managerRef;
    final WeakReference<CanonPrintService> serviceRef;

    public RequestHandler(CanonPrintService service,
                          PrintManager    manager,
                          Looper looper)
    {
        super(looper);
        managerRef = new WeakReference<>(manager);
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle b   = null;

        CanonPrintService service = serviceRef.get();
        PrintManager      manager = managerRef.get();

        // Once the service has been collected, the message is dropped: no reply is sent and no
        // idle stop is scheduled.
        if(service == null)
            return;

        if(msg.what == HandlerMessages.handler_msg__bind_service ||
           msg.what == HandlerMessages.handler_msg__unbind_service) {
            // Bind and unbind share this branch: bind sets the flag and unbind clears it.
            bindRequested = (msg.what == HandlerMessages.handler_msg__bind_service);
        }
        else if(msg.what == HandlerMessages.handler_msg__register_status_receiver) {
            if(msg.replyTo != null) {
                if(!statusReceivers.contains(msg.replyTo))
                    statusReceivers.add(msg.replyTo);
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__job_status_update) {
            // The update pairs a task (first) with its new status Bundle (second). The task's
            // stored status is merged before the broadcast, so later get-status queries see the
            // same values.
            JobStatusUpdate update = (JobStatusUpdate)msg.obj;

            PrintJobTask task = update.first;
            task.pendingStatus.putAll(update.second);

            Intent intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS");
            intent.putExtras(update.second);

            // Every registered receiver gets the same Intent. A receiver whose send fails stays
            // registered.
            for(Messenger m : statusReceivers) {
                try {
                    m.send(Message.obtain(null, 0, intent));
                }
                catch(RemoteException ex) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__remove_job) {
            // Removing a task that is not in the list does nothing.
            activeJobs.remove((PrintJobTask) msg.obj);
        }
        else if(msg.what == HandlerMessages.handler_msg__unregister_status_receiver) {
            if(msg.replyTo != null)
                statusReceivers.remove(msg.replyTo);
        }
        else if(msg.what == HandlerMessages.handler_msg__get_printer_capabilities) {
            Intent i = (Intent)msg.obj;
            Messenger replyTo = msg.replyTo;
            // findPrinter checks ten times with a one-second sleep after each miss, so an unknown
            // address holds this handler for about ten seconds before the error reply.
            Printer printer = manager.findPrinter(i.getStringExtra("printer-address"));
            if (printer != null) {
                // The query runs on a new thread that sends its own reply, and this handler moves
                // on at once.
                CapabilityThread capabilityThread =
                        new CapabilityThread(this, printer, i, replyTo);
                capabilityThread.start();
            } else {
                // The empty Bundle gives this error reply the same shape as the error reply
                // CapabilityThread sends.
                b = new Bundle();
                String action = "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR";
                Intent intent = new Intent(action);
                intent.putExtra("request-action", i.getAction());
                intent.putExtras(b);
                if (replyTo != null) {
                    try {
                        replyTo.send(Message.obtain(null, 0, intent));
                    } catch (RemoteException re) {
                        ;
                    }
                }
            }
        }
        else if (msg.what == HandlerMessages.handler_msg__get_final_job_parameters) {
            Intent i = (Intent)msg.obj;
            // The request's own extras are what the printer turns into final parameters.
            b = i.getExtras();
            Printer printer = manager.findPrinter(i.getStringExtra("printer-address"));
            Messenger replyTo = msg.replyTo;
            if (printer != null) {
                FinalParamsThread finalParamsThread =
                        new FinalParamsThread(this, printer, b, i, replyTo);
                finalParamsThread.start();
            } else {
                b = new Bundle();
                String action = "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR";
                Intent intent = new Intent(action);
                intent.putExtra("request-action", i.getAction());
                intent.putExtras(b);
                if (replyTo != null) {
                    try {
                        replyTo.send(Message.obtain(null, 0, intent));
                    } catch (RemoteException re) {
                        ;
                    }
                }
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__start_print_job) {
            Intent i = (Intent)msg.obj;
            String handle = i.getStringExtra("print-job-handle");
            String printerAddress = i.getStringExtra("printer-address");

            Printer  printer = manager.findPrinter(printerAddress);
            Intent intent = new Intent();
            // A missing printer gets only the error action and print-error. The request action,
            // address and handle are not echoed in this case.
            if (printer == null) {
                intent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("print-error", "communication-error");
            } else {
                PrintJobTask job = new PrintJobTask(service, printer, this, i.getExtras());
                // An empty address or a job that fails validate gets the same communication-error
                // reply as a missing printer.
                if (TextUtils.isEmpty(printerAddress) || !job.validate()) {
                    intent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                    intent.putExtra("print-error", "communication-error");
                } else {
                    intent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_STARTED");
                    // Tracked so later status and cancel requests can find the job by handle. It
                    // stays here until a remove-job message arrives.
                    activeJobs.add(job);
                    job.execute();
                }
                intent.putExtra("request-action", i.getAction());
                // The address and handle are echoed only when they are non-empty.
                if (!TextUtils.isEmpty(printerAddress)) {
                    intent.putExtra("printer-address", printerAddress);
                }
                if (!TextUtils.isEmpty(handle)) {
                    intent.putExtra("print-job-handle", handle);
                }
            }

            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch (RemoteException re) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__get_job_status) {
            Intent i = (Intent)msg.obj;
            String jobHandle = i.getStringExtra("print-job-handle");

            Intent intent = new Intent();
            intent.setAction("org.androidprinting.intent.ACTION_RETURN_GET_JOB_STATUS");
            intent.putExtra("request-action", i.getAction());

            PrintJobTask status = null;
            // An empty or missing handle matches nothing, so the reply carries only its action and
            // the request action.
            if(!TextUtils.isEmpty(jobHandle)) {
                for(PrintJobTask job : activeJobs) {
                    // The first job with an equal handle is used.
                    if(job.jobHandle.equals(jobHandle)) {
                        status = job;
                        break;
                    }
                }
            }
            if (status != null) {
                // The task's current status entries are copied into the reply as extras.
                Bundle bundle = status.pendingStatus;
                intent.putExtras(bundle);
            }
            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch (RemoteException re) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__get_all_jobs_status) {
            Intent i = (Intent)msg.obj;

            // One Bundle per active job, in list order. With no jobs the reply carries an empty
            // array.
            Bundle[] statusList = new Bundle[activeJobs.size()];

            for (int j = 0; j < activeJobs.size(); j++) {
                // Copying means the reply does not change if the task's status is updated later.
                Bundle status = new Bundle(activeJobs.get(j).pendingStatus);
                statusList[j] = status;
            }

            Intent intent = new Intent();
            intent.setAction("org.androidprinting.intent.ACTION_RETURN_GET_ALL_JOBS_STATUS");
            intent.putExtra("request-action", i.getAction());
            intent.putExtra("print-jobs-status", statusList);
            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch (RemoteException re) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__cancel_print_job) {
            Intent i = (Intent)msg.obj;
            String jobHandle = i.getStringExtra("print-job-handle");

            PrintJobTask match = null;
            if(!TextUtils.isEmpty(jobHandle)) {
                for(PrintJobTask job : activeJobs) {
                    if(job.jobHandle.equals(jobHandle)) {
                        match = job;
                        break;
                    }
                }
            }

            Intent intent = new Intent();
            if (match != null) {
                // Only the first matching job is cancelled, and it is not removed from activeJobs
                // here.
                match.cancelPrint();
                intent.setAction("org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB");
            } else {
                // An unknown or empty handle is reported as a communication error.
                intent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                intent.putExtra("print-error", "communication-error");
            }
            if (!TextUtils.isEmpty(jobHandle)) {
                intent.putExtra("print-job-handle", jobHandle);
            }
            intent.putExtra("request-action", i.getAction());

            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch (RemoteException re) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__cancel_all_print_jobs) {
            Intent i = (Intent)msg.obj;

            // cancelPrint is called on each job in turn. The list is not cleared here.
            for(PrintJobTask job : activeJobs) {
                job.cancelPrint();
            }

            Intent intent = new Intent();
            intent.setAction("org.androidprinting.intent.ACTION_RETURN_CANCEL_ALL_JOBS");
            intent.putExtra("request-action", i.getAction());
            if (msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch (RemoteException re) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__resume_print_job) {
            Intent i = (Intent)msg.obj;
            String jobHandle = i.getStringExtra("print-job-handle");
            // Resuming is not supported: every resume request gets a communication-error reply,
            // echoing the handle when one is given.
            Intent intent = new Intent();
            intent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
            intent.putExtra("print-error", "communication-error");
            if (!TextUtils.isEmpty(jobHandle)) {
                intent.putExtra("print-job-handle", jobHandle);
            }
            intent.putExtra("request-action", i.getAction());

            if(msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0, intent));
                } catch(RemoteException ex) {}
            }
        }
        else if(msg.what == HandlerMessages.handler_msg__start_monitoring_printer_status ||
                msg.what == HandlerMessages.handler_msg__get_printer_status) {
            Intent i = (Intent)msg.obj;
            // Both message kinds go to the same request thread. msg.what tells it which one was
            // asked, and it replies to msg.replyTo.
            new PrinterStatusRequest(this, i, msg.what, msg.replyTo).start();
        }
        else if(msg.what == HandlerMessages.handler_msg__stop_monitoring_printer_status) {
            // Stopping status monitoring does nothing and sends no reply.
            ;
        }

        // This check also runs after messages that matched no branch.
        if (msg.what != HandlerMessages.handler_msg__exit) {
            // Example: after an unbind with no active jobs, the stop is scheduled.
            // scheduleIdleStop cancels any earlier stop first, so the minute counts from this
            // message.
            boolean schedIdleStop = activeJobs.isEmpty() && !bindRequested;
            if (schedIdleStop) {
                service.scheduleIdleStop();
            }
        }
    }
}
