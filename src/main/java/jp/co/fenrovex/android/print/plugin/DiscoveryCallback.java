package jp.co.fenrovex.android.print.plugin;

/**
 * Callback notified when a discovery request has been accepted.
 */
public interface DiscoveryCallback {
    /**
     * DiscoveryStartCallback starts the search only when this is true.
     */
    void onResult(boolean startNotified);
}
