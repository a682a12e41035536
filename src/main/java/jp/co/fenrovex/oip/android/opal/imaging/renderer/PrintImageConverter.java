package jp.co.fenrovex.oip.android.opal.imaging.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fenrovex.oip.android.opal.log.AppLog;
import jp.co.fenrovex.oip.android.opal.util.AppUtil;
import jp.co.fenrovex.oip.android.opal.util.CacheDirectories;
import jp.co.fenrovex.oip.android.opal.util.FileFormatDetector;

/**
 * Converts print image to paper size.
 */
public class PrintImageConverter {

    /** Header of created file names. */
    private static final String FILE_HEADER = "converter";

    /** The delimiter to separate file name. */
    private static final String FILENAME_SEPARATOR = "_";

    /** Max band height(pixel). */
    private static final int MAX_BAND_HEIGHT = 256;

    /** Error code general. */
    private static final int ERROR_GENERAL = 1;

    /** Error code that out of memory. */
    private static final int ERROR_OUTOFMEMORY = 2;

    /** Error code that no disk space. */
    private static final int ERROR_NODISKSPACE = 3;

    /** Rotating angle(degree). */
    private static final int R_0 = 0;

    /** Rotating angle(degree). */
    private static final int R_90 = 90;

    /** Rotating angle(degree). */
    private static final int R_180 = 180;

    /** Rotating angle(degree). */
    private static final int R_270 = 270;

    /** Rotating angle(degree). */
    private static final int R_360 = 360;

    /** Max supported size(width or height) by region decoder. */
    private static final int DECODE_REGION_MAX_SIZE = 8000;

    /** Buffer size for storing. */
    private static final int FILE_IO_BUFFER = 1024;

    /** Paper width(pixel). */
    private final int mPaperWidth;

    /** Paper height(pixel). */
    private final int mPaperHeight;

    /** Valid print area width(pixel). */
    private final int mValidAreaWidth;

    /** Valid print area height(pixel). */
    private final int mValidAreaHeight;

    /** Whether the duplex printing is reverse. */
    private final boolean mDuplexReverse;

    /** Pre-scaling. */
    private static final float PRESCALING = 8.0f;

    /** Sampling number to make hasAlpha(). */
    private static final int HASALPHA_SAMPLING = 16;

    /** Created files. */
    private final List mCreatedFiles = new ArrayList();

    /** Last error. */
    private int mLastError;

    /**
     * Constructor.
     *
     * @param paperWidth
     *            Paper width(pixel).
     * @param paperHeight
     *            Paper height(pixel).
     * @param validWidth
     *            Valid print area width(pixel).
     * @param validHeight
     *            Valid print area height(pixel).
     * @param reverse
     *            Whether the duplex printing is reverse.
     */
    public PrintImageConverter(final int paperWidth, final int paperHeight, final int validWidth,
            final int validHeight, final boolean reverse) {

        mPaperWidth = paperWidth;
        mPaperHeight = paperHeight;

        mValidAreaWidth = validWidth;
        mValidAreaHeight = validHeight;

        mDuplexReverse = reverse;
    }

