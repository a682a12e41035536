package jp.co.fenrovex.android.print.plugin;

/**
 * Stops the print service with its stored start id.
 */
class ServiceStopper implements Runnable {
    final CanonPrintService service;
    
    ServiceStopper(CanonPrintService service) {
        this.service = service;
    }
    
    @Override
    public void run() {
        // With the stored start id, stopSelf does nothing if a newer start request has arrived
        // since.
        service.stopSelf(service.startId);
    }
}
