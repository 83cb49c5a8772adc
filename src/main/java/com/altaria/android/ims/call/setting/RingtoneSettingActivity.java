/*
 * Lets the user choose the incoming-call ringtone from three radio options: the system default, an
 * in-app media item, or external media. The choice is stored in the default SharedPreferences
 * under "select_ringtone". Tapping the in-app or external option checks the storage permission,
 * requesting it with code 5000 when missing, then opens MediaListActivity through one of two
 * result launchers; the picked title and URI are stored separately for each place. Tapping the
 * default option starts or stops a looping preview on a single MediaPlayer. A broadcast receiver
 * enables or disables the external option as storage is mounted or removed. The static
 * getRingtoneUri turns the stored choice into a URI for callers outside the screen, with null
 * meaning the default ringtone.
 */
package com.altaria.android.ims.call.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.util.RadioButtonPreference;

import app.carrier.ActivityHost;
import app.call.dialog.PermissionRationaleDialog;
import util.Logger;

/**
 * 着信音設定用アクティビティ
 */
public class RingtoneSettingActivity extends BasePreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ActivityHost {

    /** ログ用タグ */
    private static final String TAG = RingtoneSettingActivity.class.getSimpleName();

    /** 設定情報 */
    private SharedPreferences prefs;
    /** 音声を再生するためのプレイヤークラス */
    private MediaPlayer player;

