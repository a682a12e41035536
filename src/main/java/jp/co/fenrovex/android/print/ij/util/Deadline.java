/*
 * Holds one due time on the wall clock. Callers poll isExpired or isDue and may push the time back
 * with extend.
 */
package jp.co.fenrovex.android.print.ij.util;

/**
 * A point in time a given number of milliseconds after construction.
 */
public class Deadline {
    /** Time allowed when no length is given. */
    private static final int DEFAULT_MS = 3000;

    private long due;

    public Deadline() {
        this(DEFAULT_MS);
    }

    public Deadline(int ms) {
        // Created at time t with the default length, the deadline expires at t + 3000 ms.
        due = System.currentTimeMillis() + ms;
    }

    /** True once the due time has come. */
    public boolean isExpired() {
        return System.currentTimeMillis() >= due;
    }

    /** Same as {@link #isExpired()}. */
    public boolean isDue() {
        return isExpired();
    }

    /** Moves the due time ms further out. */
    public void extend(int ms) {
        // Adds to the current due time, not to now: a 3000 ms deadline extended by 1000 expires
        // 4000 ms after construction.
        due += ms;
    }
}
