package jp.co.fenrovex.oip.android.opal.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * This class sets up the application's cache directories and manages them at
 * runtime.
 * 
 */
public final class CacheDirectories {
    /** Directory suffixes; the first two entries are unused. */
    private static final String dirSuffixes[] = {null, null, "/Library", "/Library/Caches", "/temp",
        "/temp/thumbnail", "/temp/printsource"};

    /** Indexes into dirSuffixes which will be cleared at startup. */
    private static final int startupCleanIndexes[] = {4};

    /** Indexes into dirSuffixes which will be cleared at shutdown. */
    private static final int cleanIndexes[] = {4};

    /** If true, the directories have been initialized. */
    private static boolean initialized = false;

    /** List of directory names, obtained at runtime. */
    private static String[] paths = null;

    /**
     * Gets the directory path at the given index.
     * 
     * @param i
     *            index of the directory
     * @return the directory path, or null if not initialized or out of range
     */
    public static String getPath(final int i) {

        if (paths == null) {
            return null;
        }
        if (i < 0 || i >= dirSuffixes.length) {
            return null;
        }
        // Return a directory path.
        return paths[i];
    }

    /**
     * Perform operations relating to shutting down the system, if this class is
     * no longer needed.
     */
    public static void cleanup() {
        // Ensure directories were initialized.
        if (!initialized || paths == null) {
            return;
        }

        // Select directories to clear.
        for (int index : cleanIndexes) {
            // Only index 4 ("/temp") is cleared, recursively. Files are deleted but directories
            // are kept. Resetting the flag makes the next init rebuild the paths and clear temp
            // again.
            clearDirectory(paths[index], true);
        }
        // Directories are NOT initialized.
        initialized = false;
    }

    /**
     * Clear directory.
     * 
     * @param dirName
     *            the dir name
     * @param subFolders
     *            whether sub folders are cleared as well
     */
    private static void clearDirectory(final String dirName, final boolean subFolders) {
        // Access to the directory.
        File dir = new File(dirName);

        // Ensure directory exists.
        if (!dir.exists()) {
            return;
        }
        // Get list of files.
        File[] fileList = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (fileList == null) {
            // No action if no files exist.
            return;
        }
        String canonicalPath;

        // Erase all files in the directory.
        for (File file : fileList) {
            // Subdirectories are only emptied, never removed, so an empty tree remains.
            if (file.isDirectory()) {
                if (subFolders) {
                    try {
                        canonicalPath = file.getCanonicalPath();
                        // Clear subdirectory.
                        clearDirectory(canonicalPath, subFolders);
                    } catch (IOException e) {
                        // A subdirectory whose canonical path fails is skipped and the rest of the
                        // listing is still processed.
                        AppLog.logException(e);
                    }
                }
            } else if (file.isFile()) {
                // Erase file.
                file.delete();
            }
        }
    }

    /**
     * Initialize all paths to cache files. If necessary, set up directories.
     * 
     * @param context
     *            the context
     * @return true if the directories are initialized
     */
    public static boolean init(Context context) {
        // After a successful init, later calls return true without rebuilding paths or clearing
        // temp.
        if (initialized) {
            return true;
        }
        if (context == null) {
            return false;
        }
        // Root directory path.
        String directoryRootPath = "";
        // Determine root directory path.
        File externalDir = context.getExternalFilesDir(null);
        // Null when external storage is unavailable. Init fails, initialized stays false, and
        // getPath keeps returning null.
        if (externalDir == null) {
            return false;
        }

        // Determine canonical path for root directory.
        try {
            directoryRootPath = externalDir.getCanonicalPath();
        } catch (IOException e) {
            AppLog.logException(e);
            // Falls back to the plain path if canonicalization fails.
            directoryRootPath = externalDir.getPath();
        }
        if (directoryRootPath == null) {
            return false;
        }

        // Set up to determine canonical path.
        File directory = new File(directoryRootPath);
        try {
            // If this fails, the value from the previous step is kept.
            directoryRootPath = directory.getCanonicalPath();
        } catch (IOException e) {
            AppLog.logException(e);
        }

        // Set up path list.
        String directoryPath;
        int count = dirSuffixes.length;
        paths = new String[count];

        for (int i = 0; i < count; i++) {

            // Indexes 0 and 1 are the internal files dir itself, 2 and 3 add a suffix to it, and
            // the rest use the external root. For example, index 5 becomes
            // "<external>/temp/thumbnail".
            switch (i) {
                case 0:
                case 1:
                    directoryPath = getFilesDirPath(context);
                    break;
                case 2:
                case 3:
                    directoryPath = getFilesDirPath(context) + dirSuffixes[i];
                    break;
                default:
                    directoryPath = directoryRootPath + dirSuffixes[i];
                    break;
            }
            paths[i] = directoryPath;
        }

        // Run cleanup on selected directories.
        for (int index : startupCleanIndexes) {
            // First, clear the temp folder.
            clearDirectory(paths[index], true);
        }

        // Run directory creation on selected directories.
        count = dirSuffixes.length;
        // Runs after the startup clearing. Indexes 0 to 2 are not created directly, though mkdirs
        // for index 3 also creates "/Library". A failed mkdirs is ignored, and init still returns
        // true.
        for (int i = 0; i < count; i++) {

            switch (i) {
                case 0:
                case 1:
                case 2:
                    break;
                case 3:
                    ensureDirectory(paths[i]);
                    break;
                default:
                    ensureDirectory(paths[i]);
                    break;
            }
        }
        initialized = true;
        return true;
    }

    /**
     * Ensure that the indicated directory exists. If not, it is created.
     * 
     * @param dirName
     *            directory name.
     */
    private static boolean ensureDirectory(String dirName) {
        boolean result = true;
        File dir = new File(dirName);
        if (!dir.exists()) {
            result = dir.mkdirs();
        }
        return result;
    }

    /**
     * Gets the path of the print spool file.
     * 
     * @return path of the print spool file
     */
    public static String getSpoolFilePath() {
        // Index 1 is the internal files dir. Before init this yields "null/spool.txt".
        return getPath(1) + "/" + "spool.txt";
    }

    private static String getFilesDirPath(Context context) {
        String ret = "";
        try {
            // Falls back to the plain path if canonicalization throws.
            ret = context.getFilesDir().getCanonicalPath();
        } catch (IOException ex) {
            ret = context.getFilesDir().getPath();
        }
        return ret;
    }
}
