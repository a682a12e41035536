/*
 * Callback for polled job status; DiscoveredPrinter forwards each bundle unchanged to
 * BundleCallback.
 */
package jp.co.fenrovex.android.print.ij.discovery;

import android.os.Bundle;

/**
 * Receives the job status bundles that PrintJobMonitor polls.
 */
interface JobStatusListener {
    void onStatus(Bundle status);
}
