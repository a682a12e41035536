/*
 * Receives incoming messages, maps each to a RequestHandler code and hands a copy to that handler,
 * which does the work. Device discovery is the one request handled here: the shared printer list
 * is cleared and a DiscoveryStartCallback is passed to the service. Messages without an object
 * only refresh the service's idle stop. The weak references let the service, the handler and the
 * list be collected while messages are still arriving.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.fenrovex.android.print.R;

/**
 * Translates each incoming request into a RequestHandler message code and forwards a copy of the
 * message. Service, request handler and printer list are held weakly.
 */
public class MonitorHandler extends Handler {
    /**
     * Package-level access, unlike printerHandlerRef, so classes in this package can read it
     * through the handler.
     */
    final WeakReference<CanonPrintService> serviceRef;
    private final WeakReference<RequestHandler> printerHandlerRef;
    /**
     * The list of found printers that the service shares; it is emptied each time discovery
     * starts.
     */
    final WeakReference<ArrayList<Printer>> discoveredList;

    public MonitorHandler(CanonPrintService s, RequestHandler r, ArrayList<Printer> list) {
        // The no-argument Handler constructor binds to the creating thread's Looper, so
        // construction must happen on a thread that has one.
        super();
        serviceRef = new WeakReference<CanonPrintService>(s);
        discoveredList = new WeakReference<ArrayList<Printer>>(list);
        printerHandlerRef = new WeakReference<RequestHandler>(r);

    }

    /**
     * Messages arrive one at a time on this handler's looper thread, so the branches below never
     * run concurrently.
     */
    @Override
    public void handleMessage(Message msg) {
        // Each reference is read once into a local, so it can't be cleared partway through the
        // checks for this message.
        CanonPrintService s = serviceRef.get();
        RequestHandler printerHandler = printerHandlerRef.get();
        ArrayList<Printer> printerList = discoveredList.get();
        // Zero means the message is not forwarded; only codes set below are passed on.
        int targetRequestCode = 0;
        // Set for bind, unregister-status-receiver and stop-monitoring, which are placed ahead of
        // requests already queued.
        boolean prioritizeLastSend = false;

        // The request intent, if any, is carried as the "obj" of the message.
        Intent requestIntent = null;
        // A non-Intent object leaves requestIntent null; such a message is forwarded only when it
        // is a bind request.
        if (msg.obj instanceof Intent)
            requestIntent = (Intent)msg.obj;

        // While the service is gone, every message is dropped.
        if (s != null) {
            // This test comes before the check on what, so a bind message without an object only
            // reschedules the stop and is never forwarded.
            if (msg.obj == null) {
                // A message without an object only reschedules the idle stop.
                s.scheduleIdleStop();
            }
            else {
                // The bind request is recognised by its "what" and goes to the front of the queue.
                if (msg.what == R.id.handler_msg__bind_service) {
                    targetRequestCode = R.id.handler_msg__bind_service;
                    prioritizeLastSend = true;
                }
                else if (requestIntent != null) {
                    // All other requests are identified by the action of their intent.
                    if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")) {
                        // Actions are compared exactly and case-sensitively; the first branch that
                        // matches wins.
                        targetRequestCode = R.id.handler_msg__get_printer_capabilities;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_GET_FINAL_PRINT_SETTINGS")) {
                        targetRequestCode = R.id.handler_msg__get_final_job_parameters;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_RESUME_PRINT_JOB")) {
                        targetRequestCode = R.id.handler_msg__resume_print_job;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")) {
                        targetRequestCode = R.id.handler_msg__cancel_print_job;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_CANCEL_ALL_PRINT_JOBS")) {
                        targetRequestCode = R.id.handler_msg__cancel_all_print_jobs;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_PRINT")) {
                        // A print request takes the normal queue, behind any requests already
                        // waiting.
                        targetRequestCode = R.id.handler_msg__start_print_job;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER")) {
                        targetRequestCode = R.id.handler_msg__register_status_receiver;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER")) {
                        targetRequestCode = R.id.handler_msg__unregister_status_receiver;
                        prioritizeLastSend = true;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_GET_JOB_STATUS")) {
                        targetRequestCode = R.id.handler_msg__get_job_status;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_GET_ALL_JOBS_STATUS")) {
                        targetRequestCode = R.id.handler_msg__get_all_jobs_status;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_GET_PRINTER_STATUS")) {
                        targetRequestCode = R.id.handler_msg__get_printer_status;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS")) {
                        targetRequestCode = R.id.handler_msg__start_monitoring_printer_status;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS")) {
                        targetRequestCode = R.id.handler_msg__stop_monitoring_printer_status;
                        prioritizeLastSend = true;
                    }
                    else if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY")) {
                        // Discovery always starts with an empty list of found printers.
                        printerList.clear();
                        // The search itself starts from the callback once the service reports back.
                        s.notifyCallback(new DiscoveryStartCallback(this, msg));
                    }
                    else {
                        // Any other action leaves the code at zero, so nothing is forwarded.
                        if (requestIntent.getAction().equals("org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY")) {
                        
                        }
                    }
                }

                // Recognised requests are passed on to the request handler.
                if (targetRequestCode != 0) {
                    // Message.obtain(msg) copies what, obj and replyTo. The copy is needed because
                    // the original is recycled once handleMessage returns.
                    Message dispatchMsg = Message.obtain(msg);
                    // Only what is replaced; the intent in obj and replyTo carry over, so the
                    // handler reads the original extras and can answer the sender.
                    dispatchMsg.what = targetRequestCode;
                    // If stop-monitoring and then unregister arrive while other requests wait,
                    // unregister runs first, then stop-monitoring, then the waiting requests.
                    if (prioritizeLastSend) {
                        // Front-of-queue sends run before earlier requests. If several are sent,
                        // the last one runs first.
                        printerHandler.sendMessageAtFrontOfQueue(dispatchMsg);
                    }
                    else {
                        // Normal sends run in arrival order; a capability request sent before a
                        // print request is handled first.
                        printerHandler.sendMessage(dispatchMsg);
                    }
                }
            }
        }
    }
}
