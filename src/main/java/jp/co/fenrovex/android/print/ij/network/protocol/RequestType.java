/*
 * Lists four request kinds: print, scan, search and unknown.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

public enum RequestType { PRINT, SCAN, SEARCH, UNKNOWN }
