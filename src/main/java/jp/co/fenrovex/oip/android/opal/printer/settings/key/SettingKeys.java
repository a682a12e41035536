/*
 * Maps print-setting key names to small integer key IDs and back, and classifies names as known,
 * unknown or job-information keys. toKeyId is the single lookup that isUnknownKey and isKnownKey
 * depend on, so any change to its chain changes them too. Only ten names (NONE plus nine settings)
 * carry the IDs 0 to 9. The other listed names share -1 with names that are not listed at all.
 */
package jp.co.fenrovex.oip.android.opal.printer.settings.key;

/**
 * 印刷設定(PrintSettings)で共通して使用するキーの定義。
 */
public class SettingKeys {
    /** Key値：なし */
    protected static final int KEY_ID_NONE = 0;
    /** Key値：用紙サイズ */
    protected static final int KEY_ID_PAGE_SIZE = 1;
    /** Key値：ドキュメント名 */
    protected static final int KEY_ID_DOCUMENT_NAME = 2;
    /** Key値：コピー枚数 */
    protected static final int KEY_ID_COPIES = 3;
    /** Key値：保存ボックス */
    protected static final int KEY_ID_BOX_NUMBER = 4;
    /** Key値：ステープル */
    protected static final int KEY_ID_STAPLE = 5;
    /** Key値：色 */
    protected static final int KEY_ID_COLOR = 6;
    /** Key値：給紙口 */
    protected static final int KEY_ID_INPUT_SLOT = 7;
    /** Key値：実行モード */
    protected static final int KEY_ID_JOB_EXEC_MODE = 8;
    /** Key値：両面 */
    protected static final int KEY_ID_DUPLEX = 9;

    /** Key名：なし */
    private static final String KEY_NAME_NONE = "NONE";
    /** KNAME_PAGE_SIZE */
    private static final String KNAME_PAGE_SIZE = "PageSize";
    /** KNAME_DOCUMENT_NAME */
    private static final String KNAME_DOCUMENT_NAME = "DocumentName";
    /** KNAME_COPIES */
    private static final String KNAME_COPIES = "Copies";
    /** KNAME_BOX_NUMBER */
    private static final String KNAME_BOX_NUMBER = "BoxNumber";
    /** KNAME_STAPLE */
    private static final String KNAME_STAPLE = "Staple";
    /** KNAME_COLOR */
    private static final String KNAME_COLOR = "Color";
    /** KNAME_INPUT_SLOT */
    private static final String KNAME_INPUT_SLOT = "InputSlot";
    /** KNAME_JOB_EXEC_MODE */
    private static final String KNAME_JOB_EXEC_MODE = "JobExecMode";
    /** KNAME_DUPLEX */
    private static final String KNAME_DUPLEX = "Duplex";
    /** KNAME_HOST_NAME */
    private static final String KNAME_HOST_NAME = "HostName";
    /** KNAME_LOGIN_NAME */
    private static final String KNAME_LOGIN_NAME = "LoginName";
    /** KNAME_PDF_PASSWORD */
    private static final String KNAME_PDF_PASSWORD = "PdfPassword";
    /** KNAME_USER_NAME */
    private static final String KNAME_USER_NAME = "UserName";
    /** KNAME_PRINT_DOCUMENT_NAME */
    private static final String KNAME_PRINT_DOCUMENT_NAME = "PrintDocumentName";
    /** KNAME_PRINT_RANGE */
    private static final String KNAME_PRINT_RANGE = "PrintRange";
    /** KNAME_PRINT_RANGE_FROM */
    private static final String KNAME_PRINT_RANGE_FROM = "PrintRangeFrom";
    /** KNAME_PRINT_RANGE_TO */
    private static final String KNAME_PRINT_RANGE_TO = "PrintRangeTo";

