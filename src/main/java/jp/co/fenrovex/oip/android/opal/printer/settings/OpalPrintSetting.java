/*
 * Reads and changes printer settings through a native library, choosing the driver from the
 * device's active family name at construction. Setting lists come from nativeGetSettingList and
 * are cached in two slots. One slot holds the full list for the key "NONE", which isEnable uses.
 * The other holds the most recent single-key list with its current value, which getValue uses. A
 * successful native write through setValue clears both caches so the next read asks the native
 * side again. Keys that SettingKeys reports as unknown are never sent to native code and are kept
 * in this object's own fields. Without a family name the native side is terminated and only a
 * default PageSize is reported.
 */
package jp.co.fenrovex.oip.android.opal.printer.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;
import jp.co.fenrovex.oip.android.opal.printer.settings.key.SettingKeys;
import jp.co.fenrovex.oip.android.opal.printer.settings.key.SettingPageSizeType;
import jp.co.fenrovex.oip.android.opal.util.AppUtil;

/**
 * プリンタから設定を取得に関するクラス
 */
public class OpalPrintSetting implements SettingsSource {
    static {
        // calling native library
        System.loadLibrary("mprint");
    }
    private final String mFamilyName;

    /**
     * Single-entry cache for the last key other than "NONE": its name, the current value picked
     * while building its list, and its SettingEntry list. The "NONE" list is cached separately in
     * mLastAllItemList.
     */
    private String mLastSearchKey = null;
    private String mLastCurrentValue = null;
    private List mLastItemList = null;
    private List mLastAllItemList = null;
    // 自前で管理する設定項目
    private String mUserName = null;
    private String mPrintRangeFrom = null;
    private String mPrintRangeTo = null;
    private String mPdfPassword = null;
    private String mPrintRange = null;
    private String mHostName = null;
    private String mLoginName = null;
    private String mPrintDocumentName = null;

    // ファミリ名からドライバを設定のみする
    /**
     * コンストラクタ
     */
    public OpalPrintSetting(OpalDevice printerInfo) {
        if (printerInfo != null) {
            mFamilyName = printerInfo.getUseFamilyName();
        } else {
            mFamilyName = null;
        }

        if (mFamilyName == null) {
            // With no usable family name the native side is terminated, and every later call takes
            // the null-family branches.
            nativeTerminate();
        } else {
            AppUtil.setDataPathToNative();

            nativeInit(mFamilyName);
        }
    }

    private List getItemList(String searchKey) {
        List itemList = null;
        String currentValue = null;

        // Unknown keys are kept locally and have no native list.
        if (SettingKeys.isUnknownKey(searchKey))
            return null;

        boolean isAll = "NONE".equals(searchKey);
        // The first single-key lookup first fills the full-list cache by recursing with "NONE";
        // that inner call stores only mLastAllItemList and leaves the single-key cache alone.
        if (!isAll && mLastAllItemList == null) {
            // 一度も全項目を取得してなければ最初に取得する。
            getItemList("NONE");
        }
        if (isAll && mLastAllItemList != null) {
            // キャッシュ済み
            itemList = mLastAllItemList;
        } else if (mLastSearchKey != null &&
                mLastSearchKey.equals(searchKey)) {
            // キャッシュ済み
            itemList = mLastItemList;
        } else {
            // ネイティブから取得する必要があるもの
            int keyId = SettingKeys.toKeyId(searchKey);
            // A negative id means no native list: itemList stays null and nothing is cached.
            if (keyId >= 0) {
                NativeItem[] nativeItems = nativeGetSettingList(keyId);

                List theItemList = new ArrayList();
                if (nativeItems != null) {

                    // Null entries, entries whose key has no name, and disabled entries are
                    // skipped, so they neither appear in the list nor become the current value.
                    for (NativeItem nativeItem : nativeItems) {
                        if (nativeItem == null) {
                            continue;
                        }

                        String keyName = SettingKeys.toKeyName(nativeItem.mKey);

                        if (keyName == null || !nativeItem.mEnable) {
                            // 選択不可ならリストから隠す。
                            continue;
                        }
                        String nativeItemValue = nativeItem.mValue;

                        // For job-info keys every kept entry overwrites currentValue, so the last
                        // one wins. For other keys the last selected entry wins, and if none is
                        // selected currentValue stays null.
                        if (SettingKeys.isJobInfoKey(searchKey)) {
                            // 現在値として必ず表示しなければならない
                            currentValue = nativeItemValue;
                        } else {
                            if (nativeItem.mSelect) {
                                // 現在値の設定
                                currentValue = nativeItemValue;
                            }
                        }
                        theItemList.add(
                                new SettingEntry(keyName, nativeItemValue));
                    }
                }
                // The "NONE" list goes only to mLastAllItemList; mLastCurrentValue is not updated
                // from it.
                if (isAll) {
                    // 全項目を取得した
                    mLastAllItemList = theItemList;
                } else {
                    // 直前のリストを保存
                    mLastSearchKey = searchKey;
                    mLastCurrentValue = currentValue;
                    mLastItemList = theItemList;
                }
                itemList = theItemList;
            }
        }
        return itemList;
    }

