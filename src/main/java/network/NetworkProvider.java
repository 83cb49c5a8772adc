package network;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.garrebex.voip.android.net.NetworkMonitor;

import app.call.resolver.CallServiceResolver;
import app.locator.SessionCache;

/**
 * The app's network monitor. Its ongoing notification opens the app the way the launcher does,
 * with the intent the call-service resolver in SessionCache slot 2 gives for notifications.
 */
public class NetworkProvider extends NetworkMonitor {

    public NetworkProvider(@NonNull Context context) {
        super(context);
    }

    @Override
    protected Intent createContentIntent(@NonNull Context context) {
        return ((CallServiceResolver) SessionCache.getEntry(2)).getNotificationIntent(context);
    }
}
