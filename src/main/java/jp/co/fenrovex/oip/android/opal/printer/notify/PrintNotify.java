package jp.co.fenrovex.oip.android.opal.printer.notify;

import jp.co.fenrovex.oip.android.print.oip.print.CanonOIPPrinter;

/**
 * 印刷通知を依頼するクラス
 *
 */
public class PrintNotify {
    /**
     * 印刷通知依頼
     *
     * @param jobId ジョブID
     * @param printMode プリントモード
     */
    public static void fire(int jobId, int printMode) {
        // Forwards both arguments unchanged to CanonOIPPrinter.PrintNotify.
        CanonOIPPrinter.PrintNotify(jobId, printMode);
    }
}
