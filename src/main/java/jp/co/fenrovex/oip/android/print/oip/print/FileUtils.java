package jp.co.fenrovex.oip.android.print.oip.print;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * A class to implement file utilities.

*/
public class FileUtils {
    /**
     * Delete all files in a specified folder.
     * @param dirPath full path of the folder.
     * @param includeSubfolders include subfolders or not.
     */
    public static void clearDirectory(String dirPath, boolean includeSubfolders) {
        File dstPath = new File(dirPath);
        if (!dstPath.exists()) {
            return;
        }
        // listFiles returns null if the path is not a directory or cannot be read.
        File[] fileList = dstPath.listFiles();
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            // Subdirectories are emptied recursively but never removed; when includeSubfolders is false they
            // are left untouched.
            if (file.isDirectory()) {
                if (includeSubfolders) {
                    try {
                        clearDirectory(file.getCanonicalPath(), includeSubfolders);
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
            } else if (file.isFile()) {
                // The delete result is ignored, so files that cannot be deleted remain without
                // notice.
                file.delete();
            }
        }
    }
    /**
     * Copy a file.
     * @param srcFile full path of the source file.
     * @param dstFile full path of the destination file.
     * @return true if succeeded, false if failed.
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        File srcFp = new File(srcFile);
        File dstFp = new File(dstFile);
        FileChannel inChannel = null, outChannel = null;

        try {
            inChannel =
                    new FileInputStream(srcFp).getChannel();
            // Creates the destination or truncates an existing one.
            outChannel =
                    new FileOutputStream(dstFp).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // Closes both channels on every path, which also closes their streams.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }
        return false;
    }
}
