/*
 * Chooses the default paper size, Letter or A4, by passing the default locale's country code to
 * the native library and reading back a destination type.
 */
package jp.co.fenrovex.oip.android.opal.printer.settings.key;

import java.util.Locale;

/**
 * ページサイズ定義。
 */
public class SettingPageSizeType {
    /** PageSize：国：米国 */
    private static final int NATIVE_DESTINATION_TYPE_USA = 1;

    static {
        // Runs when the class is initialised so that nativeGetDestinationType can link; if the
        // library cannot be loaded, the class cannot be initialised.
        System.loadLibrary("mprint");
    }

    /**
     * 国コードから仕向け先の種別を返す。<br>
     * @param isoCountryCode ISOカントリーコード<br>
     * @return 仕向け先の種別<br>
     * 1：国：米国<br>
     */
    public static native int nativeGetDestinationType(String isoCountryCode);

    /**
     * デフォルトの用紙サイズを返す。<br>
     * A4/Letter<br>
     *
     * @return デフォルトの用紙サイズ<br>
     */
    public static String getDefaultPageSize() {
        String value = "A4";

        Locale locale = Locale.getDefault();
        String isoCountry = locale.getCountry();

        // Only destination type 1 selects Letter; every other returned value falls back to A4.
        switch (nativeGetDestinationType(isoCountry)) {
        case NATIVE_DESTINATION_TYPE_USA:
            value = "Letter";
            break;
        default:
            value = "A4";
            break;
        }
        return value;
    }
}
