/*
 * Drives an Activity's call screen: it inflates the layout, binds the call buttons and turns each
 * tap into a CallAction for the CallListener. updateScreen moves the UI between screens 0 to 3
 * (calling, incoming, in call, ended, going by their status texts), shows the matching button
 * panel, notifies the CallServiceResolver and stores the index in the CallContext. That
 * CallContext supplies the call record, call handles, intent and current screen, and its Handler
 * runs the once-a-second duration ticker and deferred view work. The Keypad sends digits through
 * the active call handle and plays local tones, and dialogs are built from numeric ids.
 */
package app.call.state;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.TurnScreenOnActivity2;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import android.widget.SlidingDrawer;

import app.agc.CallerNameLookup;
import app.agc.ContactsHelper;
import app.agc.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.call.resolver.SettingsHelper;
import app.zaldavan.CallControl;
import app.zaldavan.CallHandle;
import app.notification.NotificationFactory;
import app.sdp.ErrorNames;
import bus.SpecTable;
import util.AppUtils;
import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;
import util.SecureSettingsUtils;
import util.WakeLockManager;

import java.util.Timer;

/**
 * Subclasses change behaviour by overriding the protected hooks and lookups; the constructor
 * itself calls setupViews and createKeypad, so such overrides run before any field of the subclass
 * has been assigned.
 */
