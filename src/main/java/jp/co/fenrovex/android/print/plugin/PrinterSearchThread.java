package jp.co.fenrovex.android.print.plugin;

/**
 * Runs one searcher on its own thread, so a slow searcher does not delay the others.
 */
class PrinterSearchThread extends Thread {
    private final PrinterSearcher searcher;
    private final PrinterResultCallback listener;
    private final CanonPrintService service;

    final PrinterDiscoveryThread owner;
    
    PrinterSearchThread(PrinterDiscoveryThread owner, PrinterSearcher search, PrinterResultCallback reporter, CanonPrintService scope) {
        this.owner = owner;
        searcher = search;
        listener = reporter;
        service = scope;
    }

    @Override
    public void run() {
        searcher.searchPrinters(listener, service.getBaseContext());
    }
}