    /**
     * 外部メディアのマウント状態の変化をモニタリングする
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        // Mounting enables the external option, while unmounting or bad removal disables it; any
        // other action is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceive: Action=[" + intent.getAction() + "]");
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                findPreference("pref_ringtone_external").setEnabled(true);
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                findPreference("pref_ringtone_external").setEnabled(false);
            } else if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
                findPreference("pref_ringtone_external").setEnabled(false);
            }
        }
    };

    /**
     * Launchers are created as field initializers because AndroidX requires
     * registerForActivityResult before the activity reaches STARTED. Each one passes a fixed
     * place, 0 or 1, to handleMediaResult in place of a request code.
     */
    private final ActivityResultLauncher<Intent> internalPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleMediaResult(0, result.getResultCode(), result.getData());
                }
            });
    private final ActivityResultLauncher<Intent> externalPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    handleMediaResult(1, result.getResultCode(), result.getData());
                }
            });

    /**
     * Guards permissionRequestPending, which blocks a second permission request while one is
     * outstanding; onRequestPermissionsResult clears it for every request code.
     */
    private Object permissionLock = new Object();
    private boolean permissionRequestPending = false;
    /** The media list that the storage permission opens ("media_place"): 0 internal, 1 external. */
    private int mediaPlace = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ImsTypeHolder.PrefResources.getPreferenceXml());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One player is reused for every preview. It is reset after stop, and after a failed
        // preview, so setDataSource can be called again.
        player = new MediaPlayer();
        Logger.i(TAG, "getActualDefaultRingtoneUri:" + RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
    }

    @Override protected void onDestroy() {
        // Stops any preview before release; after release the player cannot be used again.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        // Pairs with the registration made in onPreferencesReady.
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }

    @Override protected void onPause() {
        // 音声プレイヤーの停止処理
        if (player.isPlaying()) {
            player.stop();
            player.reset();
        }
        super.onPause();
    }

    @Override public void onPreferencesReady() {
        // 設定されている着信音に応じて値を更新する
        findPreference("pref_ringtone_internal").setSummary(getInternalMediaTitle());
        // Without an actual default ringtone the in-app option is disabled and gets no click or
        // change listeners.
        Uri ringtone_old = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        if (ringtone_old != null){
            findPreference("pref_ringtone_internal").setOnPreferenceClickListener(this);
            findPreference("pref_ringtone_internal").setOnPreferenceChangeListener(this);
        }else{
            findPreference("pref_ringtone_internal").setEnabled(false);
        }
        findPreference("pref_ringtone_external").setSummary(getExternalMediaTitle());
        findPreference("pref_ringtone_external").setOnPreferenceClickListener(this);
        findPreference("pref_ringtone_external").setOnPreferenceChangeListener(this);
        // Reflects the mount state at this moment; later changes arrive through mediaReceiver.
        findPreference("pref_ringtone_external").setEnabled(isExternalStorageMounted());
        findPreference("pref_ringtone_default").setSummary(getDefaultRingtoneTitle());
        findPreference("pref_ringtone_default").setOnPreferenceClickListener(this);
        findPreference("pref_ringtone_default").setOnPreferenceChangeListener(this);
        ((RadioButtonPreference) findPreference(getSelectedRingtoneKey())).select();

        // メディア変更モニタリングレシーバを追加
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI as data, and a filter that lists no scheme does not
        // match intents that have data.
        intentFilter.addDataScheme("file");
        // Registered as exported so media broadcasts sent by the system reach the receiver.
        registerReceiver(mediaReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * mediaPlace is set before the permission check so that openMediaList, which may run only
     * after an asynchronous grant, picks the matching launcher. Returning false leaves the click
     * unconsumed.
     */
    @Override public boolean onPreferenceClick(Preference preference) {
        // リストのいずれかが選択された時に呼ばれる
        if ("pref_ringtone_internal".equals(preference.getKey())) {
            // アプリ内メディアにタップ
            mediaPlace = 0;
            checkStoragePermission();
        } else if ("pref_ringtone_external".equals(preference.getKey())) {
            // 外部メディアにタップ
            mediaPlace = 1;
            requestExternalMediaAccess();
        } else if ("pref_ringtone_default".equals(preference.getKey())) {
            // 標準着信音にタップ
            try {
                // Works as a toggle. The first tap finds the player idle, loads the default URI,
                // loops and starts it; the next tap finds it playing, stops it and resets it.
                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                } else {
                    Uri uri = getDefaultRingtoneUri();
                    if (uri != null) {
                        player.setDataSource(getApplicationContext(), uri);
                        player.setLooping(true);
                        // Attributes are applied before prepare so the preview plays as a
                        // ringtone.
                        applyAudioAttributes();
                        player.prepare();
                        player.start();
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Play default ringtone", e);
                // Reset after any failure puts the player back in the idle state, so a later tap
                // can try again.
                player.reset();
            }
        }
        return false;
    }

    /**
     * The key is saved only when the preference reports itself checked. commit writes
     * synchronously. Returning false tells the preference framework not to apply newValue itself.
     */
    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        // 着信音の選択が変更された時に呼ばれる
        if (((RadioButtonPreference) preference).isChecked()) {
            prefs.edit().putString("select_ringtone", preference.getKey())
                    .commit();
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.d(TAG, "onRequestPermissionsResult: requestCode=[" + requestCode + "], permissions.length=["
                + permissions.length + "], grantResult.length=[" + grantResults.length + "]");
        // Results for other request codes only clear the pending flag.
        if (requestCode != 5000) {
            synchronized (permissionLock) {
                permissionRequestPending = false;
            }
            return;
        }

        try {
            boolean res = true;
            // An empty grantResults array skips the loop and leaves res true.
            if (grantResults.length > 0) {
                for (int n = 0; n < grantResults.length; n++) {
                    if (grantResults[n] == PackageManager.PERMISSION_DENIED) {
                        // The rationale check only changes the log text; false after a denial is
                        // the case logged as permanent denial.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[n])) {
                            Logger.d(TAG, "onRequestPermissionsResult: " + permissions[n] + " is denied.");
                        } else {
                            Logger.d(TAG, "onRequestPermissionsResult: " + permissions[n] + " is PERMANENTLY denied.");
                        }
                        res = false;
                    }
                    else {
                        Logger.d(TAG, "onRequestPermissionsResult: " + permissions[n] + " is granted.");
                    }
                }
            }

            // True opens the media list; false shows the storage-permission rationale dialog.
            showPermissionResult(res);
        }
        finally {
            // Cleared in finally so a failure in showPermissionResult still allows a new request.
            synchronized (permissionLock) {
                permissionRequestPending = false;
            }
        }
    }

    private String getDefaultRingtoneTitle() {
        Ringtone ringtone = RingtoneManager
                .getRingtone(this, getDefaultRingtoneUri());
        // Falls back to the app's default title string when getRingtone returns null.
        return ringtone != null ? ringtone.getTitle(this) : getString(ImsTypeHolder.StringIds
                .getDefaultTitle());
    }

    private static Uri getDefaultRingtoneUri() {
        // getDefaultUri returns the system setting URI that follows whatever ringtone is currently
        // chosen, not a fixed file.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    private String getExternalMediaTitle() {
        return prefs.getString("external_media_title", getString(ImsTypeHolder.StringIds
                .getDefaultTitle()));
    }

    private static Uri getExternalMediaUri(
            SharedPreferences prefs, Context context) {
        // Null until an external item has been picked.
        String uriString = prefs.getString("external_media_uri", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    private String getInternalMediaTitle() {
        return prefs.getString("internal_media_title", getString(ImsTypeHolder.StringIds
                .getDefaultTitle()));
    }

    private static Uri getInternalMediaUri(SharedPreferences prefs, Context context) {
        String uriString = prefs.getString("internal_media_uri", null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    private String getSelectedRingtoneKey() {
        return prefs.getString("select_ringtone",
                "pref_ringtone_default");
    }

    public static Uri getRingtoneUri(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key and default as getSelectedRingtoneKey, read through a context so callers
        // outside the screen can use it.
        final String key = prefs.getString("select_ringtone",
                "pref_ringtone_default");
        // Null is returned for the default option, for an external choice without storage
        // permission, and when nothing is stored. For example, "pref_ringtone_external" stored
        // while the permission is denied returns null.
        if ("pref_ringtone_default".equals(key)) {
            return null;
        } else if ("pref_ringtone_internal".equals(key)) {
            return getInternalMediaUri(prefs, context);
        } else if ("pref_ringtone_external".equals(key)) {
            if (hasStoragePermissions(context)) {
                return getExternalMediaUri(prefs, context);
            }
        }
        return null;
    }

    private static boolean hasStoragePermissions(Context context) {
        boolean result = false;
        // Only the first entry of storagePermissions is checked.
        if (ContextCompat.checkSelfPermission(context, storagePermissions[0])
                == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        Logger.d(TAG, "hasStoragePermissions: granted = [" + result + "]");
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * @param resultCode
     *            ActivityResult
     * @param data
     *            Intent
     */
    private void handleMediaResult(int requestCode, int resultCode,
                                   Intent data) {
        Logger.d(TAG, "requestCode:" + requestCode + "resultCode:" + resultCode);
        // Here requestCode is the place passed by the launcher: 0 for in-app and 1 for external.
        // On RESULT_OK, data is expected to be non-null.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Logger.d(TAG, "Uri:" + data.getData());
            // アプリに保存された着信音を選択した場合
            String title = data.getStringExtra("media_title");
            if (title != null) {
                findPreference("pref_ringtone_internal").setSummary(title);
            } else {
                findPreference("pref_ringtone_internal")
                        .setSummary(getString(ImsTypeHolder.StringIds.getDefaultTitle()));
            }
            // A null title is still written; putString with null removes the key, so
            // getInternalMediaTitle then falls back to the default title.
            prefs.edit().putString("internal_media_title", title)
                    .commit();
            // The URI is stored as a string and parsed back by getInternalMediaUri.
            prefs.edit().putString("internal_media_uri", data.getDataString()).commit();
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            Logger.d(TAG, "Uri:" + data.getData());
            // 外部ストレージの着信音を選択した場合
            String title = data.getStringExtra("media_title");
            if (title != null) {
                findPreference("pref_ringtone_external").setSummary(title);
            } else {
                findPreference("pref_ringtone_external")
                        .setSummary(getString(ImsTypeHolder.StringIds.getDefaultTitle()));
            }
            prefs.edit().putString("external_media_title", title)
                    .commit();
            // Same storage scheme as the in-app branch, under the external keys read by
            // getExternalMediaTitle and getExternalMediaUri.
            prefs.edit().putString("external_media_uri", data.getDataString()).commit();
        }
    }

    private void applyAudioAttributes() {
        // The legacy ring stream type makes the preview follow the ring volume.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build();
        player.setAudioAttributes(attrs);
    }

    private void openMediaList() {
        Intent intent = new Intent(this, MediaListActivity.class);
        // The launcher chosen matches mediaPlace, so the result comes back tagged with the same
        // place that was sent as "media_place".
        intent.putExtra("media_place", mediaPlace);
        (mediaPlace == 0 ? internalPickerLauncher : externalPickerLauncher).launch(intent);
    }

    private void showPermissionResult(boolean result) {
        if (result) {
            openMediaList();
        } else {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newInstance("StoragePermission",
                    ImsTypeHolder.StringIds.getStoragePermissionMessage());
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(dialog, null);
            // commitAllowingStateLoss lets the dialog be added even when the permission result
            // arrives after the state has been saved.
            tr.commitAllowingStateLoss();
        }
    }

    private void requestExternalMediaAccess() {
        checkStoragePermission();
    }

    protected void checkStoragePermission() {
        Logger.d(TAG, "checkStoragePermission: start");
        // With the permission granted the list opens at once. Otherwise only one request is made,
        // and a second tap while it is pending does nothing.
        if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            synchronized (permissionLock) {
                Logger.d(TAG, "checkStoragePermission: mDoing=[" + permissionRequestPending + "]");
                if (!permissionRequestPending) {
                    ActivityCompat.requestPermissions(this, storagePermissions, 5000);

                    permissionRequestPending = true;
                }
            }
        } else {
            openMediaList();
        }
    }

}
