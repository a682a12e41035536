/*
 * Holds an image's integer type code and a SparseArray of parameters keyed by small integers;
 * getParam returns null for a missing key or a missing map.
 */
package jp.co.fenrovex.oip.android.opal.image;

import android.util.SparseArray;

public class ImageSource {
    private final int type;
    private final SparseArray params;

    ImageSource(int type, SparseArray params) {
        this.type = type;
        this.params = params;
    }

    public int getType() {
        return type;
    }

    public Object getParam(int key) {
        return params != null ? params.get(key) : null;
    }
}
