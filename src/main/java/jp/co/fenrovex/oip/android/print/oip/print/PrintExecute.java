package jp.co.fenrovex.oip.android.print.oip.print;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.fenrovex.oip.android.opal.image.ImageItem;
import jp.co.fenrovex.oip.android.opal.image.ImageList;
import jp.co.fenrovex.oip.android.opal.image.ImageSource;
import jp.co.fenrovex.oip.android.opal.image.ImageSourceUtil;
import jp.co.fenrovex.oip.android.opal.log.AppLog;
import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;
import jp.co.fenrovex.oip.android.opal.printer.settings.SettingsSource;
import jp.co.fenrovex.oip.android.opal.util.AppUtil;
import jp.co.fenrovex.oip.android.opal.util.CacheDirectories;
import jp.co.fenrovex.oip.android.opal.util.FileFormatDetector;
import jp.co.fenrovex.oip.android.opal.util.LocaleMatcher;

/**
 * Executer for print.
 *
 */
public class PrintExecute {

    /**
     * Constructor.
     */
    private PrintExecute() {
        // The constructor is private, so instances can only be created inside this class.
        Log.d("OIP Print Execute", "PrintExecute constructor");
    }

    static {
        // The native methods below are bound to this library when the class loads; if it is
        // missing, class loading fails before any method runs.
        System.loadLibrary("mprint");
    }

    /**
     * @param address Printer address
     * @param jobId Job ID
     * @param modelName printer model name
     * @param spoolFilePath spool file path
     * @param userName user name
     * @param hostName host name
     * @param docName document name
     * @param loginName login name
     * @param passwd password
     * @param language language
     * @param numberOfCopies number of copies
     * @param numberOfImages number of images
     * @return 0: success, other: failure
     */
    public static native int nativePrint(
            String address, String jobId, String modelName,
            String spoolFilePath, String userName, String hostName,
            String docName, String loginName, String passwd,
            int language, int numberOfCopies, int numberOfImages);

    /**
     * Terminate the native print process.
     */
    public static native void nativeTerminate();

    /**
     * Cancel print spooling.
     */
    public static native void nativePrintCancel();

    /**
     * @param sessionPath work path
     * @return Return the detected device.
     */
    public static native OpalDevice[] nativeGetFindDeviceList(String sessionPath);

    /**
     * Append sources into spool file.
     *
     * @param writer writer
     * @param images image list
     */
    static private void appendSources(PrintWriter writer, ImageList images) {
        ImageItem imageItem;
        ImageSource imgSrc;

        int itemRotation = 0;

        int itemWidth = 0;
        int itemHeight = 0;

        // Writes one line per image in list order, so the line count equals images.size().
        for (int i = 0, n = images.size(); i < n; ++i) {
            imageItem = images.getImage(i);
            imgSrc = imageItem.getSource();
            itemRotation = imageItem.getRotation();
            itemWidth = imageItem.getWidth();
            itemHeight = imageItem.getHeight();

            // Line format is type,rotation,width,height,param0; for example type 1, rotation 90,
            // 600x800 gives "1,90,600,800,<param0>". The cast throws ClassCastException if param 0
            // is not a String.
            writer.println(imgSrc.getType() + "," + itemRotation + "," + itemWidth + ","
                    + itemHeight + "," + (String) imgSrc.getParam(0));
        }
    }

    /**
     * Print execute.
     *
     * @param jobId job ID
     * @param inputFilePaths file paths to print
     * @param targetPrinter Opal device
     * @param jobSettings job settings
     * @return success:true, failure:false
     */
    public static boolean print(String jobId,
                                String[] inputFilePaths,
                                OpalDevice targetPrinter,
                                SettingsSource jobSettings) {
        // Check parameter.
        if (jobId == null || jobId.length() < 7) {
            // Job IDs shorter than 7 characters are rejected.
            return false;
        }

        // Only the first path is checked for emptiness here; the other paths are checked by the
        // existence test below.
        if (inputFilePaths == null || inputFilePaths[0].length() == 0) {
            return false;
        }

        if (targetPrinter == null) {
            return false;
        }

        if (jobSettings == null) {
            return false;
        }

        // Set various setting values.
        String address = targetPrinter.getAddress();
        String modelName = targetPrinter.getUseFamilyName();
        String userName = jobSettings.getValue("UserName");
        String hostName = jobSettings.getValue("HostName");
        String printDocName = jobSettings.getValue("PrintDocumentName");
        String loginName = jobSettings.getValue("LoginName");

        // Create file objects from file paths.
        File[] files = new File[inputFilePaths.length];
        // A single missing file rejects the whole job before anything is spooled.
        for (int i = 0, n = files.length; i < n; ++i) {
            files[i] = new File(inputFilePaths[i]);
            if (!files[i].exists()) {
                return false;
            }
        }

        // Detect types of files,
        // then check all type is acceptable or not.
        int[] fileTypes = new int[files.length];
        // Every file type must pass before any source is created; one unsupported file rejects the
        // job.
        for (int i = 0, n = fileTypes.length; i < n; ++i) {
            fileTypes[i] = FileFormatDetector.detectFileType(files[i].getPath());
            if (!AppUtil.fineSourceType(fileTypes[i])) {
                return false;
            }
        }

        // Convert the file to an image source.
        ImageList images = new ImageList();

        ImageSource[] sources = new ImageSource[files.length];
        for (int i = 0, n = sources.length; i < n; ++i) {
            sources[i] = ImageSourceUtil
                    .createSource(files[i], 0,
                            false, false);
            // A null source is dropped without failing the job, so numberOfImages can be lower
            // than the number of input files.
            if (sources[i] != null) {
                images.addImage(sources[i]);
            }
        }

        // Find the language ID to be set to the "language".
        int language = LocaleMatcher.findLocaleId();
        // The copy count is always 1.
        int numberOfCopies = NUMBER_OF_COPIES;
        // This matches the number of image lines appendSources writes, since both come from the
        // same list.
        int numberOfImages = images.size();

        String localPath = null;

        PrintWriter writer = null;
        try {
            // Create a spool file.
            localPath = CacheDirectories.getSpoolFilePath();
            // Creates or truncates the spool file; a failure to open it throws
            // FileNotFoundException, an IOException, and is caught below.
            writer = new PrintWriter(localPath);
            // The header line must come before the image lines.
            writer.println("1.00");
            appendSources(writer, images);
            // PrintWriter does not throw on write errors, so only path lookup or opening the file
            // can reach the catch.
            writer.flush();
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        } finally {
            // writer stays null if the path lookup or the open failed, so it is closed only when
            // it was created.
            if (writer != null) {
                writer.close();
            }
        }

        // Execute print.
        int result = PrintExecute.nativePrint(address, jobId, modelName, localPath,
                userName, hostName, printDocName, loginName,
                null, language, numberOfCopies, numberOfImages);

        // On failure, this returns without calling nativeTerminate.
        if (result != 0) {
            return false;
        }

        // Reached only after nativePrint returns 0.
        PrintExecute.nativeTerminate();
        return true;
    }

    /**
     * Execute the cancel of print job.
     */
    public static void cancelExecute() {
        PrintExecute.nativePrintCancel();
    }

    /** Number of copies. */
    private static final int NUMBER_OF_COPIES = 1;
}
