package jp.co.fenrovex.android.print.plugin;

/** Page processing action */
public enum PageEvent {
    /** The page has started */
    PageStarted,
    /** The page is being processed */
    Processing,
    /** The page has finished */
    PageFinished,
}
