/*
 * Loads a preference screen from an argument resource and lets an activity that implements
 * PreferenceHost supply preference dialogs and learn when the view and preferences are ready.
 * onAttach captures the host and onCreate makes a main-thread Handler. Each bound row gets a click
 * listener that drops repeated taps for half a second and then calls the preference's own click.
 * onPreferencesReady comes from onCreatePreferences on a fresh start, or from onViewCreated after
 * a restore, so each path sends it once.
 */
package com.altaria.android.ims.core.admin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import app.notification.DimenIds;

import util.Logger;

public class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * When true, each lifecycle method logs its name.
     */
    private boolean DLOG = false;

    public interface PreferenceHost {

        PreferenceDialogFragmentCompat createPreferenceDialog(Preference preference);

        void onPreferencesReady();

        void onViewInflated(View view);
    }

    /**
     * One flag shared by all rows, so a tap on one row also blocks taps on the others until it
     * clears.
     */
    private boolean clickBlocked;
    private PreferenceHost host;
    private Handler handler;

    @Override
    public void onAttach(@NonNull Context context) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onAttach");
        }

        super.onAttach(context);

        // If the context does not implement PreferenceHost, host stays null: dialogs use the
        // library default and the view callbacks are skipped.
        if (context instanceof PreferenceHost) {
            host = (PreferenceHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onCreate");
        }

        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Every row may show dividers on both sides, but the view with id DimenIds.divider
                // inside the row is hidden further down.
                holder.setDividerAllowedAbove(true);
                holder.setDividerAllowedBelow(true);
                final Preference pref = getItem(position);
                // Ignore further clicks for a short while after one is handled
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Example: taps at 0 ms and 200 ms run performClick once, the flag clears
                        // at about 500 ms, and a tap at 600 ms goes through. Without a handler the
                        // flag clears at once, so nothing is filtered.
                        if (clickBlocked)
                            return;
                        clickBlocked = true;
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    clickBlocked = false;
                                }
                            }, 500/*ms*/);
                        } else {
                            clickBlocked = false;
                        }
                        pref.performClick();
                    }
                });
                View divider = holder.itemView.findViewById(DimenIds.divider);
                if (divider != null)
                    divider.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onCreatePreferences");
        }

        // A missing bundle or a resource id of 0 loads nothing, leaving the screen empty.
        if (getArguments() != null && getArguments().getInt("preference_resource") > 0) {
            addPreferencesFromResource(getArguments().getInt("preference_resource"));
        }

        // Sent only on a fresh creation; after a restore, onViewCreated sends it instead.
        if (savedInstanceState == null)
            host.onPreferencesReady();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onCreateView");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onDisplayPreferenceDialog");
        }

        PreferenceDialogFragmentCompat f = null;

        if (host != null)
            f = host.createPreferenceDialog(preference);
        // The target fragment lets the dialog find its preference through this fragment, and the
        // tag is the dialog's class name. With no host, or a null from the host, the library's
        // default dialog is shown.
        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), f.getClass().getSimpleName());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (DLOG) {
            Logger.debug("BasePreferenceFragment", "onViewCreated");
        }

        super.onViewCreated(view, savedInstanceState);

        if (host != null) {
            // Comes before the restore-path onPreferencesReady, so the host receives the view
            // first.
            host.onViewInflated(view);
            if (savedInstanceState != null)
                host.onPreferencesReady();
        }
    }
}
