/*
 * Gives the request handlers' message codes Java names, with no state or behaviour, and the
 * private constructor keeps the class from being instantiated. The values come from the generated
 * R class, so they are fixed at build time and each name gets its own id. No resource id is zero,
 * which MonitorHandler relies on when it treats a code of zero as "nothing to forward".
 * MonitorHandler's action mapping never produces unbind_service, job_status_update, remove_job or
 * exit, so those codes reach a handler only when some other sender uses them.
 */
package jp.co.fenrovex.android.print.common.handler;

import jp.co.fenrovex.android.print.R;

/**
 * Message codes of the request handlers. Each one is the R.id value of the same name, so code that
 * uses these names and code that uses R.id directly exchange the same messages.
 */
public final class HandlerMessages {
    public static final int handler_msg__bind_service = R.id.handler_msg__bind_service;
    public static final int handler_msg__unbind_service = R.id.handler_msg__unbind_service;
    public static final int handler_msg__register_status_receiver = R.id.handler_msg__register_status_receiver;
    public static final int handler_msg__unregister_status_receiver = R.id.handler_msg__unregister_status_receiver;
    public static final int handler_msg__job_status_update = R.id.handler_msg__job_status_update;
    public static final int handler_msg__remove_job = R.id.handler_msg__remove_job;
    public static final int handler_msg__get_printer_capabilities = R.id.handler_msg__get_printer_capabilities;
    public static final int handler_msg__get_final_job_parameters = R.id.handler_msg__get_final_job_parameters;
    public static final int handler_msg__start_print_job = R.id.handler_msg__start_print_job;
    public static final int handler_msg__get_job_status = R.id.handler_msg__get_job_status;
    public static final int handler_msg__get_all_jobs_status = R.id.handler_msg__get_all_jobs_status;
    public static final int handler_msg__cancel_print_job = R.id.handler_msg__cancel_print_job;
    public static final int handler_msg__cancel_all_print_jobs = R.id.handler_msg__cancel_all_print_jobs;
    public static final int handler_msg__resume_print_job = R.id.handler_msg__resume_print_job;
    public static final int handler_msg__start_monitoring_printer_status = R.id.handler_msg__start_monitoring_printer_status;
    public static final int handler_msg__get_printer_status = R.id.handler_msg__get_printer_status;
    public static final int handler_msg__stop_monitoring_printer_status = R.id.handler_msg__stop_monitoring_printer_status;
    public static final int handler_msg__exit = R.id.handler_msg__exit;

    private HandlerMessages() {
    }
}
