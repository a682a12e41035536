/*
 * Describes one image by its ImageSource, reading the rotation once at construction and the pixel
 * size lazily from the image file on first request.
 */
package jp.co.fenrovex.oip.android.opal.image;

import android.graphics.BitmapFactory;

/**
 * 画像の情報を持つクラス
 */
public class ImageItem {
    private final ImageSource source;

    private int width;
    private int height;
    private int rotation;

    ImageItem(ImageSource source) {
        this.source = source;
        // Rotation is read from parameter key 1, where createSource puts it, and defaults to 0
        // when that key is absent or not an Integer.
        rotation = ImageSourceUtil.getIntParam(
                this.source, 1, 0);
    }

    /**
     * Decodes only the file header, because inJustDecodeBounds fills outWidth and outHeight
     * without allocating pixels; the path comes from parameter key 0. The size counts as cached
     * only once both values are positive, so a missing path or a non-positive result makes the
     * next getWidth or getHeight call try again.
     */
    private void loadSourceSize() {
        if (width > 0 && height > 0) {
            return;
        }

        String path = ImageSourceUtil.getStringParam(
                source, 0, null);
        if (path != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            width = opts.outWidth;
            height = opts.outHeight;
        }
    }

    public ImageSource getSource() {
        return source;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        loadSourceSize();
        return width;
    }

    public int getHeight() {
        loadSourceSize();
        return height;
    }
}
