package jp.co.fenrovex.android.print.plugin;

import android.os.HandlerThread;

import java.util.ArrayList;

public class PrintManager {

    private MonitorHandler monitor = null;
    private ArrayList<Printer> printers = new ArrayList<>();
    private RequestHandler  handler;

    /**
     * RequestHandler gets its own looper thread. MonitorHandler receives that handler and shares
     * the printers list.
     */
    public PrintManager(CanonPrintService service) {
        HandlerThread thread = new HandlerThread("JobThread");
        thread.start();
        this.handler = new RequestHandler(service, this, thread.getLooper());
        monitor = new MonitorHandler(service, handler, printers);
    }

    // Looks the printer up ten times, waiting a second after each miss.
    final Printer findPrinter(String ipAddress) {
        // A null address matches no printer.
        final int interval_ms = 1000;
        for (int retry = 0; retry < 10; retry++) {
            // The lock covers only one scan, so other threads can change the list during the
            // sleep. Worst case the caller blocks about ten seconds before getting null.
            synchronized (printers) {
                for (Printer printer : printers) {
                    if (ipAddress != null && ipAddress.equals(printer.IPAddress())) {
                        return printer;
                    }
                }
            }
            try {
                Thread.sleep(interval_ms);
            } catch (InterruptedException ie) {
                ;
            }
        }
        return null;

    }

    public MonitorHandler getMonitor() {
        return monitor;
    }
}
