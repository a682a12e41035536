/*
 * On its own thread, asks the printer for final job parameters based on the request's extras. It
 * sends them back in a final-params reply that also names the request action. Unlike
 * CapabilityThread it has no error reply, and the printer's Bundle goes straight into the extras.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class FinalParamsThread extends Thread {
    private final Printer   printer;
    private final Bundle    extras;
    private final Intent    request;
    private final Messenger replyTo;

    final RequestHandler    handler;

    FinalParamsThread(RequestHandler h, Printer p, Bundle b, Intent i, Messenger r) {
        super();
        handler = h;
        printer = p;
        extras = b;
        request = i;
        replyTo = r;
    }

    @Override
    public void run() {
        Bundle b = printer.GetFinalParameters(extras);
        String action = "org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS";
        Intent intent = new Intent(action);
        intent.putExtra("request-action", request.getAction());
        intent.putExtras(b);
        try {
            if (replyTo != null) {
                replyTo.send(Message.obtain(null, 0, intent));
            }
        } catch (RemoteException re) {}
    }
}
