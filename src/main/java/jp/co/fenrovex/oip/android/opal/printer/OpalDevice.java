/*
 * Holds one printer's identifiers and names, with the printer address as its identity. equals and
 * hashCode use only the address given to a constructor, so setAddress changes what getAddress
 * returns but not how the device compares or hashes. The copy constructor builds a device with a
 * new address while keeping the other values, including the original back address and the print
 * mode. The print mode chooses between the ordinary and PDF family names in getUseFamilyName,
 * which OpalPrintSetting passes to its native initialization.
 */
package jp.co.fenrovex.oip.android.opal.printer;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * プリンタ情報を保持するクラス
 */
public class OpalDevice {
    /**
     * The only address field that setAddress changes; mIdentityAddress and mBackAddress keep their
     * constructor values.
     */
    private String mAddress;
    /**
     * Always the address first given to the primary constructor, because the copy constructor
     * carries it over instead of taking the new address.
     */
    private final String mBackAddress;
    private final String mModelName;
    private final String mFamilyName;
    private final String mIpAddress;
    private final String mMacAddress;
    private String mFamilyNamePdf;
    private final String mUserName;
    /**
     * Identity is the construction-time address, hashed to mHash (-1 for null); setAddress does
     * not change it.
     */
    private final String mIdentityAddress;
    private final int mHash;
    /**
     * Starts at 0 unless copied, and getUseFamilyName returns null for 0. A mode of 1 selects
     * mFamilyName and 2 selects mFamilyNamePdf.
     */
    private int mPrintMode;

    /**
     * コンストラクタ
     */
    public OpalDevice(String address,
            String ipAddress,
            String macAddress,
            String modelName,
            String familyName,
            String familyNamePdf,
            String userName) {
        if (address == null) {
            // A null address is only logged (and only when AppLog's level allows errors);
            // construction continues and the device hashes to -1.
            AppLog.logError(this, "OpalDevice",
                    "address\u304cnull"); //$NON-NLS-1$
        }
        mAddress = address;
        mBackAddress = address;
        mIdentityAddress = address;
        mIpAddress = ipAddress;
        mMacAddress = macAddress;
        mModelName = modelName;
        mFamilyName = familyName;
        mFamilyNamePdf = familyNamePdf;
        mUserName = userName;

        if (address == null) {
            mHash = -1;
        } else {
            // Precomputed because the identity address never changes after construction; two
            // devices built with the same address string get equal hashes and compare equal.
            mHash = address.hashCode();
        }
    }

    /**
     * 変更可能なフィールドを書き換えるコンストラクタ
     */
    public OpalDevice(OpalDevice device, String address) {
        if (address == null) {
            AppLog.logError(this, "OpalDevice",
                    "address\u304cnull"); //$NON-NLS-1$
        }
        this.mAddress = address;
        mIdentityAddress = address;
        // device must not be null; only the address and hash come from the new value, and
        // everything else, the print mode included, is copied.
        mBackAddress = device.mBackAddress;
        mIpAddress = device.mIpAddress;
        mMacAddress = device.mMacAddress;
        mModelName = device.mModelName;
        mFamilyName = device.mFamilyName;
        mFamilyNamePdf = device.mFamilyNamePdf;
        mUserName = device.mUserName;
        mPrintMode = device.mPrintMode;

        if (address == null) {
            mHash = -1;
        } else {
            mHash = address.hashCode();
        }
    }

    public void cancelUpdateDeviceInfo() {
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        // Equality compares only the construction-time address, so all other fields are ignored.
        if (object instanceof OpalDevice) {
            return java.util.Objects.equals(mIdentityAddress,
                    ((OpalDevice) object).mIdentityAddress);
        }
        return false;
    }

    /**
     * プリンタのアドレスを取得します。
     */
    public String getAddress() {
        return mAddress;
    }

    public String getBackAddress() {
        return mBackAddress;
    }

    /**
     * プリンタのファミリ名を取得します。
     */
    public String getFamilyName() {
        return mFamilyName;
    }

    public String getFamilyNamePdf() {
        return mFamilyNamePdf;
    }

    /**
     * プリンタのIPアドレスを取得します。
     */

    public String getIpAddress() {
        return mIpAddress;
    }

    /**
     * プリンタのMacアドレスを取得します。
     */

    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * プリンタの「型番」を取得します。
     */

    public String getModelName() {
        return mModelName;
    }

    /*
     * プリントをPDFにするかどうかを返す
     */
    public int getPrintMode() {
        return mPrintMode;
    }

    /**
     * プリントをPDFにするかどうかにより使うファミリ名を返す
     */
    public String getUseFamilyName() {
        String useFamilyName = null;
        // Any other mode, including the default 0, returns null, and OpalPrintSetting then treats
        // the device as having no family name.
        switch (mPrintMode) {
            case 1:
                useFamilyName = mFamilyName;
                break;

            case 2:
                useFamilyName = this.mFamilyNamePdf;
                break;

            default:
                break;
        }

        return useFamilyName;
    }

    /**
     * プリンタのUserNameを返します
     */
    public String getUserName() {
        return mUserName;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Consistent with equals: equal identity addresses give the same hash, and two null
        // identities both give -1.
        return mHash;
    }

    /**
     * プリンタのアドレスを設定します。
     */
    public void setAddress(String address) {
        // Changes only the reported address; equals, hashCode and getBackAddress still reflect the
        // constructor's address.
        mAddress = address;
    }

    /**
     * Affects the result of getUseFamilyName only while the print mode is 2.
     */
    public void setFamilyNamePdf(String familyNamePdf) {
        mFamilyNamePdf = familyNamePdf;
    }

    /**
     * Set the mode before constructing OpalPrintSetting, which reads getUseFamilyName only in its
     * constructor and keeps the result in a final field.
     */
    public void setPrintMode(int printMode) {
        mPrintMode = printMode;
    }

    public int updateDeviceInfo() {
        return 0;
    }

}
