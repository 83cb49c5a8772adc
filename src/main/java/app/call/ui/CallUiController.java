/*
 * Drives the call screen from numbered screen codes. updateScreen stores the screen being left and
 * the new one in the call host, resets every view to a baseline, then per code inflates one
 * sub-layout into the frame and enables or disables the in-call toggles. setupViews must run
 * first: it sets the content view, and setupInCallButtons inflates the control panel, binds its
 * buttons to this object as listener and hands the panel to a one-page pager. Clicks and check
 * changes become numbered events through postEvent and postEventWithFlag. The class also plays and
 * stops local tones through the audio engine and resizes the image area when multi-window mode
 * changes.
 */
package app.call.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.ImsTypeHolder.CallControlIds;
import com.altaria.android.ims.call.ImsTypeHolder.CallDrawables;
import com.altaria.android.ims.call.ImsTypeHolder.CallLayouts;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.garrebex.voip.android.sdk050voip.R;

import app.agc.NavigationPagerAdapter;
import app.call.state.CallContext;
import app.call.state.CallUi;
import app.call.state.CallPermissions;
import app.call.state.CallResult;
import app.zaldavan.CallHandle;
import app.prefs.OutgoingCallUtils;
import util.Logger;
import util.AppUtils;

import call.ui.DetourCallUi;

/**
 * UI controller of the call screen.
 * Switches the layout of the screen according to the call state.
 */
