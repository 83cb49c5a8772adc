/*
 * Hosts one BasePreferenceFragment in the activity's content area and gives subclasses lookups
 * into its preference tree. onCreate registers a fragment-attach listener before super.onCreate. A
 * fragment that the fragment manager restores is therefore still captured into preferenceFragment,
 * and any CommonDialogFragment gets this activity as its listener. setPreferenceFragment adds a
 * fragment only when the content container is empty, and it passes the layout id as an argument.
 * Lookups return null until a fragment has attached, and the host and dialog callbacks are empty
 * defaults for subclasses.
 */
package com.altaria.android.ims.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.altaria.android.ims.core.admin.BasePreferenceFragment;

import util.CommonDialogFragment;
import util.Logger;

/**
 * Base activity that hosts a {@link BasePreferenceFragment}.
 */
public abstract class BasePreferenceActivity
        extends LifecycleCallbacksSupportPreferenceActivity
        implements BasePreferenceFragment.PreferenceHost, CommonDialogFragment.CommonDialogFragmentListener {
    /**
     * Gates the debug log lines in setPreferenceFragment, onCreate and the attach listener.
     */
    private boolean debugLogging = false;
    /**
     * Assigned only by the attach listener registered in onCreate, not by setPreferenceFragment,
     * so it stays null until a BasePreferenceFragment actually attaches.
     */
    private BasePreferenceFragment preferenceFragment;

    /**
     * Delegates to the attached fragment; returns null before any fragment has attached, and also
     * when the key is not in the tree.
     */
    protected Preference findPreference(CharSequence key) {
        return (preferenceFragment == null) ? null : preferenceFragment.findPreference(key);
    }

    /** findPreference under the names the screens call it by. */
    protected Preference findPref(CharSequence key) {
        return findPreference(key);
    }

    protected Preference getPreference(CharSequence key) {
        return findPreference(key);
    }

    protected Preference findPreferenceByKey(CharSequence key) {
        return findPreference(key);
    }

    protected PreferenceScreen getPreferenceScreen() {
        // Null until a fragment attaches, like findPreference.
        return (preferenceFragment == null) ? null : preferenceFragment.getPreferenceScreen();
    }

    /**
     * Set new PreferenceFragment that will contain the SettingsUi.
     *
     * @param settingsUiId The setting UI resource id.
     */
    public void setPreferenceFragment(int settingsUiId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The container is checked first so that a fragment the fragment manager restored after
        // recreation is kept, instead of being replaced by a second instance.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (debugLogging) Logger.d("BasePreferenceActivity", "setPreferenceFragment: " + settingsUiId + " fragment: " + fragment);
        if (fragment != null) return; // already have fragment

        Bundle args = new Bundle();
        // The new fragment receives the layout id through its arguments under this key.
        args.putInt("preference_resource", settingsUiId);

        fragment = new BasePreferenceFragment();
        fragment.setArguments(args);

        // commit() runs later, not immediately, so findPreference keeps returning null until the
        // transaction executes and the attach listener fires.
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment)
            .commit();
    }

    /**
     * Invoked when the preferences of the settings UI are ready.
     */
    @Override
    public void onPreferencesReady() { }

    @Override
    public PreferenceDialogFragmentCompat createPreferenceDialog(Preference preference) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debugLogging) Logger.d("BasePreferenceActivity", "onCreate: " + savedInstanceState);

        // Applied before super.onCreate, so views inflated during creation or fragment restoration
        // already use this theme.
        setTheme(NetworkInfo2.ThemeProvider.getTheme());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Must be registered before super.onCreate, because that call restores saved fragments;
        // registering later would miss their attach events, leaving preferenceFragment null and
        // restored dialogs without a listener.
        fragmentManager.addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                if (fragment instanceof BasePreferenceFragment) {
                    if (debugLogging) Logger.d("BasePreferenceActivity", "onAttachFragment");
                    preferenceFragment = (BasePreferenceFragment) fragment;
                } else if (fragment instanceof CommonDialogFragment) {
                    CommonDialogFragment commonDialogFragment = (CommonDialogFragment) fragment;
                    // Connects dialogs, including ones restored after recreation, to this
                    // activity's createDialog and onDialogStart callbacks.
                    commonDialogFragment.setListener(BasePreferenceActivity.this);
                }
            }
        });

        super.onCreate(savedInstanceState);

        // getSupportActionBar can return null when the theme provides no action bar, hence the
        // check.
        if (getSupportActionBar() != null) getSupportActionBar().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onViewInflated(View view) {
    }

    @Override
    public Dialog createDialog(int id, Bundle extra, CommonDialogFragment dialogFragment) {
        return null;
    }

    @Override
    public void onDialogStart(int id, Dialog mainDialog, Bundle extra, CommonDialogFragment dialogFragment) {
    }
}
