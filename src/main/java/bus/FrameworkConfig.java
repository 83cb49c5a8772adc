/*
 * Holds the framework's settings as integer-keyed values, seeds them with defaults at
 * construction, and names each key for display through specKeyName. When a value is set after the
 * framework has started, onValueSet forwards selected keys to the FrameworkCore. On the way it
 * turns addresses and URIs into text and copies some of that text into companion string keys
 * through applyValue. Before start nothing is forwarded, and forwarding failures are logged rather
 * than passed back to the caller.
 */
package bus;

import java.io.IOException;
import java.net.InetAddress;
import app.util2.LoggerFactory;
import sip.uri.SipUri2;

public class FrameworkConfig extends ConfigBase {
    /**
     * Core that receives forwarded values; its started state decides whether onValueSet forwards
     * anything.
     */
    private FrameworkCore fwk;

    /**
     * fwk must be non-null, because getApi() is called on it before any field of this object is
     * set.
     */
    public FrameworkConfig(FrameworkCore fwk) {
        super("framework", fwk.getApi());

        this.fwk = fwk;
        // The logger is assigned before loadDefaults runs, so a failure there can be logged.
        this.logger = LoggerFactory.forClass(FrameworkConfig.class);

        // A KeyedException stops loadDefaults at the failing put, so the keys after it keep no
        // default, but construction still completes.
        try {
            loadDefaults();
        }
        catch (KeyedException e) {
            this.logger.warn("failed to init FrameworkConfig", e);
        }
    }

    // Key names are given by specKeyName().
    private void loadDefaults() throws KeyedException {
        // Spec mode starts as SpecTable.SPEC_NONE, the table value for "none" (0x01000000); each
        // group below is written with the put method matching its type.
        putInt(65537, SpecTable.SPEC_NONE);
        putInt(65538, 4);

        // Timers B, F, H, J, Z and T start at 0, while T1, T2, T4 and D get non-zero defaults.
        putInt(65539, 2000);
        putInt(65540, 16000);
        putInt(65541, 17000);
        putInt(65542, 0);
        putInt(65543, 128000);
        putInt(65544, 0);
        putInt(65545, 0);
        putInt(65546, 0);
        putInt(65548, 0);
        putInt(65547, 0);

        putInt(65549, 1300);
        putInt(65550, 120000);
        putInt(65551, 70);
        // The minimum and maximum SIP ports share the same default, so the local port range starts
        // as a single port, 5060.
        putInt(65553, 5060);
        putInt(65554, 5060);
        putInt(65555, 5060);

        putInt(65557, 15000);
        putInt(65556, 15000);

        // Every boolean flag starts false; 131100 (B_TLS_TRANSPORT_UNKNOWN) is set beside the
        // other TLS transport flags even though its key is out of numeric order.
        putBoolean(131073, false);
        putBoolean(131074, false);
        putBoolean(131075, false);

        putBoolean(131076, false);
        putBoolean(131077, false);
        putBoolean(131078, false);
        putBoolean(131079, false);

        putBoolean(131080, false);
        putBoolean(131081, false);
        putBoolean(131082, false);

        putBoolean(131083, false);
        putBoolean(131084, false);
        putBoolean(131085, false);
        putBoolean(131086, false);

        putBoolean(131087, false);

        putBoolean(131088, false);
        putBoolean(131089, false);
        putBoolean(131090, false);
        putBoolean(131100, false);

        putBoolean(131091, false);
        putBoolean(131092, false);

        putBoolean(131093, false);
        putBoolean(131094, false);

        putBoolean(131095, false);
        putBoolean(131096, false);

        // String settings start null, apart from S_TERMINAL_PRODUCT, which carries a fixed product
        // token.
        putString(196609, null);
        putString(196610, null);
        putString(196611, null);
        putString(196612, "ExampleVendor-IMS-Stack/1.0.0");

        putString(196613, null);
        putString(196614, null);
        putString(196615, null);

        putString(196616, null);
        putString(196617, null);
        putString(196618, null);
        putString(196620, null);

        // Local, P-CSCF and DNS addresses start null; once the framework has started, setting the
        // local or P-CSCF ones triggers forwarding in onValueSet.
        putInetAddress(262145, null);
        putInetAddress(262146, null);

        putInetAddress(262147, null);
        putInetAddress(262148, null);

        putInetAddress(262149, null);
        putInetAddress(262150, null);

        // The home-domain URI starts null; after start, onValueSet keeps its text form in
        // S_HOME_DOMAIN in step.
        putUri(327681, null);

        putBoolean(131097, false);

        putInt(65562, 600000);
        putInt(65563, 25000);
        putInt(65564, 3);
        putInt(65565, 0);
        putInt(65566, 0);

        putBoolean(131098, false);

        // I_IP_HEADER_TOS is the only default below zero, at -1.
        putInt(65567, -1);

        putBoolean(131099, false);
    }

