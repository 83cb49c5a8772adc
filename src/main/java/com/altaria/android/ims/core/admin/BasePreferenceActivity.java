/*
 * Hosts one preference fragment in the activity's content area and lets subclasses look up its
 * preferences. Subclasses call setPreferenceFragment with a preference resource, and a fragment is
 * only created when the content area is empty. An attach listener records whichever
 * BasePreferenceFragment attaches, and findPreference goes through that reference. The host
 * callbacks do nothing by default, and the settings theme is applied before the framework builds
 * any views.
 */
package com.altaria.android.ims.core.admin;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.notification.ServiceLocator;

import util.Logger;

public abstract class BasePreferenceActivity extends AppCompatActivity
        implements BasePreferenceFragment.PreferenceHost {

    private BasePreferenceFragment prefFragment;

    private boolean loggingEnabled = false;

    /**
     * Returns null while no BasePreferenceFragment has attached, for example right after
     * setPreferenceFragment, whose transaction is only committed and not yet run.
     */
    @Nullable
    protected Preference findPreference (CharSequence key)
    {
        return prefFragment != null ? prefFragment.findPreference(key) : null;
    }

    public void setPreferenceFragment(int prefResId)
    {
        Fragment prevFragment;
        prevFragment = getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        if (loggingEnabled)
            Logger.debug("BasePreferenceActivity", "setPreferenceFragment: " + prefResId +
                    " fragment: " + prevFragment);

        // After a configuration change the framework restores the earlier fragment into
        // android.R.id.content, so that fragment is kept rather than replaced.
        if (prevFragment != null)
            return;

        Bundle prefArgs = new Bundle();
        // The resource id goes in the arguments bundle rather than a constructor, so it survives
        // the framework recreating the fragment.
        prefArgs.putInt("preference_resource", prefResId);

        Fragment preferenceFragment = new BasePreferenceFragment();
        preferenceFragment.setArguments(prefArgs);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, preferenceFragment).commit();
    }

    /**
     * Callback from the preference fragment; does nothing by default.
     */
    @Override
    public void onPreferencesReady () { }

    /**
     * Create the preference dialog fragment of the specified preference.
     *
     * @param   preference  The preference to create a dialog for.
     * @return  The dialog to open, or null if none.
     */
    @Nullable
    @Override
    public PreferenceDialogFragmentCompat createPreferenceDialog (Preference preference) {
        return null;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        if (loggingEnabled)
            Logger.debug("BasePreferenceActivity", "onCreate: " + savedInstanceState);

        // Must come before super.onCreate so the theme applies to the views and action bar the
        // framework creates.
        setTheme(ServiceLocator.ThemeResources.settingsTheme());

        // Registered before super.onCreate because fragments restored from savedInstanceState
        // attach during that call. Registering later would leave prefFragment null after a
        // configuration change.
        getSupportFragmentManager().addFragmentOnAttachListener(
            new FragmentOnAttachListener() {
                @Override
                public void onAttachFragment (@NonNull FragmentManager fragmentManager,
                                              @NonNull Fragment fragment) {

                    if (fragment instanceof BasePreferenceFragment) {
                        if (loggingEnabled)
                            Logger.debug("BasePreferenceActivity", "onAttachFragment");
                        prefFragment = (BasePreferenceFragment) fragment;
                    }
                }
            }
        );

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    /**
     * Callback from the preference fragment once its view is inflated;
     *  does nothing by default. */
    @Override
    public void onViewInflated (View view) { }
}
