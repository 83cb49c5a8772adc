/*
 * Reads call state, network type, subscriber id and in-call status through TelephonyManager and
 * TelecomManager, each read gated on READ_PHONE_STATE and branched on API level. One
 * TelephonyManager is cached statically, filled by init or on first use in getTelephonyManager.
 * getNetworkType reads that cache and appContext directly, so init must run before it. Registering
 * a listener stores the platform listener inside the caller's callback object, so the matching
 * unregister finds the same object. API 31 and above use a TelephonyCallback on the main executor;
 * lower levels use a PhoneStateListener.
 */
package util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class TelephonyUtils {

    /**
     * Written only by setCallState and read by getCachedCallState. getCallStateCompat declares its
     * own local variable of the same name and leaves this field unchanged.
     */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Without READ_PHONE_STATE it returns 0, the value of CALL_STATE_IDLE, so a missing permission
     * reads as idle. From API 31 it calls getCallStateForSubscription, because getCallState is
     * deprecated there.
     */
    public static int getCallStateCompat(Context context) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        int callState = 0;

        if (hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                callState = getTelephonyManager(context).getCallStateForSubscription();
            } else {
                callState = getTelephonyManager(context).getCallState();
            }
        }

        Logger.debug("TelephonyUtils", "getCallStateCompat callState: "
                + callState
                + " hasPermission: "
                + hasPermission);

        return callState;
    }

    public static String getDeviceIdentifier(Context context) {
        String deviceIdentifier = null;
        return deviceIdentifier;
    }

    private static TelephonyManager telephonyManager;

    /**
     * The platform is queried only below API 29, and only with READ_PHONE_STATE. From API 29
     * subscriber ids are limited to privileged apps, so null is returned.
     */
    public static String getSubscriberIdCompat(Context context) {
        String subscriberId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                subscriberId = getTelephonyManager(context).getSubscriberId();
            }
        }
        return subscriberId;
    }

    /**
     * The first context passed fills the cache; later contexts are ignored.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    private static Context appContext = null;
    /**
     * Stores the Application for getNetworkType's permission check and fills the TelephonyManager
     * cache.
     */
    public static void init(Application application) {
        appContext = application;
        getTelephonyManager(application);
    }

    /**
     * Subclasses implement onDisplayInfoChanged2. The two private fields hold whichever platform
     * listener registerDisplayInfoListener created for the device's API level, so
     * unregisterDisplayInfoListener can remove that same object.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public abstract static
    class DisplayInfoCallback {
        private DisplayInfoTelephonyCallback telephonyCallback = null;
        private PhoneStateListener phoneStateListener = null;
        public abstract void onDisplayInfoChanged2(@NonNull TelephonyDisplayInfo telephonyDisplayInfo);
    }

    /**
     * Requires init to have run. Without permission it returns NETWORK_TYPE_UNKNOWN. From API 30
     * it reads getDataNetworkType, which replaces the deprecated getNetworkType.
     */
    public static int getNetworkType() {
        boolean hasPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (hasPermission ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                networkType = telephonyManager.getDataNetworkType();
            } else {
                networkType = telephonyManager.getNetworkType();
            }
        }
        return networkType;
    }

    /**
     * Never returns null: OVERRIDE_NETWORK_TYPE_NONE and any unrecognised value both map to
     * "OVERRIDE_NETWORK_TYPE_NONE".
     */
    public static String overrideNetworkTypeName(int type) {
        String name = null;
        switch (type) {
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA:
                name = "OVERRIDE_NETWORK_TYPE_LTE_CA";
                break;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO:
                name = "OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO";
                break;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                name = "OVERRIDE_NETWORK_TYPE_NR_NSA";
                break;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
                name = "OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE";
                break;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED:
                name = "OVERRIDE_NETWORK_TYPE_NR_ADVANCED";
                break;
            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE:
            default:
                name = "OVERRIDE_NETWORK_TYPE_NONE";
                break;
        }
        return name;
    }

    /**
     * Returns false for a null callback or a missing permission; otherwise it registers and
     * returns true. On API 31+ events reach onDisplayInfoChanged2 through the main executor. On
     * API 30 they arrive through a PhoneStateListener with LISTEN_DISPLAY_INFO_CHANGED.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean registerDisplayInfoListener(Context context, DisplayInfoCallback callback) {
        if (callback == null) {
            return false;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            return false;
        }
        boolean isRegistered = false;
        // the platform listeners have a field named "callback" that hides the parameter inside them
        final DisplayInfoCallback displayCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callback.telephonyCallback = new DisplayInfoTelephonyCallback() {
                @Override
                public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
                    displayCallback.onDisplayInfoChanged2(telephonyDisplayInfo);
                }
            };
            Executor executor = context.getMainExecutor();
            getTelephonyManager(context).registerTelephonyCallback(executor, callback.telephonyCallback);
            isRegistered = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            callback.phoneStateListener = new PhoneStateListener() {
                @Override
                public void onDisplayInfoChanged(@NonNull final TelephonyDisplayInfo telephonyDisplayInfo) {
                    displayCallback.onDisplayInfoChanged2(telephonyDisplayInfo);
                }
            };
            getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
            isRegistered = true;
        }
        Logger.debug("TelephonyUtils", "registerDisplayInfoListener");
        return isRegistered;
    }

    /**
     * True only when the listener field for the current API branch is set and gets removed. A
     * never-registered callback, a missing permission or an API level below 30 gives false, and
     * nothing is removed.
     */
    public static boolean unregisterDisplayInfoListener(Context context, DisplayInfoCallback callback) {
        if (callback == null) {
            return false;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            return false;
        }

        boolean isUnregistered = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (callback.telephonyCallback != null) {
                getTelephonyManager(context).unregisterTelephonyCallback(callback.telephonyCallback);
                isUnregistered = true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (callback.phoneStateListener != null) {
                getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                isUnregistered = true;
            }
        }

        Logger.debug("TelephonyUtils", "unregisterDisplayInfoListener");

        return isUnregistered;
    }

    /**
     * Delivers the current state once, synchronously, with a null phone number. It registers
     * nothing, and without permission the reported state is 0.
     */
    @SuppressLint("MissingPermission")
    public static void requestCallState(Context context, final CallStateCallback callback) {
        int callState = getCallStateCompat(context);
        if ( callback != null) {
            callback.onCallStateChanged2(callState, null);
        }
    }

    /**
     * Same storage pattern as DisplayInfoCallback. phoneNumber is null on the API 31+ path,
     * because TelephonyCallback.CallStateListener supplies only the state.
     */
    public static abstract class CallStateCallback {
        private CallStateTelephonyCallback telephonyCallback = null;
        private PhoneStateListener phoneStateListener = null;
        public abstract void onCallStateChanged2(int state, String phoneNumber);
    }

    /**
     * Returns whether READ_PHONE_STATE is granted, which is also whether a listener was
     * registered; a null callback gives false.
     */
    public static boolean registerCallStateListener(Context context, final CallStateCallback callback) {
        if (callback == null) {
            return false;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            // the platform listeners have a field named "callback" that hides the parameter inside them
            final CallStateCallback stateCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                callback.telephonyCallback = new CallStateTelephonyCallback() {
                    @Override
                    public void onCallStateChanged(int state) {
                        stateCallback.onCallStateChanged2(state, null);
                    }
                };
                Executor executor = context.getMainExecutor();
                getTelephonyManager(context).registerTelephonyCallback(executor, callback.telephonyCallback);
            } else {
                callback.phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        stateCallback.onCallStateChanged2(state, phoneNumber);
                    }
                };
                getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            Logger.debug("TelephonyUtils", "registerCallStateListener");
        }

        return hasPermission;
    }

    /**
     * Returns whether the permission is granted, even when the callback held no listener and
     * nothing was removed.
     */
    public static boolean unregisterCallStateListener(Context context, CallStateCallback callback) {
        if (callback == null) {
            return false;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (callback.telephonyCallback != null) {
                    getTelephonyManager(context).unregisterTelephonyCallback(callback.telephonyCallback);
                }
            } else if (callback.phoneStateListener != null) {
                getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            Logger.debug("TelephonyUtils", "unregisterCallStateListener");
        }

        return hasPermission;


    }

    /**
     * Returns the last value passed to setCallState, or CALL_STATE_IDLE before any call; the
     * listeners here do not update it.
     */
    public static int getCachedCallState() {
        return callState;
    }

    public static void setCallState(int state) {
        callState = state;
    }

    /**
     * Combines TelephonyCallback with a single listener interface. registerTelephonyCallback
     * chooses which events to deliver from the interfaces the object implements, and the anonymous
     * subclass supplies the one method.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class CallStateTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    /**
     * Serves the same purpose for display-info events.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class DisplayInfoTelephonyCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {}

    /**
     * Asks TelecomManager through the application context. Without READ_PHONE_STATE it returns
     * false without querying the platform.
     */
    public static boolean isInCall2(Context context) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean isInCall = false;
        if ( hasPermission) {
            TelecomManager telecomManager
                    = (TelecomManager) context.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
            isInCall = telecomManager.isInCall();
        }
        Logger.debug("TelephonyUtils", "isInCall: " + isInCall + " hasPermission: " + hasPermission);
        return isInCall;
    }

}
