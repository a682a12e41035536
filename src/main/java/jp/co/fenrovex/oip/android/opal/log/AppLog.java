/*
 * Writes debug and error lines to Android logcat under a tag built from a class name and a method
 * name, and prefixes each message with the current thread's hash in hex. Public entry points
 * filter by level against the static logLevel, then normalize the tag and message. They pass
 * through the synchronized write to writeLog, which filters again and calls Log.d or Log.e. The
 * formatted variants add a " - " prefix through formatMessage before delegating. Error and
 * exception output happens only when logLevel is 9 or less.
 */
package jp.co.fenrovex.oip.android.opal.log;

import android.util.Log;

/**
 * Opalにおけるログ書き込みを行うクラスです。
 * ログはAndroid標準ログに出力します。
 */
public final class AppLog {
    //ログレベル
    private static int logLevel = 10;

    /**
     * スレッドハッシュコード
     */
    private static String getThreadTag() {
        // スレッドハッシュ取得([0xXXXX])
        StringBuilder result = new StringBuilder("[0x");
        // The hex hash code of the current Thread object, for example 1a2b, gives "[0x1a2b]",
        // which writeLog prepends so that lines from different threads can be told apart.
        result.append(Integer.toHexString(Thread.currentThread().hashCode())).append("]");
        return result.toString();
    }

    /**
     * 詳細のメッセージ調整
     */
    private static String formatMessage(String detailMessage) {
        // 先頭がハイフンでない場合は先頭にハイフン付加
        String result = detailMessage;

        // Adds the " - " prefix only once: "done" becomes " - done", and " - done" stays as it is.
        // A null message stays null, so the default text is logged.
        if (result != null && !result.startsWith(" - ")) {
            result = " - " + result;
        }

        return result;
    }

    /**
     * ログタグ作成
     */
    private static String buildTag(String className, String detail,
            boolean includeSeparator) {
        // 詳細部位をログ出力仕様[セパレータ付]にフォーマット
        String stringMethodName;

        // With the separator (the logTaggedWithDetail path), the class name is kept as given and
        // the detail gets a leading '.'. Without it (logMethod and logError, fed Class.getName),
        // the '$' of nested classes becomes '#' and the detail gets a leading '#'.
        if (includeSeparator) {
            // 引数チェック（セパレータ付きかつ詳細無しは許可しない）
            if (detail == null || detail.length() == 0) {
                return null;
            }

            // 必要に応じてセパレータ文字加算【.】
            stringMethodName = ((detail.indexOf(".") != 0)
                    ? ("." + detail)
                    : detail);
        } else {
            // クラス名調整【"$.." → "#.."】
            className = className.replace('$', '#');

            // 必要に応じてセパレータ文字加算【#】
            if (detail != null && detail.length() > 0) {
                // For caller class a.B$C and callee "run", the tag becomes "a.B#C#run()"; a callee
                // that already starts with "#" is not prefixed again.
                stringMethodName = (detail.indexOf("#") != 0) ? ("#" + detail) : detail;
            } else {
                // With no detail the tag ends in "()", so caller a.B$C alone gives "a.B#C()".
                stringMethodName = "()";
            }
        }

        // 必要に応じて引数無しの場合加算【()】
        if (stringMethodName.lastIndexOf(")") < 0) {
            // A detail that already contains ')', such as "run(int)", is left as it is; otherwise
            // "()" is appended, so class Foo with detail "open" gives "Foo.open()".
            stringMethodName = stringMethodName + "()";
        }

        // フルパス名完成
        return className + stringMethodName;
    }

    // -------------------------
    // ログ出力
    // -------------------------

    /**
     * メソッド呼出ログ出力
     */
    public static void logMethod(int level, Object caller, String callee, String message) {
        // ログ出力不要ならば即時リターン
        if (level < logLevel && level < 10) {
            // Skips only when level is below both logLevel and 10, so level 10 or higher always
            // logs; with the default logLevel of 10, level 9 is skipped and level 10 is written.
            return;
        }

        // ログ出力
        final boolean isError = false;
        final boolean includeSeparator = false;

        // caller must not be null, because the tag starts with its runtime class name rather than
        // the declaring class.
        String tag = buildTag(caller.getClass().getName(), callee, includeSeparator);
        // Only a null message is replaced; an empty string is logged as it is.
        String msg = (message == null) ? "method call" : message;
        write(isError, level, tag, msg);
    }

