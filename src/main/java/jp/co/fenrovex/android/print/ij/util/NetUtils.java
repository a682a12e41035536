/*
 * Static helpers with no shared state, used by the network protocol code: blocking waits, a debug
 * trace of the caller, and byte comparison and formatting that treat bytes as unsigned.
 */
package jp.co.fenrovex.android.print.ij.util;

import android.util.Log;

/**
 * Small helpers shared by the network protocol code: waits, byte comparisons and conversions.
 */
public final class NetUtils {
    private static final String TAG = "NetUtils";

    /** Length of the short wait that pause() makes. */
    private static final int PAUSE_MS = 20;

    private NetUtils() {
    }

    /**
     * Sleeps for the given time. An interrupt only ends the wait early.
     */
    public static void sleep(int ms) {
        try {
            // Thread.sleep clears the interrupt flag when it throws, and the catch doesn't set it
            // again.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /** A short fixed wait between network steps. */
    public static void pause() {
        sleep(PAUSE_MS);
    }

    /** Logs the method that called it, as a debug trace. */
    public static void trace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Logs the plain word "trace" when the stack has three or fewer frames.
        Log.d(TAG, stack.length > 3 ? stack[3].toString() : "trace");
    }

    /**
     * Returns 0 when the first n bytes of both arrays are equal, else the difference of the first
     * pair that differs (or -1 when either array is shorter than n).
     */
    public static int compare(byte[] a, byte[] b, int n) {
        // With n of 0 and two non-null arrays, the loop doesn't run and the method returns 0.
        if (a == null || b == null || a.length < n || b.length < n) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                // Bytes are compared unsigned: 0x01 against 0xFF gives 1 − 255 = −254, so 0xFF
                // counts as the larger byte.
                return toUnsigned(a[i]) - toUnsigned(b[i]);
            }
        }
        return 0;
    }

    /** Same as {@link #compare(byte[], byte[], int)}. */
    public static int compareBytes(byte[] a, byte[] b, int n) {
        return compare(a, b, n);
    }

    /** The byte read as an unsigned value, 0..255. */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** The byte as two upper-case hex digits, e.g. 0x0A gives "0A". */
    public static String toHex(byte b) {
        return String.format("%02X", toUnsigned(b));
    }
}
