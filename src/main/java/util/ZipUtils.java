/*
 * Writes a set of files into a single ZIP archive, each stored as a flat entry named after the
 * file. zipFolder archives everything listFiles returns for a folder. zipLogFolder keeps only
 * names with a given prefix, sorts them by name and rebuilds the archive, dropping the first name
 * each round until the archive fits the byte limit. Source files that cannot be opened are
 * skipped, while other I/O errors abort the archive and are rethrown.
 */
package util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP圧縮Utility
 */
public class ZipUtils {
    /**
     * 引数で指定したファイルを圧縮します。<br>
     * 開けないファイルは圧縮対象から除外します。
     *
     * @param src 圧縮対象
     * @param dst 圧縮結果
     * @throws IOException ファイル操作エラー発生時
     */
    public static void zipFiles(File[] src, File dst) throws IOException {
        // Per-file paths are logged only when the logger level is DEBUG or lower.
        if (Logger.getLevel() <= Log.DEBUG) {
            for (int i = 0; i < src.length; i++) {
                Logger.d("ZipUtils", "zipFiles: src file(" + i + ")=[" + src[i].getPath() + "]");
            }
            Logger.d("ZipUtils", "zipFiles: dst file=[" + dst.getPath() + "]");
        }

        /* 既存のzip削除 */
        if (dst.exists()) {
            // The archive is always rebuilt from scratch rather than appended to.
            dst.delete();
        }

        ZipOutputStream zos = null;
        BufferedInputStream bis = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
            zos.setMethod(ZipOutputStream.DEFLATED);

            // The same 10 KiB size is used for the copy buffer and for the input stream's buffer.
            byte[] buf = new byte[10 * 1024];
            for (File file : src) {
                try {
                    bis = new BufferedInputStream(new FileInputStream(file), buf.length);
                    // The entry name is only the file name, so files in different directories
                    // share one flat namespace; a repeated name makes putNextEntry throw an
                    // IOException, which is rethrown below.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int read;
                    while (-1 != (read = bis.read(buf, 0, buf.length))) {
                        zos.write(buf, 0, read);
                    }
                    // Closing the entry is required before putNextEntry can start the next file.
                    zos.closeEntry();
                } catch (FileNotFoundException e) {
                    // 開けないファイルは読み飛ばす
                    Logger.e("ZipUtils", "failed to open file", e);
                } catch (IOException e) {
                    Logger.e("ZipUtils", "failed to access file", e);
                    // Any read or write error other than a missing source file ends the whole
                    // archive.
                    throw e;
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
            zos.finish();
            zos.close();
            // Clearing the reference tells the finally block the stream is already finished, so it
            // is not finished or closed twice.
            zos = null;

        } catch (FileNotFoundException e) {
            Logger.e("ZipUtils", "failed to open file", e);
            // Reached when the destination file itself cannot be opened.
            throw e;

        } finally {
            // On an error path, errors while finishing or closing are swallowed and not reported to the caller.
            if (zos != null) {
                // Runs only after a failure and closes the partly written archive.
                try {
                    zos.finish();
                    zos.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * フォルダの内容をすべて圧縮します。<br>
     *
     * @param srcFolder 圧縮対象フォルダ
     * @param dstFile   圧縮結果ファイル
     * @throws IOException ファイル操作エラー発生時
     */
    public static void zipFolder(File srcFolder, File dstFile) throws IOException {
        Logger.d("ZipUtils", "zipFolder: src folder=[" + srcFolder.getPath() + "], dst file=[" + dstFile.getPath()
                + "]");

        File[] srcFiles = srcFolder.listFiles();
        // listFiles includes subdirectories, and each one then fails to open as a file and is
        // skipped.
        zipFiles(srcFiles, dstFile);
    }

    /**
     * フォルダのログファイルを圧縮します。<br>
     * 圧縮結果が上限サイズを超える場合は、名前順で先頭のファイルから除外して圧縮し直します。
     *
     * @param srcFolder       圧縮対象フォルダ
     * @param dstFile         圧縮結果ファイル
     * @param filePrefix      前方一致するファイルを圧縮対象とします
     * @param maxZipFileBytes 圧縮結果ファイルの上限サイズ
     * @throws IOException ファイル操作エラー発生時
     */
    public static void zipLogFolder(File srcFolder, File dstFile, String filePrefix, long maxZipFileBytes)
            throws IOException {
        Logger.d("ZipUtils", "zipLogFolder: src folder=[" + srcFolder.getPath() + "], dst file=[" + dstFile.getPath()
                + "]");

        File[] srcFiles = srcFolder.listFiles();
        // Sorting by plain file name makes first() the name that sorts lowest, e.g. log_1 before
        // log_2.
        TreeSet<File> fileSet = new TreeSet<File>(new FileNameComparator());
        for (File file : srcFiles) {
            if (file.getName().startsWith(filePrefix)) {
                fileSet.add(file);
            }
        }

        do {
            // Each round rezips the whole remaining set, replacing the previous archive.
            zipFiles(fileSet.toArray(new File[0]), dstFile);
            if (dstFile.length() > maxZipFileBytes) {
                Logger.d("ZipUtils", "zipLogFolder: too big zip file. length=[" + dstFile.length()
                        + "], maxSize=[" + maxZipFileBytes + "]");
                Logger.d("ZipUtils", "zipLogFolder: remove oldest file. name=[" + fileSet.first().getName() + "]");
                // E.g. with log_1, log_2, log_3 and a 120-byte archive against a 100-byte limit,
                // log_1 is dropped and the other two are zipped again.
                fileSet.remove(fileSet.first());
            } else {
                // Stops as soon as the archive length is within maxZipFileBytes.
                break;
            }
        } while (true);
    }

    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    }
}
