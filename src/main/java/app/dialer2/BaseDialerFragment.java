/*
 * Drives a phone dial pad: key presses, backspace, paste and incoming dial requests all edit one
 * raw number kept as the number view's tag. After each edit the same refresh runs: show the
 * formatted text, bind the caller label, look up the contact, update the toggle, then let the
 * subclass redraw through updateUi. Subclasses supply the views and URI parsing through the
 * abstract methods. Call buttons park the number, check permissions through activity result
 * launchers, and only then hand it to the host's DialerCallbacks, cellular or VoIP. A tone
 * generator lives from onResume to onPause, a contacts observer from view creation to destruction.
 */
package app.dialer2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;

import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.ImsTypeHolder;

import java.util.List;
import java.util.Map;

import app.agc.CallStateTracker;
import app.agc.ContactsHelper;
import app.agc.Request;

import app.analytics.FaEventLogger;
import app.analytics.VoipUtils;

import app.call.dialog.PermissionRationaleDialog;
import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;

import app.carrier.ActivityHost;

import app.locator.AppConfig;

import bus.SpecTable;

import util.AppUtils;
import util.Logger;
import util.PermissionUtils;

/**
 * Keeps two forms of the number: the raw digits as numberView's tag, which edits, lookups and
 * calls read, and the formatted text from Request.normalizeNumber, which getNumber returns. As the
 * clipboard dialog's listener, copy therefore yields the formatted text, while paste goes through
 * setNumber and is normalized again.
 */
