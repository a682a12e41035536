/*
 * Outcomes a printer returns from printing, which the print job task maps to result strings.
 */
package jp.co.fenrovex.android.print.plugin;

public enum PrintResult {
    Succeeded,
    Failed,
    Canceled,
}
