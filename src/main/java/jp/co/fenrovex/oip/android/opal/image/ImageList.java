/*
 * Keeps the images to be printed in insertion order, each wrapped as an ImageItem around a copy of
 * the given source.
 */
package jp.co.fenrovex.oip.android.opal.image;

import java.util.ArrayList;

/**
 * 印刷対象画像のリスト
 */
public class ImageList {
    /**
     * Holds the ImageItem objects in the order they were added.
     */
    private final ArrayList<ImageItem> images = new ArrayList<>();

    public int size() {
        return images != null ? images.size() : 0;
    }

    public ImageItem getImage(int index) {
        if (images == null || index < 0 || index >= images.size()) {
            return null;
        }

        return images.get(index);
    }

    public boolean addImage(ImageSource src) {
        if (images == null || src == null) {
            return false;
        }

        // Wraps a copy rather than src itself. The copy keeps keys 0, 1, 2 and 4 and sets key 3 to
        // 1, and it is never null here because src is non-null and 1 is positive.
        ImageItem newItem = new ImageItem(ImageSourceUtil.copyWithRotation(src, 1));

        return images.add(newItem);
    }
}
