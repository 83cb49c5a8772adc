/*
 * Shows the app version, a number from AddCodeManager when one is present, and a privacy policy
 * link on the COM0606 screen, and can check for a newer version. On a fresh start, when
 * PrefUtils.getBooleanString is true, onCreate starts loader 0. Its ResultLoader calls
 * VersionChecker.fetchVersionInfo off the main thread, and onLoadFinished uses the MANUAL trigger
 * to decide whether to show VersionUpdateDialogFragment. The dialog's OK button calls back into
 * this activity's openUrl with the URL chosen for the current locale.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.agc.ResultLoader;
import app.connectivity.AddCodeManager;
import app.settings.OssUtil;
import app.settings.PrefUtils;
import app.version.VersionInfo;

import com.garrebex.voip.android.com050plus.service.VersionChecker;
import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.BaseFragmentActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.util.Locale;

import util.AppUtils;
import util.Logger;

/**
 * バージョン情報画面
 * <ul>
 *     <li>COM0606</li>
 * </ul>
 */
public class VersionActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<VersionInfo> {
    /**
     * Created in onCreate before initLoader, since the background loader calls it; onDestroy
     * cancels its pending request.
     */
    private VersionChecker versionChecker;

    private void openUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(268435456);
        AppUtils.startActivitySafely(this, intent);
    }

    private void suggestUpdate(VersionInfo versionInfo) {
        String message;
        String url;

        // Locale.equals compares language, country and variant, so only a default of exactly ja_JP
        // takes the Japanese text. Plain ja, or ja with another country, gets the default text and
        // URL.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            message = versionInfo.titleJa;
            url = versionInfo.downloadUrlJa;
        } else {
            message = versionInfo.titleDefault;
            url = versionInfo.downloadUrlDefault;
        }
        // The message and URL travel in the fragment's arguments, so the dialog keeps no reference
        // to this VersionInfo.
        VersionUpdateDialogFragment.newInstance(message, url).show(getSupportFragmentManager(), "VersionUpDailogFragment");
    }

    @Override
    public androidx.loader.content.Loader<VersionInfo> onCreateLoader(int id, Bundle args) {
        return new ResultLoader<VersionInfo>(this) {
            @Override
            public VersionInfo loadInBackground() {
                // Runs on the loader's background thread; its result, possibly null, arrives in
                // onLoadFinished.
                return versionChecker.fetchVersionInfo();
            }
        };
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        this.versionChecker.cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader<VersionInfo> loader) {
        Logger.debug("VersionActivity", "onLoaderReset.");
    }

    /**
     * バックグランドでのロード処理が終了すると、本メソッドが呼び出される。
     * @param loader 終了したLoader
     * @param versionInfo バックグランドで実行されたロード処理の返値
     */
    @Override
    public void onLoadFinished(Loader<VersionInfo> loader, VersionInfo versionInfo) {
        if (versionInfo != null) {
            Logger.debug("VersionActivity", versionInfo.toString());
            if (VersionChecker.CheckTrigger.MANUAL.evaluate(getApplicationContext(), versionInfo)) {
                // The dialog is posted as a later main-thread message instead of being shown from
                // inside the loader callback.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            public void run() {
                                suggestUpdate(versionInfo);
                            }
                        });
            }
        }
        // Runs whether or not info was fetched, so a null result still schedules the next check.
        VersionChecker.scheduleNextCheck(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0606);
        this.versionChecker = new VersionChecker(this);
        ((TextView)this.findViewById(R.id.com0606_version)).setText(OssUtil.getAppVersion(this));
        String phoneNumber = AddCodeManager.getInstance().getItemAt5();
        if (!TextUtils.isEmpty(phoneNumber)) {
            ((TextView)this.findViewById(R.id.com0606_name)).setText(phoneNumber);
        }
        TextView privacyPolicyView = (TextView)this.findViewById(ImsTypeHolder.CallControlIds.privacyPolicyView());
        // The stored URL is decrypted first; an empty or non-web value becomes an empty href, so
        // the label still shows.
        String url = ImsSettingsUtils.decryptValue(this.getString(ImsTypeHolder.StringIds.privacyPolicyUrl()));
        if (TextUtils.isEmpty(url)) {
            Logger.warn("VersionActivity", "privacy policy url is empty. url=\"" + url + "\"");
            url = "";
        } else {
            url = url.trim();
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("www.")) {
                Logger.warn("VersionActivity", "privacy policy url is invalid. url=" + url);
                url = "";
            }
        }

        // Builds <a href="url">label</a> with the URL inserted as is inside the double quotes.
        StringBuilder link = (new StringBuilder()).append("<a href=").append('"').append(url).append('"').append('>').append(this.getString(ImsTypeHolder.StringIds.privacyPolicyLabel())).append("</a>");
        // LinkMovementMethod makes the anchor respond to touches on the TextView.
        privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
        this.setHtmlText(privacyPolicyView, link);
        // Touches go to the view's own handling, which follows the link; anything it throws, such
        // as a failure to start a browser, is logged and the touch counts as consumed.
        privacyPolicyView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    return view.onTouchEvent(event);
                } catch (Throwable throwable) {
                    Logger.warnException("VersionActivity", "failed to start web browser. ", throwable);
                    return true;
                }
            }
        });
        // On recreation from saved state the version check is not started again.
        if (savedInstanceState != null) {
            return;
        }
        else if(PrefUtils.getBooleanString(this)) {
            // Reached only when the preference is true; loader id 0 with this activity as
            // callbacks.
            LoaderManager manager = LoaderManager.getInstance(this);
            manager.initLoader(0, null, this);
            return;
        }
    }

    private void setHtmlText(TextView view, StringBuilder html) {
        view.setText(Html.fromHtml(html.toString(), 0));
    }

    public static class VersionUpdateDialogFragment extends DialogFragment {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // OK opens the URL through the hosting VersionActivity; the cancel button has no
            // listener and only closes the dialog.
            return (new AlertDialog.Builder(this.getActivity())).setMessage(this.getArguments().getString("message")).setPositiveButton(R.string.common_ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VersionActivity activity = (VersionActivity)VersionUpdateDialogFragment.this.getActivity();
                    // getActivity is null while the fragment is detached, and then nothing opens;
                    // the cast assumes the host is a VersionActivity.
                    if (activity != null) {
                        activity.openUrl(VersionUpdateDialogFragment.this.getArguments().getString("url"));
                    }
                }
            }).setNeutralButton(R.string.common_cancel, (android.content.DialogInterface.OnClickListener)null).create();
        }

        /**
         * Keeping both strings in the arguments Bundle lets them survive when the framework
         * recreates the fragment.
         */
        public static VersionUpdateDialogFragment newInstance(String message, String url) {
            VersionUpdateDialogFragment fragment = new VersionUpdateDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