    /**
     * Calculates inSampleSize for BitmapFactory.Options.
     *
     * @param actWidth
     *            Actual width(pixel) of input image.
     * @param actHeight
     *            Actual height(pixel) of input image.
     * @param reqWidth
     *            Requested width(pixel) of output image.
     * @param reqHeight
     *            Requested height(pixel) of output image.
     * @return inSampleSize or 0.
     */
    private static int calcInSampleSize(final int actWidth, final int actHeight,
            final int reqWidth, final int reqHeight) {

        int inSampleSize = 1;

        // With no valid request, or when the image is no larger than the request, the result stays
        // 1.
        if (reqWidth > 0 && reqHeight > 0 && (actWidth > reqWidth || actHeight > reqHeight)) {
            // The shorter side decides the factor, and truncation keeps that side at least as long
            // as requested. 6000x4500 against a 2400 short side gives 1.875, truncated to 1. The
            // result can be 0 when the shorter side is already below its request. BitmapFactory
            // treats any value of 1 or less as no subsampling.
            if (actWidth > actHeight) {
                inSampleSize = (int) ((float) actHeight / reqHeight);
            } else {
                inSampleSize = (int) ((float) actWidth / reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Affines bitmap to a specified scale and rotates.
     *
     * @param srcBmp
     *            The source bitmap.
     * @param paperWidth
     *            Scale factor.
     * @param rotate
     *            Angle of rotation.
     * @return The destination bitmap or null.
     */
    private static Bitmap affine(final Bitmap srcBmp, final float paperWidth, final int rotate) {

        AppLog.logTaggedWithDetail(2, PrintImageConverter.class.getName(), "affine",
                                   "srcBmp = " + srcBmp +
                                   ", scale = " + paperWidth +
                                   ", rotate=" + rotate);

        Bitmap bmp = null;

        if (srcBmp != null) {

            final int width = srcBmp.getWidth();
            final int height = srcBmp.getHeight();

            final Matrix matrix = new Matrix();
            // The rotation is applied before the scale. createBitmap shifts the transformed result
            // so it starts at the origin, and the true argument enables filtering.
            matrix.postRotate(rotate);
            matrix.postScale(paperWidth, paperWidth);

            try {
                bmp = Bitmap.createBitmap(srcBmp, 0, 0, width, height, matrix, true);
                if (bmp == null) {
                    AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                                           "affine", "Bitmap.createBitmap() is null");
                }

            } catch (final OutOfMemoryError e) {
                // OutOfMemoryError is rethrown so the caller can record ERROR_OUTOFMEMORY. Any
                // other failure is only logged and gives null.
                throw e;

            } catch (final Throwable e) {
                AppLog.logException(e);
            }
        }

        if (bmp == null) {
            AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(), "affine",
                                   "bmp is null");
        }

        return bmp;
    }

    /**
     * Checks free disk space.
     *
     * @param bitmap
     *            Bitmap to write.
     * @param dirFolder
     *            Specified directory.
     * @return "true" if free disk size more than file size.
     */
    private static boolean checkFreeDiskSpace(final Bitmap bitmap, final File dirFolder) {

        boolean result = true;

        // This estimates 3 bytes per pixel. A 2480x256 band needs 1,904,640 bytes. With no parent
        // directory the free size stays 0 and the check fails.
        final long needSize = bitmap.getWidth() * bitmap.getHeight() * 3;

        long freeSize = 0L;
        if (dirFolder != null) {
            freeSize = dirFolder.getUsableSpace();
        }

        if (needSize > freeSize) {
            result = false;
            AppLog.logTaggedWithDetail(2, PrintImageConverter.class.getName(),
                                       "checkDiskSpace", "return false; (freeSize = " + freeSize +
                                               ", needSize = " + needSize + ")");
        }

        return result;
    }

    /**
     * Creates blank bitmap.
     *
     * @param reqWidth
     *            Requested width(pixel) of output image.
     * @param reqHeight
     *            Requested height(pixel) of output image.
     * @return The new bitmap or null.
     */
    private static Bitmap createBlank(final int reqWidth, final int reqHeight) {

        AppLog.logTaggedWithDetail(3, PrintImageConverter.class.getName(), "createBlank",
                "width = " + reqWidth + ", height = " + reqHeight);

        Bitmap bmp = null;

        if (reqWidth > 0 && reqHeight > 0) {
            try {
                bmp = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
                if (bmp == null) {
                    AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                                           "createBlank", "Bitmap.createBitmap() is null");
                }

            } catch (final OutOfMemoryError e) {
                throw e;

            } catch (final Throwable e) {
                AppLog.logException(e);
            }

            final Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
        }

        if (bmp == null) {
            AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                    "createBlank", "bmp is null");
        }

        return bmp;
    }

    /**
     * Creates blank JPEG file.
     *
     * @param filePath
     *            Path of file to be stored.
     * @param bandHeight
     *            Bitmap height(pixel).
     * @return Height of created file, "0" means failure.
     */
    private int createJpegFile(final String filePath, final int bandHeight) {

        int height = 0;

        Bitmap bmp = null;

        try {
            bmp = createBlank(mPaperWidth, bandHeight);

        } catch (final OutOfMemoryError e) {
            AppLog.logException(e);
            mLastError = ERROR_OUTOFMEMORY;
        }

        if (bmp != null) {

            final File file = new File(filePath);

            if (checkFreeDiskSpace(bmp, file.getParentFile())) {
                if (write(bmp, filePath)) {
                    height = bmp.getHeight();
                }

            } else {
                mLastError = ERROR_NODISKSPACE;
            }

            bmp.recycle();
            bmp = null;
        }

        return height;
    }

    /**
     * Creates JPEG file that rendered from a specified region of the image.
     *
     * @param filePath
     *            Path of file to be stored.
     * @param decoder
     *            The region decoder to be used for creating bitmap which is later rendered to
     *            JPEG.
     * @param left
     *            The left position inclusive
     * @param top
     *            The top position inclusive
     * @param right
     *            The right position exclusive
     * @param bottom
     *            The bottom position exclusive
     * @param scale
     *            Intended magnification ratio(or scale). 1 means that keeps the original scale.
     * @param rotate
     *            Degree of rotation for imaging.
     * @return JPEG file height, "0" means failure.
     */
    private int createJpegFile(final String filePath, final BitmapRegionDecoder decoder,
            final int left, final int top, final int right, final int bottom, final float scale,
            final int rotate) {

        Bitmap bmp = null;

        int height = 0;

        try {
            // The region is decoded, turned and scaled, then widened with white to the paper
            // width. Any failure leaves height 0.
            bmp = decode(decoder, left, top, right, bottom);
            bmp = affine(bmp, scale, rotate);
            bmp = draw(bmp, mPaperWidth, 0);

        } catch (final OutOfMemoryError e) {
            AppLog.logException(e);
            mLastError = ERROR_OUTOFMEMORY;

            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }

        } catch (final Throwable t) {
            AppLog.logException(t);
            mLastError = ERROR_GENERAL;
        }