    /**
     * Key numbers encode their type in the upper 16 bits: 0x1 integer, 0x2 boolean, 0x3 string,
     * 0x4 address, 0x5 URI. For example, 131081 = 0x20009 is a boolean key, B_ENABLE_SIGCOMP.
     */
    public final static String specKeyName(int key) {
        switch (key) {
            case 65537: return "I_SPEC_MODE";
            case 65538: return "I_IP_MODE";
            case 65539: return "I_SIP_TIMER_T1";
            case 65540: return "I_SIP_TIMER_T2";
            case 65541: return "I_SIP_TIMER_T4";
            case 65542: return "I_SIP_TIMER_B";
            case 65543: return "I_SIP_TIMER_D";
            case 65544: return "I_SIP_TIMER_F";
            case 65545: return "I_SIP_TIMER_H";
            case 65546: return "I_SIP_TIMER_J";
            case 65547: return "I_SIP_TIMER_T";
            case 65548: return "I_SIP_TIMER_Z";
            case 65549: return "I_TCP_THRESHOLD";
            case 65550: return "I_TCP_RETENTION";
            case 65551: return "I_SIP_MAX_FORWARDS";
            case 65552: return "I_SIP_LAST_PORT";
            case 65553: return "I_SIP_MIN_PORT";
            case 65554: return "I_SIP_MAX_PORT";
            case 65555: return "I_PCSCF_PORT";
            case 65556: return "I_MAX_BLOCK_SRV";
            case 65557: return "I_MAX_BLOCK_CORE";
            case 65558: return "I_PING_INTERVAL";
            case 65559: return "I_PONG_EXPIRES";
            case 65560: return "I_FLOW_RECOVER_BASE";
            case 65561: return "I_FLOW_RECOVER_MAX";
            case 65562: return "I_UDP_PING_INTERVAL";
            case 65563: return "I_TCP_CONNECT_TIMEOUT";
            case 65564: return "I_QUICK_FLOW_RECOVERY_TIMER";
            case 65565: return "I_2XX_RETRANSMISSION_TIMEOUT";
            case 65566: return "I_OPTIONS_REQ_TIMEOUT";
            case 65567: return "I_IP_HEADER_TOS";
            case 131073: return "B_ENABLE_AUTH";
            case 131074: return "B_ENABLE_SERVER_AUTH";
            case 131075: return "B_ENABLE_STALE_CHECK";
            case 131076: return "B_NO_BLANK_AUTH";
            case 131077: return "B_AUTH_REG_ONLY";
            case 131078: return "B_PAUTH_INV_ONLY";
            case 131079: return "B_SHARED_CREDENTIAL";
            case 131080: return "B_ACCEPT_ANY_REALM";
            case 131081: return "B_ENABLE_SIGCOMP";
            case 131082: return "B_ENABLE_PRIOR_MEDIA";
            case 131083: return "B_ENABLE_RPORT";
            case 131084: return "B_ENABLE_SIP_OUTBOUND";
            case 131085: return "B_FORCE_SIP_OUTBOUND";
            case 131086: return "B_NO_OUTBOUND_TAGS";
            case 131087: return "B_QUICK_FLOW_RECOVERY";
            case 131088: return "B_USE_UDP_3G";
            case 131089: return "B_TLS_TRANSPORT_3G";
            case 131090: return "B_TLS_TRANSPORT_WIFI";
            case 131091: return "B_RANDOM_USRINFO";
            case 131092: return "B_GLOBAL_LOCATION";
            case 131093: return "B_TLS_CONFIRM_SERVER_CERT";
            case 131094: return "B_TLS_CONFIRM_SERVER_CERT_CN";
            case 131095: return "B_DELAY_RETRANS_200INVITE";
            case 131096: return "B_BATTERY_SAVE_MODE";
            case 131097: return "B_ENABLE_UDP_PING";
            case 131098: return "B_ENABLE_PUSH_CALL";
            case 131099: return "B_SHARED_PCSCF_PORT";
            case 131100: return "B_TLS_TRANSPORT_UNKNOWN";
            case 196609: return "S_ACCESS_NETWORK_INFO";
            case 196610: return "S_IMSI";
            case 196611: return "S_IMEI";
            case 196612: return "S_TERMINAL_PRODUCT";
            case 196613: return "S_GRUU_UUID";
            case 196614: return "S_PCSCF_FQDN";
            case 196615: return "S_PRIVATE_UID";
            case 196616: return "S_HOME_DOMAIN";
            case 196617: return "S_PCSCF_IPV4_ADDR";
            case 196618: return "S_PCSCF_IPV6_ADDR";
            case 196619: return "S_PING_MODE";
            case 196620: return "S_TLS_CIPHER_SUITE";
            case 262145: return "A_LOCAL_IPV4_ADDR";
            case 262146: return "A_LOCAL_IPV6_ADDR";
            case 262147: return "A_PCSCF_IPV4_ADDR";
            case 262148: return "A_PCSCF_IPV6_ADDR";
            case 262149: return "A_DNS_PRIM_SRV";
            case 262150: return "A_DNS_SEC_SRV";
            case 327681: return "U_HOME_DOMAIN";
        }
        // Unknown keys give a placeholder instead of null, so the result can be concatenated
        // directly.
        return "<UNKNOWN_KEY>";
    }

    /**
     * Lets the base class name keys through the static table, so instance and static lookups
     * agree.
     */
    @Override
    public String keyName(int key) {
        return specKeyName(key);
    }

