/*
 * Holds the core configuration map: it registers typed default values for integer-keyed settings
 * and turns each listed key into a readable name. The constructor passes the client name and the
 * backend's API object to ConfigBase, then fills in the defaults through the inherited putInt,
 * putBoolean, putString and putUri calls. Key names carry a prefix that matches the put call used
 * for them in the defaults: I_ with putInt, B_ with putBoolean, S_ with putString and U_ with
 * putUri. Both change hooks are empty, so storing a value triggers no extra work here.
 */
package ims.core;

import bus.ConfigBase;
import bus.FrameworkCore;
import bus.KeyedException;
import app.util2.LoggerFactory;

/**
 * コア設定値定義マップ
 */
public class CoreConfig extends ConfigBase {

    /**
     * コンストラクタ
     */
    public CoreConfig(String clientName, FrameworkCore backend){
        super(clientName,backend.getApi());
        // logger is not declared in this class, so it is a field inherited from ConfigBase. It
        // must be assigned before loadDefaults runs so that a failure there can be logged.
        logger = LoggerFactory.forClass(CoreConfig.class);
        try{
            loadDefaults();
        }catch(KeyedException e){
            // A KeyedException stops the remaining defaults from being written but does not fail
            // construction. The object stays usable with whatever was stored before the failure.
            logger.error("failed to init CoreConfig",e);
        }
    }

    @Override
    public String keyName(int key) {
        // Delegates to the static keyName2, so code without a CoreConfig instance gets the same
        // names.
        return keyName2(key);
    }

    /**
     * No validation or side effect is attached here, so any incoming value is accepted.
     */
    @Override
    public void onValueChanging(int key, Object value) {
    }

    /**
     * Nothing reacts after a value has been stored.
     */
    @Override
    public void onValueSet(int key, Object value) {
    }

    /**
     * キー名変換
     */
    public final static String keyName2(int key){
        // Any key not listed here yields the fixed text <UNKNOWN_CORE_KEY> instead of an
        // exception, so the result can always be logged.
        switch(key){
        case 327681:
            return "U_PUBLIC_UID";

        case 65537:
            return "I_UICC_TYPE";
        case 65538:
            return "I_REGINFO_MODE";
        case 65539:
            return "I_REG_EXPIRES";
        case 65540:
            return "I_REGINFO_EXPIRES";
        case 65541:
            return "I_PREF_TAG";
        case 65542:
            return "I_PATH_TAG";
        case 65543:
            return "I_BOOL_FEATURE_TAGS";
        case 65544:
            return "I_FEATURE_TAG_PRIORITY";
        case 65545:
            return "I_DAEMON_RECOVERY";
        case 65546:
            return "I_DEFAULT_RETRY";
        case 65547:
            return "I_NGN_HTTP_PORT";
        case 65548:
            return "I_NGN_TERMINAL_TYPE";
        case 65549:
            return "I_NGN_RTP_PORT1";
        case 65550:
            return "I_NGN_RTP_PORT2";
        case 65551:
            return "I_NGN_DSCP";
        case 65552:
            return "I_NGN_REGSV_PORT";
        case 65553:
            return "I_NGN_SIPSV_PORT";
        case 65554:
            return "I_DAEMON_WAIT";

        case 131073:
            return "B_CLEAR_REG";
        case 131074:
            return "B_USE_ALLOW";
        case 131075:
            return "B_USE_EXPIRES";
        case 131076:
            return "B_AUTO_BOOT";
        case 131077:
            return "B_NGN_MODE";
        case 131078:
            return "B_WIFI_LOCK";

        case 196609:
            return "S_FEATURE_TAG_CLASS";
        case 196610:
            return "S_FEATURE_TAG_DUPLEX";
        case 196611:
            return "S_FEATURE_TAG_MOBILITY";
        case 196612:
            return "S_FEATURE_TAG_DESCRIPTION";
        case 196613:
            return "S_FEATURE_TAG_EVENTS";
        case 196614:
            return "S_FEATURE_TAG_EXTENSIONS";
        case 196615:
            return "S_FEATURE_TAG_SCHEMES";
        case 196616:
            return "S_FEATURE_TAG_ACTOR";
        case 196617:
            return "S_NGN_HTTP_ADDR";
        case 196618:
            return "S_NGN_TERMINAL_ID";
        case 196619:
            return "S_NGN_USERNAME";
        case 196620:
            return "S_NGN_PASSWORD";
        case 196621:
            return "S_NGN_REGSV_ADDR";
        case 196622:
            return "S_NGN_SIPSV_ADDR";
        case 196623:
            return "S_NGN_SIP_DOMAIN";
        case 196624:
            return "S_NGN_IP_TEL_NUM";
        case 196625:
            return "S_NGN_HGW_TELNUM";
        case 393217:
            return "O_FEATURE_TAG_METHODS";

        default:
            return "<UNKNOWN_CORE_KEY>";
        }
    }    

    /**
     * 既定値を設定する。
     */
    private void loadDefaults() throws KeyedException {
        // integer values
        putInt(65537,0);
        putInt(65538,0);
        putInt(65539,3600);
        putInt(65540,0);
        putInt(65541,2);
        putInt(65542,1);
        putInt(65543,0);
        // These keys, like the NGN ports and DSCP further down, default to -1 rather than to a
        // usable number.
        putInt(65544,-1);
        putInt(65545,-1);
        putInt(65546,-1);
        putInt(65554,-1);

        // boolean values
        putBoolean(131073,false);
        putBoolean(131074,false);
        putBoolean(131075,false);
        // B_AUTO_BOOT is the only boolean whose default is true.
        putBoolean(131076,true);
        putBoolean(131078,false);

        // string values
        putString(196609,null);
        putString(196610,null);
        putString(196611,null);
        putString(196612,null);
        putString(196613,null);
        putString(196614,null);
        putString(196615,null);
        putString(196616,null);

        // uri values
        putUri(327681,null);

        // string values
        putString(196617,"192.168.1.1");
        putString(196618,null);
        putString(196619,null);
        putString(196620,null);
        putString(196621,null);
        putString(196622,null);
        putString(196623,null);
        putString(196624,null);
        putString(196625,null);

        // for NGN
        putInt(65547,80);
        putInt(65548,2);
        putInt(65549,-1);
        putInt(65550,-1);
        putInt(65551,-1);
        putInt(65552,-1);
        putInt(65553,-1);
    }
}