public abstract class BaseDialerFragment extends Fragment implements ImsActions, ClipboardDialogFragment.ClipboardListener, ActivityHost {
    public static final String ACTION_DIAL = AppConfig.apiKey + "ACTION_DIAL";
    /**
     * Each entry is one key: the first char is typed on click, and a second char, present only for
     * '*' and '0', is what a long press adds through onKeyLongPress.
     */
    public static final char[][] DIAL_KEYS = {{'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}, {'*', '+'}, {'0', '+'}, {'#'}};
    private ToneGenerator toneGenerator;
    private CallServiceResolver dialerHelper;
    private ClipboardDialogFragment clipboardDialog;
    private View toggleView;
    private TextView numberView;
    private TextView secondaryView;
    private TextView toggleLabel;
    private String contactName = null;
    // -1 when no contact is matched.
    private long contactId = -1;
    /**
     * Raw number captured in onDestroyView and restored in onViewCreated; onCreate resets it to
     * null, so it only bridges view recreation within one fragment instance.
     */
    private String savedNumber;
    /**
     * Last canHandleNumber result shown by the toggle; it starts false, so the toggle is taken to
     * begin in its off look (background level 0) and updateToggle only acts on a change.
     */
    private boolean toggleState;
    private DialerCallbacks listener;
    /**
     * Posts on the main looper so onChange can touch the views; any contacts change reruns the
     * full refresh from the tag so the shown name and toggle follow edited contacts.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            String number = (String) numberView.getTag();
            numberView.setText(Request.normalizeNumber(number));
            dialerHelper.bindCallerLabel(numberView, number);
            updateContactName(number);
            updateToggle(number);
        }
    };
    /**
     * Guards unregisterContactsObserver, because registration is skipped when the contacts
     * permission is missing.
     */
    private boolean observerRegistered = false;
    /**
     * Numbers held between the button tap and the permission result; startVoipCall and placeCall
     * reset them to empty after use.
     */
    private String pendingVoipNumber = "";
    private String pendingCallNumber = "";
    /**
     * Launchers are registered in field initializers because the Activity Result API requires
     * registration before the fragment is created; launching them later is allowed.
     */
    private final ActivityResultLauncher<String[]> callPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    boolean isGranted = PermissionUtils.allPermissionsGranted(result);
                    Logger.info("BaseDialerFragment", "callPermissionCheckLauncher isGranted: " + isGranted);
                    // Before acting on the result, the call state tracker is refreshed and given
                    // the current setting, and a broadcast announces the permission change; the
                    // parked number is then placed or a rationale dialog shown.
                    CallStateTracker.getInstance().refresh();
                    CallStateTracker.getInstance().setSettingEnabled(VoipUtils.isSettingEnabled(getActivity()));
                    PermissionUtils.sendPermissionChangedBroadcast(getActivity());
                    handleCallPermission(isGranted);
                }
            }
    );

    private final ActivityResultLauncher<String> micPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    Logger.info("BaseDialerFragment", "micPermissionCheckLauncher onActivityResult isGranted: " + isGranted);
                    onMicPermissionResult(isGranted);
                }
            }
    );

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The clipboard dialog's listener is not kept across recreation, so every
        // ClipboardDialogFragment attaching to the child manager is pointed back at this fragment,
        // whether newly shown or restored by the system.
        getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
                Logger.debug("BaseDialerFragment", "onAttachFragment: " + fragment);
                if (fragment != null && fragment instanceof ClipboardDialogFragment) {
                    ((ClipboardDialogFragment) fragment).setListener(BaseDialerFragment.this);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("BaseDialerFragment", "onCreate");

        // Helper used for normalizing, length limits, caller labels, display lookups and the
        // cellular/VoIP decision, fetched from slot 2 of the application's service objects.
        dialerHelper = (CallServiceResolver) SpitzApplication.getServiceObject(2);

        // A dialog already registered under the "clipboard" tag is reused rather than duplicated;
        // otherwise a new one is made, and either gets its listener when it attaches.
        Fragment frag = getParentFragmentManager().findFragmentByTag("clipboard");
        if (frag != null && frag instanceof ClipboardDialogFragment) {
            clipboardDialog = (ClipboardDialogFragment) frag;
        } else {
            clipboardDialog = new ClipboardDialogFragment();
        }

        savedNumber = null;
    }

    @Override
    public void onDestroyView() {
        Logger.debug("BaseDialerFragment", "onDestroyView");
        // Saved before the view goes away so onViewCreated can put the digits back.
        savedNumber = getCurrentNumber();
        unregisterContactsObserver(contactsObserver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("BaseDialerFragment", "onDetach");
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("BaseDialerFragment", "onPause");
        // Released on each pause so the audio resource is not held in the background; playTone
        // treats null as silence until onResume builds a new one.
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("BaseDialerFragment", "onResume");
        try {
            // Volume 80 on the 0 to 100 scale; if creation throws, the field stays null and key
            // presses are silent.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (Exception e) {
            Logger.warn("BaseDialerFragment", "ToneGenerator create failed...",e);
        }

        Intent activityIntent = getActivity().getIntent();
        Uri data = activityIntent.getData();
        Logger.info("BaseDialerFragment" , "onResume: intent data=[" + data + "]");
        Logger.info("BaseDialerFragment" , "onResume: intent [" + activityIntent + "]");

        // A dial request may be parked as an Intent in service slot 5; a non-null one first clears
        // the matched contact id so that, if its extras are not used, the URI branch below still
        // runs.
        Intent intent = (Intent) SpitzApplication.getServiceObject(5);
        if (intent != null) {
            contactId = -1;
        }
        // Extras path: number, name, label and phone id come from the parked intent, and the slot
        // is cleared so the request is used once. With both name N and label L present the
        // secondary line reads "N   L" and no lookup runs, so contactName and contactId keep the
        // intent's values.
        if (intent != null && !SpecTable.isDocomoPbx(VoipUtils.getIntSetting(getActivity()))) {
            Logger.info("BaseDialerFragment", "INTENT_ACTION_DIAL");
            String n = intent.getStringExtra("EXTRA_NUMBER");
            contactName = intent.getStringExtra("EXTRA_NAME");
            String label = intent.getStringExtra("EXTRA_LABEL");
            contactId = intent.getLongExtra("EXTRA_PHONEID", -1);
            n = dialerHelper.normalizeNumber(n);
            numberView.setTag(n);
            numberView.setText(Request.normalizeNumber(n));
            dialerHelper.bindCallerLabel(numberView, n);
            if (contactName != null && label != null) {
                secondaryView.setText(contactName + "   " + label);
            } else {
                updateContactName(n);
            }
            updateToggle(n);
            SpitzApplication.setServiceObject(5, null);
        } else if (contactId == -1) {
            if (intent != null) {
                data = intent.getData();
                Logger.info("BaseDialerFragment" , "onResume: uri [" + data + "]");
                SpitzApplication.setServiceObject(5, null);
            }

            // The subclass pulls the digits out of the URI string, and the activity intent's data
            // is then cleared so the same URI is not applied again on the next resume.
            if (data != null) {
                Logger.info("BaseDialerFragment", "onResume: set dial=[" + data + "]");
                String extractedNumber = extractNumber(data.toString());
                String n = dialerHelper.normalizeNumber(extractedNumber);
                numberView.setTag(n);
                activityIntent.setData(null);
            }

            // The refresh runs even when no URI arrived, redrawing whatever number is already in
            // the tag.
            String number = (String) numberView.getTag();
            numberView.setText(Request.normalizeNumber(number));
            dialerHelper.bindCallerLabel(numberView, number);
            updateContactName(number);
            updateToggle(number);
        }

        updateUi();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        toggleView = getToggleView();
        numberView = getNumberView();
        if (numberView != null) {
            // Long press opens the copy/paste dialog; returning false leaves the long click
            // unconsumed.
            numberView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clipboardDialog.show(getChildFragmentManager(), "clipboard");
                    return false;
                }
            });
        }
        secondaryView = getSecondaryTextView();
        toggleLabel = getToggleLabel();
        // getVoipButton's click goes to onCallClick, the cellular path, and is logged as mobile
        // mode; getVoipButtonView below starts the VoIP path.
        View button = getVoipButton();
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    onCallClick();
                    FaEventLogger.logOutgoingStartFor(getContext(), "outgo_mobile_mode");
                }
            });
        }

        View voipButton = getVoipButtonView();
        if (voipButton != null) {
            voipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    onVoipClick();
                    FaEventLogger.logOutgoingStartFor(getContext(), "outgo_voip");
                }
            });
        }

        View backspaceView = getBackspaceView();
        if (backspaceView != null) {
            backspaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    onBackspace();
                }
            });
            backspaceView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onClearLongClick();
                }
            });
        }
        View addView = getAddContactView();
        if (addView != null) {
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the raw tag, not the formatted text, to the insert-or-edit contact
                    // screen; nothing happens while the number is empty.
                    String number = (String) numberView.getTag();
                    if (!TextUtils.isEmpty(number)) {
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsHelper.CONTACT_TYPE);
                        intent.putExtra(ContactsHelper.PHONE_EXTRA_KEY, number);
                        AppUtils.startActivitySafely(getContext(), intent);
                    }
                }
            });
        }

        // Only keys the subclass returns a view for are bound.
        for (char[] keyConfig : DIAL_KEYS) {
            View keyView = getKeyView(keyConfig[0]);
            if (keyView != null) {
                bindKey(keyView, keyConfig);
            }
        }
        // Registered here and unregistered in onDestroyView so the observer lives exactly as long
        // as the views it updates.
        registerContactsObserver(contactsObserver);

        // Restores digits from an earlier view of this same instance; setNumber2 normalizes them
        // again.
        if (!TextUtils.isEmpty(savedNumber)) {
            setNumber2(savedNumber);
        }
        Logger.debug("BaseDialerFragment", "onViewCreated");
    }

    /**
     * With permissions already granted the call goes out at once; otherwise the launcher callback
     * finishes the flow. The rationale check only logs, so the system prompt is requested either
     * way.
     */
    protected void checkCallPermission() {
        Logger.debug("BaseDialerFragment", "checkPermissionCallPhoneGranted: start");
        String[] perms = ActivityHost.CALL_PERMISSIONS;
        if (PermissionUtils.arePermissionsGranted(getActivity(), perms)) {
            placeCall();
        } else {
            if (PermissionUtils.shouldShowPermissionRationale(getActivity(), perms)) {
                Logger.info("BaseDialerFragment", "shouldShowRequestPermissionRationale");
            }
            callPermissionLauncher.launch(perms);
        }
    }

    protected void checkMicPermission() {
        Logger.debug("BaseDialerFragment", "checkPermissionMicrophoneGranted: start");
        String[] perms = ActivityHost.MICROPHONE_PERMISSIONS;
        if (PermissionUtils.arePermissionsGranted(getActivity(), perms)) {
            startVoipCall();
        } else {
            if (PermissionUtils.shouldShowPermissionRationale(getActivity(), perms)) {
                Logger.info("BaseDialerFragment", "shouldShowRequestPermissionRationale");
            }
            // RequestPermission takes a single permission, so only the first microphone permission
            // is requested.
            micPermissionLauncher.launch(perms[0]);
        }
    }

    protected abstract TextView getNumberView();

    protected abstract View getToggleView();

    protected abstract TextView getSecondaryTextView();

    protected abstract TextView getToggleLabel();

    protected abstract View getVoipButton();

    protected abstract View getVoipButtonView();

    protected abstract View getAddContactView();

    protected abstract View getKeyView(char key);

    protected abstract View getBackspaceView();

    public abstract void updateUi();

    protected abstract String extractNumber(String number);

    /**
     * Gates both the contacts observer and the contact name lookup; without it the secondary line
     * is left empty.
     */
    protected boolean hasContactsPermission() {
        Logger.debug("BaseDialerFragment", "hasPermissionReadContacts: start");
        String[] perms = ActivityHost.CONTACTS_PERMISSIONS;
        if (!PermissionUtils.arePermissionsGranted(getActivity(), perms)) {
            Logger.debug("BaseDialerFragment", "hasPermissionReadContacts: " + perms[0] + "," + perms[1] + "," + perms[2] + " is denied.");
            return false;
        }
        return true;
    }

    public void setListener(DialerCallbacks listener) {
        this.listener = listener;
    }

    protected void notifyCallRequested(String dial) {
        if (listener != null) {
            listener.placeCall(dial);
        }
    }

    /**
     * Replaces the whole number (paste, restore, host): the helper normalizes it first, then the
     * standard refresh and updateUi run.
     */
    protected void setNumber2(String number) {
        String n = dialerHelper.normalizeNumber(number);
        numberView.setTag(n);
        numberView.setText(Request.normalizeNumber(n));
        dialerHelper.bindCallerLabel(numberView, n);
        updateContactName(n);
        updateToggle(n);
        updateUi();
    }

    /**
     * Raw digits from the tag, null after clearNumber or before any input, unlike getNumber which
     * returns the formatted text.
     */
    protected String getCurrentNumber() {
        return (String) numberView.getTag();
    }

    protected void notifyCellularCall(String number) {
        if (listener != null) {
            listener.placeCellularCall(number);
        }
    }

    /**
     * Sends the name and id from the last lookup or intent with the number so the host can label
     * the call; the id is -1 when nothing matched.
     */
    protected void notifyVoipCall(String number) {
        if (listener != null) {
            listener.placeVoipCall(number, contactName, contactId);
        }
    }

    private void requestCall(String number) {
        pendingCallNumber = number;
        checkCallPermission();
    }

    private void requestVoipCall(String number) {
        pendingVoipNumber = number;
        checkMicPermission();
    }

    private void handleCallPermission(boolean isGranted) {
        if (isGranted) {
            placeCall();
        } else {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newInstance("CellularPermission", ImsTypeHolder.StringIds.cellularPermissionMessage());
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, null);
            ft.commitAllowingStateLoss();
        }
    }

    private void placeCall() {
        // Escape characters that are reserved in the dial URI.
        String number = pendingCallNumber.replace("+", "%2B");
        number = number.replace("#", "%23");
        // Example: "+81#1" reaches the listener as "%2B81%231"; the parked number is then emptied.
        notifyCallRequested(number);
        pendingCallNumber = "";
    }

    private void startVoipCall() {
        // Numbers the resolver handles itself (free-call numbers) go out as a cellular call even
        // though VoIP was chosen.
        if (dialerHelper.canHandleNumber(getActivity(), pendingVoipNumber)) {
            notifyCellularCall(pendingVoipNumber);
        } else {
            notifyVoipCall(pendingVoipNumber);
        }
        // Reset after either path so a later permission result starts from an empty number.
        pendingVoipNumber = "";
    }

    private void onMicPermissionResult(boolean isGranted) {
        if (isGranted) {
            startVoipCall();
        } else {
            PermissionRationaleDialog dialog = PermissionRationaleDialog.newInstance("MicrophonePermission", ImsTypeHolder.StringIds.microphonePermissionMessage());
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, null);
            // commitAllowingStateLoss avoids an exception when the permission result arrives after
            // the fragment's state was saved.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Formatted display text, which the clipboard dialog copies.
     */
    @Override
    public String getNumber() {
        return numberView.getText().toString();
    }

    @Override
    public void setNumber(String number) {
        setNumber2(number);
    }

    /**
     * Flips only when canHandleNumber disagrees with the stored state, so repeated equal answers
     * leave the views alone. Example: state false and the helper answers true, so the label gets
     * the on text, the background level 1, and the state becomes true.
     */
    protected void updateToggle(String number) {
        if (toggleState != dialerHelper.canHandleNumber(getActivity(), number)) {
            if (toggleState) {
                toggleLabel.setText(getString(ImsTypeHolder.StringIds.toggleOffLabel()));
                toggleView.getBackground().setLevel(0);
            } else {
                toggleLabel.setText(getString(ImsTypeHolder.StringIds.toggleOnLabel()));
                toggleView.getBackground().setLevel(1);
            }
            toggleState = !toggleState;
        }
    }

    private void registerContactsObserver(ContentObserver observer) {
        if (hasContactsPermission()) {
            observerRegistered = true;
            // Descendant notifications are on, so changes under any child URI of the contacts URI
            // also trigger onChange.
            getContentResolver2().registerContentObserver(ContactsHelper.CONTACTS_URI, true, observer);
        }
    }

    protected CallServiceResolver getDialerHelper() {
        return dialerHelper;
    }

    protected String getContactNameValue() {
        return contactName;
    }

    protected long getContactId() {
        return contactId;
    }

    protected ContentResolver getContentResolver2() {
        return getActivity().getContentResolver();
    }

    /**
     * Without a listener calls count as allowed, whereas isVoipEnabled treats VoIP as disabled.
     */
    protected boolean isCallEnabled() {
        if (listener != null) {
            return listener.canCall();
        } else {
            return true;
        }
    }

    /**
     * The key's char array becomes its tag so the shared handlers can tell keys apart; long press
     * is wired only for keys with a second char.
     */
    protected void bindKey(View view, char[] keyConfig) {
        view.setTag(keyConfig);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                char keyChar = ((char[]) v.getTag())[0];
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                appendDigit(keyChar);
            }
        });
        if (keyConfig.length > 1) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onKeyLongPress(v);
                    // Returning true consumes the long press, so no click follows and the first
                    // char is not typed as well.
                    return true;
                }
            });
        }
    }

    /**
     * Appends to the raw tag. At or over the helper's maximum for the current number the digit is
     * refused with an error tone; a null number skips the check. Example: with a maximum of 3 and
     * "123", pressing 4 only beeps.
     */
    protected void appendDigit(char c) {
        String number = (String) numberView.getTag();
        if (number != null && number.length() >= dialerHelper.getMaxLength(number)) {
            playTone(ToneGenerator.TONE_SUP_ERROR);
        } else {
            toneCodeFor(c);
            String updated = TextUtils.isEmpty(number) ? String.valueOf(c) : number + String.valueOf(c);
            numberView.setTag(updated);
            numberView.setText(Request.normalizeNumber(updated));
            dialerHelper.bindCallerLabel(numberView, updated);
            updateContactName(updated);
            updateToggle(updated);
            updateUi();
        }
    }

    /**
     * Like appendDigit but adds in front; the '*' long press uses it to put '+' first, so "8112"
     * becomes "+8112". The same length limit applies.
     */
    private void prependDigit(char c) {
        String number = (String) numberView.getTag();
        if (number != null && number.length() >= dialerHelper.getMaxLength(number)) {
            playTone(ToneGenerator.TONE_SUP_ERROR);
        } else {
            toneCodeFor(c);
            String updated = TextUtils.isEmpty(number) ? String.valueOf(c) : String.valueOf(c) + number;
            numberView.setTag(updated);
            numberView.setText(Request.normalizeNumber(updated));
            dialerHelper.bindCallerLabel(numberView, updated);
            updateContactName(updated);
            updateToggle(updated);
            updateUi();
        }
    }

    /**
     * Maps the typed char to a DTMF tone and plays it; '+' uses tone A, '#' the pound tone, and
     * any other char the error tone.
     */
    private void toneCodeFor(char keyChar) {
        int tone;
        switch (keyChar) {
            case '0': tone = ToneGenerator.TONE_DTMF_0; break;
            case '1': tone = ToneGenerator.TONE_DTMF_1; break;
            case '2': tone = ToneGenerator.TONE_DTMF_2; break;
            case '3': tone = ToneGenerator.TONE_DTMF_3; break;
            case '4': tone = ToneGenerator.TONE_DTMF_4; break;
            case '5': tone = ToneGenerator.TONE_DTMF_5; break;
            case '6': tone = ToneGenerator.TONE_DTMF_6; break;
            case '7': tone = ToneGenerator.TONE_DTMF_7; break;
            case '8': tone = ToneGenerator.TONE_DTMF_8; break;
            case '9': tone = ToneGenerator.TONE_DTMF_9; break;
            case '*': tone = ToneGenerator.TONE_DTMF_S; break;
            case '+': tone = ToneGenerator.TONE_DTMF_A; break;
            case '#': tone = ToneGenerator.TONE_DTMF_P; break;
            default: tone = ToneGenerator.TONE_SUP_ERROR; break;
        }
        playTone(tone);
    }

    /**
     * Plays only when the dialing-tone setting (sound effects on devices without telephony) is on
     * and the ringer is in normal mode; a missing setting counts as off. Each tone lasts 150 ms.
     */
    private void playTone(int toneIndex) {
        ToneGenerator toneGen = toneGenerator;
        if (toneGen == null) {
            Logger.verbose("BaseDialerFragment", "ToneGenerator = null");
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        int settingsValue = 0;
        try {
            String settingsName = (hasTelephony ? "Settings.System.DTMF_TONE_WHEN_DIALING" : "Settings.System.SOUND_EFFECTS_ENABLED");
            Logger.verbose("BaseDialerFragment", "FEATURE_TELEPHONY == " + hasTelephony + " : " + settingsName);
            if (hasTelephony) {
                settingsValue = Settings.System.getInt(getContentResolver2(), Settings.System.DTMF_TONE_WHEN_DIALING);
            } else {
                settingsValue = Settings.System.getInt(getContentResolver2(), Settings.System.SOUND_EFFECTS_ENABLED);
            }
        } catch (Settings.SettingNotFoundException snfe) {
            Logger.error("BaseDialerFragment", "SettingNotFoundException=[" + snfe.getMessage() + "]");
        }
        if (settingsValue == 0) {
            Logger.verbose("BaseDialerFragment", "Settings.System.DTMF_TONE_WHEN_DIALING or SOUND_EFFECTS_ENABLED=[false]");
            return;
        }
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            Logger.verbose("BaseDialerFragment", "ringerMode=[" + ringerMode + "]");
            return;
        }
        boolean result = toneGen.startTone(toneIndex, 150);
        Logger.verbose("BaseDialerFragment", "ToneGenerator.invoke=[" + result + "]");
    }

    /**
     * Clears the tag and both text views directly, then passes null to updateToggle and so to the
     * helper's canHandleNumber.
     */
    public void clearNumber() {
        numberView.setTag(null);
        numberView.setText(null);
        secondaryView.setText(null);
        updateToggle(null);
        updateUi();
    }

    /**
     * Empty or null numbers do nothing; otherwise the number enters the permission-checked
     * cellular path.
     */
    protected void onCallClick() {
        String number = (String) numberView.getTag();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        requestCall(number);
    }

    protected void onVoipClick() {
        String number = getCurrentNumber();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        requestVoipCall(number);
    }

    /**
     * Drops the last raw char, so "0312" becomes "031", and reruns the refresh; on an empty number
     * only updateUi runs.
     */
    protected void onBackspace() {
        String number = (String) numberView.getTag();
        if (!TextUtils.isEmpty(number)) {
            number = number.substring(0, number.length() - 1);
            numberView.setTag(number);
            numberView.setText(Request.normalizeNumber(number));
            dialerHelper.bindCallerLabel(numberView, number);
            updateContactName(number);
            updateToggle(number);
        }
        updateUi();
    }

    /**
     * Returns true even when nothing was cleared, so the long press is always consumed and no
     * backspace click follows.
     */
    protected boolean onClearLongClick() {
        String number = (String) numberView.getTag();
        if (!TextUtils.isEmpty(number)) {
            clearNumber();
        }
        return true;
    }

    /**
     * The key's tag must hold at least two chars. Long press on '0' appends the second char and on
     * '*' prepends it; any other key reaches the last branch, which only logs.
     */
    protected void onKeyLongPress(View keyView) {
        char primary = ((char[]) keyView.getTag())[0];
        char secondary = ((char[]) keyView.getTag())[1];

        if (primary == '0') {
            Logger.debug("BaseDialerFragment", "onLongPressDialKeyClick c0=[" + String.valueOf(primary) + "], c1=[" + String.valueOf(secondary) + "]");
            appendDigit(secondary);
        } else if (primary == '*') {
            Logger.debug("BaseDialerFragment", "onLongPressDialKeyClick c0=[" + String.valueOf(primary) + "], c1=[" + String.valueOf(secondary) + "]");
            prependDigit(secondary);
        } else {
            Logger.debug("BaseDialerFragment", "onLongPressDialKeyClick nothing c0=[" + String.valueOf(primary) + "], c1=[" + String.valueOf(secondary) + "]");
        }
    }

    protected boolean isVoipEnabled() {
        if (listener != null) {
            return listener.canVoip();
        }
        return false;
    }

    /**
     * Runs only while the secondary line is visible; when hidden, contactName and contactId keep
     * earlier values. No permission or an empty number resets them to null and -1. Otherwise the
     * helper's display string is shown, and when it is non-null a matching contact supplies the
     * name and id later passed on VoIP calls without replacing the shown text.
     */
    private void updateContactName(String phoneNumber) {
        if (secondaryView.getVisibility() != View.VISIBLE) {
            return;
        }

        String newContactName = null;
        long newContactId = -1;
        if (!hasContactsPermission()) {
            secondaryView.setText(null);
        } else if (phoneNumber == null || phoneNumber.length() == 0) {
            secondaryView.setText(null);
        } else {
            newContactName = dialerHelper.getDisplayNumber(getActivity(), phoneNumber);
            secondaryView.setText(newContactName);
            if (newContactName != null) {
                List<Object> contactParams = ContactsHelper.findContact(getActivity(), phoneNumber);
                if (!contactParams.isEmpty()) {
                    newContactName = (String) contactParams.get(0);
                    newContactId = (Long) contactParams.get(1);
                }
            }
        }

        // The new name and id from this lookup are adopted whether or not the shown text changed.
        contactName = newContactName;
        contactId = newContactId;
    }

    private void unregisterContactsObserver(ContentObserver observer) {
        if (observerRegistered) {
            getContentResolver2().unregisterContentObserver(observer);
            observerRegistered = false;
        }
    }

    /**
     * Implemented by the host to gate and place calls; placeCall receives numbers with '+' and '#'
     * percent-escaped, while placeCellularCall and placeVoipCall get the raw number.
     */
    public interface DialerCallbacks {
        boolean canCall();

        boolean canVoip();

        void placeCall(String number);

        void placeCellularCall(String number);

        void placeVoipCall(String number, String displayName, long contactId);
    }
}