    /**
     * Returns the stored value for one of the eight locally kept keys, or null for any other name
     * or a key that was never set.
     */
    private String getLocalValue(String key) {
        String retValue = null;
        if ("UserName".equals(key)) {
            retValue = mUserName;
        } else if ("PrintRangeFrom".equals(key)) {
            retValue = mPrintRangeFrom;
        } else if ("PrintRangeTo".equals(key)) {
            retValue = mPrintRangeTo;
        } else if ("PdfPassword".equals(key)) {
            retValue = mPdfPassword;
        } else if ("PrintRange".equals(key)) {
            retValue = mPrintRange;
        } else if ("HostName".equals(key)) {
            retValue = mHostName;
        } else if ("LoginName".equals(key)) {
            retValue = mLoginName;
        } else if ("PrintDocumentName".equals(key)) {
            retValue = mPrintDocumentName;
        }
        return retValue;
    }

    /**
     * プリンターの動作状態取得
     */
    public static int getPrinterStatus(String printerAddress) {
        return nativeGetPrintStatus(printerAddress);
    }

    /**
     * ネイティブの実装
     */
    public static native int nativeGetPrintStatus(String printerAddress);

    public static native NativeItem[] nativeGetSettingList(int keyId);

    public static native void nativeInit(String device);

    public static native int nativeSetSetting(int keyId, String value);

    public static native void nativeTerminate();

    /**
     * Mirrors getLocalValue; any other key name is ignored here, yet setVal still reports success
     * for it when SettingKeys calls it unknown.
     */
    private void setLocalItem(String key, String val) {
                if ("UserName".equals(key)) {
                    mUserName = val;
                } else if ("PrintRangeFrom".equals(key)) {
                    mPrintRangeFrom = val;
                } else if ("PrintRangeTo".equals(key)) {
                    mPrintRangeTo = val;
                } else if ("PdfPassword".equals(key)) {
                    mPdfPassword = val;
                } else if ("PrintRange".equals(key)) {
                    mPrintRange = val;
                } else if ("HostName".equals(key)) {
                    mHostName = val;
                } else if ("LoginName".equals(key)) {
                    mLoginName = val;
                } else if ("PrintDocumentName".equals(key)) {
                    mPrintDocumentName = val;
                }
    }

    /**
     * Only PdfPassword may be set to an empty or null value, so a stored password can be cleared;
     * every other key needs a non-empty value.
     */
    private boolean setVal(String key, String val) {
        // Keyの有効性チェック
        if (key == null)
            return false;

        // Valueの有効性チェック (PDFパスワード項目は空を許可)
        if (!"PdfPassword".equals(key) && (val == null || val.length() == 0))
            return false;

        // 選択可能な値かを確認する。
        if (!isEnable(key)) {
            // isEnable may itself fetch and cache the full list from native code the first time it
            // runs.
            return false;
        }

        // 既に同じ値がセットされていれば問題ないと返す。
        if (val != null && val.equals(getValue(key))) {
            // An unchanged value returns true without calling native code or clearing caches; the
            // getValue call may itself fetch and cache this key's list.
            return true;
        }

        // SettingKeyのキー値かを確認する。
        if (SettingKeys.isKnownKey(key)) {
            // ネイティブを経由して設定する
            int keyId = SettingKeys.toKeyId(key);
            // Only ids greater than 0 reach nativeSetSetting; an id of 0 or less ends in false.
            if (keyId > 0) {
                int result = nativeSetSetting(keyId, val);

                // A nonzero native result leaves the caches untouched and ends in false.
                if (result == 0) {
                    // 取得した値を保存しているものを全てクリアして、再取得を強制する。
                    mLastSearchKey = null;
                    mLastCurrentValue = null;
                    mLastItemList = null;
                    mLastAllItemList = null;
                    return true;
                }
            }
        } else if (SettingKeys.isUnknownKey(key)) {
            // ネイティブでは管理できないものはここで保持している。
            setLocalItem(key, val);
            return true;
        }

        return false;
    }

