/*
 * Collects the printers found by the search threads into the shared discovered list and forwards
 * each result intent to the requester's messenger as a message with what 0. One reporter instance
 * is shared by every search thread of a discovery.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

class PrinterDiscoveryReporter implements PrinterResultCallback {
    private final ArrayList<Printer> printers;
    private final Messenger replyTo;

    final PrinterDiscoveryThread owner;

    PrinterDiscoveryReporter(PrinterDiscoveryThread owner, ArrayList<Printer> list, Messenger replyHandler) {
        this.owner = owner;
        this.printers = list;
        this.replyTo = replyHandler;
    }
    
    @Override
    public void onResult(Intent result, Printer printer) {
        // Several search threads report concurrently, so the printer list is locked.
        synchronized(printers) {
            try {
                // The printer is added even when there is no messenger to notify, and duplicates
                // are not filtered out.
                printers.add(printer);
                if (replyTo != null) {
                    // Sending inside the lock keeps replies in the same order as the adds.
                    Message msg = Message.obtain(null, 0, result);
                    replyTo.send(msg);
                }
            }
            catch (RemoteException e) {
                // The update could not be delivered; it is dropped.
            }
        }
    }

}
