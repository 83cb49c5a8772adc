/*
 * Provides small platform helpers: checking runtime permissions, listing this app's recorded
 * process exits, asking whether battery optimization is waived, and starting activities or result
 * launchers without letting a failure escape. Each launch helper has three layers. The shorter
 * forms pass a null message, then Toast.LENGTH_LONG, to the full form, which catches any
 * Throwable, returns false and may show a toast.
 */
package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.locator.AppConfig;
import app.locator.SessionCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtils
{

    /**
     * Returns true only when every permission is granted, and an empty array yields true. Every
     * entry is still checked after one fails, because results are combined with &= and there is no
     * early return.
     */
    public static boolean hasAllPermissions(final Context context, final String[] permissions)
    {
        boolean bval = true;
        for (String permission : permissions)
        {
            bval &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return bval;
    }

    /**
     * Returns null below API 30 (R). Otherwise it returns each exit record's toString, oldest
     * first. With onlyNew, records at or before the time saved under lastAppExitDate are skipped,
     * and the newest kept time becomes the new cutoff. With onlyNew false, every record is
     * returned and nothing is saved.
     */
    public static ArrayList<String> getAppExitInfos(@NonNull Context context, boolean onlyNew)
    {
        ArrayList<String> appExitList = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            SharedPreferences sharedPref = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
            long lastExitTs = sharedPref.getLong("lastAppExitDate", 0);

            appExitList = new ArrayList<>();
            // すべての履歴を取得する。
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package name, pid 0 and max 0 ask for the calling app's records from any
            // process, with no count limit.
            List<ApplicationExitInfo> exitList = am.getHistoricalProcessExitReasons(null, 0, 0);

            // getTimestampの昇順にソートする。
            if (exitList != null && exitList.size() > 0)
            {
                // Oldest-first order lets lastExitTs take each kept timestamp in turn and end on
                // the largest. A null entry compares equal to anything.
                Collections.sort(exitList, new Comparator<ApplicationExitInfo>()
                {
                    public int compare(ApplicationExitInfo obj1, ApplicationExitInfo obj2)
                    {
                        int result = 0;
                        if (obj1 != null && obj2 != null)
                        {
                            result = Long.compare(obj1.getTimestamp(), obj2.getTimestamp());
                        }
                        return result;
                    }
                });
            }

            for (ApplicationExitInfo item : exitList)
            {
                if (item != null)
                {
                    // Example: with a saved cutoff of 1000 and records at 900, 1000 and 1200,
                    // onlyNew keeps only 1200, and 1200 becomes the stored cutoff.
                    long exitTs = item.getTimestamp();

                    // 前回記録した時刻以前の終了事象は除外する。
                    if (onlyNew && exitTs <= lastExitTs)
                    {
                        continue;
                    }

                    appExitList.add(item.toString());
                    lastExitTs = exitTs;
                }
            }

            // commit() writes synchronously, so the new cutoff is stored before the list is
            // returned. When no new record was found, nothing is written and the old cutoff stays.
            if (onlyNew && appExitList.size() > 0)
            {
                // 最後のアプリ終了事象の時刻を記録
                sharedPref.edit().putLong("lastAppExitDate", lastExitTs).commit();
            }
        }

        return appExitList;
    }

    public static boolean isIgnoringBatteryOptimizations2(Context context)
    {
        PowerManager pmgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return pmgr.isIgnoringBatteryOptimizations(context.getPackageName());
    }


    public static boolean launchForResult(Activity activity, Intent intent, ActivityResultLauncher<Intent> launcher)
    {
        return launchForResultWithMessage(activity, intent, launcher, null);
    }

    public static boolean launchForResultWithMessage(Activity activity, Intent intent, ActivityResultLauncher<Intent> launcher, String errmsg)
    {
        return launchForResultWithToast(activity, intent, launcher, errmsg, Toast.LENGTH_LONG);
    }

    /**
     * A duration of -1 or lower suppresses the toast. When no message is given, the toast shows
     * the version name from the AppConfig held in SessionCache under key 10.
     */
    public static boolean launchForResultWithToast(Activity activity, Intent intent, ActivityResultLauncher<Intent> launcher, String errmsg, int duration)
    {
        boolean isSuccess = false;

        try
        {
            launcher.launch(intent);
            isSuccess = true;
        }
        catch (Throwable tr)
        {
            if (duration > -1)
            {
                AppConfig config = (AppConfig)SessionCache.getEntry(10);
                String errmsg2 = TextUtils.isEmpty(errmsg) ? config.getVersionName(activity) : errmsg;
                Toast.makeText(activity, errmsg2, duration).show();
            }
        }

        return isSuccess;
    }

    public static boolean startActivitySafely(Context context, Intent intent)
    {
        return startActivitySafelyWithMessage(context, intent, null);
    }

    public static boolean startActivitySafelyWithMessage(Context context, Intent intent, String errmsg)
    {
        return startActivitySafelyWithToast(context, intent, errmsg, Toast.LENGTH_LONG);
    }

    public static boolean startActivitySafelyWithToast(Context context, Intent intent, String errmsg, int duration)
    {
        boolean isSuccess = false;
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // flag is added to the caller's own Intent and stays set after return.
        if (context instanceof Activity == false)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try
        {
            context.startActivity(intent);
            isSuccess = true;
        }
        catch (Throwable tr)
        {
            if (duration > -1)
            {
                AppConfig config = (AppConfig) SessionCache.getEntry(10);
                String errmsg2 = TextUtils.isEmpty(errmsg) ? config.getVersionName(context) : errmsg;
                Toast.makeText(context, errmsg2, duration).show();
            }
        }

        return isSuccess;
    }

}
