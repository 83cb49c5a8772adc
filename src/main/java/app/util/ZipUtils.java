/*
 * Builds password-protected zip archives in which each entry is compressed with DEFLATE and
 * encrypted with 256-bit AES. zipFiles writes a list of files as flat entries named after each
 * file, zipFolder hands a folder's direct children to it, and zipLogFolder picks log files by name
 * prefix and re-zips with fewer files until the archive fits a size limit. Each call rewrites the
 * destination file from scratch.
 */
package app.util;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.CrcUtil;

import util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;

public class ZipUtils {

    private static final String TAG = "ZipUtils2";
    /**
     * Size of the copy buffer and of each input stream's buffer.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    /**
     * Compares by file name only, ignoring the folder, so a TreeSet built with it keeps files
     * sorted by name.
     */
    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File obj1, File obj2) {
            return obj1.getName().compareTo(obj2.getName());
        }
    }

    public static File zipFiles(File[] targetFile, File outputFile, String password) throws IOException {
        // 3 is the debug log level.
        if(Logger.getLogLevel() <= 3) {
            for ( int i = 0; i < targetFile.length; i++) {
                Logger.debug(TAG, "zipFiles: src file(" + i + ")=[" + targetFile[i].getPath() + "]");
            }
            Logger.debug(TAG, "zipFiles: dst file=[" + outputFile.getPath() + "]");
        }

        // When the same file name, delete the file.
        if(outputFile.isFile())
            outputFile.delete();

        ZipOutputStream out = null;
        BufferedInputStream in = null;
        // A null password is passed on as a null char array.
        char[] pwd = password != null ? password.toCharArray() : null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)), pwd);
            ZipParameters params = new ZipParameters();
            params.setCompressionMethod(CompressionMethod.DEFLATE);
            params.setCompressionLevel(CompressionLevel.NORMAL);
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
            params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

            byte data[] = new byte[BUFFER_SIZE];

            for (File file : targetFile) {
                try {
                    in = null;
                    if (params.isEncryptFiles() && params.getEncryptionMethod() == EncryptionMethod.ZIP_STANDARD) {
                        long crc = CrcUtil.computeFileCrc(file, null);
                        params.setEntryCRC((int) crc);
                    }
                    // Only the file name is stored, so any folder structure of the sources is
                    // dropped.
                    params.setFileNameInZip(file.getName());
                    out.putNextEntry(params);
                    in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                    int count;
                    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } catch (ZipException e) {
                    Logger.error(TAG, "failed to create zip file", e);
                    throw new IOException("failed to create zip file: " + e.getMessage());
                } catch (FileNotFoundException e) {
                    // Skip a file that cannot be opened.
                    Logger.warn(TAG, "failed to open file", e);
                } catch (IOException e) {
                    // Read or write errors abort the whole archive, unlike a file that cannot be
                    // opened.
                    Logger.warn(TAG, "failed to access file", e);
                    throw e;
                } finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // do nothing.
                        }
                    }
                }
            }
            // Closing here finishes the archive; out is then cleared so the outer finally does not
            // close it a second time.
            out.close();
            out = null;
            return outputFile;
        } catch (FileNotFoundException e) {
            Logger.warn(TAG, "failed to open file", e);
            throw e;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    // do nothing.
                }
            }
        }
    }

    public static void zipFolder(File srcFolder, File destFile, String password) throws IOException {
        Logger.debug(TAG, "zipFolder: src folder=[" + srcFolder.getPath() + "], dst file=[" + destFile.getPath() + "]");
        ZipUtils.zipFiles(srcFolder.listFiles(), destFile, password);
    }

    public static void zipLogFolder(File logDir, File destFile, String password, String prefix, long maxSize) throws IOException {
        Logger.debug(TAG, "zipLogFolder: src folder=[" + logDir.getPath() + "], dst file=[" + destFile.getPath() + "]");
        final File[] files = logDir.listFiles();
        // Matching files are kept sorted by name, so first() is the lexicographically smallest
        // name, which the log below treats as the oldest file.
        final TreeSet<File> zipFiles = new TreeSet<>(new FileNameComparator());
        for (File file : files) {
            if(file.getName().startsWith(prefix)) {
                zipFiles.add(file);
            }
        }

        // Each pass rebuilds the whole archive; if it exceeds maxSize the first file by name is
        // dropped and zipping repeats, so with log_01, log_02 and log_03 giving 1500 bytes against
        // a 1000-byte limit, the next pass zips only log_02 and log_03.
        do {
            ZipUtils.zipFiles(zipFiles.toArray(new File[0]), destFile, password);

            if(destFile.length() <= maxSize) {
                break;
            }

            Logger.debug(TAG, "zipLogFolder: too big zip file. length=["+ destFile.length() + "], maxSize=[" + maxSize + "]");
            Logger.debug(TAG, "zipLogFolder: remove oldest file. name=[" + zipFiles.first().getName() + "]");
            zipFiles.remove(zipFiles.first());
        } while (true);

    }

}
