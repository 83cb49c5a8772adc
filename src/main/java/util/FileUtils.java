/*
 * Provides file helpers for rotating timestamped files in a directory, deleting directory trees,
 * finding the last-named entry, choosing external or internal storage, and testing directory
 * state. createRotatedFile and getLastFile both rely on String name order. Names built from one
 * prefix and a yyyyMMdd-HHmmss stamp sort by time, so pruning removes the oldest first and the
 * last name is the newest.
 */
package util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import app.locator.AppConfig;
import app.locator.SessionCache;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public class FileUtils
{
    /**
     * Makes sure dir is a directory and prunes entries until fewer than maxCount remain. It
     * returns an uncreated File named prefix-yyyyMMdd-HHmmss plus the extension.
     */
    public static final File createRotatedFile(final File dir, final int maxCount, final String filePrefix, final String fileExtension)
    {
        if (dir.exists())
        {
            if (dir.isDirectory())
            {
                Logger.verbose("FileUtils", "reuse existing dir. path=[" + dir.getPath() + "]");
            }
            else
            {
                // A regular file at the directory path is replaced by a directory. mkdirs results
                // are only logged, so if creation fails, dir.list() returns null and no pruning
                // happens.
                boolean bval = dir.delete();
                Logger.verbose("FileUtils", "deleting existing file. path=[" + dir.getPath() + "], bval=[" + bval + "]");

                bval = dir.mkdirs();
                Logger.verbose("FileUtils", "make dir. path=[" + dir.getPath() + "], bval=[" + bval + "]");
            }
        }
        else
        {
            boolean bval = dir.mkdirs();
            Logger.verbose("FileUtils", "make dir. path=[" + dir.getPath() + "], bval=[" + bval + "]");
        }

        String[] nameArray = dir.list();
        // Example: with maxCount 3 and 4 entries, the first deletion leaves 3 and the second
        // leaves 2, then the loop stops. That leaves room for the file about to be created. A
        // deletion that fails, such as on a non-empty subdirectory, is not counted, and the next
        // name is tried.
        if (nameArray != null && nameArray.length >= maxCount)
        {
            // 指定数以上のファイルがあるので、名前順に削除。
            TreeSet<String> nameSet = new TreeSet<String>();
            for (int i = 0; i < nameArray.length; i++)
            {
                nameSet.add(nameArray[i]);
            }

            int fileCount = nameArray.length;
            Iterator<String> iter = nameSet.iterator();
            while (iter.hasNext())
            {
                String name = iter.next();
                File oldFile = new File(dir, name);
                boolean ret = oldFile.delete();
                Logger.debug("FileUtils", "delete old file. path=[" + oldFile.getPath() + "], ret=[" + ret + "]");
                if (ret)
                {
                    fileCount -= 1;
                    if (fileCount < maxCount)
                    {
                        break;
                    }
                }
            }
        }

        // Two calls within the same second produce the same name. An extension of "log" or ".log"
        // both end as ".log".
        CharSequence now = DateFormat.format("yyyyMMdd-HHmmss", new Date());
        StringBuilder sb = new StringBuilder(filePrefix);
        sb.append('-');
        sb.append(now);
        if (fileExtension.startsWith(".") == false)
        {
            sb.append('.');
        }
        sb.append(fileExtension);
        String fname = sb.toString();

        return new File(dir, fname);
    }

    /**
     * Deletes depth-first, so children go before their directory. Failed deletions are ignored.
     * When given a plain file, listFiles returns null and only the file itself is deleted.
     */
    public static void deleteRecursively(final File dir)
    {
        File[] files = dir.listFiles();
        if (files != null && files.length != 0)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteRecursively(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Returns the entry with the greatest name in case-sensitive String order. Returns null when
     * the folder is empty, missing or not a directory.
     */
    public static final File getLastFile(File folder)
    {
        String[] nameArray = folder.list();
        if (nameArray == null || nameArray.length == 0)
        {
            return null;
        }

        TreeSet<String> nameSet = new TreeSet<String>();
        for (int i = 0; i < nameArray.length; i++)
        {
            nameSet.add(nameArray[i]);
        }

        return new File(folder, nameSet.last());
    }

    public static final File getStorageFile(Context context, String filename)
    {
        // 外部記憶装置が利用可能であれば、そちらを、不可能であれば内部ストレージを利用
        if (isExternalStorageMounted())
        {
            AppConfig config = (AppConfig)SessionCache.getEntry(10);
            return new File(config.getStorageDir(context), filename);
        }

        // getDir creates the private directory if needed, so this fallback path exists even when
        // external storage is unavailable.
        return new File(context.getDir("files", Context.MODE_PRIVATE), filename);
    }

    public static boolean isNonEmptyDirectory(File dir)
    {
        boolean ret = true;

        if (dir.exists() == false)
        {
            ret = false;
        }
        else if (dir.isDirectory() == false)
        {
            ret = false;
        }
        else
        {
            // list() returns null on an I/O error, which counts as empty here.
            String[] lvFileNames = dir.list();
            if (lvFileNames == null || lvFileNames.length == 0)
            {
                ret = false;
            }
        }

        return ret;
    }

    public static final boolean isExternalStorageMounted()
    {
        // Read-only media reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
