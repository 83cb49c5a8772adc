package util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.provider.Settings;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public static String getHostAddressOrNull(InetAddress address) {
        if (address != null) {
            return address.getHostAddress();
        }
        return null;
    }

    public static InetAddress resolveIpv4Address(String host) throws UnknownHostException {
        InetAddress found = null;
        InetAddress[] addresses = InetAddress.getAllByName(host);
        if (addresses != null) {
            for (InetAddress address : addresses) {
                if (address == null) {
                    continue;
                }
                if (address instanceof Inet4Address) {
                    String addr = address.getHostAddress();
                    if (!isLoopbackOrAnyAddress(addr)) {
                        if (address.isAnyLocalAddress()) {
                        } else {
                            if (isValidIpv4(addr)) {
                                found = address;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (found == null) {
            found = InetAddress.getByName(host);
        }
        return found;
    }

    /**
     * Connecting a UDP socket sends nothing; it only fixes the route, so getLocalAddress reports
     * the source address the OS would use for host. A null host is replaced by a fixed default
     * address. Any IOException, including an unresolvable host, is logged and gives null, and the
     * finally block closes the socket on every path.
     */
    public static InetAddress getActiveLocalAddress(String host) {
        if (host == null) {
            host = "203.0.113.62";
        }
        InetAddress iaddr = null;
        DatagramSocket dsock = null;
        try {
            // 接続先は経路決定のためだけに指定。ポート指定は無意味
            dsock = new DatagramSocket();
            InetAddress ia = resolveIpv4Address(host);
            dsock.connect(ia, 80);
            iaddr = dsock.getLocalAddress(); // IPを得る
            Logger.info(TAG, "getActiveLocalAddress: addr=[" + iaddr + "], remote=[" + host + "]");
            return iaddr;
        } catch ( java.io.IOException ex ) {
            Logger.logFailure(TAG, "failed getActiveLocalAddress", ex);
        } finally {
            if (dsock != null) {
                dsock.close();
            }
        }
        return null;
    }

    /**
     * Carries one getActiveLocalAddress call through ConcurrentUtils and then signals the waiter.
     * address is written before the synchronized block, and the waiter reads it only after
     * reacquiring this monitor, so the value is visible once wait has returned through notify.
     */
    private static class AddressHolder implements ConcurrentUtils.Action {
        private InetAddress address = null;
        private String host;
        private AddressHolder(String host) {
            this.host = host;
        }

        private InetAddress getAddress() {
            return address;
        }
        @Override
        public void perform() {
            address = getActiveLocalAddress(host);
            // notify needs this monitor, and the submitting thread holds it until it enters wait,
            // so the signal cannot fire before the waiter waits.
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Holds the holder's monitor from before submit until wait releases it, and waits at most 20
     * seconds. On a timeout or an interrupt, it returns whatever the holder has at that moment,
     * normally null.
     */
    private static InetAddress getActiveLocalHostAsync2(String host) {
        AddressHolder addrHolder = new AddressHolder(host);
        synchronized (addrHolder) {
            ConcurrentUtils.submit(addrHolder);
            try {
                addrHolder.wait(20000);
            } catch (InterruptedException e) {
                Logger.warnWithCause(TAG, "getActiveLocalHostAsync() interrupted", e);
            }
        }
        return addrHolder.getAddress();
    }

    public static String getActiveLocalHostAddress(String host) {
        InetAddress iaddr = getActiveLocalAddress(host);
        return toHostAddressString(iaddr);
    }

    /**
     * A null input gives null; an IPv6 address is logged as a warning but still returned as text.
     */
    private static String toHostAddressString(InetAddress iaddr) {
        if (iaddr == null) {
            return null;
        }
        if (iaddr instanceof Inet6Address) {
            Logger.warn(TAG, "iaddr is IPv6 address. iaddr=[" + iaddr + "]");
        }
        return iaddr.getHostAddress();
    }

    /**
     * IPv4アドレス(xxx.xxx.xxx.xxx)を得る。
     * @param host 接続先としてサーバー名もしくはIPアドレスを設定する
     * @return IPv4アドレスを返す。得られなければIPv6アドレスまたはnullを返す
     */
    public static String getActiveLocalIpv4Async(String host) {
        String addr = null;
        InetAddress iaddr = getActiveLocalHostAsync2(host);
        if (iaddr != null) {
            Inet4Address addr4 = findIpv4Address(iaddr);
            if (iaddr instanceof Inet4Address) {
                addr = toHostAddressString(iaddr);
            }
            else if (iaddr instanceof Inet6Address) {
                if (addr4 != null) {
                    addr = toHostAddressString(addr4);
                }
                else {
                    addr = toHostAddressString(iaddr);
                }
            }
        }
        Logger.notice(TAG, "getActiveLocalHostAsIPv4Async local: " + addr + " remote: " + host);
        return addr;
    }

    @Nullable
    private static Inet4Address findIpv4Address(InetAddress iaddr) {
        Inet4Address ret = null;
        if (iaddr != null) {
            NetworkInterface nwIf = null;
            try {
                nwIf = NetworkInterface.getByInetAddress(iaddr);
            } catch (SocketException e) {
                Logger.logFailure(TAG, "Failed to get network interface.", e);
            }
            if (nwIf != null) {
                boolean isUp = false;
                boolean isLoopback = false;
                try {
                    isUp = nwIf.isUp();
                    isLoopback = nwIf.isLoopback();
                } catch (SocketException e) {
                    Logger.logFailure(TAG, "Failed to get network interface info.", e);
                }
                if (isUp && !isLoopback) {
                    // ループバック・IPv6を除いて最初のIPv4アドレスを取得する
                    Enumeration<InetAddress> addrs = nwIf.getInetAddresses();
                    if (addrs != null) {
                        while (addrs.hasMoreElements()) {
                            InetAddress ia = addrs.nextElement();
                            String sa = ia.getHostAddress();
                            boolean isIpv4 = ia instanceof Inet4Address;
                            boolean isIpv6 = ia instanceof Inet6Address;
                            Logger.debug(TAG, "nw-interface: " + nwIf.getDisplayName() + " addr: " + sa);
                            if (isLoopbackOrAnyAddress(sa)) {
                            } else if (ia.isAnyLocalAddress()) {
                            } else if (isIpv6) {
                            } else if (isIpv4) {
                                if (isValidIpv4(sa)) {
                                    if (ret == null) {
                                        ret = (Inet4Address)ia;
                                    }
                                }
                            } else {
                            }
                        }
                    }
                }
            }
        }
        Logger.debug(TAG, "inet4Address : " + ret + " from: " + iaddr);
        return ret;
    }

    /**
     * Returns the first address, in list order, that passes isUsableIpv4Address, or null if none
     * does. Every non-null address is logged, including those after the match; linkProperties must
     * not be null.
     */
    public static InetAddress getInetAddressFromLinkProperties(LinkProperties linkProperties) {
        InetAddress ret = null;
        List<LinkAddress> linkAddressList = linkProperties.getLinkAddresses();
        for (LinkAddress linkAddress : linkAddressList) {
            if (linkAddress == null || linkAddress.getAddress() == null) {
                continue;
            }
            InetAddress inetAddress = linkAddress.getAddress();

            Logger.notice(TAG, "inetAddress: " + inetAddress);

            if (ret == null && isUsableIpv4Address(inetAddress)) {
                ret = inetAddress;
            }
        }
        return ret;
    }

    /**
     * Reads the int least significant byte first: 0x0100A8C0 gives the bytes 192, 168, 0, 1, which
     * is 192.168.0.1.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress), (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)), (byte) (0xff & (hostAddress >> 24))};

        try {
            // getByAddress throws UnknownHostException only for an illegal array length, and this
            // array always has four bytes.
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError("Failed to convert int address: " + hostAddress);
        }
    }

    /**
     * A missing setting defaults to 0 and counts as off; any non-zero value counts as on.
     */
    public static boolean isAirplaneModeOn(Context context) {
        ContentResolver cr = context.getContentResolver();
        boolean isAirplaneModeOn = Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        Logger.notice(TAG, "isAirPlaneModeOn: " + isAirplaneModeOn);
        return isAirplaneModeOn;
    }

    /**
     * True only for an Inet4Address that passes the same three checks as resolveIpv4Address; null
     * and IPv6 inputs give false.
     */
    public static boolean isUsableIpv4Address(InetAddress addr) {
        boolean valid = false;
        if (addr instanceof Inet4Address) {
            String sa = addr.getHostAddress();
            if ( isLoopbackOrAnyAddress(sa) ) {
            } else if (addr.isAnyLocalAddress()) {
            } else {
                if (!isValidIpv4(sa)) {
                } else {
                    valid = true;
                }
            }
        }
        return valid;
    }

    private static boolean isValidIpv4(String addr) {
        String IPV4 = "((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])([.](?!$)|$)){4}";
        return Pattern.matches(IPV4, addr);
    }

    /**
     * An exact text comparison against these two strings; null gives false.
     */
    private static boolean isLoopbackOrAnyAddress(String sa) {
        if ("127.0.0.1".equals(sa) || "0.0.0.0".equals(sa)) {
            return true;
        }
        return false;
    }

    public static boolean isAirplaneModeOff(Context context) {
        return !isAirplaneModeOn(context);
    }
}
