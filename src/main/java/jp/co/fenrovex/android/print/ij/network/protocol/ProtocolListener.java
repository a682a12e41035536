/*
 * Declares an empty interface with no methods.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

public interface ProtocolListener {
}
