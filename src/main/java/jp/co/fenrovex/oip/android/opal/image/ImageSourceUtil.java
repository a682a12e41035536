/*
 * Creates and reads ImageSource objects. createSource checks the file and its detected type, then
 * stores the path at key 0, rotation at key 1, the supported flag at key 2 and 0 at key 3.
 * copyWithRotation copies keys 0, 1, 2 and 4 and puts its rotation argument at key 3. The typed
 * getters read values back with a fallback, and isSupportedForSdk checks the type code against an
 * SDK level.
 */
package jp.co.fenrovex.oip.android.opal.image;

import android.os.Build;
import android.util.SparseArray;

import java.io.File;

import jp.co.fenrovex.oip.android.opal.util.AppUtil;
import jp.co.fenrovex.oip.android.opal.util.FileFormatDetector;

public class ImageSourceUtil {
    /**
     * Falls back to defVal when src is null, the key is absent, or the value is not an Integer;
     * for example, the Boolean stored at key 2 yields defVal.
     */
    public static int getIntParam(ImageSource src, int key, int defVal) {
        if (src != null) {
            Object obj = src.getParam(key);
            if (obj instanceof Integer) {
                defVal = ((Integer) obj).intValue();
            }
        }
        return defVal;
    }

    public static String getStringParam(ImageSource src, int key,
            String defVal) {
        if (src != null) {
            Object obj = src.getParam(key);
            if (obj instanceof String) {
                defVal = (String) obj;
            }
        }
        return defVal;
    }

    public static ImageSource createSource(
            File file, int rotation, boolean supported, boolean thumbnail) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        if (rotation < 0) {
            return null;
        }

        String path = file.getAbsolutePath();
        final int type = FileFormatDetector.detectFileType(path);
        if ((!AppUtil.fineSourceType(type) || type == 0)) {
            return null;
        }

        SparseArray params = new SparseArray();
        params.put(0, path);
        // SparseArray holds objects, so rotation is boxed to Integer and getIntParam can read it
        // back, while supported is boxed to Boolean and neither typed getter returns it.
        params.put(1, rotation);
        params.put(3, 0);
        params.put(2, supported);

        return new ImageSource(type, params);
    }

    static ImageSource copyWithRotation(ImageSource src, int rotation) {
        // A null source or a rotation of 0 or less gives null, so callers must pass a positive
        // value to get a copy.
        if (src == null || rotation <= 0) {
            return null;
        }

        int type = src.getType();
        SparseArray params = new SparseArray();
        // A key absent from src is copied as a null entry, so getParam still returns null for it
        // in the copy.
        params.put(0, src.getParam(0));
        params.put(1, src.getParam(1));
        params.put(2, src.getParam(2));
        params.put(3, rotation);
        params.put(4,
                src.getParam(4));
        return new ImageSource(type, params);
    }

    public static boolean isSupported(ImageSource src) {
        return isSupportedForSdk(src, Build.VERSION.SDK_INT);
    }

    public static boolean isSupportedForSdk(ImageSource src, int sdkInt) {
        if (src != null) {
            switch (src.getType()) {
                case 101:
                case 102:
                case 103:
                case 104:
                case 202:
                    return true;

                // Type 105 is accepted only from ICE_CREAM_SANDWICH on; below that level the case
                // falls through to default and returns false.
                case 105:
                    if (sdkInt >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        return true;
                    }

                default:
                    return false;
            }
        }

        return false;
    }
}
