package jp.co.fenrovex.android.print.plugin;

import android.content.Context;

/**
 * Interface to search for printers.
 */
public interface PrinterSearcher {
    /**
     * Searches for printers, reporting each one found to the listener.
     *
     * @param listener Notified of each printer found.
     * @param context The Android context to use.
     */
    void searchPrinters(PrinterResultCallback listener, Context context);
}
