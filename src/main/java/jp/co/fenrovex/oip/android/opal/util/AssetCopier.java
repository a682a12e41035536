/*
 * Copies the bin, dat and ppd asset folders into the app's private files directory once per
 * process. initializeDataFiles calls copyAssetDir for each folder in turn, and copyAssetDir sends
 * each asset to extractZip (names ending in zip) or copyAssetFile and sums their results. The
 * static initialized flag is set only after all three folders report a non-negative total. A
 * failed run is therefore retried in full on the next call, while after a successful run later
 * calls do nothing, even with forceFlg true. forceFlg decides whether files that already exist are
 * overwritten.
 */
package jp.co.fenrovex.oip.android.opal.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.fenrovex.oip.android.opal.log.AppLog;

/**
 * Assets フォルダにあるファイルを、アプリの files ディレクトリにコピーするユーティリティクラス。<br>
 */
public class AssetCopier {
    /** バッファ・サイズ */
    private static int bufferSize = 4096;

    /** 初期化終了フラグ */
    private static boolean initialized = false;

    /** 必須ファイルをすべてコピーするメソッドです */
    public static void initializeDataFiles(Context context, boolean forceFlg) {
        // Logged on every call, even when initialized is already true and the rest is skipped.
        AppLog.logTaggedWithDetail(5, AssetCopier.class.getName(),
                "initializeDataFiles", "コピー開始");

        String path = "";
        int count = 0;
        int result = 0;
        AssetManager assetManager = context.getResources().getAssets();

        // 初期化されていなかったら初期化する
        if (!initialized) {

            // bin をコピーする
            path = "bin";
            // A negative total can only come from a ZIP that returned -1 and outweighed the other
            // results in the folder. For example, a bin folder holding one ZIP whose first entry
            // cannot be read gives -1, so the method returns before dat and ppd and leaves
            // initialized false.
            result = copyAssetDir(context, assetManager, path, forceFlg);
            // 正常に終了した場合は、コピーしたファイルの数を加算する
            if (0 <= result) {
                count += result;
            } else {
                return;
            }
            // dat をコピーする
            path = "dat";
            result = copyAssetDir(context, assetManager, path, forceFlg);
            // 正常に終了した場合は、コピーしたファイルの数を加算する
            if (0 <= result) {
                count += result;
            } else {
                return;
            }
            // ppd をコピーする
            path = "ppd";
            result = copyAssetDir(context, assetManager, path, forceFlg);
            // 正常に終了した場合は、コピーしたファイルの数を加算する
            if (0 <= result) {
                count += result;
            } else {
                return;
            }
            // 初期化終了
            initialized = true;
            // count is the sum over all three folders, with any -1 from a failed ZIP already
            // included.
            AppLog.logTaggedWithDetail(5, AssetCopier.class.getName(),
                    "initializeDataFiles", "コピー完了： " + count + "件");
        }
    }