    /**
     * メソッド呼出ログ出力
     */
    public static void logTagged(int level, String className, String methodName) {
        // 従来処理に丸投げ
        logTaggedWithDetail(level, className, methodName, null);
    }

    /**
     * メソッド呼出ログ出力
     */
    public static void logTaggedWithDetail(int level, String className,
            String methodName, String message) {
        // ログ出力不要ならば即時リターン
        if (level < logLevel && level < 10) {
            return;
        } else if (methodName == null || methodName.length() == 0) {
            // An empty method name is dropped here, before buildTag would return a null tag for
            // it.
            return;
        }

        // ログ出力
        final boolean isError = false;
        final boolean includeSeparator = true;

        // className may be null; string concatenation then puts "null" in front of the method
        // part, as in "null.open()".
        String tag = buildTag(className, methodName, includeSeparator);
        String msg = (message == null) ? "method call" : message;
        write(isError, level, tag, msg);
    }

    /**
     * エラーログ出力
     */
    public static void logError(Object caller, String callee, String errorMessage) {
        // エラーログ以外なので即時リターン
        if (logLevel > 9) {
            // Errors are written only when logLevel has been set to 9 or less; at the default of
            // 10 this returns at once.
            return;
        }

        // ログ出力
        final boolean isError = true;
        final boolean includeSeparator = false;

        String tag = buildTag(caller.getClass().getName(), callee, includeSeparator);
        String msg = (errorMessage == null || errorMessage.length() == 0)
                ? "critical error"
                : errorMessage;
        // The fixed level 9 passes writeLog's filter, because this point is reached only when
        // logLevel is 9 or less.
        write(isError, 9, tag, msg);
    }

    /**
     * 例外ログ出力
     */
    public static void logException(Throwable e) {
        // エラーログ以外なので即時リターン
        if (logLevel > 9) {
            // Like logError, this needs logLevel 9 or less. Output goes through
            // Throwable.printStackTrace rather than Log.e, so no tag or thread hash is added, and
            // e must not be null.
            return;
        }

        // スタックトレースの出力のみ（上位関数側で発生メソッド情報を記録すること）
        e.printStackTrace();
    }

    /**
     * ログ出力
     */
    private static synchronized void write(boolean isError, int level,
            String tagName, String message) {
        // write and writeLog both lock on the class, so lines from concurrent callers are emitted
        // one at a time, each with the thread hash prefix.
        writeLog(isError, true, level, tagName, message);
    }

    /**
     * logcatへの出力
     */
    private static synchronized void writeLog(boolean isError,
            boolean outputThreadHash, int level, String tagName, String message) {
        // ログ出力不要ならば即時リターン
        if (level < logLevel && level < 10) {
            return;
        }

        // A message " - done" on a thread whose hash is 1a2b is written as "[0x1a2b] - done".
        String msg = outputThreadHash ? (getThreadTag() + message) : message;

        if (isError) {
            Log.e(tagName, msg);
        } else {
            Log.d(tagName, msg);
        }
    }

    /**
     * Methodログ定型出力
     */
    public static void logMethodTagged(int level, Object caller,
            String callee, String message) {
        // ログ出力不要ならば即時リターン
        if (level < logLevel && level < 10) {
            return;
        } else if (callee == null || callee.length() == 0) {
            // Unlike logMethod, an empty callee is dropped instead of producing a tag that ends in
            // "()".
            return;
        }

        // 従来処理に丸投げ
        logMethod(level, caller, callee, formatMessage(message));
    }

    /**
     * メソッド呼出定型ログ出力
     */
    public static void logTaggedDetail(int level, String className,
            String methodName, String message) {
        // ログ出力不要ならば即時リターン
        if (level < logLevel && level < 10) {
            return;
        } else if (methodName == null || methodName.length() == 0) {
            return;
        } else if (message == null || message.length() == 0) {
            // An empty message is dropped here, whereas logTaggedWithDetail alone would log a null
            // message as "method call".
            return;
        }

        // 従来処理に丸投げ
        logTaggedWithDetail(level, className, methodName, formatMessage(message));
    }
}