public class CallUiController extends DetourCallUi implements CallPermissions,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The last screen.
     */
    private int mPrevScreen = -1;

    /**
     * The keypad button.
     */
    private ImageButton mKeypad;

    /**
     * The speaker button.
     */
    private ToggleButton mSpeaker;

    /**
     * The mute button.
     */
    private ToggleButton mMute;

    /**
     * The hold button.
     */
    private ToggleButton mHold;

    /**
     * The blue tooth button.
     */
    private ToggleButton mBlueTooth;

    /**
     * Control panel inflated in setupInCallButtons with no parent; ButtonPagerAdapter adds it to
     * the pager as its only page.
     */
    private ViewGroup mControl;

    /**
     * Create main controller.
     *
     * @param activity host as 'Activity'.
     * @param host     host as 'CallHost'.
     * @param listener client listener.
     */
    public CallUiController(Activity activity, CallContext host, CallUi.CallListener listener) {
        super(activity, host, listener);
    }

    /**
     * Updates the call screen for the given state.
     */
    @Override
    public void updateScreen(int screen) {
        Logger.info("CallActivity#CallUi", "update SCREEN (" + screen + ")");

        TextView text;
        ImageView image;

        // The host's current screen is read before the new one is stored, so mPrevScreen holds the
        // screen being left (-1 before the first update); the check below and the screen-3 branch
        // depend on it.
        mPrevScreen = callHost.getCurrentScreen();
        callHost.setCurrentScreen(screen);

        // Title and icon are looked up once here and reused by every branch of the switch.
        text = findView(CallControlIds.getTitleViewId());
        image = findView(CallControlIds.getIconViewId());

        // Every update starts from the same baseline (control layout, icon and title shown; panel,
        // action panel and progress hidden), so each branch only turns on what its screen needs.
        resetControlVisibility();

        // Leaving screen 1 calls onNetworkReady before the new screen is drawn, whatever the new
        // screen is.
        if (1 == mPrevScreen) {
            onNetworkReady();
        }

        switch (screen) {
            case 7:
                updateCallerInfo(screen);

                //Set to calling screen.
                text.setText(StringIds.getCallingTextId());
                image.setImageResource(CallDrawables.getCallingIconId());

                // On screen 7 every in-call toggle is disabled, yet the panel is still made
                // visible below, so the buttons show but cannot be pressed.
                mKeypad.setEnabled(false);
                mSpeaker.setEnabled(false);
                mMute.setEnabled(false);
                mHold.setEnabled(false);
                mBlueTooth.setEnabled(false);
                setCancelEnabled(true);
                showOutgoingLayout();
                findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                break;

            case 0:
                updateCallerInfo(screen);
                //Set to calling screen.
                text.setText(StringIds.getCallingTextId());
                image.setImageResource(CallDrawables.getCallingIconId());

                // Screen 0 enables keypad and mute but keeps hold off; the speaker and Bluetooth
                // enabled states are set inside updateToggleStates.
                mKeypad.setEnabled(true);
                mMute.setEnabled(true);
                mHold.setEnabled(false);
                updateToggleStates();
                setCancelEnabled(true);
                showOutgoingLayout();

                findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                break;

            case 1:
                updateCallerInfo(screen);
                //Set to incoming screen.
                text.setText(StringIds.getIncomingTextId());
                image.setImageResource(CallDrawables.getIncomingIconId());

                setAcceptEnabled(true);
                setRejectEnabled(true);
                showIncomingLayout();
                break;

            case 2:
                updateCallerInfo(screen);
                //Set to connected screen.
                text.setText("");
                image.setImageResource(CallDrawables.getConnectedIconId());

                // Without a sensor, touch input is enabled right away.
                if (!hasSensor()) { setTouchEnabled(true); }

                //Enable each button when connected
                mKeypad.setEnabled(true);
                mMute.setEnabled(true);
                // Hold is enabled only on screen 2.
                mHold.setEnabled(true);
                updateToggleStates();
                setTerminateEnabled(true);
                showConnectedLayout();
                findView(R.id.sp50_control).setVisibility(View.VISIBLE);

                // The title shown by resetControlVisibility is hidden again and the action panel
                // revealed, so this screen keeps the icon but no title.
                findView(CallControlIds.getTitleViewId()).setVisibility(View.GONE);
                findView(CallControlIds.getActionPanelId()).setVisibility(View.VISIBLE);
                break;

            case 3:
                // The record's direction and the result's cause and reason feed the description; a
                // null description falls back to the unavailable string.
                CallLog2.CallRecord crec = getCallHost().getCallRecord();
                CallResult cres = getCallHost().getCallResult();
                updateCallerInfo(screen);
                //Screen when disconnected.
                String textStr = callControl.buildCallDescription(activity,
                        crec.isOutgoing(), cres.getCause(), cres.getReason());

                if (textStr == null) {
                    text.setText(StringIds.getUnavailableTextId());
                } else {
                    text.setText(textStr);
                }

                // Mute and hold are unchecked before they are disabled, so if mute or hold is
                // still checked and enabled, onCheckedChanged posts its event with false before
                // the toggle turns off.
                setTouchEnabled(false);
                onScreenTurnsOff(true);
                mKeypad.setEnabled(false);
                mSpeaker.setEnabled(false);
                mMute.setChecked(false);
                mMute.setEnabled(false);
                mHold.setChecked(false);
                mHold.setEnabled(false);
                mBlueTooth.setEnabled(false);

                // Panel visibility depends on the screen left: from 1 it stays hidden as reset;
                // from 0, 2 or 7 it is shown; any other value, such as -1 when the first update is
                // already screen 3, first inflates the connected layout and then shows the panel.
                switch (mPrevScreen) {
                    case 0:
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        break;

                    case 2:
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;

                    case 7:
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;

                    default:
                        showConnectedLayout();
                        findView(R.id.sp50_control).setVisibility(View.VISIBLE);
                        break;
                }

                // Only the icon is hidden; the title keeps the disconnect description.
                findView(CallControlIds.getIconViewId()).setVisibility(View.GONE);

                break;

            default:
                break;
        }

        // Runs for every code, including unknown ones that skip the switch.
        updateNetworkMonitor(screen);
        addLayoutListener();
    }

    @Override
    protected void onActivityCreated(Activity activity, String action) {
        super.onActivityCreated(activity, action);
        // The app is marked to place calls itself only when battery optimizations are ignored;
        // otherwise it just logs.
        if (AppUtils.isIgnoringBatteryOptimizations2(activity)) {
            OutgoingCallUtils.setActionCallByApp(activity, true);
        } else {
            Logger.debug("CallActivity#CallUi", "IgnoringBatteryOptimizations is denied");
        }
    }

    @Override
    protected void onMultiWindowChanged(boolean isInMultiWindowMode) {
        Logger.debug("CallActivity#CallUi", "adjustLayoutOnMultiWindowModeChange");

        View contentLayout = findView(android.R.id.content);
        View imageLayout = findView(R.id.sp50_layout_image);
        View callContentLayout = findView(R.id.sp50_call_content);
        View controlLayout = findView(R.id.sp50_layout_control);
        ViewGroup.LayoutParams lp = null;

        if (imageLayout != null) {
            lp = imageLayout.getLayoutParams();
        }

        // Resizes only when all four views and the params exist. Outside multi-window the height
        // is set to 0; inside, the image takes the leftover space, e.g. content 1200 minus call
        // content 500 minus control 300 gives 400.
        if (imageLayout != null && callContentLayout != null && controlLayout != null && contentLayout != null && lp != null) {
            if (!isInMultiWindowMode) {
                lp.height = 0;
                imageLayout.setLayoutParams(lp);
            } else {
                lp.height = contentLayout.getHeight() - callContentLayout.getHeight() - controlLayout.getHeight();
                imageLayout.setLayoutParams(lp);
            }
        }
    }

    /**
     * Show 'connected layout'.
     */
    private void showConnectedLayout() {

        // Each show*Layout clears the frame and inflates its own sub-layout, so only one of the
        // connected, incoming or outgoing layouts exists at a time and views found earlier in the
        // frame no longer belong to it.
        ViewGroup parent = findView(R.id.sp50_frame);
        parent.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_connected, parent);

        setupTerminateButton();

        // When views.extraButton is set, the switch button in the new layout copies its enabled
        // state.
        if (null != views.extraButton) {
            View button = findView(
                    CallControlIds.getSwitchButtonId());
            button.setEnabled(views.extraButton.isEnabled());
        }

    }

    /**
     * Show 'incoming layout'.
     */
    private void showIncomingLayout() {

        ViewGroup parent = findView(R.id.sp50_frame);
        parent.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_incoming, parent);

        // The new buttons are stored in views so setAcceptEnabled and setRejectEnabled act on the
        // current layout's buttons.
        ImageButton button = findView(CallControlIds.getAcceptButtonId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("CallActivity#CallUi", "onClick: accept");
                // Both buttons are disabled before posting, so a second tap cannot post both
                // accept (2) and reject (3) for one call.
                setAcceptEnabled(false);
                setRejectEnabled(false);
                postEvent(2);
            }
        });
        views.acceptButton = button;

        button = findView(CallControlIds.getRejectButtonId());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("CallActivity#CallUi", "onClick: reject");
                setAcceptEnabled(false);
                setRejectEnabled(false);
                postEvent(3);
            }
        });
        views.rejectButton = button;
    }

    /**
     * Show 'outgoing layout'.
     */
    private void showOutgoingLayout() {

        ViewGroup parent = findView(R.id.sp50_frame);
        parent.removeAllViews();
        activity.getLayoutInflater().inflate(R.layout.sub_sp50_outgoing, parent);

        setupCancelButton();
    }

    /**
     * Reset the visibility of the call screen views.
     */
    private void resetControlVisibility() {
        findView(R.id.sp50_layout_control).setVisibility(View.VISIBLE);
        findView(R.id.sp50_control).setVisibility(View.GONE);

        findView(CallControlIds.getIconViewId()).setVisibility(View.VISIBLE);
        findView(CallControlIds.getTitleViewId()).setVisibility(View.VISIBLE);
        findView(CallControlIds.getActionPanelId()).setVisibility(View.GONE);
        findView(R.id.sp50_progress).setVisibility(View.GONE);
    }

    /**
     * With slide enabled, speaker is enabled and an event is posted: 11 when Bluetooth is
     * available and on, else 10; if Bluetooth is unavailable the speaker is forced checked
     * whatever isSpeakerOn says. Without slide, no event is posted and both toggles mirror the
     * host.
     */
    private void updateToggleStates() {
        if (isSlideEnabled()) {
            if (callHost.isBluetoothAvailable() && callHost.isBluetoothOn()) {
                mSpeaker.setEnabled(true);
                mSpeaker.setChecked(callHost.isSpeakerOn());
                mBlueTooth.setEnabled(callHost.isBluetoothAvailable());
                mBlueTooth.setChecked(callHost.isBluetoothOn());
                postEventWithFlag(11, true);
            } else if (callHost.isBluetoothAvailable() && !callHost.isBluetoothOn()) {
                mSpeaker.setEnabled(true);
                mSpeaker.setChecked(callHost.isSpeakerOn());
                mBlueTooth.setEnabled(callHost.isBluetoothAvailable());
                mBlueTooth.setChecked(callHost.isBluetoothOn());
                postEventWithFlag(10, true);
            } else {
                mSpeaker.setEnabled(true);
                mSpeaker.setChecked(true);
                mBlueTooth.setEnabled(callHost.isBluetoothAvailable());
                mBlueTooth.setChecked(callHost.isBluetoothOn());
                postEventWithFlag(10, true);
            }
        } else {
            mSpeaker.setEnabled(true);
            mSpeaker.setChecked(callHost.isSpeakerOn());
            mBlueTooth.setEnabled(callHost.isBluetoothAvailable());
            mBlueTooth.setChecked(callHost.isBluetoothOn());
        }
    }

    /**
     * Pager adapter holding the in-call control panel.
     */
    private class ButtonPagerAdapter extends NavigationPagerAdapter {
        @Override
        public int getCount() {
            // The pager has one page: the in-call control panel.
            return 1;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final ViewPager pager = (ViewPager) container;
            pager.addView(mControl);
            return mControl;
        }
    }

    @Override
    protected int[] getInCallButtonIds() {
        // Only the panel container is reported as an in-call button id.
        return new int[] {
                R.id.sp50_control,
        };
    }

    @Override
    protected void setupInCallButtons() {
        ViewPager pager;

        // Inflated with no parent, so the panel joins the view tree only when the pager
        // instantiates its page.
        mControl = (ViewGroup) View.inflate(activity, R.layout.sub_sp50_control, null);


        mKeypad = mControl.findViewById(R.id.sp50_btn_keypad);
        mSpeaker = mControl.findViewById(R.id.sp50_btn_speaker);
        mMute = mControl.findViewById(R.id.sp50_btn_mute);
        mHold = mControl.findViewById(R.id.sp50_btn_hold);


        // Keypad, speaker and Bluetooth use click listeners, while mute and hold use
        // checked-change listeners, which fire also when setChecked is called in code.
        mKeypad.setOnClickListener(this);
        mSpeaker.setOnClickListener(this);
        mMute.setOnCheckedChangeListener(this);
        mHold.setOnCheckedChangeListener(this);

        mBlueTooth = mControl.findViewById(R.id.sp50_btn_bluetooth);
        mBlueTooth.setOnClickListener(this);



        // The same button instances are registered with the base class through its setters.
        setSpeakerButton(mSpeaker);
        setMuteButton(mMute);
        setHoldButton(mHold);
        setBluetoothButton(mBlueTooth);


        // Back, forward and the pager are looked up in the activity layout, not in the panel, so
        // the content view must already be set.
        findView(R.id.com0123_button_back).setOnClickListener( this );
        findView(R.id.com0123_button_forward).setOnClickListener( this );
        ButtonPagerAdapter adapter = new ButtonPagerAdapter();
        pager = findView(R.id.com0123_button_pager);
        pager.setAdapter( adapter );
    }

    @Override
    protected void setupViews() {
        // Content view first, because setupInCallButtons finds the pager and navigation buttons
        // through findView.
        activity.setContentView(CallLayouts.getMainLayoutId());
        setupInCallButtons();
    }

    @Override
    public void startSdtTimer(int time) {
        Logger.info("CallActivity#CallUi", "Play SDT");
        // The tone plays only when a handle is found for the argument and that handle is not
        // muted.
        CallHandle h = callHost.getCallHandle(time);
        if (h != null) {
            if (!h.isMuted()) {
                getCallHost().getCallControl().getAudioEngine().playLocalSdt();
            }
        }

    }

    @Override
    public void stopSdtTimer(int time) {
        // Stopping checks no handle and stops the engine's local tones.
        getCallHost().getCallControl().getAudioEngine().stopLocalTones();
    }

    @Override
    public void onModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig){
        Logger.debug("CallActivity#CallUi", "onMultiWindowModeChanged isInMultiWindowMode: " + isInMultiWindowMode);
        // On Q or earlier, leaving multi-window recomputes the layout at once; newer versions, and
        // entering multi-window on any version, hand the work to addLayoutListener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !isInMultiWindowMode){
            onLayoutChanged();
        } else {
            addLayoutListener();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.sp50_btn_mute) {
            Logger.debug("CallActivity#CallUi", "onChecked: mute " + isChecked);
            // The event is posted only while the toggle is enabled, and the toggle is disabled at
            // once, so later changes post nothing until something enables it again.
            if (mMute.isEnabled()) {
                setMuteEnabled(false);
                postEventWithFlag(7, isChecked);
            }
        } else if (id == R.id.sp50_btn_hold) {
            Logger.debug("CallActivity#CallUi", "onChecked: hold " + isChecked);
            if (mHold.isEnabled()) {
                setHoldEnabled(false);
                postEventWithFlag(8, isChecked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sp50_btn_keypad) {
            Logger.debug("CallActivity#CallUi", "onClick: keypad");
            postEvent(5);
        } else if (id == R.id.sp50_btn_speaker) {
            ToggleButton button = (ToggleButton) view;
            Logger.debug("CallActivity#CallUi", "onClick: speaker=" + button.isChecked());
            // The pressed toggle is disabled and the other audio toggle made non-clickable. With
            // slide enabled, speaker posts 10 with true whatever its checked state, while
            // Bluetooth posts 11 with its checked state.
            view.setEnabled(false);
            mBlueTooth.setClickable(false);
            if (isSlideEnabled()) {
                postEventWithFlag(10, true);
            } else {
                postEventWithFlag(6, button.isChecked());
            }
        } else if (id == R.id.sp50_btn_bluetooth) {
            ToggleButton button = (ToggleButton) view;
            Logger.debug("CallActivity#CallUi", "onClick: bluetooth=" + button.isChecked());
            view.setEnabled(false);
            mSpeaker.setClickable(false);
            if (isSlideEnabled()) {
                postEventWithFlag(11, button.isChecked());
            } else {
                postEventWithFlag(9, button.isChecked());
            }
        }
    }

}
