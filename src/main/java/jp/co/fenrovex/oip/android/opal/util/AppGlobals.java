/*
 * Holds process-wide static state: an Android Context, reached through a protected getter and
 * setter, and private static fields for images, jobs, scans and UI flags, each starting at a fixed
 * default.
 */
package jp.co.fenrovex.oip.android.opal.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.oip.android.opal.image.ImageBase;
import jp.co.fenrovex.oip.android.opal.image.ImageMarker;

public class AppGlobals {

    // ----------------------
    // Android 用共通変数
    // ----------------------
    private static Context appContext = null;

    /**
     * Returns null until setAppContext has been called. Being protected, it is reachable only from
     * the same package or from subclasses.
     */
    protected static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the reference as given, with no null check, and overwrites any earlier one.
     */
    protected static void setAppContext(Context context) {
        appContext = context;
    }

    // ----------------------
    // 共通変数
    // ----------------------

    private static String emptyText = "";

    private static List sourceImageType = null;

    private static String imageData64 = null;

    private static ImageBase imageBaseJpeg = null;

    private static ImageMarker imageMarker = null;

    private static List mediaSizeType = null;

    private static String jobId = "";

    private static String jobRef = "";

    /**
     * Starts at -1, unlike the other int counters here, which start at 0, so -1 can be told apart
     * from a real count of zero.
     */
    private static int imagePrintableCount = -1;

    private static ArrayList jobRefList = null;

    private static int sourceImageCount = 0;

    private static int sourceImageOrder = 0;

    private static int maxExtractCount = 0;

    private static boolean sourceImageSettings = true;

    private static String uri = "";

    private static boolean wifiScanReRetryFlag = false;

    private static boolean usbScanFlag = false;

    private static boolean docAccessFlag = false;

    private static boolean faxSettingAAEFlag = false;

    private static boolean wifiandGuideSetting = true;

    private static int SetRangeZoomFactor = 1;

    private static boolean backBtnCheck = false;
}
