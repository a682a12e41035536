/*
 * Callback that receives each printer accepted by a search.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

public interface SearchListener {
    void onDeviceFound(BJNPData data);
}
