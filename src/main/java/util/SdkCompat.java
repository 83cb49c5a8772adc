package util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

/**
 * SDKバージョンごとに異なるAPI引数への対応を隠すためのクラス
 */
public class SdkCompat {
    /**
     * アクティビティ情報の取得
     *
     * @param pm        パッケージマネージャ
     * @param component アクティビティ
     * @param flags     MATCH_UNINSTALLED_PACKAGES を指定すれば、未インストールのパッケージでも情報が取得できる
     * @return アクティビティ情報
     * @throws PackageManager.NameNotFoundException アクティビティが見つからない場合に発生
     * @see PackageManager#getActivityInfo(ComponentName, int)
     */
    @Nullable
    @SuppressLint("NewApi")  // PackageManager#getActivityInfo(ComponentName, ComponentInfoFlags) is only called when SDK >= TIRAMISU
    public static ActivityInfo getActivityInfo(@NonNull PackageManager pm, @NonNull ComponentName component, int flags)
            throws PackageManager.NameNotFoundException {
        // From API 33 the flags are wrapped in ComponentInfoFlags. The same flag bits are passed
        // on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getActivityInfo(component,
                    PackageManager.ComponentInfoFlags.of(flags));
        } else {
            return getActivityInfoOld(pm, component, flags);
        }
    }

    /**
     * Each deprecated call sits in its own private helper, so the warning suppression covers only
     * that one call.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    private static ActivityInfo getActivityInfoOld(@NonNull PackageManager pm,
                                                   @NonNull ComponentName component, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getActivityInfo(component, flags);
    }

    /**
     * Bundle Serializableの取得
     *
     * @param bundle       欲しい値が格納されたバンドル
     * @param key          一意なキー
     * @param targetClazz  targetClazz class to read
     * @return 指定したキーの Serializable または未設定の場合null
     */
    @Nullable
    @SuppressLint("NewApi")  // Bundle#getSerializable(String, Class) is only called when SDK >= TIRAMISU
    public static <T extends Serializable> T getSerializableExtraBundle(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> targetClazz) {
        // From API 33 the typed getter returns null when the stored value is not a targetClazz.
        // Below that, the value comes back unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getSerializable(key, targetClazz);
        } else {
            return getSerializableOld(bundle, key, targetClazz);
        }
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static <T extends Serializable> T getSerializableOld(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> targetClazz) {
        // The cast is unchecked because of erasure. A value of another type fails with
        // ClassCastException where the caller uses it, not here.
        return (T) bundle.getSerializable(key);
    }

    /**
     * Intent Parcelableの取得
     *
     * @param intent          欲しい値を格納したIntent
     * @param name            Parcelable 取得のキー
     * @param targetClazz before TIRAMISU / SDK_INT < 33 not used
     * @return 指定した名前の {@link Parcelable}、または未設定の場合はnull
     */
    @Nullable
    @SuppressLint("NewApi")  // Intent#getParcelableExtra(String, Class) is only called when SDK >= TIRAMISU
    public static <T> T getParcelableExtra(@NonNull Intent intent, @Nullable String name, @NonNull Class<T> targetClazz) {
        // targetClazz is only consulted from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, targetClazz);
        } else {
            return getParcelableExtraLegacy(intent, name, targetClazz);
        }
    }

    @SuppressWarnings({"deprecation", "UnsafeIntentLaunch"})
    @Nullable
    private static <T> T getParcelableExtraLegacy(@NonNull Intent intent, @Nullable String name, @NonNull Class<T> targetClazz) {
        // targetClazz is ignored here. The result type comes from the caller's assignment.
        return intent.getParcelableExtra(name);
    }

    /**
     * Intent Serializableの取得
     *
     * @param extra       欲しい値を格納したIntent
     * @param name        Serializable 取得のキー
     * @param targetClazz targetClazz class to read
     * @return 指定した名前の {@link Serializable}、または未設定の場合はnull
     */
    @SuppressLint("NewApi")  // Intent#getSerializableExtra(String, Class) is only called when SDK >= TIRAMISU
    public static <T extends Serializable> T getSerializableExtra(@NonNull Intent extra, @Nullable String name, @NonNull Class<T> targetClazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return extra.getSerializableExtra(name, targetClazz);
        } else {
            return getSerializableOldIntent(extra, name, targetClazz);
        }
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private static <T extends Serializable> T getSerializableOldIntent(@NonNull Intent extra, @Nullable String name, @NonNull Class<T> targetClazz) {
        // The cast is unchecked, as in getSerializableOld, so a mismatched type fails later at the
        // caller.
        return (T) extra.getSerializableExtra(name);
    }

    /**
     * パッケージ情報の取得
     *
     * @param pm      パッケージマネージャ
     * @param pkgName パッケージ名
     * @param flags   MATCH_UNINSTALLED_PACKAGES を指定すれば、未インストールのパッケージでも情報が取得できる
     * @return パッケージ情報
     * @throws PackageManager.NameNotFoundException パッケージが未インストールの場合に発生
     * @see PackageManager#getPackageInfo(String, int)
     */
    @Nullable
    @SuppressLint("NewApi")  // PackageManager#getPackageInfo(String, PackageInfoFlags) is only called when SDK >= TIRAMISU
    public static PackageInfo getPackageInfo(@NonNull PackageManager pm, @NonNull String pkgName, int flags)
            throws PackageManager.NameNotFoundException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flags are wrapped in PackageInfoFlags. The bits are passed on
            // unchanged.
            return pm.getPackageInfo(pkgName, PackageManager.PackageInfoFlags.of(flags));
        } else {
            return getPackageInfoOld(pm, pkgName, flags);
        }
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static PackageInfo getPackageInfoOld(@NonNull PackageManager pm, @NonNull String pkgName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(pkgName, flags);
    }

    /**
     * 着信時のバイブレーション可否の取得
     *
     * @param context アプリケーションコンテキスト
     * @return 0 OFF        バイブレーションしない <br>
     * 1 ON         バイブレーションする
     */
    public static int getVibrateWhenRinging(@NonNull Context context) {
        // Reads the setting by its string key. Returns 0, meaning off, when the setting is absent
        // or cannot be read as an int.
        int vibrate = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0);

        return vibrate;
    }

    /**
     * Animationによるアクティビティの終了
     *
     * @param activity   アクティビティ
     * @param enterAnim - A resource ID of the animation resource to use for the incoming activity.
     *                  Use 0 for no animation.
     * @param exitAnim  - A resource ID of the animation resource to use for the outgoing activity.
     *                  Use 0 for no animation.
     */
    public static void overrideTransitionClose(@NonNull Activity activity, int enterAnim, int exitAnim) {
        // From API 34 the close animation is set with an explicit transition type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Call right before finish(), or right after startActivity(Intent).
            // This must be called immediately after launching an activity or finishing one.
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, enterAnim, exitAnim);
        } else {
            overrideTransitionLegacy(activity, enterAnim, exitAnim);
        }
    }

    /**
     * Animationによるアクティビティの開始
     *
     * @param activity   アクティビティ
     * @param enterAnim - A resource ID of the animation resource to use for the incoming activity.
     *                  Use 0 for no animation.
     * @param exitAnim  - A resource ID of the animation resource to use for the outgoing activity.
     *                  Use 0 for no animation.
     */
    public static void overrideTransitionOpen(@NonNull Activity activity, int enterAnim, int exitAnim) {
        // From API 34 the open animation is set with an explicit transition type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Call right before finish(), or right after startActivity(Intent).
            // This must be called immediately after launching an activity or finishing one.
            activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim);
        } else {
            overrideTransitionLegacy(activity, enterAnim, exitAnim);
        }
    }

    /**
     * overridePendingTransition has no open or close distinction, so both callers share this
     * helper.
     */
    @SuppressWarnings("deprecation")
    private static void overrideTransitionLegacy(@NonNull Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Intentでqueryしてインストール済みのActivity情報一覧
     *
     * @param pm     PackageManager
     * @param intent query intent
     * @param flags  extra flags
     * @return 見つかったActivityの情報一覧
     */
    @NonNull
    @SuppressLint("NewApi")  // PackageManager#queryIntentActivities(Intent, ResolveInfoFlags) is only called when SDK >= TIRAMISU
    public static List<ResolveInfo> queryActivities(@NonNull PackageManager pm, @NonNull Intent intent, int flags) {
        // From API 33 the flags are wrapped in ResolveInfoFlags. Either branch returns a list,
        // which is empty when nothing matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
        } else {
            return queryActivitiesLegacy(pm, intent, flags);
        }
    }

    @SuppressWarnings("deprecation")
    @NonNull
    private static List<ResolveInfo> queryActivitiesLegacy(@NonNull PackageManager pm, @NonNull Intent intent, int flags) {
        return pm.queryIntentActivities(intent, flags);
    }
}