public class CallUi implements CallScreen {
    protected CallContext callHost;
    protected Activity activity;
    protected CallListener listener;
    protected Handler handler;
    protected CallServiceResolver callControl;
    /**
     * Read by updateNotification in this class, where it decides whether the hold button is
     * disabled or its icon is switched to the highlighted drawable.
     */
    protected boolean userMuted;
    protected CallControl config;
    /**
     * Created last in the constructor, because the keypad looks up its drawer, display and key
     * buttons in the content view that setupViews has just installed.
     */
    protected final Keypad keypad;
    /**
     * hasSensor tests this for null; without a sensor, entering the in-call screen calls
     * onScreenTurnsOff(true).
     */
    private Sensor proximitySensor;
    private boolean screenLocked = false;
    private final SensorManager sensorManager;
    /**
     * Created lazily by acquireKeyGuard; onResumeCall re-acquires it only when it already exists,
     * so resuming alone never creates one.
     */
    private WakeLockManager keyGuard = null;
    private int lastCode = -1000;
    /**
     * Set true in onResumeCall and false in onCallPaused; isForeground reports it.
     */
    private boolean foreground = false;
    /**
     * Non-null only between startSdtTimer and stopSdtTimer; SdtRunnable checks it, so a task that
     * was already posted to the handler does nothing once the timer has been stopped.
     */
    protected Timer sdtTimer;
    /**
     * Accept, reject, cancel and terminate are filled in by setupViews; the toggle buttons are
     * filled in by the setters or by their own change listeners, so any field may still be null
     * and the setters below check for that.
     */
    protected Views views = new Views();
    /**
     * Each run first schedules the next run 1000 ms later, then updates the record's end mark and
     * redraws the label from getDuration. Every post of this Runnable starts its own chain;
     * stopCountUp removes all pending posts of it.
     */
    private final Runnable countUpTicker = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            callHost.getCallRecord().markDurationEnd();
            updateCountUpText();
        }
    };
    /**
     * Cleared whenever the in-call screen is entered and set true by the delayed runnable from
     * scheduleTerminateEnable if the screen and terminate button are unchanged by then.
     */
    private boolean terminateEnabled = false;

    /**
     * Receives the actions posted by the buttons: 1 cancel, 2 accept, 3 reject, 4 terminate, 5
     * keypad, 6 speaker, 7 mute, 8 hold, 9 bluetooth.
     */
    public interface CallListener {
        void onEvent(CallAction action);
    }

    /**
     * Binds the twelve dial keys to CallControlIds and routes each digit to the currently active
     * call handle.
     */
    protected class Keypad extends KeypadBase {
        /**
         * The super constructor already calls getKeyButtonId through this subclass; that works
         * because the switch only reads CallControlIds and touches no Keypad field.
         */
        public Keypad() {
            super(CallControlIds.keypadDrawer(), CallControlIds.keypadDisplay());
            // The drawer handle may be absent from the layout, in which case tapping it has no
            // listener.
            View v = findDialpadButton();
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDialpadTap(view);
                    }
                });
            }
        }

        protected View findDialpadButton() {
            return activity.findViewById(CallControlIds.keypadHandle());
        }

        @Override
        public int getKeyButtonId(char number) {
            // Returns -1 for any character outside the twelve keys, for example '+', which
            // playDtmf can map to a tone but no button carries.
            switch (number) {
                case '1':
                    return CallControlIds.key1();
                case '2':
                    return CallControlIds.key2();
                case '3':
                    return CallControlIds.key3();
                case '4':
                    return CallControlIds.key4();
                case '5':
                    return CallControlIds.key5();
                case '6':
                    return CallControlIds.key6();
                case '7':
                    return CallControlIds.key7();
                case '8':
                    return CallControlIds.key8();
                case '9':
                    return CallControlIds.key9();
                case '*':
                    return CallControlIds.keyStar();
                case '0':
                    return CallControlIds.key0();
                case '#':
                    return CallControlIds.keyPound();
            }
            return -1;
        }

        /**
         * Gives key feedback before opening the keypad drawer; does nothing more when there is no
         * drawer.
         */
        protected void onDialpadTap(View view) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            openDrawer();
        }

        /**
         * Returns false when the context has no handle for the active id; appendDigit then drops
         * the digit entirely, with no display update and no local tone.
         */
        @Override
        public boolean sendTone(char number) {
            CallContext mCallContext = CallUi.this.callHost;
            int mCallHandleId = mCallContext.getActiveCallHandleId();
            CallHandle callHandle = (mCallContext.getCallHandle(mCallHandleId));
            if (callHandle != null) {
                Logger.debug("", "sendTone:" + number);
                return callHandle.sendKeyTone(number);
            }
            return false;
        }
    }

    /**
     * Holds the sliding drawer, the digit display and a ToneGenerator on STREAM_MUSIC at volume 80
     * of the 0 to 100 range; subclasses supply the key ids and how a digit is sent to the call.
     */
    protected abstract class KeypadBase {
        private ToneGenerator toneGenerator;
        private final SlidingDrawer drawer;
        private final TextView display;

        /**
         * Each key gets a one-character array, so none of these bindings installs a long-press
         * handler.
         */
        public KeypadBase(int drawer, int txtDisplay) {
            this.drawer = (SlidingDrawer) activity.findViewById(drawer);
            display = findTextView(txtDisplay);
            bindKey(getKeyButtonId('1'), new char[] {'1'});
            bindKey(getKeyButtonId('2'), new char[] {'2'});
            bindKey(getKeyButtonId('3'), new char[] {'3'});
            bindKey(getKeyButtonId('4'), new char[] {'4'});
            bindKey(getKeyButtonId('5'), new char[] {'5'});
            bindKey(getKeyButtonId('6'), new char[] {'6'});
            bindKey(getKeyButtonId('7'), new char[] {'7'});
            bindKey(getKeyButtonId('8'), new char[] {'8'});
            bindKey(getKeyButtonId('9'), new char[] {'9'});
            bindKey(getKeyButtonId('*'), new char[] {'*'});
            bindKey(getKeyButtonId('0'), new char[] {'0'});
            bindKey(getKeyButtonId('#'), new char[] {'#'});
            // If the ToneGenerator cannot be created the exception is only logged and
            // toneGenerator stays null; digits are still sent to the call, but playTone logs and
            // returns without sound.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                Logger.info("", "construct toneGen: " + toneGenerator.hashCode());
            } catch (Exception e) {
                Logger.warn("", "ToneGenerator create failed...", e);
            }
            // Without a drawer in the layout no listeners are set; both listeners only log.
            if (this.drawer != null) {
                this.drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    @Override
                    public void onDrawerOpened() {
                        Logger.info("", "KeypadControl: opened");
                    }
                });
                this.drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                    @Override
                    public void onDrawerClosed() {
                        Logger.info("", "KeypadControl: closed");
                    }
                });
            }
        }

        /**
         * Reports false when the layout has no drawer, so closeKeypadIfOpen then does nothing.
         */
        public boolean isDrawerOpen() {
            if (this.drawer != null) {
                return this.drawer.isOpened();
            }
            return false;
        }

        // The tag holds the character sent on a tap and, if present, the one sent on a long press.
        private void bindKey(int keyButtonId, char[] keyChars) {
            View numberButton = findImageButton(keyButtonId);
            numberButton.setTag(keyChars);
            numberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The character is read back from the view's tag at tap time rather than
                    // captured from keyChars, so replacing the tag changes what the key sends.
                    char digit = ((char[])((ImageButton)view).getTag())[0];
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    appendDigit(digit);
                }
            });
            if (keyChars.length > 1) {
                // Returning true consumes the long press, so the ordinary click does not also
                // append the first character.
                numberButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        char digit = ((char[])((ImageButton)view).getTag())[1];
                        appendDigit(digit);
                        return true;
                    }
                });
            }
        }

        protected ImageButton findImageButton(int keyButtonId) {
            return (ImageButton) activity.findViewById(keyButtonId);
        }

        /**
         * The display text is kept in the TextView's tag rather than read from the view. Nothing
         * changes unless sendTone succeeds. Once the text holds 15 or more characters the first is
         * dropped before appending: "123456789012345" plus '6' gives "234567890123456", still 15
         * long.
         */
        private void appendDigit(char digit) {
            String currentText = (String) display.getTag();
            if (sendTone(digit)) {
                if (currentText != null && currentText.length() >= 15) {
                    currentText = currentText.substring(1) + String.valueOf(digit);
                } else if (TextUtils.isEmpty(currentText)) {
                    currentText = String.valueOf(digit);
                } else {
                    currentText += String.valueOf(digit);
                }
                // The local tone is played only after the digit was accepted by the call handle,
                // then tag and text are set to the same string.
                playDtmf(digit);
                display.setTag(currentText);
                display.setText(currentText);
            }
        }

        protected TextView findTextView(int txtDisplay) {
            return (TextView) activity.findViewById(txtDisplay);
        }

        public abstract int getKeyButtonId(char key);
        public abstract boolean sendTone(char key);
        /**
         * Digits map to the tone number of the same value, '*' to 10, '#' to 11, '+' to 12, and
         * any other character to 21, which is passed on unchanged to playTone.
         */
        public void playDtmf(char key) {
            int tone = 21;
            switch (key) {
                case '+':
                    tone = 12;
                    break;
                case '*':
                    tone = 10;
                    break;
                case '0':
                    tone = 0;
                    break;
                case '1':
                    tone = 1;
                    break;
                case '2':
                    tone = 2;
                    break;
                case '3':
                    tone = 3;
                    break;
                case '4':
                    tone = 4;
                    break;
                case '5':
                    tone = 5;
                    break;
                case '6':
                    tone = 6;
                    break;
                case '7':
                    tone = 7;
                    break;
                case '8':
                    tone = 8;
                    break;
                case '9':
                    tone = 9;
                    break;
                case '#':
                    tone = 11;
                    break;
                default:
                    break;
            }
            playTone(tone);
        }
        /**
         * Stops and releases the generator and clears the field, so a second call finds null and
         * does nothing, and later key presses play no local tone.
         */
        public void releaseTone() {
            ToneGenerator toneGen = toneGenerator;
            if (toneGen != null) {
                toneGen.stopTone();
                toneGenerator.release();
                Logger.info("", "release toneGen: " + toneGenerator.hashCode());
                toneGenerator = null;
            }
        }
        /**
         * Plays the tone for 150 ms only if the generator exists, the System setting read is
         * non-zero and the active call is not held by the remote side.
         */
        private void playTone(int tone) {
            if (toneGenerator == null) {
                Logger.warn("", "ToneGenerator is null.");
                return;
            }
            Context ctx = CallUi.this.activity;
            PackageManager pkm = ctx.getPackageManager();
            boolean isPhone = pkm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            ContentResolver cr = ctx.getContentResolver();
            int action = 0;
            // Devices with FEATURE_TELEPHONY read one System setting and others read
            // SOUND_EFFECTS_ENABLED; the message built here only feeds the verbose log.
            try {
                String mes = "FEATURE_TELEPHONY == " +
                                    isPhone +
                                    " : " +
                                    ((isPhone)
                                    ? "Settings.System.DTMF_TONE_WHEN_DIALING"
                                    : "Settings.System.SOUND_EFFECTS_ENABLED");
                Logger.verbose("", mes);
                action = isPhone? Settings.System.getInt(cr, "") :
                                  Settings.System.getInt(cr, Settings.System.SOUND_EFFECTS_ENABLED);
            } catch (Settings.SettingNotFoundException e ) {
                Logger.error("", "SettingNotFoundException=[" +  e.getMessage() + "]");
            }
            if (action == 0) {
                Logger.verbose("", "Settings.System.DTMF_TONE_WHEN_DIALING or SOUND_EFFECTS_ENABLED=[false]");
                return;
            }
            CallContext mCallContext = CallUi.this.callHost;
            int mCallHandleId = mCallContext.getActiveCallHandleId();
            CallHandle callHandle = (mCallContext.getCallHandle(mCallHandleId));
            // While the other party holds the call no local tone is played, although the digit was
            // already sent and displayed.
            if(callHandle != null && callHandle.isRemoteHeld())
                return;
            else
                toneGenerator.startTone(tone, 150);
        }
        public void openDrawer() {
            if (drawer != null) {
                drawer.open();
            }
        }

        public void closeDrawer() {
            if (drawer != null) {
                drawer.close();
            }
        }
    }

    /**
     * Both close methods do nothing when the layout has no drawer; this variant also skips the
     * close when the drawer is already shut.
     */
    protected void closeKeypadIfOpen() {
        if (keypad.isDrawerOpen()) {
            keypad.closeDrawer();
        }
    }

    protected void closeKeypad() {
        keypad.closeDrawer();
    }

    /**
     * Plain holder of the call screen's buttons, shared by the listeners, setters and
     * updateScreen; its constructor is protected so only this class and subclasses create it.
     */
    public class Views {
        public ToggleButton bluetoothButton;
        public ToggleButton speakerButton;
        public ToggleButton muteButton;
        public ToggleButton holdButton;
        public View cancelButton;
        public ImageButton acceptButton;
        public ImageButton rejectButton;
        public View terminateButton;
        public ImageButton extraButton;

        protected Views() {}
    }

    /**
     * callControl is assigned after setupViews, so setupViews and its overrides must not use it;
     * sensorManager is set to null here and nothing in this class reads it.
     */
    public CallUi(Activity activity, CallContext host, CallListener listener){
        Logger.debug("", "CallUi create. version_code=[" + Build.VERSION.SDK_INT + "]");
        this.callHost = host;
        this.activity = activity;
        this.listener = listener;
        this.handler = host.getHandler();
        this.config = host.getConfig();
        setupViews();
        callControl = host.getCallServiceResolver();
        this.sensorManager = null;
        this.keypad = createKeypad();
    }

    protected void handleNewIntent(Intent intent) {
    }

    /**
     * On devices where isProximityMethodCall is true the wake lock is kept while paused and
     * released instead by onKeyguardChanged when the keyguard unlocks.
     */
    protected void onCallPaused() {
        foreground = false;
        if (DeviceProfile.isProximityMethodCall(activity) == false) {
            releaseKeyGuard();
        }
    }

    /**
     * Re-acquires only a lock that startCall or acquireKeyGuard created earlier.
     */
    protected void onResumeCall() {
        foreground = true;
        if (hasKeyGuard()) {
            acquireKeyGuard();
        }
    }

    protected boolean handleKeyEvent(CallContext ctx, KeyEvent event) {
        return false;
    }

    protected void onSuspend() {
    }

    protected void onActivityCreated(Activity activity, String action) {
    }

    /**
     * findView searches the whole activity, so where several button panels hold a view with this
     * id only the first one found is changed.
     */
    public void setKeypadButtonEnabled(boolean enabled) {
        View button = findView(CallControlIds.keypadButton());
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Reapplies the CallContext's current screen through its screen manager, then restarts the
     * duration ticker if that screen is 2.
     */
    public void syncCurrentScreen() {
        Logger.verbose("", "syncCurrentScreen");
        int cs = getCallHost().getCurrentScreen();
        getCallHost().getScreenManager().setDisplayState(getCallHost(), cs);
        resumeCountUp();
    }

    public void prepareDialog(int id, Dialog dialog, CommonDialogFragment fragment) {
    }

    /**
     * Maps dialog ids 1 to 9 to builders and returns null for any other id. Ids 6, 7 and 8 build
     * cause dialogs for causes -3, -2 and -1. All but the end-call dialog (4) and the blank dialog
     * (5) clear the keep-screen-on flag of their window when shown.
     */
    public Dialog createDialog(int id, Bundle extras, CommonDialogFragment fragment) {
        Dialog dlg = null;
        switch (id) {
            case 1:
                dlg = createSipErrorDialog(fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 2:
                dlg = createNoticeDialog(fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 3:
                dlg = createRedialDialog(fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 4:
                dlg = createEndCallDialog(fragment);
                break;
            case 5:
                dlg = new BlankDialog(activity);
                break;
            case 6:
                dlg = createCauseDialog(-3, fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 7:
                dlg = createCauseDialog(-2, fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 8:
                dlg = createCauseDialog(-1, fragment);
                clearKeepScreenOnFlag(dlg);
                break;
            case 9:
                dlg = createStatusDialog(fragment);
                clearKeepScreenOnFlag(dlg);
                break;
        }
        return dlg;
    }

    /**
     * Returns the four button panel ids in screen order: calling, incoming, in call, ended;
     * setupInCallButtons skips any id that is 0 or below.
     */
    protected int[] getInCallButtonIds() {
        return new int[] {
                CallControlIds.callingButtons(),
                CallControlIds.ringingButtons(),
                CallControlIds.inCallButtons(),
                CallControlIds.endedButtons()
        };
    }

    protected boolean hasKeyGuard() {
        return keyGuard != null;
    }

    protected boolean hasSensor() {
        return proximitySensor != null;
    }

    /**
     * The strings "-1", "-2" and "-3" are the same values as the causes used by createCauseDialog;
     * a null code gives false because equals is called on the literals.
     */
    private boolean isFailureCode(final String code) {
        if ("-2".equals(code) || "-3".equals(code) || "-1".equals(code)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Accept and reject each disable both buttons before posting, so only one of events 2 and 3
     * reaches the listener until updateScreen re-enables them on screen 1.
     */
    protected void setupViews() {
        Logger.debug("", "setupViews");
        activity.setContentView(CallLayouts.callScreen());
        ImageButton accept = (ImageButton) activity.findViewById(CallControlIds.acceptButton());
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("", "onClick: accept");
                views.acceptButton.setEnabled(false);
                views.rejectButton.setEnabled(false);
                postEvent(2);
            }
        });
        views.acceptButton = accept;
        ImageButton reject = (ImageButton) activity.findViewById(CallControlIds.rejectButton());
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("", "onClick: reject");
                views.acceptButton.setEnabled(false);
                views.rejectButton.setEnabled(false);
                postEvent(3);
            }
        });
        views.rejectButton = reject;
        setupCancelButton();
        setupTerminateButton();
        setupInCallButtons();
    }
    /**
     * Makes the hardware volume keys adjust the ringer stream while the activity is in front.
     */
    public void setRingStream() {
        Logger.debug("", "setAudioStream: STREAM_RING");
        activity.setVolumeControlStream(AudioManager.STREAM_RING);
    }

    /**
     * Makes the volume keys adjust the voice call stream instead of the ringer.
     */
    public void setVoiceCallStream() {
        Logger.debug("", "setAudioStream: STREAM_VOICE_CALL");
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Creates the lock on first use and acquires it under tag "" and level 1 only if it is not
     * already held, so repeated calls do not stack acquisitions.
     */
    public void acquireKeyGuard() {
        Logger.debug("", "startKeyGuard");
        if (hasKeyGuard() == false) {
            keyGuard = WakeLockManager.createInstance(getActivity());
        }
        if (keyGuard.isHeld("", 1) == false) {
            keyGuard.acquire("", 1);
        }
    }
    /**
     * Does nothing when no lock was created or it is not held, so it can be called freely from
     * pause and keyguard callbacks.
     */
    public void releaseKeyGuard() {
        Logger.debug("", "stopKeyGuard");
        if (hasKeyGuard() && keyGuard.isHeld("", 1)) {
            keyGuard.release("", 1);
        }
    }

    /**
     * Events are dropped when no listener was given.
     */
    protected void postEvent(int event) {
        if (listener != null) {
            listener.onEvent(new CallAction(event));
        }
    }

    /**
     * Encodes the toggle state as a second value of 1 for on and 2 for off; a checked speaker
     * button posts CallAction(6, 1).
     */
    protected void postEventWithFlag(int event, boolean on) {
        if (listener != null) {
            listener.onEvent(new CallAction(event, (on) ? 1 : 2));
        }
    }

    /**
     * Volume keys move to the voice call stream and the wake lock is taken as the call begins.
     */
    public void startCall() {
        setVoiceCallStream();
        acquireKeyGuard();
    }

    public Activity getActivity() {
        return activity;
    }

    public CallServiceResolver getCallControl() {
        return callControl;
    }

    public void onModeChanged(boolean active, @NonNull Configuration configuration) {
    }

    public boolean canAccept() {
        return callControl.shouldShowIncomingCall(activity, callHost.getCallRecord());
    }

    public boolean canCallBack() {
        return callControl.shouldSkipCallRecord(activity, callHost.getCallRecord());
    }

    /**
     * Any exception from the dismissal, including the cast when the activity is not a
     * BaseActivity, is swallowed, so dismissing a dialog that is not showing is silent.
     */
    public void dismissDialog(int id) {
        try {
            CommonDialogFragment.dismissByActivity((BaseActivity) activity, id);
        } catch (Exception th) {}
    }

    /**
     * Unlike dismissDialog this does not catch anything, so the activity has to be a BaseActivity.
     */
    public void showDialog(int id) {
        CommonDialogFragment.showFromActivity((BaseActivity) activity, id, null);
    }

    /**
     * Number line: for the failure codes -1, -2 and -3 the record's cached name is shown,
     * otherwise the normalized number. On dual SIM the resolver's caller-name text is prefixed;
     * otherwise "-1" gets 25 dip text and any other number goes through bindStatusLabel. The name
     * line is filled only when the contact query matches a row.
     */
    public void updateCallerInfo(int screen) {
        CallRecord record = callHost.getCallRecord();
        String callerName = callHost.getIntent().getStringExtra("phone.name");
        long callerPhotoId = callHost.getIntent().getLongExtra("phone.id", -1);
        TextView line1 = (TextView)activity.findViewById(CallControlIds.numberText());
        final String mNumber = record.getNumber();
        final String mNumberDisplay = (isFailureCode(mNumber)) ? record.getCachedName() : PhoneNumberFormat.normalizeNumber(mNumber, null);
        if (getCallControl().isDualSim()) {
            line1.setText(getCallControl().getCallerName(getCallHost().getParent(), record.getIncomingCallType()) + mNumberDisplay);
        } else {
            line1.setText(mNumberDisplay);
            if (mNumber.equals("-1")) {
                line1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            } else {
                callControl.bindStatusLabel(line1, mNumber);
            }
        }
        TextView line2 = (TextView)activity.findViewById(CallControlIds.nameText());
        final Cursor cursor = queryContact(mNumber);
        if (cursor != null && cursor.moveToFirst()) {
            // The intent's "phone.name" extra wins over the contact's display name, but only when
            // a contact row was found; either way the shown name is cached on the record.
            if (callerName != null) {
                line2.setText(callerName);
                record.setCachedName(callerName);
            } else {
                int columnIndex = cursor.getColumnIndex(ContactsHelper.DISPLAY_NAME);
                String name = cursor.getString(columnIndex);
                line2.setText(name);
                record.setCachedName(name);
            }
            // The row's contact id and the intent's "phone.id" value go to the resolver; with no
            // matching row both are passed as -1.
            long person_id = cursor.getLong(cursor.getColumnIndex(ContactsHelper.CONTACT_ID));
            callControl.onCallRecordUpdated(record, callerPhotoId, person_id);
        } else {
            line2.setText(null);
            callControl.onCallRecordUpdated(record, -1, -1);
        }
        // The same cursor is handed to updatePhoto before it is closed, so the photo lookup must
        // finish first.
        updatePhoto(screen, cursor, callerPhotoId);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns null without READ_CONTACTS permission; every caller treats null like a query with no
     * matching row. The number is bound twice, once in display format and once as given, and rows
     * are sorted by display name.
     */
    protected Cursor queryContact(String number) {
        Cursor cursor = null;
        if (hasContactsPermission(activity)) {
            cursor = activity.getContentResolver().query(
                    ContactsHelper.PHONES_URI,
                    new String[] {ContactsHelper.CONTACT_ID,
                            ContactsHelper.PHOTO_ID,
                            ContactsHelper.DISPLAY_NAME,
                            ContactsHelper.CUSTOM_RINGTONE},
                    ContactsHelper.NUMBER
                    + "=? OR REPLACE(REPLACE(REPLACE(REPLACE("
                    + ContactsHelper.NUMBER
                    + "", new String[]{
                            PhoneNumberFormat.formatForDisplay(activity, number),
                            number},
                    "display_name COLLATE LOCALIZED ASC");
        }
        return cursor;
    }

    /**
     * Photo id source: when the intent supplied "phone.id" it is looked up as a contact id through
     * getPhotoIdForContact, otherwise the row's PHOTO_ID is used. A photo id of 0, missing photo
     * bytes or no matching row each fall back to the default drawable. With "phone.id" -1 and a
     * row PHOTO_ID of 42, the bytes for photo 42 are loaded.
     */
    protected void updatePhoto(int screen, Cursor cursor, long callerPhotoId) {
        Bitmap hasPhoto = null;
        if (cursor != null && cursor.moveToFirst()) {
            if (callerPhotoId != -1) {
                callerPhotoId = getPhotoIdForContact(callerPhotoId);
            } else {
                int columnIndex = cursor.getColumnIndex(ContactsHelper.PHOTO_ID);
                callerPhotoId = cursor.getLong(columnIndex);
            }
            Logger.info("", "photoid:" + callerPhotoId);
            if (callerPhotoId != 0) {
                byte[] data = loadPhotoBytes(callerPhotoId);
                if (data != null) {
                    hasPhoto = decodeBitmap(data);
                } else {
                    Resources res = activity.getResources();
                    hasPhoto = loadBitmapResource(res, CallDrawables.defaultPhoto());
                }
            } else {
                Resources res = activity.getResources();
                hasPhoto = loadBitmapResource(res, CallDrawables.defaultPhoto());
            }
        } else {
            Resources res = activity.getResources();
            hasPhoto = loadBitmapResource(res, CallDrawables.defaultPhoto());
        }
        setPhoto(hasPhoto);
    }

    /**
     * Overridable so subclasses can change how the default picture is decoded.
     */
    protected Bitmap loadBitmapResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    /**
     * Decodes the whole array; a result of null is passed to setPhoto as it is.
     */
    protected Bitmap decodeBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    protected void setPhoto(Bitmap bitmap) {
        ((ImageView)activity.findViewById(CallControlIds.photoImage())).setImageBitmap(bitmap);
    }

    /**
     * Runs only when SpecTable.isNcomFmc holds for the current setting value. Any earlier timer is
     * stopped first, so at most one is pending; the delay in milliseconds is config value 65585,
     * after which SdtTask posts SdtRunnable to the handler.
     */
    public void startSdtTimer(final int callHandleId) {
        int f = SettingsHelper.getSettingValue(activity);
        if (!(SpecTable.isNcomFmc(f))) {
            return;
        }
        stopSdtTimer(callHandleId);
        Logger.info("", "Start SDT");
        sdtTimer = new Timer();
        sdtTimer.schedule(new SdtTask(CallUi.this, callHandleId), config.getConfigValue(65585));
    }

    /**
     * Cancelling and clearing the field together make a runnable that SdtTask already posted see
     * null and skip its work; noise suppression is then enabled on the handle for that id.
     */
    public void stopSdtTimer(int callHandleId) {
        if (sdtTimer != null) {
            Logger.info("", "");
            CallHandle callHandle = CallUi.this.callHost.getCallHandle(callHandleId);
            sdtTimer.cancel();
            sdtTimer = null;
            callHandle.enableNoiseSuppress();
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Every panel carries its own copy of the buttons, so listeners are bound to each copy
     * separately. Speaker and bluetooth disable themselves and stop being clickable after a tap,
     * until the call side restores them through the setters.
     */
    protected void setupInCallButtons() {
        int buttonRoots[] = getInCallButtonIds();
        for (int i = 0; i < buttonRoots.length; i++) {
            int layoutId = buttonRoots[i];
            if (layoutId > 0) {
                LinearLayout layout = (LinearLayout)activity.findViewById(layoutId);
                if (CallControlIds.keypadButton() > 0) {
                    ImageButton button = (ImageButton)layout.findViewById(CallControlIds.keypadButton());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.debug("", "onClick: keypad");
                            postEvent(5);
                        }
                    });
                }
                if (CallControlIds.speakerButton() > 0) {
                    ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.speakerButton());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.debug("", "onClick: speaker=" + ((ToggleButton)v).isChecked());
                            v.setEnabled(false);
                            setSpeakerClickable(false);
                            postEventWithFlag(6, ((ToggleButton)v).isChecked());
                        }
                    });
                }
                if (CallControlIds.muteButton() > 0) {
                    ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.muteButton());
                    // Checked-change listeners also fire on setChecked from code, so the event is
                    // posted only while the button is enabled, and the button disables itself
                    // after posting; a later setChecked while disabled then posts no new event.
                    // The tapped copy becomes views.muteButton.
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean checked) {
                            Logger.debug("", "onClick: mute=" + checked);
                            views.muteButton = (ToggleButton)v;
                            if (views.muteButton.isEnabled()) {
                                setMuteEnabled(false);
                                postEventWithFlag(7, checked);
                            }
                        }
                    });
                }
                if (CallControlIds.holdButton() > 0) {
                    ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.holdButton());
                    // Same guard as mute: only an enabled button posts event 8, then it disables
                    // itself until setHoldEnabled turns it back on, and the changed copy becomes
                    // views.holdButton.
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean checked) {
                            Logger.debug("", "onClick: hold=" + checked);
                            views.holdButton = (ToggleButton)v;
                            if (views.holdButton.isEnabled()) {
                                setHoldEnabled(false);
                                postEventWithFlag(8, checked);
                            }
                        }
                    });
                }
                if (CallControlIds.bluetoothButton() > 0) {
                    ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.bluetoothButton());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.debug("", "onClick: bluetooth=" + ((ToggleButton)v).isChecked());
                            v.setEnabled(false);
                            setBluetoothClickable(false);
                            postEventWithFlag(9, ((ToggleButton)v).isChecked());
                        }
                    });
                }
            }
        }
    }

    /**
     * After inflate the stub leaves the hierarchy, so the same id is looked up again and must
     * resolve to the inflated view. A tap disables the button before posting 4, so repeated taps
     * post one terminate event.
     */
    protected void setupTerminateButton() {
        ((ViewStub) activity.findViewById(CallControlIds.terminateButton())).inflate();
        View _view = activity.findViewById(CallControlIds.terminateButton());
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("", "onClick: terminate");
                views.terminateButton.setEnabled(false);
                postEvent(4);
            }
        });
        views.terminateButton = _view;
    }

    /**
     * Inflated the same way as the terminate button; a tap disables it and posts event 1 once.
     */
    protected void setupCancelButton() {
        ((ViewStub)activity.findViewById(CallControlIds.cancelButton())).inflate();
        View _view = activity.findViewById(CallControlIds.cancelButton());
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("", "onClick: cancel");
                views.cancelButton.setEnabled(false);
                postEvent(1);
            }
        });
        views.cancelButton = _view;
    }

    /**
     * Shows the duration views when their ids exist, resets the record's duration to 0, draws it,
     * then posts the ticker, which runs at once and then every 1000 ms.
     */
    public void startCountUp() {
        Logger.info("", "startCountUp");
        if (CallControlIds.durationLabel() > 0) {
            ((TextView)activity.findViewById(CallControlIds.durationLabel())).setVisibility(View.VISIBLE);
        }
        if (CallControlIds.durationText() > 0) {
            ((TextView)activity.findViewById(CallControlIds.durationText())).setVisibility(View.VISIBLE);
        }
        CallRecord callRecord = callHost.getCallRecord();
        callRecord.setDuration(0);
        updateCountUpText();
        handler.post(countUpTicker);
    }
    /**
     * Restarts the ticker only on screen 2, the in-call screen.
     */
    protected void resumeCountUp() {
        if (getCallHost().getCurrentScreen() == 2) {
            restartCountUp();
        }
    }

    /**
     * Unlike startCountUp the duration is not reset, so the label continues from the record's
     * current value.
     */
    protected void restartCountUp() {
        Logger.info("", "restartCountUp");
        if (CallControlIds.durationLabel() > 0) {
            ((TextView)activity.findViewById(CallControlIds.durationLabel())).setVisibility(View.VISIBLE);
        }
        if (CallControlIds.durationText() > 0) {
            ((TextView)activity.findViewById(CallControlIds.durationText())).setVisibility(View.VISIBLE);
        }
        handler.post(countUpTicker);
    }
    /**
     * The text comes from the record's getDuration, formatted by
     * CallerNameLookup.formatElapsedTime.
     */
    protected void updateCountUpText() {
        TextView duration = (TextView)activity.findViewById(CallControlIds.durationText());
        duration.setText(CallerNameLookup.formatElapsedTime(activity, callHost.getCallRecord().getDuration()));
    }

    /**
     * Removes every pending post of the ticker, which ends all running chains.
     */
    protected void stopCountUp() {
        Logger.info("", "stopCountUp");
        handler.removeCallbacks(countUpTicker);
    }

    /**
     * The resource id serves as both the item id and its title; ids of 0 or below add nothing.
     */
    protected void addMenuItem(Menu menu, int resId, int drawable) {
        if (resId > 0) {
            menu.add(0, resId, 0, resId).setIcon(drawable);
        }
    }

    /**
     * The item is added hidden; menuItemVisibility has to be called later to show it.
     */
    public boolean createOptionsMenu(Menu menu) {
        addMenuItem(menu, StringIds.menuItemTitle(), CallDrawables.menuItemIcon());
        menuItemVisibility(menu, StringIds.menuItemTitle(), false);
        return true;
    }

    /**
     * screen must be 0 to 3 because it indexes buttonRoots before the switch. All panels are
     * hidden, the chosen case runs, then the chosen panel is shown and brought to front.
     * setCurrentScreen comes last, so during the switch getCurrentScreen still returns the
     * previous screen.
     */
    public void updateScreen(int screen) {
        final CallRecord callRecord = callHost.getCallRecord();
        CallResult callResult = callHost.getCallResult();
        final int[] buttonRoots =
                new int[] {
                    CallControlIds.callingScreen(),
                    CallControlIds.ringingScreen(),
                    CallControlIds.inCallScreen(),
                    CallControlIds.endedScreen()
                };
        // Caller name, number and photo are refreshed for every screen except 2, the in-call
        // screen.
        if (screen != 2) {
            updateCallerInfo(screen);
        }
        FrameLayout parent = (FrameLayout) activity.findViewById(CallControlIds.screenFrame());
        TextView status = (TextView) activity.findViewById(CallControlIds.statusText());
        if (buttonRoots[screen] > 0) {
            for (int i = 0; i < buttonRoots.length; i++) {
                View layout = activity.findViewById(buttonRoots[i]);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }
        }
        switch (screen) {
            case 0:
                Logger.info("", "update SCREEN_SP51 (" + screen + ")");
                status.setText(StringIds.statusCalling());
                callControl.onServiceBound(this.callHost);
                resetCallUi();
                views.cancelButton.setEnabled(true);
                break;
            case 1:
                Logger.info("", "update SCREEN_SP52 (" + screen + ")");
                status.setText(StringIds.statusIncoming());
                callControl.onServiceUnbound(this.callHost);
                resetCallUi();
                views.acceptButton.setEnabled(true);
                views.rejectButton.setEnabled(true);
                break;
            case 2:
                Logger.info("", "update SCREEN_SP53 (" + screen + ")");
                status.setText("");
                // On the in-call screen, R-factor tracking is attached only when
                // SpecTable.isSaxaAcsVoipAlias holds; the configured value 65597 is multiplied by
                // 1000 before being passed, so 5 becomes 5000.
                callControl.onServiceReady(this.callHost);
                if (SpecTable.isSaxaAcsVoipAlias(SettingsHelper.getSettingValue(activity))) {
                    int interval = config.getConfigValue(65597);
                    Logger.info("", "R-factor calc interval=[" + interval + "]");
                    callControl.attachCallHandler(activity, config.getAudioEngine(), handler, interval * 1000);
                }
                if (hasSensor() == false) {
                    onScreenTurnsOff(true);
                }
                // The flag is cleared here and set again after the delay from getTerminateDelay,
                // provided the screen is still 2 by then.
                terminateEnabled = false;
                scheduleTerminateEnable(2, views.terminateButton);
                break;
            case 3:
                Logger.info("", "update SCREEN_SP54 (" + screen + ")");
                // A null description from the resolver falls back to the standard ended text.
                String description = callControl.buildCallDescription(activity, callRecord.isOutgoing(), callResult.getCause(), callResult.getReason());
                if (description == null) {
                    status.setText(StringIds.statusEnded());
                } else {
                    status.setText(description);
                }
                // Because setCurrentScreen has not run yet, this passes the screen the call is
                // leaving, not 3.
                callControl.onServiceStateChanged(this.callHost, this.callHost.getCurrentScreen());
                callControl.onServiceStopped(this.callHost);
                onScreenTurnsOff(false);
                setTouchEnabled(true);
                break;
            default:
                Logger.info("", "update SCREEN_??? (" + screen + ")");
                break;
        }
        if (buttonRoots[screen] > 0) {
            View pan = activity.findViewById(buttonRoots[screen]);
            pan.setVisibility(View.VISIBLE);
            parent.bringChildToFront(pan);
        }
        callHost.setCurrentScreen(screen);
    }

    /**
     * Delegates the reset to the resolver's onActivityCreate; called when screens 0 and 1 are
     * entered.
     */
    protected void resetCallUi() {
        callControl.onActivityCreate(activity);
    }

    private boolean hasContactsPermission(Context context) {
        int mode = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return mode == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * After the delay the flag is set only if the host is still on currentScreen and
     * views.terminateButton is the same view, so a screen change or a replaced button in between
     * leaves it false.
     */
    private void scheduleTerminateEnable(final int currentScreen, final View disableButton) {
        long delayToEnableTerminateButton = getTerminateDelay();
        Logger.debug("", "setDelayedButtonEnabler, delay=[" + delayToEnableTerminateButton + "]");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentScreen == callHost.getCurrentScreen() && disableButton == views.terminateButton) {
                    Logger.info("", "enables terminate button.");
                    terminateEnabled = true;
                }
            }
        }, delayToEnableTerminateButton);
    }

    /**
     * A resource id of 0 or below gives 1000 ms. Otherwise the string resource is passed through
     * SecureSettingsUtils.encrypt and parsed as a long; a parse failure or a value of 0 or less
     * also gives 1000.
     */
    private long getTerminateDelay() {
        int res = StringIds.delayToEnableTerminateButton();
        long defVal = 1000;
        if (res <= 0) {
            return defVal;
        }
        String s = activity.getString(res);
        long ret = -1;
        s = SecureSettingsUtils.encrypt(s);
        try {
            ret = Long.valueOf(s);
        } catch (NumberFormatException e) {
            Logger.warn("", "failed to get defval_delay_to_enable_terminate_button", e);
        }
        return (ret > 0) ? ret : defVal;
    }

    /**
     * These setters ignore calls while the matching field is null; enabled changes the button's
     * state and look, while clickable only controls whether taps are accepted.
     */
    public void setAcceptEnabled(boolean enabled) {
        if (views.acceptButton != null) {
            views.acceptButton.setEnabled(enabled);
        }
    }
    public void setRejectEnabled(boolean enabled) {
        if (views.rejectButton != null) {
            views.rejectButton.setEnabled(enabled);
        }
    }
    public void setTerminateEnabled(boolean enabled) {
        if (views.terminateButton != null) {
            views.terminateButton.setEnabled(enabled);
        }
    }
    public void setCancelEnabled(boolean enabled) {
        if (views.cancelButton != null) {
            views.cancelButton.setEnabled(enabled);
        }
    }
    public void setSpeakerEnabled(boolean enabled) {
        if (views.speakerButton != null) {
            views.speakerButton.setEnabled(enabled);
        }
    }
    public void setSpeakerClickable(boolean enabled) {
        if (views.speakerButton != null) {
            views.speakerButton.setClickable(enabled);
        }
    }
    public void setMuteEnabled(boolean enabled) {
        if (views.muteButton != null) {
            views.muteButton.setEnabled(enabled);
        }
    }
    public void setHoldEnabled(boolean enabled) {
        if (views.holdButton != null) {
            views.holdButton.setEnabled(enabled);
        }
    }
    public void setBluetoothEnabled(boolean enabled) {
        if (views.bluetoothButton != null) {
            views.bluetoothButton.setEnabled(enabled);
        }
    }
    /**
     * Only logs in this class.
     */
    protected void setTouchEnabled(boolean enabled) {
        Logger.info("", "enableTouch: enabled=[" + enabled + "]");
    }

    public void setBluetoothClickable(boolean enabled) {
        if (views.bluetoothButton != null) {
            views.bluetoothButton.setClickable(enabled);
        }
    }
    public void setBluetoothChecked(boolean checked) {
        if (views.bluetoothButton != null) {
            views.bluetoothButton.setChecked(checked);
        }
    }
    public void setSpeakerChecked(boolean checked) {
        if (views.speakerButton != null) {
            views.speakerButton.setChecked(checked);
        }
    }
    public void setHoldChecked(boolean checked) {
        if (views.holdButton != null) {
            views.holdButton.setChecked(checked);
        }
    }
    public boolean isKeypadOpen() {
        return keypad.isDrawerOpen();
    }
    public boolean isCallIdle() {
        return callControl.isCallActivityRunning(activity);
    }

    /**
     * Asks the resolver to clear the lock-screen window settings that bringToFront applies.
     */
    protected void allowTurnOffScreen() {
        Logger.debug("", "allowTurnOffScreen: " + activity.getWindow().getAttributes().flags);
        getCallControl().clearShowOnLockScreen("", activity.getWindow(), activity);
    }

    /**
     * The window is always set to show over the lock screen, but TurnScreenOnActivity2 is started
     * only when DeviceProfile reports an SDK below 29; NEW_TASK is needed because it is started
     * from the parent context.
     */
    protected void bringToFront() {
        Logger.debug("", "toFront");
        getCallControl().showOnLockScreen("", activity.getWindow(), activity, false);
        Intent intent = new Intent(getCallHost().getParent(), TurnScreenOnActivity2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!(DeviceProfile.isSdk29OrLater(callHost.getParent()))) {
            getCallHost().getParent().startActivity(intent);
        }
    }

    /**
     * Applies only on devices where isProximityMethodCall is true, the same devices whose wake
     * lock onCallPaused keeps; unlocking releases it.
     */
    protected void onKeyguardChanged(boolean locked) {
        if (!DeviceProfile.isProximityMethodCall(activity)) {
            return;
        }
        if (locked == false) {
            releaseKeyGuard();
        }
    }

    /**
     * Refills views.holdButton from the in-call panel after it was cleared, for example by
     * updateNotification, so the hold setters work again.
     */
    public void ensureHoldButton() {
        if (views.holdButton == null && CallControlIds.holdButton() > 0) {
            LinearLayout panel = (LinearLayout)activity.findViewById(CallControlIds.inCallButtons());
            ToggleButton button = (ToggleButton)panel.findViewById(CallControlIds.holdButton());
            views.holdButton = button;
        }
    }

    /**
     * Only logs in this class.
     */
    public void onScreenTurnsOff(boolean turnoff) {
        Logger.info("", "screenTurnsOff: turnoff=[" + turnoff + "]");
    }

    /**
     * Starts or stops the CallContext's CPU wake lock.
     */
    public void wakeupCpu(boolean wakeup) {
        Logger.debug("", "wakeupCpu: " + wakeup);
        if (wakeup) {
            callHost.getCpuWakeLock().start();
        } else {
            callHost.getCpuWakeLock().stop();
        }
    }

    /**
     * Only logs in this class.
     */
    public void wakeupScreen(boolean wakeup) {
        Logger.debug("", "wakeupScreen: " + wakeup);
    }

    /**
     * performClick runs the same listener as a tap, so the button is disabled and event 1 is
     * posted.
     */
    public void clickCancelButton() {
        if (views.cancelButton != null) {
            views.cancelButton.performClick();
        }
    }
    /**
     * Runs the terminate listener, which disables the button and posts event 4.
     */
    public void clickTerminateButton() {
        if (views.terminateButton != null) {
            views.terminateButton.performClick();
        }
    }
    /**
     * Uses the matching contact's custom ringtone value when it is non-empty, otherwise the
     * default ringtone URI, passes that string to the handle's sendDtmf and returns its result;
     * the cursor is closed in the finally block on every return path.
     */
    public boolean shouldPlayRingtone(int callHandleId) {
        Uri uri = null;
        CallHandle callHandle = (callHost.getCallHandle(callHandleId));
        String remoteNumber = callHost.getCallRecord().getNumber();
        Cursor cursor = queryContact(remoteNumber);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsHelper.CUSTOM_RINGTONE);
                String value = cursor.getString(columnIndex);
                if (value != null && value.length() != 0) {
                    return callHandle.sendDtmf(value);
                } else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    return callHandle.sendDtmf(uri.toString());
                }
            } else {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                return callHandle.sendDtmf(uri.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A missing item is ignored, so a menu built with a resource id of 0 or below passes through
     * silently.
     */
    protected void menuItemVisibility(Menu menu, int resId, boolean visible) {
        MenuItem item = menu.findItem(resId);
        if (item != null) {
            item.setVisible(visible);
        }
    }
    public void invalidateMenu() {
        activity.invalidateOptionsMenu();
    }

    public void releaseTone() {
        keypad.releaseTone();
    }

    /**
     * With show true, ids 4099, 4100 and 4101 choose an icon and text; any other id returns
     * without touching notifications, and a negative resource also returns. The old notification
     * is cancelled before the new one is posted with a PendingIntent to CallActivity. With show
     * false the notification is cancelled.
     */
    public void updateNotification(int notificationId, boolean show) {
        if (show) {
            int hud;
            int hst;
            switch (notificationId) {
                case 4099:
                    hud = CallDrawables.callingNotificationIcon();
                    hst = StringIds.callingNotificationText();
                    // When SpecTable.isNcomFmc does not hold, an unchecked hold button with
                    // userMuted false is disabled and views.holdButton is cleared, which makes the
                    // hold setters do nothing until ensureHoldButton or setHoldButton restores it.
                    // The break leaves only the switch, so the notification is still posted.
                    if (!SpecTable.isNcomFmc(SettingsHelper.getSettingValue(activity)) && CallControlIds.holdButton() > 0) {
                        LinearLayout layout = (LinearLayout)activity.findViewById(CallControlIds.inCallButtons());
                        ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.holdButton());
                        if (!button.isChecked() && !userMuted) {
                            views.holdButton = null;
                            button.setEnabled(false);
                            break;
                        }
                        // With userMuted true the hold icon is switched to the highlighted
                        // drawable on the handler, after the current work finishes.
                        if (userMuted && CallControlIds.holdIcon() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout _layout = (LinearLayout)activity.findViewById(CallControlIds.inCallButtons());
                                    ImageView _iv = (ImageView)_layout.findViewById(CallControlIds.holdIcon());
                                    _iv.setImageResource(CallDrawables.holdIconHighlighted());
                                }
                            });
                        }
                    }
                    break;
                case 4100:
                    hud = CallDrawables.ringingNotificationIcon();
                    hst = StringIds.ringingNotificationText();
                    break;
                case 4101:
                    hud = CallDrawables.inCallNotificationIcon();
                    hst = StringIds.inCallNotificationText();
                    break;
                default:
                    return;
            }
            if (hud < 0 || hst < 0) {
                return;
            }
            String mContentTitle = activity.getString(StringIds.notificationTitle());
            String mContentText = activity.getString(hst);
            Intent mIntent = new Intent(activity, CallActivity.class);
            PendingIntent mContentIntent = PendingIntent.getActivity(
                    activity, 0, mIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            Notification notification = NotificationFactory.createForegroundNotification(
                    activity,
                    hud,
                    mContentText,
                    mContentTitle,
                    mContentText,
                    mContentIntent);
            getCallHost().cancelNotification(notificationId);
            getCallHost().showNotification(notificationId, notification);
        } else {
            getCallHost().cancelNotification(notificationId);
            // Undoes the 4099 changes when SpecTable.isNcomFmc does not hold: the hold button is
            // re-enabled and its icon reset to the default drawable on the handler.
            if (!(SpecTable.isNcomFmc(SettingsHelper.getSettingValue(activity)))) {
                if (notificationId == 4099) {
                    if (CallControlIds.holdButton() > 0) {
                        LinearLayout layout = (LinearLayout)activity.findViewById(CallControlIds.inCallButtons());
                        ToggleButton button = (ToggleButton)layout.findViewById(CallControlIds.holdButton());
                        if (button.isEnabled() == false) {
                            button.setEnabled(true);
                        }
                        if (CallControlIds.holdIcon() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout _layout = (LinearLayout)activity.findViewById(CallControlIds.inCallButtons());
                                    ImageView _iv = (ImageView)_layout.findViewById(CallControlIds.holdIcon());
                                    _iv.setImageResource(CallDrawables.holdIconDefault());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * These setters replace the held reference without checking for null; a null button turns the
     * matching setters above into no-ops.
     */
    public void setBluetoothButton(ToggleButton button) {
        views.bluetoothButton = button;
    }
    public void setSpeakerButton(ToggleButton button) {
        views.speakerButton = button;
    }
    public void setMuteButton(ToggleButton button) {
        views.muteButton = button;
    }
    public void setHoldButton(ToggleButton button) {
        views.holdButton = button;
    }

    protected CallContext getCallHost() {
        return callHost;
    }

    /**
     * The resolver builds the status dialog from the current call record.
     */
    protected Dialog createStatusDialog(CommonDialogFragment fragment) {
        return callControl.createDialog(activity, callHost.getCallRecord(), fragment);
    }

    /**
     * With the feature enabled the dialog offers redial, otherwise it shows only an unavailable
     * message. Every exit path, redial, negative button or cancel, calls onDialogClosed. The
     * number has '+' removed and '#' encoded, so "+81#12" becomes "81%2312".
     */
    protected Dialog createRedialDialog(CommonDialogFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (callControl.isFeatureEnabled()) {
            builder.setMessage(activity.getString(StringIds.redialMessage()));
            builder.setPositiveButton(activity.getString(StringIds.redialPositive()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String mNumber = callHost.getCallRecord().getNumber();
                    mNumber = mNumber.replace("+", "");
                    mNumber = mNumber.replace("#", "%23");
                    dialNumber(activity, "" + mNumber);
                    callHost.onDialogClosed();
                }
            });
        } else {
            builder.setMessage(activity.getString(StringIds.redialUnavailable()));
        }
        builder.setNegativeButton(activity.getString(StringIds.redialNegative()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callHost.onDialogClosed();
            }
        });
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });
        return builder.create();
    }

    /**
     * Starts ACTION_CALL through AppUtils.startActivitySafely with the number parsed as it stands.
     */
    protected void dialNumber(Activity activity, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        AppUtils.startActivitySafely(activity, intent);
    }

    /**
     * The positive button calls the resolver's onCallServiceCreate; both buttons and cancel report
     * onDialogClosed.
     */
    protected Dialog createEndCallDialog(CommonDialogFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(StringIds.endCallMessage()));
        builder.setPositiveButton(activity.getString(StringIds.endCallPositive()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callControl.onCallServiceCreate(activity);
                callHost.onDialogClosed();
            }
        });
        builder.setNegativeButton(activity.getString(StringIds.endCallNegative()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callHost.onDialogClosed();
            }
        });
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });
        return builder.create();
    }

    /**
     * Single OK button; closing it either way reports onDialogClosed.
     */
    protected Dialog createNoticeDialog(CommonDialogFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(StringIds.noticeMessage()));
        builder.setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callHost.onDialogClosed();
            }
        });
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });
        return builder.create();
    }

    /**
     * A new CallResult gets alt cause config 65554 and the given cause, and the description is
     * requested as for an outgoing call. If the resolver returns null, -2 gives the network text,
     * -3 the not-registered text and any other cause the SIP error text.
     */
    protected Dialog createCauseDialog(final int cause, CommonDialogFragment fragment) {
        CallResult result = new CallResult();
        result.setAltCause(config.getConfigValue(65554));
        result.setCause(cause);
        String message = callControl.buildCallDescription(activity, true, result.getCause(), result.getReason());
        if (message == null) {
            switch (cause) {
                case -2:
                    message = activity.getString(StringIds.causeNetwork());
                    break;
                case -3:
                    message = activity.getString(StringIds.causeNotRegistered());
                    break;
                case -1:
                    message = activity.getString(StringIds.causeSipError());
                    break;
                default:
                    message = activity.getString(StringIds.causeSipError());
                    break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callHost.onDialogClosed();
            }
        });
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });
        return builder.create();
    }

    /**
     * The message joins the result's cause and reason with one space.
     */
    protected Dialog createSipErrorDialog(CommonDialogFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("SIP Error");
        CallResult callResult = callHost.getCallResult();
        builder.setMessage(callResult.getCause() + " " + callResult.getReason());
        builder.setPositiveButton(StringIds.ok(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callHost.onDialogClosed();
            }
        });
        fragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callHost.onDialogClosed();
            }
        });
        return builder.create();
    }

    /**
     * Factory for the keypad, called at the end of the constructor; subclasses can return a Keypad
     * subclass.
     */
    protected Keypad createKeypad() {
        return new Keypad();
    }

    /**
     * Does nothing when the layout has no cause text view.
     */
    public void updateCauseText(CallResult result, CallRecord record) {
        if (CallControlIds.causeText() > 0) {
            ((TextView)activity.findViewById(CallControlIds.causeText())).setText(getCauseText(result, record));
        }
    }

    /**
     * The cast is unchecked, so a wrong target type only fails with ClassCastException where the
     * result is assigned.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int resId) {
        return (T) activity.findViewById(resId);
    }

    /**
     * Branches on computeResult. Result 1 gives the not-registered text only for cause -3,
     * otherwise an empty string. For result 4, outgoing calls map 487 to canceled, -2 to network,
     * -3 to not registered, 486 or 600 to busy, 603 to rejected and 400 or 500 to SIP error; any
     * other cause and every incoming call also give the SIP error text. An outgoing call with
     * result 4 and cause 600 shows the busy text.
     */
    protected String getCauseText(CallResult callResult, CallRecord record) {
        switch (callResult.computeResult(record)) {
            case 1:
                Logger.verbose("", "getCauseLongText: result=[CONNECTED]");
                if (callResult.getCause() == -3) {
                    Logger.verbose("", "getCauseLongText: result=[CONNECTED], cause=[NOT_REG]");
                    return activity.getString(StringIds.causeNotRegistered());
                }
                break;
            case 2:
                Logger.verbose("", "getCauseLongText: result=[MISSED]");
                return activity.getString(StringIds.causeMissed());
            case 3:
                Logger.verbose("", "getCauseLongText: result=[CANCELED]");
                return activity.getString(StringIds.causeCanceled());
            case 4:
                if (record.isOutgoing() && callResult.getCause() == 487) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[CANCELED]");
                    return activity.getString(StringIds.causeCanceled());
                } else if (record.isOutgoing() && callResult.getCause() == -2) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[NETWORK]");
                    return activity.getString(StringIds.causeNetwork());
                } else if (record.isOutgoing() && callResult.getCause() == -3) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[NOT_REG]");
                    return activity.getString(StringIds.causeNotRegistered());
                } else if (record.isOutgoing() && (callResult.getCause() == 486 || callResult.getCause() == 600)) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[BUSY]");
                    return activity.getString(StringIds.causeBusy());
                } else if (record.isOutgoing() && callResult.getCause() == 603) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[REJECT]");
                    return activity.getString(StringIds.causeRejected());
                } else if (record.isOutgoing() && (callResult.getCause() == 400 || callResult.getCause() == 500)) {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[SIP_ERROR]");
                    return activity.getString(StringIds.causeSipError());
                } else {
                    Logger.verbose("", "getCauseLongText: result=[FAILED], dir=["
                            + ((record.isOutgoing()) ? "OUT" : "")
                            + "], cause=["
                            + ErrorNames.describeError(callResult.getCause()) + "]");
                    return activity.getString(StringIds.causeSipError());
                }
            // Result 4 returns from every branch, so it never falls through into this case.
            case 5:
                Logger.verbose("", "getCauseLongText: result=[FAILED], dir=[OUT], cause=[SIP_ERROR]");
                return activity.getString(StringIds.causeSipError());
            // Result 6 reuses the canceled text.
            case 6:
                Logger.verbose("", "getCauseLongText: result=[REJECTED]");
                return activity.getString(StringIds.causeCanceled());
            default:
                break;
        }
        return "";
    }

    /**
     * Returns the PHOTO_ID of the first row whose CONTACT_ID equals the given value, or 0 when
     * there is none, which updatePhoto treats as no photo.
     */
    private long getPhotoIdForContact(long contactId) {
        long photoId = 0;
        Cursor c = activity.getContentResolver().query(
                ContactsHelper.PHONES_URI,
                new String[] {
                    ContactsHelper.PHOTO_ID
                },
                ContactsHelper.CONTACT_ID
                + "="
                + String.valueOf(contactId),
                null, null);
        try {
            if (c.moveToFirst()) {
                photoId = c.getLong(c.getColumnIndex(ContactsHelper.PHOTO_ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return photoId;
    }

    /**
     * The photo id is appended to PHOTO_DATA_URI and the PHOTO column is read. A failing query
     * returns null; an empty cursor makes getBlob throw, which is caught and also leaves null, so
     * updatePhoto shows the default picture.
     */
    private byte[] loadPhotoBytes(long photoId) {
        Uri uri = ContentUris.withAppendedId(ContactsHelper.PHOTO_DATA_URI, photoId);
        Cursor cursor = null;
        byte[] ret = null;
        try {
            cursor = activity.getContentResolver().query(
                        uri,
                        new String[] { ContactsHelper.PHOTO },
                        null, null, null);
        } catch (Exception e) {
            Logger.warn("", "getPhotoDataQuery:Exception = " + e);
            return ret;
        }
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                ret = cursor.getBlob(0);
            } catch (Exception e) {
            }
            finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * When the dialog is shown, FLAG_KEEP_SCREEN_ON is cleared on the dialog's own window; a null
     * dialog is skipped.
     */
    protected void clearKeepScreenOnFlag(Dialog dlg) {
        if (dlg != null) {
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((Dialog)dialog).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }
}
