/*
 * Runs a printer capability query off the handler thread and sends the result to the requesting
 * Messenger. A null Bundle from the printer becomes an error reply with an empty Bundle. Either
 * way, the reply carries the original request action.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class CapabilityThread extends Thread {
    private final Printer   printer;
    private final Intent     request;
    private final Messenger replyTo;

    final RequestHandler handler;

    CapabilityThread(RequestHandler h, Printer p, Intent i, Messenger r) {
        super();
        handler = h;
        printer = p;
        request = i;
        replyTo = r;
    }

    @Override
    public void run() {
        Bundle b = printer.GetCapability(handler.serviceRef.get().getBaseContext());
        Intent intent;
        if (b != null) {
            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES");
        } else {
            b = new Bundle();
            intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
        }
        intent.putExtra("request-action", request.getAction());
        intent.putExtras(b);
        // If the receiver is gone, the RemoteException is ignored and no reply reaches it.
        try {
            if (replyTo != null) {
                replyTo.send(Message.obtain(null, 0, intent));
            }
        } catch (RemoteException re) {}
    }
}
