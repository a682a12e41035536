/*
 * Declares a single callback that receives a ready Bundle.
 */
package jp.co.fenrovex.android.print.plugin;

import android.os.Bundle;

public interface BundleCallback {
    void onBundleReady(Bundle b);
}