    /**
     * アセットファイルをコピーするメソッドです。<br>
     *
     * @param context
     *            context
     * @param mgr
     *            AssetManager
     * @param path
     *            コピーするアセットファイルがあるディレクトリパス
     * @param forceFlg
     *            true: 強制的にコピーする / false: FILES内に存在するファイルは上書きしない
     *
     * @return 各ファイルのコピー結果の合計（ZIP の読み込みに失敗した場合は -1 が加算される）
     * */
    private static int copyAssetDir(Context context, AssetManager mgr, String path,
            boolean forceFlg) {
        // Returned as 0 when the folder cannot be listed, so initializeDataFiles does not treat a
        // listing failure as an error.
        int count = 0;
        int result = 0;

        String[] list;
        InputStream inputStream = null;

        // アセット上のフォルダ内のファイル一覧を取得する
        try {
            list = mgr.list(path);
        } catch (IOException exception) {
            AppLog.logException(exception);
            return count;
        }

        for (String f : list) {
            try {
                // The asset list gives bare names, so the folder is prefixed to open, for example,
                // bin/name.
                inputStream = mgr.open(path + File.separator + f);
                // Only the lower-cased ending is checked, so a.ZIP is unpacked too. The test is
                // for zip without a dot, so any name ending in those three letters takes the ZIP
                // route.
                if (f.toLowerCase(Locale.getDefault()).endsWith("zip")) {
                    result = extractZip(context, inputStream, forceFlg);
                } else {
                    result = copyAssetFile(context, inputStream, f, forceFlg);
                }
                // An IOException from open skips this asset without changing count, and the loop
                // goes on to the next one.
                count += result;
            } catch (IOException exception) {
                AppLog.logException(exception);
            } finally {
                // Reset to null after closing, so that if the next mgr.open throws, this finally
                // does not close the old stream a second time.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        AppLog.logException(exception);
                    }
                    inputStream = null;
                }
            }
        }

        // Logged under the label copyAssets, not under this method's name.
        AppLog.logTaggedDetail(2, AssetCopier.class.getName(), "copyAssets",
                "copy count(" + path + ") : " + count);

        return count;
    }

    /**
     * ZIP ファイルを解凍し、FILES にファイルを作成するメソッドです。<br>
     * 仕様:<br>
     * 例外発生: -1<br>
     * 正常終了: コピーしたファイル数<br>
     * @param context
     *            Context
     *
     * @param inputStream
     *            ZIPファイルの InputStream
     *
     * @param whtherToOverwriteFiles
     *            true: 強制的に上書きコピーする / false: ファイルが存在している場合は上書きしない
     * @return -1: 失敗 / 0 以上: 正常終了：コピーしたファイル数
     * */
    private static int extractZip(Context context, InputStream inputStream,
            boolean whtherToOverwriteFiles) {
        // Entries are written flat, under their own names, into the files directory. count rises
        // once per fully written entry, and an entry skipped because its file exists adds nothing.
        int count = 0;
        byte[] buffer = null;
        ZipInputStream inputZipStream = null;
        ZipEntry entry = null;

        inputZipStream = new ZipInputStream(inputStream);
        try {
            // Failing to read the first entry is the only path that returns -1; later read
            // failures end the loop and return the count so far.
            entry = inputZipStream.getNextEntry();
        } catch (IOException exception) {
            AppLog.logException(exception);
            return -1;
        }
        String filesDir = context.getFilesDir().getPath();
        OutputStream output = null;
        while (entry != null) {
            String entryName = entry.getName();
            // Used only to test whether the file exists and to delete it after a failed write. The
            // write itself goes through openFileOutput with the bare entry name.
            File entryFile = new File(filesDir + File.separator + entryName);
            // 上書きコピー指定が無く、かつコピー先のパスにファイルが存在する場合はコピーしない
            if (whtherToOverwriteFiles || !entryFile.exists()) {
                try {
                    // Mode 0 is Context.MODE_PRIVATE, which truncates an existing file rather than
                    // appending to it.
                    output = context.openFileOutput(entryName, 0);
                    buffer = new byte[bufferSize];
                    int bufferReadSize = 0;
                    while (true) {
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        bufferReadSize = inputZipStream.read(buffer);
                        if (-1 == bufferReadSize) {
                            break;
                        }
                        output.write(buffer, 0, bufferReadSize);
                    }
                    output.flush();

                    // Counted only after every byte of the entry has been written and flushed.
                    count++;
                } catch (IOException exception) {
                    AppLog.logException(exception);
                    // A partly written file is removed, so a later copy makes it again.
                    entryFile.delete();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException exception) {
                            AppLog.logException(exception);
                        }
                        // Cleared so that if openFileOutput fails for a later entry, the finally
                        // block does not close this stream again.
                        output = null;
                    }
                }
            }

            // 次のエントリへ進む
            try {
                // getNextEntry also skips any unread data of the current entry, including an entry
                // that was skipped because its file existed.
                entry = inputZipStream.getNextEntry();
            } catch (IOException exception) {
                AppLog.logException(exception);
                // Stops on a broken archive but keeps the files already written and their count.
                break;
            }
        }
        return count;
    }

    /**
     * Assetファイルを取得し、FILES にファイルを生成するメソッドです。<br>
     *
     * @param context
     *            context
     *
     * @param inputStream
     *            Assetファイルの InputStream
     * @param fileName
     *            作成するファイル名
     * @param whtherToOverwriteFiles
     *            true: 上書きコピーする / false: ファイルが存在している場合は上書きしない
     * @return 1: コピーした / 0: コピーしなかった、または失敗
     * */
    private static int copyAssetFile(Context context, InputStream inputStream, String fileName,
            boolean whtherToOverwriteFiles) {
        // Returns 1 only after a complete write. A skipped existing file and a failed write both
        // give 0, so copyAssetDir cannot tell them apart.
        int count = 0;
        byte[] buffer = null;
        String filesDir = context.getFilesDir().getPath();
        File curFile = new File(filesDir + File.separator + fileName);
        OutputStream output = null;

        // 強制的にコピーする場合もしくは上書きしない場合にファイルが存在しない時にコピーする
        if (!whtherToOverwriteFiles && curFile.exists()) {
            // An existing file is kept unless overwriting was requested.
            return count;
        }

        try {
            // Mode 0 is Context.MODE_PRIVATE, so a forced copy replaces the existing contents.
            output = context.openFileOutput(fileName, 0);
            int intBufferSize = bufferSize;
            buffer = new byte[intBufferSize];
            int bufferReadSize = 0;
            while (true) {
                bufferReadSize = inputStream.read(buffer);
                if (-1 == bufferReadSize) {
                    break;
                }
                output.write(buffer, 0, bufferReadSize);
            }
            output.flush();
            count = 1;
        } catch (IOException exception) {
            AppLog.logException(exception);
            // A partly written file is removed, so a later copy makes it again.
            curFile.delete();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException exception) {
                    AppLog.logException(exception);
                }
            }
        }
        return count;

    }

    /**
     * インスタンス生成を禁止する。<br>
     */
    private AssetCopier() {
        // nop.
    }
}
