/*
 * Subclass of NetworkMonitor that only decides where its notification leads: a tap opens
 * MonitoringSettingActivity.
 */
package network;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.garrebex.voip.android.net.MonitoringSettingActivity;
import com.garrebex.voip.android.net.NetworkMonitor;

/**
 * The app's network monitor. Its ongoing notification, which the user cannot swipe away, opens the
 * monitoring settings, where the check and its alarm are switched.
 */
public class NetworkProvider extends NetworkMonitor {

    public NetworkProvider(@NonNull Context context) {
        super(context);
    }

    @Override
    protected Intent createContentIntent(@NonNull Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        return new Intent(context, MonitoringSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
