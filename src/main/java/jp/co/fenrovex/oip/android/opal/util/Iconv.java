/*
 * Re-encodes a byte string from one character set to another. It can cut the text at a terminator
 * and trim it to a byte limit, and a null charset means the platform default encoding.
 */
package jp.co.fenrovex.oip.android.opal.util;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * 文字コード変換ユーティリティ.
 */
public final class Iconv {

    /**
     * 文字コードを変更し、エンコードする。<br>
     * @param src 変換元文字列
     * @param fromCS 変換元文字コード。null指定の場合、システムのデフォルトエンコード。<br>
     * @param toCS 変換先文字コード。null指定の場合、システムのデフォルトエンコード。<br>
     * @param maxLen 変換先文字列の最大バイト数。0以下を指定した場合は制限なし。<br>
     * @param terminator 終端記号。見つかった場合はその手前で打ち切る。変換先文字列には終端記号は出現しない。<br>
     * @return 変換後文字列。変換元と変換先の文字コードが同じ場合は src をそのまま返す。失敗時は null。
     */
    public static byte[] encodeString(
            final byte[] src, final String fromCS, final String toCS,
            final long maxLen, final String terminator) {

        byte[] result = null;
        // Null or empty input returns null, not an empty array.
        if (src == null || src.length == 0) {
            return result;
        }

        // 文字コード未指定時はシステムのデフォルトエンコード。
        String defaultName = getDefaultEncode();
        String fromCSName = (fromCS != null) ? fromCS : defaultName;
        String toCSName = (toCS != null) ? toCS : defaultName;
        String decoded = null;
        try {
            // Bytes that are invalid in fromCS are replaced while decoding rather than reported;
            // only an unsupported charset name fails here.
            decoded = new String(src, fromCSName);
        } catch (UnsupportedEncodingException e) {
            AppLog.logException(e);
            return result;
        }

        // 変換元と変換先が同じだったら文字コード変換なし。
        if (!fromCSName.equals(toCSName)) {
            String encoded = null;
            try {
                // The round trip through toCS replaces characters that toCS cannot represent,
                // before the terminator and length checks run.
                encoded = new String(decoded.getBytes(toCSName), toCSName);

                // 終端文字が見つかった場合は、ここで打ち切り。
                if (terminator != null) {
                    // The terminator is searched for in the converted text and is removed along
                    // with everything after it.
                    int termIndex = encoded.indexOf(terminator);
                    if (termIndex >= 0) {
                        encoded = encoded.substring(0, termIndex);
                    }
                }
                // 最大バイト数を守る。後ろから一文字ずつ削り込む。
                if (maxLen > 0) {
                    // Drops one trailing character at a time until the encoded size fits. For
                    // example, with maxLen 5 in UTF-8, "あいう" (9 bytes) becomes "あい" (6 bytes) and
                    // then "あ" (3 bytes).
                    while (encoded.getBytes(toCSName).length > maxLen) {
                        encoded = encoded.substring(0, encoded.length() - 1);
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // If a later step throws, encoded still holds the text from the last step that
                // finished, and that text is encoded below.
                AppLog.logException(e);
            }
            try {
                if (encoded != null) {
                    result = encoded.getBytes(toCSName);
                }
            } catch (UnsupportedEncodingException e) {
                AppLog.logException(e);
            }
        } else {
            // Charset names are compared as exact strings. When they match, src is returned as is,
            // with no terminator cut or maxLen limit, whereas "UTF-8" and "utf-8" differ and go
            // through conversion.
            result = src;
        }

        return result;
    }

    /**
     * システムのデフォルトエンコードを取得。デフォルトエンコードを文字列で返す。<br>
     * @return デフォルトエンコード
     */
    public static String getDefaultEncode() {
        return System.getProperty("file.encoding");
    }

    /**
     * コンストラクタ.
     */
    private Iconv() {
        // nop.
    }
}
