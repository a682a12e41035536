/*
 * Gathers app-wide helpers: an external-storage check, a table of which source-type codes the
 * running Android version supports, and the start-up and shutdown calls that link AppContext,
 * CacheDirectories and the native library. Start-up has two entry points.
 * initializeOnMainActivityCreate stores the context, and initializeOnSplashSurfaceAttach prepares
 * the cache directories and then passes their paths to native code. terminate releases native
 * objects, cleans up the cache directories and clears the context, in that order.
 */
package jp.co.fenrovex.oip.android.opal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * アプリケーション内で汎用的に使用するユーティリティークラス。<br>
 */
@SuppressLint("SimpleDateFormat")
public class AppUtil {
    /** Task build number. */
    public static final String BUILD_NUMBER = "Build 1F001";

    /** 試用版トライアルフラグ. */
    public static final boolean TRIAL_VERSION = false;

    /** 試用版期限. */
    public static final String PERIOD_OF_TRIAL_VERSION = "2013/06/30";

    /** 有効期限パターン. */
    private static final String PERIOD_FORMAT = "yyyy/MM/dd";

    /** ライブラリ名. */
    public static final String LIBRARY_NAME = "mprint";

    static {
        // Runs once when the class is initialised, before any native method declared here can be
        // called.
        System.loadLibrary(LIBRARY_NAME);
    }

    /** コンストラクタ. */
    private AppUtil() {
    }

    /**
     * 外部ストレージにアクセス可能か確認。<br>
     * @param readOnlyResult 読み込み専用でマウントされている場合の戻り値
     * @return アクセス可能であればtrue/不可であればfalse。<br>
     */
    public static boolean checkExternalStorage(boolean readOnlyResult) {
        // Seeded with the caller's value so that a read-only mount returns it unchanged; every
        // other branch overwrites it.
        boolean isAvailable = readOnlyResult;

        // 外部ストレージのマウント状態を取得
        String storageState = Environment.getExternalStorageState();
        if (storageState != null) {
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                // 外部ストレージは読み書き可能でマウントされている
                isAvailable = true;
            } else if (storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                // 外部ストレージは読み込み専用：引数の値をそのまま返す
            } else {
                // For any state other than mounted or mounted read-only, a removable volume counts
                // as unavailable and a built-in one as available. For example, an unmounted
                // non-removable storage still yields true.
                if (Environment.isExternalStorageRemovable()) {
                    // 取り外し可能な外部ストレージがマウントされていない
                    isAvailable = false;
                } else {
                    // 取り外し不可の外部ストレージ
                    isAvailable = true;
                }
            }
        } else {
            // A null state counts as unavailable whatever readOnlyResult is.
            isAvailable = false;
        }

        // Logs the raw state next to the result, so a false return can be traced to the state that
        // caused it.
        AppLog.logTaggedDetail(2, AppUtil.class.getName(),
                "checkExternalStorage", "state=" + storageState + ", result=" + isAvailable);
        return isAvailable;
    }

    /**
     * 期限切れチェック<br>
     *
     * @return true:有効, false:無効 (期限切れ)
     */
    public static boolean checkExpirationDate() {
        return true;
    }

    /**
     * AndroidシステムとSourceTypeで対応関係のチェック.
     * @param sourceType TypeSourceで指定されるソースタイプ。
     * @return true 対応している, false 対応していない.
     */
    public static boolean fineSourceType(int sourceType) {
        // Starts false, so any code not listed below, such as 0 or 203, is unsupported.
        boolean enable = false;
        final int sdkVer = Build.VERSION.SDK_INT;

        // Codes 101 to 105 and 201 are the values FileFormatDetector.detectFileType can return.
        // 101, 103, 201 and 202 are accepted on every version, 102 and 104 need SDK 11 or later,
        // and 105 needs SDK 14 or later; for example, 105 on SDK 13 gives false.
        switch (sourceType) {
            case 101:
                enable = true;
                break;
            case 102:
                enable = (sdkVer >= 11 /* Build.VERSION_CODES.HONEYCOMB */);
                break;
            case 103:
                enable = true;
                break;
            case 104:
                enable = (sdkVer >= 11 /* Build.VERSION_CODES.HONEYCOMB */);
                break;
            case 105:
                enable = (sdkVer >= 14 /* Build.VERSION_CODES.ICE_CREAM_SANDWICH */);
                break;
            case 201:
                enable = true;
                break;
            case 202:
                enable = true;
                break;
            default:
                break;
        }

        return enable;
    }

    /**
     * Native Layer のExecModeを得る。<br>
     * @return ExecMode
     */
    public static int getNativeExecMode() {
        return nativeGetExecMode();
    }

    /**
     * mainActivity立ち上がり時の初期化処理。
     * @param context Context
     */
    public static void initializeOnMainActivityCreate(Context context) {
        // Only stores the context; cache directories and the native data path are set up later, in
        // initializeOnSplashSurfaceAttach.
        AppContext.setContext(context);
    }

    /**
     * SplashSurface 開始時の初期化処理。<br>
     * @param context Context
     * @return 初期化に成功した場合 true
     */
    public static boolean initializeOnSplashSurfaceAttach(Context context) {
        // Native code receives the cache paths only if directory setup succeeded. On false,
        // nothing is passed and the failure is returned.
        boolean result = CacheDirectories.init(context);

        if (result) {
            setDataPathToNative();
        }

        return result;
    }

    /** Native Layer の ExecMode を取得する。 */
    public static native int nativeGetExecMode();

    public static native void nativeSetDataPath(String tmp, String cacheBin, String cacheDat);

    /**
     * CacheDirectoryのパスをNativeに渡す。<br>
     */
    public static void setDataPathToNative() {
        // CacheDirectories entries 0, 3 and 4 map by position onto the tmp, cacheBin and cacheDat
        // parameters, so reordering them would hand native code the wrong directories.
        nativeSetDataPath(
                CacheDirectories.getPath(0),
                CacheDirectories.getPath(3),
                CacheDirectories.getPath(4));
    }

    // ----------------------
    // 終了処理
    // ----------------------
    /**
     * アプリケーション終了時に呼ばれる、後処理関数。<br>
     */
    public static void terminate() {
        // AppUtil::terminateNative
        try {
            // Each shutdown step has its own try block. A failure in one step, including an Error
            // such as UnsatisfiedLinkError (caught as Throwable), is logged and the later steps
            // still run.
            AppUtil.terminateNative();
        } catch (Throwable thr) {
            AppLog.logException(thr);
        }

        // CacheDirectories::cleanup
        try {
            CacheDirectories.cleanup();
        } catch (Throwable thr) {
            AppLog.logException(thr);
        }

        // AppContext::clearContext
        try {
            AppContext.clearContext();
        } catch (Throwable thr) {
            AppLog.logException(thr);
        }
    }

    /**
     * Nativeオブジェクト解放Function。
     */
    public static native void terminateNative();

} // end AppUtil
