/*
 * Fans a discovery out without blocking its caller. It builds one reporter over the shared list
 * and messenger and hands that same reporter to a new search thread for each registered searcher.
 * It returns without waiting for any of them.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Messenger;

import java.util.ArrayList;

// Starts one search thread per registered printer searcher.
class PrinterDiscoveryThread extends Thread {
    private final ArrayList<Printer> printers;
    private final Messenger replyTo;

    final DiscoveryStartCallback owner;
    
    PrinterDiscoveryThread(DiscoveryStartCallback owner, ArrayList<Printer> list, Messenger replyHandler) {
        this.owner = owner;
        this.printers = list;
        this.replyTo = replyHandler;
    }
    
    @Override
    public void run() {
        // The service is read from the handler's weak reference when this thread runs, then passed
        // to every search thread.
        CanonPrintService service = owner.handler.serviceRef.get();
        PrinterResultCallback reporter = new PrinterDiscoveryReporter(this, printers, replyTo);
        
        for (PrinterSearcher searchInterface : PluginRegistry.plugins) {
            Thread searchThread = new PrinterSearchThread(this, searchInterface, reporter, service);
            searchThread.start();
        }
    }
}