    // ////////////////////////////////////////
    /**
     * 設定値から取得したアイテムを全て取得する。
     *
     * @param searchKey
     *            設定アイテム
     * @return　全アイテム
     */
    @Override
    public List getContents(String searchKey) {
        // Unknown keys, job-info keys and a device without a family name give null. Other keys
        // return only the value strings, in native order, in a new list, so changes to that list
        // do not touch the cache.
        if (SettingKeys.isUnknownKey(searchKey)
                || SettingKeys.isJobInfoKey(searchKey)
                || mFamilyName == null) {
            return null;
        }
        List retList = null;
        List itemList = getItemList(searchKey);

        if (itemList != null) {
            retList = new ArrayList(itemList.size());
            Iterator itr = itemList.iterator();
            while (itr.hasNext()) {
                SettingEntry settingEntry = (SettingEntry) itr.next();
                retList.add(settingEntry.getValue());
            }
        }
        return retList;
    }

    /**
     * 指定されたキーの設定項目の現在値を返す。
     */
    @Override
    public String getValue(String key) {
        String retValue = null;
        if (key != null) {
            // Without a family name only PageSize has a value, the default from
            // SettingPageSizeType; every other key gives null.
            if (mFamilyName == null) {
                if ("PageSize".equals(key)) {
                    // 選択可能がないため、現在値を返す
                    retValue = SettingPageSizeType.getDefaultPageSize();
                }
            } else if (SettingKeys.isUnknownKey(key)) {
                retValue = getLocalValue(key);
            } else if (key.equals(mLastSearchKey)) {
                // 設定値から一回以上取得している
                retValue = mLastCurrentValue;
            } else {
                // A fresh fetch makes this key the cached one, so mLastCurrentValue now belongs to
                // it; a null list, as for a negative key id, gives null.
                List itemList = getItemList(key);
                if (itemList != null) {
                    retValue = mLastCurrentValue;
                }
            }
        }
        return retValue;
    }

    /**
     * キーの的項目が選択可能かどうかを確認する。
     */
    public boolean isEnable(String key) {
        boolean retValue = false;
        // Without a family name PageSize counts as enabled. Unknown keys are always enabled,
        // because they are stored locally.
        if (mFamilyName == null && "PageSize".equals(key)) {
            retValue = true;
        } else if (SettingKeys.isUnknownKey(key)) {
            // 独自の管理のものはenable
            retValue = true;
        } else {
            // A key is enabled when an entry with its name is in the full list, and since
            // getItemList drops disabled entries, being present means being enabled; a null full
            // list makes every native key disabled.
            List allItemList = getItemList("NONE");
            if (allItemList != null) {
                Iterator itr = allItemList.iterator();
                while (itr.hasNext()) {
                    SettingEntry settingEntry = (SettingEntry) itr.next();
                    if (settingEntry.getName().equals(key)) {
                        retValue = true;
                        break;
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * 設定。ネイティブで管理する項目はネイティブを経由して設定し、独自の管理のものはここで保持する。
     */
    public boolean setValue(String key, String val) {
        // A device without a family name accepts no changes, not even to locally kept keys.
        if (mFamilyName == null)
            return false;
        return setVal(key, val);
    }

    /**
     * プリンターの設定情報のクリア処理
     */
    public void terminate() {
        // Runs the same native cleanup as the constructor's no-family path; the cached lists in
        // this object are not cleared.
        nativeTerminate();
    }

    /**
     * Element type of the array returned by nativeGetSettingList: mKey is mapped to a name through
     * SettingKeys.toKeyName, mEnable false hides the entry, and mSelect marks the current value
     * for keys that are not job-info keys.
     */
    public static class NativeItem {
        final int mKey;
        final String mValue;
        final boolean mEnable;
        final boolean mSelect;

        /**
         * コンストラクタ
         *
         * @param key キー
         * @param value 値
         * @param enable 有効状態
         * @param select 選択状態
         */
        public NativeItem(int key, String value, boolean enable, boolean select) {
            super();
            mKey = key;
            mValue = value;
            mEnable = enable;
            mSelect = select;
        }
    }

}
