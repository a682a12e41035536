/*
 * Runs one searcher's search on its own thread, giving it the shared reporter and the service's
 * context.
 */
package jp.co.fenrovex.android.print.plugin;

class PrinterSearchThread extends Thread {
    private final PrinterSearcher searcher;
    private final PrinterResultCallback listener;
    private final CanonPrintService service;

    final PrinterDiscoveryThread owner;
    
    PrinterSearchThread(PrinterDiscoveryThread owner, PrinterSearcher searcher, PrinterResultCallback reporter, CanonPrintService service) {
        this.owner = owner;
        this.searcher = searcher;
        listener = reporter;
        this.service = service;
    }

    @Override
    public void run() {
        // The base context is fetched when the thread runs, not when it is built.
        searcher.searchPrinters(listener, service.getBaseContext());
    }
}
