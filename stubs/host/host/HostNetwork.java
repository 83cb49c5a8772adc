package host;

/*
 * Host-side stand-in for the device's Wi-Fi link under Robolectric, whose connectivity manager
 * reports an active network without capabilities or link properties: it gives that network a
 * Wi-Fi transport and link properties on the loopback interface, where the sipp stand-ins listen.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class HostNetwork {

    /** Makes the active network a connected Wi-Fi link on 127.0.0.1. */
    public static void wifiOnLoopback(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        lp.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(cm).setLinkProperties(network, lp);
    }

    private HostNetwork() {
    }
}
