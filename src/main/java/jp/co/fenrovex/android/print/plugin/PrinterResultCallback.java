/*
 * Declares a callback that receives an Intent together with a Printer.
 */
package jp.co.fenrovex.android.print.plugin;

import android.content.Intent;

public interface PrinterResultCallback {
    void onResult(Intent i, Printer printer);
}
