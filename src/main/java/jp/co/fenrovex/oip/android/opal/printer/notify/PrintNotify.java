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
     * @param type 通知の種別
     * @param value 通知の値
     */
    public static void fire(int type, int value) {
        // Forwards both arguments unchanged to CanonOIPPrinter.PrintNotify.
        CanonOIPPrinter.PrintNotify(type, value);
    }
}
