/*
 * Answers a printer status request on its own thread. It looks up the printer by the request's
 * printer-address extra through the handler's print manager, queries that printer's status, and
 * sends one reply intent back to the requester's messenger. The reply carries either the status
 * bundle with the address added, or the print-error action with communication-error. A
 * request-action extra tells the receiver which request the reply answers.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import jp.co.fenrovex.android.print.R;

class PrinterStatusRequest extends Thread {
    private final Intent request;
    private final int msgType;
    private final Messenger replyTo;

    final RequestHandler owner;
    
    PrinterStatusRequest(RequestHandler serviceHost, Intent request, int msgType, Messenger replyTo) {
        this.owner = serviceHost;
        this.request = request;
        this.msgType = msgType;
        this.replyTo = replyTo;
    }


    @Override
    public void run() {
        final Intent response = new Intent();
        String sIPAddress = request.getStringExtra("printer-address");
        Bundle capabilities;

        PrintManager pm = owner.managerRef.get();
        Printer printer = pm.findPrinter(sIPAddress);
        
        if (printer == null) {
            response.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
            response.putExtra("print-error", "communication-error");
        }
        else {
            // Even when a printer is found, an empty address gives the error reply, so the status
            // is only queried when there is an address to stamp on it.
            if (!TextUtils.isEmpty(sIPAddress)) {
                capabilities = printer.GetPrinterStatus();
                // A null status bundle is reported as a communication error.
                if (capabilities != null) {
                    response.setAction("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");
                    // The address goes into the status bundle before that bundle is copied into
                    // the reply extras.
                    capabilities.putString("printer-address", sIPAddress);
                    response.putExtras(capabilities);
                }
                else {
                    response.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                    response.putExtra("print-error", "communication-error");
                }
            }
            else {
                response.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
                response.putExtra("print-error", "communication-error");
            }
        }

        // Only a direct status request echoes its own action; any other message type is
        // reported as a get-printer-status request. The unknown-printer reply carries it too.
        if (this.msgType == R.id.handler_msg__get_printer_status) {
            response.putExtra("request-action", request.getAction());
        }
        else {
            response.putExtra("request-action", "org.androidprinting.intent.ACTION_GET_PRINTER_STATUS");
        }
                
        // Without a messenger the reply is built but never sent.
        if (replyTo != null) {
            try {
                // The reply goes out with what 0 and the intent as obj, the same shape as
                // discovery results.
                Message msg = Message.obtain(null, 0, response);
                replyTo.send(msg);
            } catch (RemoteException e) {
                // The reply could not be delivered; it is dropped.
            }
        }
    }
}