    /**
     * Called with a key and its new value; keys without a case below are not forwarded.
     */
    @Override
    public void onValueSet(int key, Object value) {
        // Changes are forwarded only while the framework is running
        if (!this.fwk.isStarted()) {
            return;
        }

        try {
            // The casts expect each key to hold its declared type: Integer for 655xx, InetAddress
            // for 2621xx, SipUri2 for 327681 and Boolean for 131091. A wrong type throws
            // ClassCastException, which is not caught here.
            switch (key) {
            case 65537:
                {
                    // A null spec is sent as -1; otherwise the value is logged in readable form,
                    // so 0x01010000 is shown as ims_0.
                    int ival = -1;
                    if (value != null) {
                        ival = ((Integer) value).intValue();
                        String spec = SpecTable.formatSpec(ival);
                        logger.debug("postsetHook: key=[I_SPEC_MODE]; ival=[" + spec + "]");
                    }
                    this.fwk.setLocalIntValue(key, ival);
                }
                break;

            case 262147:
                {
                    InetAddress addr = (InetAddress) value;
                    String name = null;
                    if (null != addr) {
                        name = addr.getHostAddress();
                        logger.debug("postsetHook: key=[A_PCSCF_IPV4_ADDR]; addr=[" + addr + "], str=[" + name + "]");
                    }

                    // keep the string form in S_PCSCF_IPV4_ADDR
                    applyValue(196617, name, false);

                    // The core receives the address object under the same key and its text under a
                    // separate string key.
                    this.fwk.setLocalAddress(key, addr);
                    this.fwk.setLocalStringValue(196614, name);
                }
                break;

            case 262148:
                {
                    InetAddress addr = (InetAddress) value;
                    String name = null;
                    if (null != addr) {
                        name = addr.getHostAddress();
                        logger.debug("postsetHook: key=[A_PCSCF_IPV6_ADDR]; addr=[" + addr + "], str=[" + name + "]");
                    }

                    // keep the string form in S_PCSCF_IPV6_ADDR
                    applyValue(196618, name, false);

                    this.fwk.setLocalAddress(key, addr);
                    this.fwk.setLocalStringValue(196615, name);
                }
                break;

            case 262145:
                {
                    // Local addresses are only forwarded; unlike the P-CSCF cases, no companion
                    // string key in this config is updated.
                    InetAddress addr = (InetAddress) value;
                    String name = null;
                    if (null != addr) {
                        name = addr.getHostAddress();
                        logger.debug("postsetHook: key=[A_LOCAL_IPV4_ADDR]; addr=[" + addr + "], str=[" + name + "]");
                    }

                    this.fwk.setLocalAddress(key, addr);
                    this.fwk.setLocalStringValue(196612, name);
                }
                break;

            case 262146:
                {
                    InetAddress addr = (InetAddress) value;
                    String name = null;
                    if (null != addr) {
                        name = addr.getHostAddress();
                        logger.debug("postsetHook: key=[A_LOCAL_IPV6_ADDR]; addr=[" + addr + "], str=[" + name + "]");
                    }

                    this.fwk.setLocalAddress(key, addr);
                    this.fwk.setLocalStringValue(196613, name);
                }
                break;

            case 327681:
                {
                    // The URI's full toString form becomes the S_HOME_DOMAIN text; a null URI
                    // leaves both the text and the forwarded object null.
                    SipUri2 uri = (SipUri2) value;
                    String host = null;
                    if (null != uri) {
                        host = uri.toString();
                        logger.debug("postsetHook: key=[U_HOME_DOMAIN]; uri=[" + uri + "], str=[" + host + "]");
                    }
                    // keep the string form in S_HOME_DOMAIN
                    applyValue(196616, host, false);

                    // The URI object goes to the core under key 327682, not under the config key
                    // 327681.
                    this.fwk.setLocalObject(327682, uri);
                }
                break;

            case 65555:
                {
                    // A null port is forwarded as -1.
                    int ival = -1;
                    if (value != null) {
                        ival = ((Integer) value).intValue();
                        logger.debug("postsetHook: key=[I_PCSCF_PORT]; ival=[" + ival + "]");
                    }
                    // The port reaches the core under core key 65543.
                    this.fwk.setLocalIntValue(65543, ival);
                }
                break;

            case 131091:
                {
                    // A null flag is forwarded as false.
                    boolean bval = false;
                    if (value != null) {
                        bval = ((Boolean) value).booleanValue();
                        logger.debug("postsetHook: key=[B_RANDOM_USRINFO]; bval=[" + bval + "]");
                    }
                    this.fwk.setLocalFlag(131074, bval);
                }
                break;

            default:
                break;
            }
        }
        catch (callback.InvalidStateException ioe) {
            // Core rejections are logged and swallowed, so the caller is not told that the forward
            // failed.
            logger.warn("failed to set config", ioe);
        }
        catch (KeyedException ke) {
            logger.warn("failed to set config", ke);
        }
    }

    /**
     * Has no effect for any key.
     */
    @Override
    public void onValueChanging(int key, Object value) {
    }
}
