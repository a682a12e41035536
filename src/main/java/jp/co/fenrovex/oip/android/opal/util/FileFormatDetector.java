/*
 * Works out a file's type from its first eight bytes and converts EXIF orientation tags to
 * rotation angles. detectFileType reads the header and passes it to detectFormatFromHeader, which
 * returns 101 to 105 or 201, or 0 when nothing matches or the file cannot be read.
 */
package jp.co.fenrovex.oip.android.opal.util;

import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * ファイルのフォーマットを判別するためのユーティリティクラス。<br>
 */
public class FileFormatDetector {
    /** フォーマット判別に使用するファイル先頭のバイト数 */
    private static final int FILE_HEADER_CHECK_SIZE = 8;

    /**
     * Only the three plain rotation tags map to angles; normal, undefined and mirrored
     * orientations all give 0.
     */
    public static int getRotationDegrees(int exifOrientation) {
        int rotation = 0;

        switch (exifOrientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270;
            break;
        default:
            break;
        }
        return rotation;
    }

    /**
     * 指定されたファイルのフォーマットを調べ、種別で返す。<br>
     * @param filePath ファイル・パス
     * @return フォーマット種別 (0: 不明)
     */
    public static int detectFileType(String filePath) {
        int format = 0;
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
            byte[] headBuf = new byte[FILE_HEADER_CHECK_SIZE];
            // A file shorter than eight bytes never reaches the header check and is reported as 0.
            if (inputStream.read(headBuf) == FILE_HEADER_CHECK_SIZE) {
                format = detectFormatFromHeader(headBuf);
            }
        } catch (Throwable e) {
            System.out.println(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
                inputStream = null;
            }
        }
        return format;
    }

    /**
     * ファイルの先頭 8 バイトで判別したファイルフォーマット情報を取得。<br>
     * @param buf ファイル先頭のバイト列
     * @return ファイルフォーマット情報 (0: 不明)
     */
    private static int detectFormatFromHeader(final byte[] buf) {
        int result = 0;

        if (buf.length == FILE_HEADER_CHECK_SIZE) {
            // Defaults to 201 so that a header passing the final PDF test keeps it, while a header
            // that matches nothing is set to 0.
            int fileType = 201;

            // 読み込んだバイト配列をビッグエンディアンで long に変換。
            long fileHead = ((buf[0] & 0xffL) << 56)
                    | ((buf[1] & 0xffL) << 48) | ((buf[2] & 0xffL) << 40)
                    | ((buf[3] & 0xffL) << 32) | ((buf[4] & 0xffL) << 24)
                    | ((buf[5] & 0xffL) << 16) | ((buf[6] & 0xffL) << 8) | ((buf[7] & 0xffL));

            // The bytes are packed big-endian, so each mask compares the leading bytes. For
            // example, a header starting FF D8, masked to its top two bytes, equals
            // 0xffd8000000000000 and gives 101.
            if ((fileHead & 0xffff000000000000L) == 0xffd8000000000000L) {
                // JPEG
                fileType = 101;
            } else if (fileHead == 0x89504e470d0a1a0aL) {
                // PNG
                fileType = 103;
            } else if ((fileHead & 0xffff000000000000L) == 0x424d000000000000L) {
                // BMP ("BM")
                fileType = 102;
            } else if ((fileHead & 0xffffffff00000000L) == 0x5249464600000000L) {
                // "RIFF"
                fileType = 105;
            } else if ((fileHead & 0xffffff0000000000L) == 0x4749460000000000L) {
                // GIF ("GIF")
                fileType = 104;
            } else if ((fileHead & 0xffffffff00000000L) != 0x2550444600000000L
                    && (fileHead & 0xffffffffff000000L) != 0x0a25504446000000L) {
                // "%PDF" で始まらなければ不明 (PDF は 201 のまま)
                fileType = 0;
            }
            // A header starting with %PDF, or with a line feed followed by %PDF, passes the last
            // test unchanged and keeps 201.
            result = fileType;
        }
        return result;
    } // END detectFormatFromHeader
}