    /**
     * キーネームからキーIDへ変換。<br>
     * @param keyName Key 名<br>
     * @return Key ID（キーIDを持たない KeyName の場合は -1）
     */
    public static int toKeyId(String keyName) {
        // Starts at -1, so any name that no branch matches, including null (String.equals(null) is
        // false), returns -1.
        int keyId = -1;

        if (KEY_NAME_NONE.equals(keyName)) {
            keyId = KEY_ID_NONE;
        } else
        if (KNAME_JOB_EXEC_MODE.equals(keyName)) {
            keyId = KEY_ID_JOB_EXEC_MODE;
        } else
        if (KNAME_DOCUMENT_NAME.equals(keyName)) {
            keyId = KEY_ID_DOCUMENT_NAME;
        } else
        if (KNAME_BOX_NUMBER.equals(keyName)) {
            keyId = KEY_ID_BOX_NUMBER;
        } else
        if (KNAME_PAGE_SIZE.equals(keyName)) {
            keyId = KEY_ID_PAGE_SIZE;
        } else
        if (KNAME_COPIES.equals(keyName)) {
            keyId = KEY_ID_COPIES;
        } else
        if (KNAME_PRINT_RANGE_FROM.equals(keyName) ||
            KNAME_PRINT_RANGE_TO.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_INPUT_SLOT.equals(keyName)) {
            keyId = KEY_ID_INPUT_SLOT;
        } else
        if (KNAME_COLOR.equals(keyName)) {
            keyId = KEY_ID_COLOR;
        } else
        if (KNAME_DUPLEX.equals(keyName)) {
            keyId = KEY_ID_DUPLEX;
        } else
        if (KNAME_STAPLE.equals(keyName)) {
            keyId = KEY_ID_STAPLE;
        } else
        if (KNAME_USER_NAME.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_PDF_PASSWORD.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_PRINT_RANGE.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_HOST_NAME.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_LOGIN_NAME.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        } else
        if (KNAME_PRINT_DOCUMENT_NAME.equals(keyName)) {
            // キーIDを持たないため -1 のまま
        }
        // Matched names such as PrintRange, HostName or PdfPassword reach this point as -1, just
        // like an unrecognised name, so callers cannot tell them apart by the value alone.
        return keyId;
    }

    /**
     * キーIDからキーネームへ変換。<br>
     * @param keyId Key ID<br>
     * @return キーネーム
     */
    public static String toKeyName(int keyId) {
        // Stays null for any ID outside 0 to 9, including the -1 that toKeyId gives, so
        // toKeyName(toKeyId(name)) round-trips only for the ten ID-bearing names.
        String keyName = null;

        switch (keyId) {
        case KEY_ID_NONE:
            keyName = KEY_NAME_NONE;
            break;
        case KEY_ID_PAGE_SIZE:
            keyName = KNAME_PAGE_SIZE;
            break;
        case KEY_ID_DOCUMENT_NAME:
            keyName = KNAME_DOCUMENT_NAME;
            break;
        case KEY_ID_COPIES:
            keyName = KNAME_COPIES;
            break;
        case KEY_ID_BOX_NUMBER:
            keyName = KNAME_BOX_NUMBER;
            break;
        case KEY_ID_STAPLE:
            keyName = KNAME_STAPLE;
            break;
        case KEY_ID_COLOR:
            keyName = KNAME_COLOR;
            break;
        case KEY_ID_INPUT_SLOT:
            keyName = KNAME_INPUT_SLOT;
            break;
        case KEY_ID_JOB_EXEC_MODE:
            keyName = KNAME_JOB_EXEC_MODE;
            break;
        case KEY_ID_DUPLEX:
            keyName = KNAME_DUPLEX;
            break;
        // Any unlisted ID falls through here and leaves keyName null.
        default:
            break;
        }
        return keyName;
    }

    /**
     * 不明な KeyName か確認。<br>
     * @param keyName 設定項目の KeyName<br>
     * @return true:不明な KeyName である, false:不明な KeyName ではない
     */
    public static boolean isUnknownKey(String keyName) {
        // Negative can only mean -1 here. For example, PrintRangeFrom and a misspelt name are both
        // unknown, while NONE (ID 0) is not.
        return (SettingKeys.toKeyId(keyName) < 0);
    }

    /**
     * 認識可能な KeyName か確認。<br>
     * @param keyName 設定項目の KeyName<br>
     * @return true:認識可能な KeyName である, false:認識可能な KeyName ではない
     */
    public static boolean isKnownKey(String keyName) {
        // The test is strictly greater than zero, so NONE (ID 0) is neither known nor unknown:
        // isKnownKey("NONE") and isUnknownKey("NONE") both return false.
        return (SettingKeys.toKeyId(keyName) > 0);
    }

    /**
     * 指定された KeyName が「Job Information Fields（印刷情報）」に相当する KeyName かどうかを返す。<br>
     * @param jobInfoKey Job Information Fields に相当する KeyName<br>
     * @return true:Job Information Fields に相当する KeyName である, false:Job Information Fields に相当する KeyName ではない
     */
    public static boolean isJobInfoKey(String jobInfoKey) {
        // Compares the names directly rather than going through key IDs. Only DocumentName,
        // BoxNumber and Copies qualify, and null yields false.
        return (KNAME_DOCUMENT_NAME.equals(jobInfoKey) ||
                KNAME_BOX_NUMBER.equals(jobInfoKey) ||
                KNAME_COPIES.equals(jobInfoKey));
    }

} // end SettingKeys
