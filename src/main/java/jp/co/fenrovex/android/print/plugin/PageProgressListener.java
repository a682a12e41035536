package jp.co.fenrovex.android.print.plugin;

/**
 * Callback for the page progress of a print job, see {@link PageEvent}.
 */
public interface PageProgressListener {
    /**
     * Called when a page of the job makes progress.
     * @param progress How far the page has got, in percent.
     * @param pageEvent The processing action for the page.
     */
    void onPageProgress(int pageNumber, int pageCount, int progress, PageEvent pageEvent);
}