        if (bmp != null) {
            final File file = new File(filePath);

            if (checkFreeDiskSpace(bmp, file.getParentFile())) {
                if (write(bmp, filePath)) {
                    height = bmp.getHeight();
                }

            } else {
                mLastError = ERROR_NODISKSPACE;
            }

            bmp.recycle();
            bmp = null;
        }

        return height;
    }

    /**
     * Creates JPEG file that rendered from the image and surrounded by margin.
     *
     * @param filePath
     *            Path of file to be stored.
     * @param imagePath
     *            Path of image from which to make export file.
     * @param srcShortSize
     *            Shorter side length(pixel) to decode the image with.
     * @param srcLongSize
     *            Longer side length(pixel) to decode the image with.
     * @param scaledShortSize
     *            Height(pixel) of the original image.
     * @param extHeight
     *            Height(pixel) to expand into surrounding area.
     * @param scale
     *            Intended magnification ratio(or scale). 1 means the original scale.
     * @param rotate
     *            Angle of rotation.
     * @return JPEG file height, "0" means failure.
     */
    private int createJpegFile(final String filePath, final String imagePath,
            final int srcShortSize, final int srcLongSize, final int scaledShortSize,
            final int extHeight, final float scale, final int rotate) {

        Bitmap bmp = null;
        Bitmap scaledBmp = null;

        int height = 0;

        try {
            scaledBmp = decode(imagePath, srcShortSize, srcLongSize);
            // A file that cannot be decoded gives no JPEG.
            if (scaledBmp == null) {
                return height;
            }

            // decode() may subsample, so the factor is worked out against the height actually
            // decoded. A 3000-row file at scale 0.8 needs 2400 rows. If it was decoded to 1500
            // rows, the factor is 1.6.
            final float paperWidth = (scaledShortSize * scale) / scaledBmp.getHeight();
            // Each step's input is recycled once a new bitmap has replaced it.
            final Bitmap decodedBmp = scaledBmp;
            scaledBmp = affine(decodedBmp, paperWidth, rotate);
            if (scaledBmp != decodedBmp) {
                decodedBmp.recycle();
            }
            bmp = draw(scaledBmp, mPaperWidth, extHeight);
            if (scaledBmp != null && bmp != scaledBmp) {
                scaledBmp.recycle();
            }

        } catch (final OutOfMemoryError e) {
            AppLog.logException(e);
            mLastError = ERROR_OUTOFMEMORY;

            if (scaledBmp != null) {
                scaledBmp.recycle();
            }
        }

        if (bmp != null) {
            final File file = new File(filePath);

            if (checkFreeDiskSpace(bmp, file.getParentFile())) {
                if (write(bmp, filePath)) {
                    height = bmp.getHeight();
                }

            } else {
                mLastError = ERROR_NODISKSPACE;
            }

            bmp.recycle();
            bmp = null;
        }

        return height;
    }

    /**
     * Creates bitmap that rendered from a specified region of the image.
     *
     * @param decoder
     *            The region decoder to be used for decoding bitmap.
     * @param left
     *            The left position inclusive
     * @param top
     *            The top position inclusive
     * @param right
     *            The right position exclusive
     * @param bottom
     *            The bottom position exclusive
     * @return The output bitmap or null.
     */
    private static Bitmap decode(final BitmapRegionDecoder decoder, final int left, final int top,
            final int right, final int bottom) {

        Bitmap decodedBmp = null;

        AppLog.logTaggedWithDetail(2, PrintImageConverter.class.getName(),
                                   "decode",
                                   "left = " + left +
                                   ", top = " + top +
                                   ", right = " + right +
                                   ", bottom = " + bottom);

        if (decoder != null) {
            final Rect rect = new Rect(left, top, right, bottom);

            try {
                decodedBmp = decoder.decodeRegion(rect, null);
                if (decodedBmp == null) {
                    AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                                           "decode", "decoder.decodeRegion() is null");
                }

            } catch (final OutOfMemoryError e) {
                throw e;

            } catch (final Throwable t) {
                AppLog.logException(t);
            }
        }

        if (decodedBmp == null) {
            AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(), "decode",
                                   "bmp is null");
        }

        return decodedBmp;
    }

    /**
     * Creates decoded bitmap from input image.
     *
     * @param imagePath
     *            Path of image from which to make bitmap.
     * @param needShortSize
     *            Length(pixel) of the shortest side of the image in final(i.e. scaled) state.
     * @param needLongSize
     *            Length(pixel) of the longest side of the image in final(i.e. scaled) state.
     * @return The output bitmap or null.
     */
    private static Bitmap decode(final String imagePath, final int needShortSize,
            final int needLongSize) {

        AppLog.logTaggedWithDetail(2, PrintImageConverter.class.getName(),
                                   "decode",
                                   "imagePath = " + imagePath +
                                   ", needShortSize = " + needShortSize +
                                   ", needLongSize = " + needLongSize);

        Bitmap bitmap = null;

        if (imagePath != null && needShortSize > 0 && needLongSize > 0) {

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imagePath, opts);

            // Landscape files are matched against (long, short) and portrait files against (short,
            // long), so each side is compared with its own target.
            if (opts.outWidth > opts.outHeight) {
                opts.inSampleSize = calcInSampleSize(opts.outWidth, opts.outHeight, needLongSize,
                                                     needShortSize);

            } else {
                opts.inSampleSize = calcInSampleSize(opts.outWidth, opts.outHeight, needShortSize,
                                                     needLongSize);
            }

            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                bitmap = BitmapFactory.decodeFile(imagePath, opts);
                if (bitmap == null) {
                    AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                                           "decode", "BitmapFactory.decodeFile() is null");
                }

            } catch (final OutOfMemoryError e) {
                throw e;

            } catch (final Throwable t) {
                AppLog.logException(t);
            }
        }

        if (bitmap == null) {
            AppLog.logTaggedWithDetail(9, PrintImageConverter.class.getName(),
                                       "decode", "bmp is null");
        }

        return bitmap;
    }

    /**
     * Draw input bitmap to new bitmap with specified size.
     *
     * @param srcBmp
     *            The source bitmap.
     * @param extWidth
     *            Paper width(pixel).
     * @param extHeight
     *            Paper height(pixel) to expand into surrounding area.
     * @return Drawn bitmap or null.
     */
    private static Bitmap draw(final Bitmap srcBmp, final int extWidth, final int extHeight) {

        AppLog.logTaggedWithDetail(3, PrintImageConverter.class.getName(), "draw",
                "srcBmp = " + srcBmp +
                ", extensionWidth = " + extWidth +
                ", extensionHeight = " + extHeight);

        Bitmap bmp = null;

        if (srcBmp != null && extWidth > 0) {

            final int bmpWidth = srcBmp.getWidth();
            final int bmpHeight = srcBmp.getHeight();

            int dstWidth = extWidth;
            int fromX = 0;
            int toX = 0;
            // A source narrower than extWidth is centred with white on both sides. A wider source
            // is kept whole, and the output takes its width.
            if (extWidth > bmpWidth) {
                fromX = (extWidth - bmpWidth) / 2;
                toX = fromX + bmpWidth;
            } else {
                dstWidth = bmpWidth;
                fromX = 0;
                toX = bmpWidth;
            }

            // Height works the same way. An extHeight of 0 never adds margin.
            int dstHeight = extHeight;
            int fromY = 0;
            int toY = 0;
            if (extHeight > bmpHeight) {
                fromY = (extHeight - bmpHeight) / 2;
                toY = fromY + bmpHeight;
            } else {
                dstHeight = bmpHeight;
                fromY = 0;
                toY = bmpHeight;
            }

            // When no margin is needed, the source itself is returned. The caller's recycle() of
            // the result then also frees the source.
            if (bmpWidth != dstWidth || bmpHeight != dstHeight) {
                try {
                    bmp = Bitmap.createBitmap(dstWidth, dstHeight,
                                              Bitmap.Config.ARGB_8888);
                    if (bmp == null) {
                        AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                                               "draw", "Bitmap.createBitmap() is null");
                    }

                } catch (final OutOfMemoryError e) {
                    throw e;

                } catch (final Throwable t) {
                    AppLog.logException(t);
                }

                if (bmp != null) {
                    final Canvas canvas = new Canvas(bmp);
                    canvas.drawColor(Color.WHITE);

                    final Rect dst = new Rect(fromX, fromY, toX, toY);

                    try {
                        canvas.drawBitmap(srcBmp, null, dst, null);

                    } catch (final OutOfMemoryError e) {
                        throw e;

                    } catch (final Throwable t) {
                        AppLog.logException(t);
                    }
                }

            } else {
                bmp = srcBmp;   // If size of source and result bmp are equal,
                                // the source is returned by same ref.
            }
        }

        if (bmp == null) {
            AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(), "draw",
                    "bmp is null");
        }

        return bmp;
    }

    /**
     * Calculates degree of rotation for drawing.
     *
     * @param imagePath
     *            Path of image from which to make export file.
     * @param srcWidth
     *            Width(pixel) of input image.
     * @param srcHeight
     *            Height(pixel) of input image.
     * @return Degree of rotation for imaging.
     */
    private int getDisplayRotation(final String imagePath, final int srcWidth, final int srcHeight) {

        // For backside printing.
        int rotate = 0;
        if (mDuplexReverse) {
            // The back side of a reversed duplex page is printed upside down.
            rotate += R_180;
        }

        // Rotation of orientation tag.
        ExifInterface exif = null;

        if (imagePath != null) {
            try {
                exif = new ExifInterface(imagePath);

            } catch (final IOException e) {
                AppLog.logException(e);
            }

            if (exif != null) {
                // The file's own orientation tag is added on top of the duplex turn.
                rotate += FileFormatDetector.getRotationDegrees(exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
            }
        }

        // Turns the image when its orientation after rotation differs from that of the
        // valid print area.
        if (srcWidth > 0 && srcHeight > 0 && mValidAreaWidth > 0 && mValidAreaHeight > 0) {

            // The sign of each difference gives its orientation: positive is landscape, negative
            // is portrait, zero is square. A non-negative product means the raw image and the
            // print area share an orientation, with a square counting as matching.
            final int paperArrow = mValidAreaWidth - mValidAreaHeight;
            final int imageArrow = srcWidth - srcHeight;

            // Here the orientations already match. If the rotation so far is a quarter turn,
            // another 270 degrees brings it back to an even turn.
            if (paperArrow * imageArrow >= 0) {
                if (rotate % R_180 != 0) {
                    rotate += R_270;
                }
            } else {
                // Here the orientations differ. An even rotation gets a 270 degree turn so the
                // image lies along the paper. For a 4000x3000 file on a 2400x3500 area, with no
                // orientation tag and no reverse, the result is 270.
                if (rotate % R_180 == 0) {
                    rotate += R_270;
                }
            }
        }

        // The sum can pass 360. For example, 180 + 90 + 270 = 540, which is reduced to 180.
        return rotate % R_360;
    }

    /**
     * Gets if alpha value is exist.
     *
     * @param imagePath
     *            Path of image from which to make export file.
     * @return Whether image has alpha or not.
     */
    private static boolean hasAlpha(final String imagePath) {

        AppLog.logTagged(3, PrintImageConverter.class.getName(), "hasAlpha");

        boolean result = false;

        // The image is decoded at 1/16 of its size, just to read the alpha flag. Any failure
        // reports no alpha.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = HASALPHA_SAMPLING;
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeFile(imagePath, opts);
            if (bitmap != null) {
                result = bitmap.hasAlpha();

                bitmap.recycle();
                bitmap = null;
            }

        } catch (final Throwable t) {
            AppLog.logTaggedWithDetail(9, PrintImageConverter.class.getName(),
                    "hasAlpha", t.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Removes alpha value.
     *
     * @param imagePath
     *            Path of image from which to make export file.
     * @param scale
     *            Magnification ratio.
     * @return Converted bitmap or null if converting was failed.
     */
    private static Bitmap removeAlphaAndSpread(final String imagePath, final int scale) {

        AppLog.logTagged(3, PrintImageConverter.class.getName(),
                "removeAlphaAndSpread");

        Bitmap result = null;

        if (imagePath != null && scale > 0) {

            Bitmap decodedBitmap = null;

            try {
                decodedBitmap = BitmapFactory.decodeFile(imagePath, null);
                if (decodedBitmap != null) {
                    final int width = decodedBitmap.getWidth();
                    final int height = decodedBitmap.getHeight();

                    final Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // The image is drawn onto white, so transparent pixels come out white in the
                    // opaque copy.
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    final Canvas canvas = new Canvas(result);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(decodedBitmap, 0, 0, null);

                    // The copy is then enlarged by the whole-number factor.
                    if (scale >= 1) {
                        result = Bitmap.createBitmap(result, 0, 0, width, height, matrix, false);
                    }

                    decodedBitmap.recycle();
                }

            } catch (final Throwable t) {
                AppLog.logException(t);

                if (result != null) {
                    result.recycle();
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Reports java and native memory.
     */
    private static void reportMemory() {

        AppLog.logTaggedWithDetail(2, PrintImageConverter.class.getName(),
                "getCurrentRestMemory", "check memory");

        // Java
        final Runtime runtime = Runtime.getRuntime();
        final long totalMemory = runtime.totalMemory();
        final long maxMemory = runtime.maxMemory();
        final long freeMemory = runtime.freeMemory();

        AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                "getCurrentRestMemory", "[[Java]]totalMemory = " + totalMemory +
                ", maxMemory = " + maxMemory +
                ", freeMemory = " + freeMemory);


        // Native
        final long nativeHeapSize = Debug.getNativeHeapSize();
        final long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
        final long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();

        AppLog.logTaggedDetail(2, PrintImageConverter.class.getName(),
                "getCurrentRestMemory",
                "[[Native]]nativeHeapSize = " + nativeHeapSize +
                ", nativeHeapFreeSize = " + nativeHeapFreeSize +
                ", nativeHeapAllocatedSize = " + nativeHeapAllocatedSize);
    }

    /**
     * Stores bitmap to file.
     *
     * @param bitmap
     *            The bitmap to store.
     * @param filePath
     *            Image file path to be saved.
     * @return "true" if the storing was successful.
     */
    private static boolean write(final Bitmap bitmap, final String filePath) {

        boolean result = false;

        if (filePath != null && bitmap != null) {
            OutputStream out = null;

            try {
                out = new BufferedOutputStream(new FileOutputStream(filePath), FILE_IO_BUFFER);
                // The JPEG is written at quality 100. A failure anywhere removes the partly
                // written file below.
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            } catch (final FileNotFoundException e) {
                AppLog.logException(e);
                result = false;

            } catch (final Throwable t) {
                AppLog.logException(t);

            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();

                    } catch (final IOException e) {
                        AppLog.logException(e);
                    }
                }
            }
        }

        // Removes the file when storing failed.
        if (!result) {
            File file = null;

            file = new File(filePath);
            if (file.exists()) {
                file.delete();
                file = null;
            }
        }

        return result;
    }

    /**
     * Stores list to text file.
     *
     * @param pathList
     *            The list that is stored.
     * @param filePath
     *            Text file path to be saved.
     * @return "true" if the storing was successful.
     */
    public static boolean writeToText(final List pathList, final String filePath) {

        boolean result = false;

        if (filePath != null) {
            final File file = new File(filePath);
            PrintWriter printWriter = null;

            try {
                // Each path is written on its own line, in list order. A failure deletes the file,
                // and a null list ends in the catch-all and returns false.
                printWriter = new PrintWriter(file);

                final Iterator iterator = pathList.iterator();
                while (iterator.hasNext()) {
                    printWriter.println((String) iterator.next());
                }

                printWriter.flush();
                printWriter.close();
                result = true;

            } catch (final IOException e) {
                AppLog.logException(e);
                result = false;

            } catch (final Throwable t) {
                AppLog.logException(t);

            } finally {
                if (printWriter != null) {
                    printWriter.flush();
                    printWriter.close();
                }
            }

            if (!result) {
                file.delete();
            }
        }

        return result;
    }

    /**
     * Converts image file to be suited to paper size.
     *
     * @param imageFilePath
     *            File path of the image to be resized.
     * @param preview
     *            Converting to JPEG for displaying.
     * @return Path of JPEG file or its list. null if converting was failed.
     */
    public String convertToPaperSize(final String imageFilePath, final boolean preview) {

        AppLog.logMethod(3, this, "convertToPaperSize",
                "imageFilePath = " + imageFilePath +
                ", forPreviewMode = " + preview);

        // The error code starts as ERROR_GENERAL and is only narrowed to a more specific code on
        // failure. It is never cleared on success, so read it only after a null result.
        mLastError = ERROR_GENERAL;

        String resultName = null;
        final List fileList = new ArrayList();

        boolean imageFileValidity = false;
        // Without usable storage and a readable file, targetDir stays null and the work size stays
        // 0. No files are created and null is returned.
        if (AppUtil.checkExternalStorage(false)) {
            final File file = new File(imageFilePath);
            if (file.isFile() && file.canRead()) {
                imageFileValidity = true;
            }
        }

        String targetDir = null;
        if (imageFileValidity) {
            targetDir = CacheDirectories.getPath(6);
        }

        // Input file information.
        int fileWidth = 0;
        int fileHeight = 0;
        String fileMimeType = "";

        //  Line segment area size after rotation.
        int workWidth = 0;
        int workHeight = 0;

        int rotate = R_0;

        float scale = 1;
        int bandHeight = MAX_BAND_HEIGHT;

        final int fileType = FileFormatDetector.detectFileType(imageFilePath);

        if (targetDir != null) {
            // Memory is collected and logged before the large decodes below.
            System.gc();
            reportMemory();

            final BitmapFactory.Options info = new BitmapFactory.Options();
            info.inJustDecodeBounds = true;
            // This is a bounds-only decode: no pixels are allocated. If the file cannot be
            // decoded, the width is not positive and everything down to the result is skipped.
            BitmapFactory.decodeFile(imageFilePath, info);
            fileWidth = info.outWidth;
            fileHeight = info.outHeight;
            fileMimeType = info.outMimeType;

            rotate = getDisplayRotation(imageFilePath, fileWidth, fileHeight);

            // A quarter turn swaps the width and height of the area to be fitted.
            if (rotate % R_180 != 0) {
                workWidth = fileHeight;
                workHeight = fileWidth;
            } else {
                workWidth = fileWidth;
                workHeight = fileHeight;
            }

            // This is the largest scale at which the rotated image still fits inside the valid
            // area. Valid area 2400x3500 and work size 1200x1600 give min(2.0, 2.1875) = 2.0.
            scale = Math.min(mValidAreaWidth / (float) workWidth,
                             mValidAreaHeight / (float) workHeight);

            // When enlarging, the source band is made shorter so each output band stays near
            // MAX_BAND_HEIGHT rows. Scale 2.0 gives bandHeight 128. The lower bound of 1 keeps the
            // loops advancing once scale exceeds 256.
            if (scale > 1) {
                bandHeight = Math.max(
                        (int) (MAX_BAND_HEIGHT / scale), 1);
            }

            AppLog.logMethodTagged(2, this, "convertToPaperSize",
                    "fileType = " + fileType +
                    ", imageType = " + fileMimeType +
                    ", original = (" + fileWidth + ", " + fileHeight + ")" +
                    ", image = (" + workWidth + ", " + workHeight + ")" +
                    ", rotate = " + rotate +
                    ", scale = " + scale);
        }

        if (workWidth > 0 && workHeight > 0) {
            String bitmapPath = null;

            // Size and scale of the image that the region decoder reads.
            int regionWidth = fileWidth;
            int regionHeight = fileHeight;
            float regionScale = scale;

            int imageHeight = 0;

            boolean alpha = false;
            // Alpha is looked up only for file type 103 in print mode. For every other case it
            // stays false.
            if (fileType == 103 && !preview) {
                alpha = hasAlpha(imageFilePath);
            }

            // Only these file types are rendered by bands with the region decoder.
            if (fileType == 101 || fileType == 103) {
                if (!preview) {
                    // Only the print path can read bands straight from the original file, and only
                    // with no alpha and a scale of at most PRESCALING. Otherwise a pre-processed
                    // copy is needed. On HONEYCOMB and later no copy is made, bitmapPath stays
                    // null, and the whole-image path below is used instead.
                    if (!alpha && !(scale > PRESCALING)) {
                        bitmapPath = imageFilePath;

                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        Bitmap bmpRemovedAlpha = null;

                        int restScale = 1;
                        if (scale > PRESCALING) {
                            // The integer factor applied up front leaves the rest to the band
                            // scaling. Scale 20 gives round(2.5) = 3.
                            restScale = Math.round(scale / PRESCALING);
                        }

                        bmpRemovedAlpha =
                                removeAlphaAndSpread(imageFilePath, restScale);
                        if (bmpRemovedAlpha != null) {
                            // A fixed name is used for the pre-processed copy. It is tracked in
                            // mCreatedFiles only when writing it succeeded.
                            bitmapPath = targetDir + File.separator
                                    + FILE_HEADER
                                    + FILENAME_SEPARATOR
                                    + "tmp";

                            final File file = new File(bitmapPath);

                            if (checkFreeDiskSpace(bmpRemovedAlpha, file.getParentFile())) {
                                if (!write(bmpRemovedAlpha, bitmapPath)) {
                                    bitmapPath = null;
                                } else {
                                    // The copy on disk is already restScale times larger, so the
                                    // band scale shrinks by that factor and the region grows by
                                    // it. Scale 20 with factor 3 leaves 6.67 for each band.
                                    regionScale = scale / restScale;
                                    regionWidth *= restScale;
                                    regionHeight *= restScale;
                                    mCreatedFiles.add(bitmapPath);
                                }

                            } else {
                                bitmapPath = null;
                            }

                            bmpRemovedAlpha.recycle();
                        }

                        bmpRemovedAlpha = null;
                    }
                }

                BitmapRegionDecoder decoder = null;

                if (bitmapPath != null) {
                    try {
                        decoder = BitmapRegionDecoder.newInstance(bitmapPath, false);

                    } catch (final IOException e) {
                        AppLog.logException(e);
                    }
                }

                final int maxSize = Math.max(regionWidth, regionHeight);

                // Regions wider or taller than DECODE_REGION_MAX_SIZE are not decoded in bands.
                // They fall through to the whole-image path.
                if (decoder != null && maxSize <= DECODE_REGION_MAX_SIZE) {
                    if (rotate % R_180 == 0) {
                        // For 0 and 180 degrees the image is cut into horizontal bands of
                        // bandHeight source rows, one JPEG per band. At 180 degrees the bands are
                        // taken from the bottom up, so each band, once turned, lands in
                        // top-to-bottom order. With regionHeight 600 and bandHeight 256, 0 degrees
                        // gives rows [0,256), [256,512), [512,600); 180 degrees gives [344,600),
                        // [88,344), [0,88).
                        for (int firstY = 0; firstY < regionHeight; firstY += bandHeight) {
                            int secondY = 0;
                            int fromY = 0;

                            if (rotate == R_0) {
                                fromY = firstY;
                                secondY = Math.min(regionHeight, firstY + bandHeight);
                            } else {
                                fromY = Math.max(0, regionHeight - firstY - bandHeight);
                                secondY = regionHeight - firstY;
                            }

                            // The band's starting row is part of the name, so the bands of one
                            // call never collide. The same names are reused, and overwritten, on
                            // the next call.
                            final String tempPath = targetDir + File.separator
                                    + FILE_HEADER
                                    + FILENAME_SEPARATOR
                                    + firstY;

                            final int createdHeight = createJpegFile(tempPath, decoder, 0, fromY,
                                    regionWidth, secondY, regionScale, rotate);

                            // A failed band empties the list and the height, which sends the
                            // conversion down the whole-image path at the next step. Bands already
                            // written stay in mCreatedFiles so deleteTempFiles can still remove them.
                            if (createdHeight == 0) {
                                fileList.clear();
                                imageHeight = 0;
                                break;

                            } else {
                                imageHeight += createdHeight;
                                mCreatedFiles.add(tempPath);
                                fileList.add(tempPath);
                            }
                        }

                    } else {
                        // For 90 and 270 degrees the bands are vertical strips of bandHeight
                        // source columns. After the quarter turn each strip becomes a horizontal
                        // band of the page. At 90 degrees the strips run from the left edge, and
                        // at 270 degrees from the right edge, so the output files stay in
                        // top-to-bottom order.
                        for (int firstX = 0; firstX < regionWidth; firstX += bandHeight) {
                            int secondX = 0;
                            int fromX = 0;

                            if (rotate == R_90) {
                                fromX = firstX;
                                secondX = Math.min(regionWidth, firstX + bandHeight);
                            } else {
                                fromX = Math.max(0, regionWidth - firstX - bandHeight);
                                secondX = regionWidth - firstX;
                            }

                            final String tempPath = targetDir + File.separator
                                    + FILE_HEADER
                                    + FILENAME_SEPARATOR
                                    + firstX;

                            final int createdHeight =
                                    createJpegFile(tempPath, decoder, fromX, 0, secondX,
                                            regionHeight, regionScale, rotate);

                            if (createdHeight == 0) {
                                fileList.clear();
                                imageHeight = 0;
                                break;
                            } else {
                                imageHeight += createdHeight;
                                mCreatedFiles.add(tempPath);
                                fileList.add(tempPath);
                            }
                        }
                    }
                }

                // The decoder holds the source file open until it is recycled here.
                if (decoder != null) {
                    decoder.recycle();
                    decoder = null;
                }
            }

            // Whole-image path. It is used in preview mode, for file types other than 101 and 103,
            // and whenever band rendering produced nothing.
            if (fileList.isEmpty()) {
                AppLog.logMethodTagged(3, this, "convertToPaperSize", "MODE NORMAL");

                int width_ = mValidAreaWidth;
                int height_ = mValidAreaHeight;

                // The decode target is given as the short side and the long side of the valid
                // area, whatever its orientation.
                if (mValidAreaWidth > mValidAreaHeight) {
                    width_ = mValidAreaHeight;
                    height_ = mValidAreaWidth;
                }

                // In preview the single image is centred on a full paper height. When printing no
                // vertical margin is drawn here, because padding bands are added afterwards.
                final int extHeight = preview ? mPaperHeight : 0;

                final String tempPath = targetDir + File.separator
                        + FILE_HEADER;

                final int createdHeight =
                        createJpegFile(tempPath, imageFilePath, width_, height_,
                                       fileHeight, extHeight, scale, rotate);

                if (createdHeight == 0) {
                    fileList.clear();
                } else {
                    imageHeight += createdHeight;
                    mCreatedFiles.add(tempPath);
                    fileList.add(tempPath);
                }
            }

            // Padding is added only for print output, and only when the rendered image is shorter
            // than the paper.
            if (!fileList.isEmpty() && mPaperHeight > imageHeight && !preview) {
                int addHeight = 0;

                // The padding splits the leftover paper height with the odd row going to the
                // bottom. Paper 1000 and image 701 give top 149 and bottom 150.
                final int topHeight = (mPaperHeight - imageHeight) / 2;
                int lineWidth = 0;
                for (int i = 0; i < topHeight; i += bandHeight) {
                    lineWidth = Math.min(topHeight - i, bandHeight);
                    if (lineWidth > 0) {

                        final String tempPath = targetDir + File.separator
                                + FILE_HEADER
                                + FILENAME_SEPARATOR
                                + "top"
                                + FILENAME_SEPARATOR
                                + i;

                        // Padding bands are plain white, paper-wide JPEGs of at most bandHeight
                        // rows.
                        addHeight = createJpegFile(tempPath, lineWidth);
                        if (addHeight == 0) {
                            fileList.clear();
                            break;
                        } else {
                            mCreatedFiles.add(tempPath);
                            // Top padding bands are inserted at the front in their own order. With
                            // bandHeight 256 and topHeight 600, i = 0, 256, 512 go to indexes 0,
                            // 1, 2, ahead of every image band.
                            fileList.add(i / bandHeight, tempPath);
                        }
                    }
                }

                final int bottomHeight = mPaperHeight - imageHeight - topHeight;
                lineWidth = 0;

                for (int i = 0; i < bottomHeight; i += bandHeight) {
                    lineWidth = Math.min(bottomHeight - i, bandHeight);
                    if (lineWidth > 0) {

                        final String tempPath = targetDir + File.separator
                                + FILE_HEADER
                                + FILENAME_SEPARATOR
                                + "bottom"
                                + FILENAME_SEPARATOR
                                + i;

                        addHeight = createJpegFile(tempPath, lineWidth);
                        if (addHeight == 0) {
                            fileList.clear();
                            break;
                        } else {
                            mCreatedFiles.add(tempPath);
                            fileList.add(tempPath);
                        }
                    }
                }
            }
        }

        if (!fileList.isEmpty()) {
            // Print mode returns a text file that lists the band files in page order. Preview
            // returns the single JPEG path directly.
            if (!preview) {
                String listPath = null;

                listPath = targetDir + File.separator
                        + FILE_HEADER
                        + FILENAME_SEPARATOR
                        + "list";

                if (!writeToText(fileList, listPath)) {
                    resultName = null;
                } else {
                    mCreatedFiles.add(listPath);
                    resultName = listPath;
                }
            } else {
                // Requires only image file path for preview mode.
                resultName = (String) fileList.get(0);
            }

        } else {
            resultName = null;
        }

        AppLog.logMethodTagged(3, this, "convertToPaperSize",
                "outPath = " + resultName);

        return resultName;
    }

    /**
     * Deletes temporary file.
     */
    public void deleteTempFiles() {
        // Cleanup also resets the error code to ERROR_GENERAL.
        mLastError = ERROR_GENERAL;

        if (!mCreatedFiles.isEmpty()) {
            final Iterator iterator = mCreatedFiles.iterator();
            while (iterator.hasNext()) {
                final File file = new File((String) iterator.next());
                file.delete();
            }

            // The file list is emptied so the same paths are not deleted twice.
            mCreatedFiles.removeAll(mCreatedFiles);
        }
    }

    /**
     * Gets code of last error.
     *
     * @return Error code.
     */
    public int getLastError() {
        return mLastError;
    }
}
