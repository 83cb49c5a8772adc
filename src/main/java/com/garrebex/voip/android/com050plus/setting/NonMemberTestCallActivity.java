/*
 * Runs a standalone test call: it checks that the phone is idle and a network is up, copies two
 * guidance WAV resources into the files dir, and plays the first one. It then exchanges media with
 * the configured test server for a set number of seconds, plays the second guidance and closes.
 * SoundControl holds the state machine. onCreate moves it to IDLE, prepareCall (posted 250 ms
 * later) moves it to PREPARED, startCall moves it to GUIDANCE_START, and engine playback callbacks
 * and StopCallTask on the shared Timer drive the rest. Every failure or user end path goes through
 * showErrorAndFinish, which runs on the main-looper handler, so timer threads, receivers and
 * engine callbacks can all call it.
 */
package com.garrebex.voip.android.com050plus.setting;

import app.dialer.ActionCallback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import app.agc.CallerNameLookup;
import app.call.state.BlankDialog;
import app.zaldavan.ZaldaVanManager;
import app.zaldavan.NativeSoundManager;
import app.http.PcallNetworkMonitor;
import app.ims.SettingsHandler;
import app.network.CellularNetworkState;
import app.network.GenericNetworkInfo;
import app.network.NetworkInfo2;
import app.network.NetworkInfoBase;
import app.network.NetworkMonitorUtils;
import app.network.WifiNetworkInfo;
import app.screen.OssSettings;
import app.sdp.MediaEngine;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;

import com.garrebex.voip.android.sdk050voip.R;
import com.altaria.android.ims.call.ComApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;
import util.NetworkUtils;
import util.TelephonyUtils;
import util.WakeLockManager;

public class NonMemberTestCallActivity
  extends BasicTestCallActivity
{
  /**
   * Button views indexed by screen number 0, 1 and 2. updateScreen hides the entry for
   * currentScreen and shows the entry for the new screen, so any screen value must stay within
   * 0..2.
   */
  protected static final int[] soundTestButtonIds = { R.id.sp51_test, R.id.sp53_test, R.id.sp54_test };
  /**
   * Set true in onCreate and false at the end of onDestroy. Being public static, it can be read
   * without an instance.
   */
  public static boolean running = false;
  /**
   * Filled by the static initializer. Index 0 is played when the call starts and index 1 when it
   * ends. Each entry's file is set by copyGuidanceFile.
   */
  private static SoundResource[] guidanceSounds;
  /**
   * Shared generator for the random local port and the per-session encryption key bytes.
   */
  private static final SecureRandom secureRandom = new SecureRandom();
  /**
   * Created in onCreate only after all precondition checks pass, so it stays null when onCreate
   * returns early. It runs the once-a-second RefreshTask and the single StopCallTask, and
   * onDestroy cancels it.
   */
  private Timer timer;
  private RefreshTask refreshTask;
  /**
   * One-shot task that moves the sound state to GUIDANCE_STOP after the guidance duration.
   * onDestroy cancels it.
   */
  private StopCallTask stopCallTask;
  private NetworkSettings settings;
  /**
   * elapsedRealtime value taken in startTimer; updateDuration subtracts it from the current time.
   */
  private long callStartTime;
  private SensorManager sensorManager;
  /**
   * Monitor taken from the application's service manager; registerCallListener adds the listener
   * and unregisterCallListener removes it.
   */
  private PcallNetworkMonitor callSession;
  private PcallNetworkMonitor.Listener callSessionListener;
  /**
   * Index into soundTestButtonIds of the screen now shown. updateScreen reads it to hide the old
   * buttons before overwriting it.
   */
  private int currentScreen;
  /**
   * Snapshot from createNetworkState. prepareEngine binds the local media socket to its local
   * address.
   */
  private NetworkInfoBase networkState;
  private SoundControl soundControl;
  /**
   * True between onResume and onPause. showDialogOrDefer shows a dialog only while this is true.
   */
  private boolean inForeground2 = false;
  /**
   * -1 means no dialog is waiting for onResume.
   */
  private int pendingDialogId2 = -1;
  private Bundle pendingDialogArgs = null;
  /**
   * Main-looper handler. Error handling, timer ticks and delayed starts are posted here so view
   * work happens on the UI thread whatever thread triggers it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Created lazily by startKeyGuard. Null means call setup never reached that point, which is what
   * isKeyGuardActive reports.
   */
  private WakeLockManager keyGuard = null;
  /**
   * On device shutdown it forces the sound state to DONE, which releases the engine. The finally
   * block then closes the activity without an error dialog, even when teardown throws.
   */
  private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction()))
      {
        Logger.info("NonMemberTestCallActivity", "Shutdown...");
        try
        {
          NonMemberTestCallActivity.this.soundControl.transitionTo(NonMemberTestCallActivity.SoundState.DONE);
        }
        catch (Throwable ex)
        {
          Logger.error("NonMemberTestCallActivity", "shutdownReceiver: failed to terminate test call", ex);
        }
        finally
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NONE);
        }
      }
    }
  };
  /**
   * Phone call state listener. Off-hook (2) ends the test call and closes the activity. Idle (0)
   * and ringing (1) are only logged, and other codes log a warning.
   */
  private TelephonyUtils.CallStateCallback phoneStateListener = new TelephonyUtils.CallStateCallback()
  {
    // Maps the TelephonyManager call state codes 0, 1 and 2 to their names for logging; any other
    // value prints as UNKNOWN_STATE(n).
    private String stateName(int state)
    {
      switch (state)
      {
      case 0: 
        return "CALL_STATE_IDLE";
      case 1: 
        return "CALL_STATE_RINGING";
      case 2: 
        return "CALL_STATE_OFFHOOK";
      }
      return "UNKNOWN_STATE(" + state + ")";
    }
    
    @Override
    public void onCallStateChanged2(int state, String incomingNumber)
    {
      Logger.debug("NonMemberTestCallActivity", "phoneStateListener: state=[" + stateName(state) + "], number=[" + incomingNumber + "]");
      switch (state)
      {
      default: 
        Logger.warn("NonMemberTestCallActivity", "phoneStateListener: unknown state=[" + stateName(state) + "]");
        break;
      case 0: 
      case 1: 
        Logger.verbose("NonMemberTestCallActivity", "phoneStateListener: ignore event. state=[CALL_STATE_IDLE]");
        break;
      case 2: 
        Logger.verbose("NonMemberTestCallActivity", "phoneStateListener: terminate test call. state=[" + stateName(state) + "]");
        try
        {
          // DONE is accepted from every state, so this releases the engine wherever the call is.
          // Throwable is caught so the finish below still runs.
          NonMemberTestCallActivity.this.soundControl.transitionTo(NonMemberTestCallActivity.SoundState.DONE);
        }
        catch (Throwable ex)
        {
          Logger.error("NonMemberTestCallActivity", "phoneStateListener: failed to terminate test call", ex);
        }
        finally
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NONE);
        }
      }
    }
  };
  // [0]: shutdown receiver registered, [1]: call state listener registered
  private final boolean[] registrationFlags = { false, false, false, false };
  
  /**
   * Swaps the visible button set and the status line. Screen 0 is outgoing with cancel enabled, 1
   * is talking with terminate enabled, and 2 is ended with the icon and duration hidden. Caller
   * info is reset for every screen except 1. Example: updateScreen(1) from screen 0 hides the
   * sp51_test view, shows sp53_test, brings it to the front and sets currentScreen to 1.
   */
  private void updateScreen(int screen)
  {
    if (screen != 1) {
      resetCallerInfo(screen);
    }
    FrameLayout layout = (FrameLayout)findViewById(R.id.sp50_test_frame);
    TextView stateLabel = (TextView)findViewById(R.id.sp50_test_state);
    ImageView stateIcon = (ImageView)findViewById(R.id.sp50_test_state_icon);
    View old = findViewById(soundTestButtonIds[currentScreen]);
    if (old != null) {
      // 4 is View.INVISIBLE; the new screen's view is later set to 0, View.VISIBLE.
      old.setVisibility(4);
    }
    switch (screen)
    {
    case 0: 
      Logger.debug("NonMemberTestCallActivity", "update SCREEN_SP51 (" + screen + ")");
      
      stateLabel.setText(R.string.sp51_stat);
      stateIcon.setImageResource(R.drawable.sp50_icon_outgoing);
      findViewById(R.id.sp51_btn_cancel).setEnabled(true);
      break;
    case 1: 
      Logger.debug("NonMemberTestCallActivity", "update SCREEN_SP53 (" + screen + ")");
      
      stateLabel.setText("");
      stateIcon.setImageResource(R.drawable.d_2_1_talking_icon);
      findViewById(R.id.sp53_btn_terminate).setEnabled(true);
      break;
    case 2: 
      Logger.debug("NonMemberTestCallActivity", "update SCREEN_SP54 (" + screen + ")");
      
      stateLabel.setText(R.string.sp54_stat);
      
      stateIcon.setVisibility(4);
      
      findViewById(R.id.sp50_test_duration).setVisibility(4);
      break;
    default: 
      Logger.debug("NonMemberTestCallActivity", "update SCREEN_??? (" + screen + ")");
    }
    // screen indexes soundTestButtonIds directly, so callers must pass 0, 1 or 2.
    View next = findViewById(soundTestButtonIds[screen]);
    next.setVisibility(0);
    layout.bringChildToFront(next);
    currentScreen = screen;
  }
  
  private void unregisterCallListener()
  {
    // The null check covers an onCreate that returned before registerCallListener ran.
    if (callSession != null) {
      callSession.unregisterListener(callSessionListener);
    }
  }
  
  /**
   * Runs on the main thread once a second via RefreshTask.
   */
  private void onTick()
  {
    updateDuration();
  }
  
  /**
   * Common end path. synchronized covers only the post; the work runs later on the main thread.
   * That work stops the duration refresh, releases the wake lock and shows screen 2. NONE then
   * finishes at once, while the other values show an error dialog whose close or cancel finishes.
   * Several paths may call this for one call, for example a disconnect and an off-hook event, and
   * each call posts its own runnable.
   */
  private synchronized void showErrorAndFinish(final ErrorType error)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        NonMemberTestCallActivity.this.cancelTimerTask();
        NonMemberTestCallActivity.this.stopKeyGuard();
        NonMemberTestCallActivity.this.updateScreen(2);
        switch (error)
        {
        case NONE: 
          NonMemberTestCallActivity.this.finish();
          break;
        case NOLINK: 
          NonMemberTestCallActivity.this.showErrorDialog(R.string.com0604c_error_coverage);
          break;
        case NETWORK: 
          NonMemberTestCallActivity.this.showErrorDialog(R.string.com0604c_error_network);
          break;
        case OTHERS: 
          NonMemberTestCallActivity.this.showErrorDialog(R.string.com0604c_error_others);
        }
      }
    });
  }
  
  /**
   * Wraps the active network in a subtype chosen by type code: 6 gives generic, 0 or 5 gives
   * cellular, and 1 gives Wi-Fi. It returns null when there is no active network, no local
   * address, or an unlisted type, and onCreate treats null as NOLINK.
   */
  private NetworkInfoBase createNetworkState()
  {
    NetworkInfo2 info = NetworkMonitorUtils.getActiveNetworkInfo(this);
    if (info == null) {
      return null;
    }
    // The lookup retries and also takes the test server name from settings. A null address leaves
    // nstat null for every type.
    String address = NetworkMonitorUtils.getLocalAddressWithRetry(info.isConnected(), info.getType(), settings.getUserId());
    
    NetworkInfoBase nstat = null;
    switch (info.getType())
    {
    case 6: 
      if (address != null) {
        nstat = new GenericNetworkInfo(info, address);
      }
      break;
    case 0: 
    case 5: 
      // "phone" is the Context.TELEPHONY_SERVICE name.
      TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
      if (address != null) {
        nstat = new CellularNetworkState(info, address, telephony);
      }
      break;
    case 1: 
      if (address != null) {
        nstat = new WifiNetworkInfo(info, address);
      }
      break;
    default: 
      Logger.warn("NonMemberTestCallActivity", "invalid network info");
    }
    Logger.debug("NonMemberTestCallActivity", "getNetworkState: nstat=[" + nstat + "]");
    return nstat;
  }
  
  /**
   * Called from the network monitor listener on DISCONNECTED. stopEngine undoes whatever the
   * current state started and then moves to DONE. The finally block reports NETWORK even if
   * stopping throws.
   */
  private void onNetworkDisconnected()
  {
    Logger.verbose("NonMemberTestCallActivity", "connectivityReceiver: network is disconnected");
    try
    {
      soundControl.stopEngine();
    }
    catch (Throwable ex)
    {
      Logger.error("NonMemberTestCallActivity", "connectivityReceiver: failed to terminate test call", ex);
    }
    finally
    {
      showErrorAndFinish(ErrorType.NETWORK);
    }
  }
  
  /**
   * Runs on the main thread 250 ms after onCreate. The server host name is resolved to IPv4 before
   * PREPARED, because buildMediaSession later reads the stored address. UnknownHostException must
   * be caught before IOException since it is a subclass. An IllegalStateException means the state
   * was no longer IDLE, for example DONE after a shutdown event, and it returns without an error
   * screen or startCall.
   */
  private void prepareCall()
  {
    Logger.verbose("NonMemberTestCallActivity", "prepareCall");
    String serverName = settings.getUserId();
    try
    {
      // getUserId returns the test-call server setting, which is used here as the host name to
      // resolve.
      InetAddress serverAddress = NetworkUtils.resolveIpv4Address(serverName);
      settings.setServerAddress(serverAddress);
      
      soundControl.transitionTo(SoundState.PREPARED);
    }
    catch (UnknownHostException ex)
    {
      Logger.warn("NonMemberTestCallActivity", "failed to resolve server address");
      showErrorAndFinish(ErrorType.NETWORK);
      return;
    }
    catch (IOException ex)
    {
      Logger.warn("NonMemberTestCallActivity", "failed to prepare sound engine");
      showErrorAndFinish(ErrorType.NETWORK);
      return;
    }
    catch (IllegalStateException ex)
    {
      Logger.error("NonMemberTestCallActivity", "failed to update session state", ex);
      return;
    }
    startCall();
  }
  
  /**
   * Example: callStartTime 10000 and now 75000 pass 65000 ms to CallerNameLookup.formatElapsedTime
   * for display.
   */
  private void updateDuration()
  {
    long now = SystemClock.elapsedRealtime();
    long duration = now - callStartTime;
    TextView durationTextView = (TextView)findViewById(R.id.sp50_test_duration);
    durationTextView.setText(CallerNameLookup.formatElapsedTime(this, duration));
  }
  
  /**
   * Wires the cancel button (screen 0) and the terminate button (screen 1). Each one disables
   * itself before ending the call without an error, so it cannot be tapped again. The engine is
   * not stopped here; onDestroy does that after finish.
   */
  private void setupButtons()
  {
    setupDefaultEndCallView(new ActionCallback()
    {
      @Override
      public void onEndCall()
      {
        try
        {
          Logger.verbose("NonMemberTestCallActivity", "onClick:cancel");
          NonMemberTestCallActivity.this.findViewById(R.id.sp51_btn_cancel).setEnabled(false);
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NONE);
        }
        catch (Exception ex)
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
        }
      }
    });
    setupAltEndCallView(new ActionCallback()
    {
      @Override
      public void onEndCall()
      {
        try
        {
          Logger.info("NonMemberTestCallActivity", "onClick:terminate");
          NonMemberTestCallActivity.this.findViewById(R.id.sp53_btn_terminate).setEnabled(false);
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NONE);
        }
        catch (Exception ex)
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
        }
      }
    });
  }
  
  private void registerCallListener()
  {
    // Both callbacks treat DISCONNECTED the same way and ignore every other state. The listener is
    // kept in a field so unregisterCallListener removes the same instance.
    callSessionListener = new PcallNetworkMonitor.Listener()
    {
      @Override
      public void onStateChanged(PcallNetworkMonitor.ConnectionState state)
      {
        if (PcallNetworkMonitor.ConnectionState.DISCONNECTED == state) {
          NonMemberTestCallActivity.this.onNetworkDisconnected();
        }
      }
      
      @Override
      public void onStateNotified(PcallNetworkMonitor.ConnectionState state)
      {
        if (PcallNetworkMonitor.ConnectionState.DISCONNECTED == state) {
          NonMemberTestCallActivity.this.onNetworkDisconnected();
        }
      }
    };
    callSession = ((ComApplication)getApplication()).getServiceManager();
    callSession.registerListener(callSessionListener);
  }
  
  /**
   * Registers the shutdown receiver and the phone-state listener and records each success in
   * registrationFlags, so releaseResources undoes only what was registered. It then attaches the
   * network monitor, takes the wake lock, and requests the call state through the same listener.
   */
  private void startCallSetup()
  {
    this.registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"), 2);
    registrationFlags[0] = true;
    if (TelephonyUtils.registerCallStateListener(this, phoneStateListener)) {
      registrationFlags[1] = true;
    }
    registerCallListener();
    sensorManager = null;
    startKeyGuard();
    TelephonyUtils.requestCallState(this, phoneStateListener);
  }
  
  /**
   * While resumed, shows the dialog and clears the pending slot if this was the pending dialog.
   * While paused, stores id and args, overwriting any earlier pending dialog, so only the latest
   * survives. onResume replays it.
   */
  private void showDialogOrDefer(int dialogId, Bundle args)
  {
    if (inForeground2)
    {
      CommonDialogFragment.showFromActivity(this, dialogId, args);
      if (dialogId == pendingDialogId2) {
        pendingDialogId2 = -1;
        pendingDialogArgs = null;
      }
    }
    else
    {
      pendingDialogId2 = dialogId;
      pendingDialogArgs = args;
      Logger.info("NonMemberTestCallActivity", "App is in background. Pending showDialog id: " + pendingDialogId2);
    }
  }
  
  /**
   * Id 10 is built in onCreateDialog, which reads the message resource id back from args under the
   * same key.
   */
  private void showErrorDialog(int messageId)
  {
    Bundle args = new Bundle();
    args.putInt("error_message_resource_id", messageId);
    
    showDialogOrDefer(10, args);
  }
  
  /**
   * Puts back the placeholder photo, clears the display text and sets the fixed name label.
   */
  private void resetCallerInfo(int screen)
  {
    ImageView photo = (ImageView)findViewById(R.id.sp50_test_photo);
    photo.setImageResource(R.drawable.d_2_1_user_img);
    TextView display = (TextView)findViewById(R.id.sp50_test_display);
    display.setText("");
    TextView name = (TextView)findViewById(R.id.sp50_test_name);
    name.setText(R.string.com0604_label);
  }
  
  /**
   * Releases the wake lock, the monitor listener and the flagged registrations, clearing each flag
   * so a repeated call skips them. This also works when onCreate returned early: flags are false
   * and callSession and keyGuard are null.
   */
  private void releaseResources()
  {
    stopKeyGuard();
    unregisterCallListener();
    if (registrationFlags[1])
    {
      TelephonyUtils.unregisterCallStateListener(this, phoneStateListener);
      registrationFlags[1] = false;
    }
    if (registrationFlags[0])
    {
      unregisterReceiver(shutdownReceiver);
      registrationFlags[0] = false;
    }
  }
  
  /**
   * Starts the first guidance. The timer and the talking screen start only if that transition did
   * not throw. The engine's play-finish callback then drives the move to MEDIA_CALL.
   */
  private void startCall()
  {
    Logger.verbose("NonMemberTestCallActivity", "startCall");
    try
    {
      soundControl.transitionTo(SoundState.GUIDANCE_START);
    }
    catch (IOException ex)
    {
      Logger.warning("NonMemberTestCallActivity", "failed to start test call", ex);
      showErrorAndFinish(ErrorType.OTHERS);
      return;
    }
    startTimer();
    updateScreen(1);
  }
  
  /**
   * Shows the duration at once, then RefreshTask fires every 1000 ms after a first 1000 ms delay.
   * Each tick runs on the timer thread and posts to the handler.
   */
  private void startTimer()
  {
    callStartTime = SystemClock.elapsedRealtime();
    updateDuration();
    refreshTask = new RefreshTask();
    
    timer.schedule(refreshTask, 1000L, 1000L);
  }
  
  /**
   * Creates the wake lock manager on first use. It acquires the tag at level 1 only when that tag
   * is not already held, so repeated onResume calls do not stack acquisitions.
   */
  private void startKeyGuard()
  {
    Logger.verbose("NonMemberTestCallActivity", "startKeyGuard");
    if (!isKeyGuardActive()) {
      keyGuard = WakeLockManager.createInstance(this);
    }
    if (!keyGuard.isHeld("NonMemberTestCallActivity", 1)) {
      keyGuard.acquire("NonMemberTestCallActivity", 1);
    }
  }
  
  /**
   * Cancels only the duration refresh. StopCallTask keeps its schedule until onDestroy cancels the
   * timer.
   */
  private void cancelTimerTask()
  {
    if (refreshTask != null)
    {
      refreshTask.cancel();
      refreshTask = null;
    }
  }
  
  /**
   * Releases only when a manager exists and holds the tag; otherwise it does nothing.
   */
  private void stopKeyGuard()
  {
    Logger.verbose("NonMemberTestCallActivity", "stopKeyGuard");
    if ((isKeyGuardActive()) && (keyGuard.isHeld("NonMemberTestCallActivity", 1))) {
      keyGuard.release("NonMemberTestCallActivity", 1);
    }
  }
  
  /**
   * Returns the fixed command code this screen gives the superclass.
   */
  @Override
  protected OssSettings.CommandCode getStatusListener()
  {
    return OssSettings.CommandCode.COM0604C_FREE;
  }
  
  protected boolean isKeyGuardActive()
  {
    return keyGuard != null;
  }
  
  /**
   * Checks run in order: phone idle, then network connected, then engine set up in IDLE. Each
   * failure posts its error 250 ms later and returns before the timer or the registrations exist.
   * On success it registers the listeners, posts prepareCall after 250 ms and shows screen 0.
   */
  @Override
  protected synchronized void onCreate(Bundle savedInstanceState)
  {
    Logger.debug("NonMemberTestCallActivity", "onCreate[" + getTaskId() + "]");
    Logger.verbose("NonMemberTestCallActivity", "onCreate. version_code=[" + Build.VERSION.SDK_INT + "]");
    
    super.onCreate(savedInstanceState);
    running = true;
    setContentView(R.layout.act_sp50_test);
    setupButtons();
    // 0 is the idle call state, matching case 0 in phoneStateListener.
    if (TelephonyUtils.getCallStateCompat(this) != 0)
    {
      Logger.info("NonMemberTestCallActivity", "failed to start non-member test call. call state is not idle.");
      
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
        }
      }, 250L);
      return;
    }
    // settings must exist before createNetworkState, which reads the server name from it.
    settings = new NetworkSettings();
    networkState = createNetworkState();
    if ((networkState == null) || (!networkState.isConnected()))
    {
      Logger.info("NonMemberTestCallActivity", "failed to start non-member test call. network disconnected.");
      
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NOLINK);
        }
      }, 250L);
      return;
    }
    timer = new Timer();
    try
    {
      soundControl = new SoundControl();
      // IDLE copies both guidance files and creates the native engine. A failure here is reported
      // as OTHERS.
      soundControl.transitionTo(SoundState.IDLE);
    }
    catch (IOException ex)
    {
      Logger.info("NonMemberTestCallActivity", "failed to init zaldavan");
      handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
        }
      }, 250L);
      return;
    }
    startCallSetup();
    Logger.debug("NonMemberTestCallActivity", "outgoing test call");
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        NonMemberTestCallActivity.this.prepareCall();
      }
    }, 250L);
    // updateScreen reads currentScreen to hide the previous button set, so it is set to 0 before
    // the call.
    currentScreen = 0;
    updateScreen(currentScreen);
    
    Logger.debug("NonMemberTestCallActivity", "onCreate done");
  }
  
  /**
   * Cancels the stop task and the timer so nothing fires afterward. It then stops the engine for
   * its current state and moves it to DONE, releases the registrations, and clears running. Engine
   * stop exceptions are only logged so releaseResources still runs.
   */
  @Override
  protected void onDestroy()
  {
    Logger.debug("NonMemberTestCallActivity", "onDestroy[" + getTaskId() + "]");
    super.onDestroy();
    if (stopCallTask != null)
    {
      stopCallTask.cancel();
      stopCallTask = null;
    }
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }
    try
    {
      if (soundControl != null)
      {
        soundControl.stopEngine();
        soundControl = null;
      }
    }
    catch (Exception ex)
    {
      Logger.warning("NonMemberTestCallActivity", "failed to stop sound control", ex);
    }
    releaseResources();
    running = false;
  }
  
  /**
   * On devices whose profile does not use the proximity method, the wake lock is dropped on pause;
   * on the others, onWindowFocusChanged drops it on focus loss.
   */
  @Override
  protected void onPause()
  {
    inForeground2 = false;
    Logger.debug("NonMemberTestCallActivity", "onPause[" + getTaskId() + "]");
    super.onPause();
    if (!DeviceProfile.isProximityMethodCall(this)) {
      stopKeyGuard();
    }
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    Logger.verbose("NonMemberTestCallActivity", "onRestart");
  }
  
  /**
   * Resumes the engine if it exists, retakes the wake lock only if call setup created one, and
   * shows any dialog deferred while paused.
   */
  @Override
  protected void onResume()
  {
    inForeground2 = true;
    Logger.debug("NonMemberTestCallActivity", "onResume[" + getTaskId() + "]");
    super.onResume();
    if (soundControl != null) {
      soundControl.resumeEngine();
    }
    if (isKeyGuardActive()) {
      startKeyGuard();
    }
    if (-1 != pendingDialogId2) {
      showDialogOrDefer(pendingDialogId2, pendingDialogArgs);
    }
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    Logger.verbose("NonMemberTestCallActivity", "onStart");
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    Logger.verbose("NonMemberTestCallActivity", "onStop");
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    Logger.debug("NonMemberTestCallActivity", "onWindowFocusChanged[" + getTaskId() + "], hasFocus: " + hasFocus);
    super.onWindowFocusChanged(hasFocus);
    // On proximity-method devices, losing focus releases the wake lock, in place of the release in
    // onPause.
    if ((DeviceProfile.isProximityMethodCall(this)) && 
      (hasFocus != true)) {
      stopKeyGuard();
    }
  }
  
  /**
   * Id 0 is a blank dialog. Id 10 is an alert whose message comes from args, and both its close
   * button and cancel finish the activity. Other ids go to the superclass. args must be non-null
   * for id 10.
   */
  @Override
  public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment fragment)
  {
    Dialog dlg = null;
    switch (id)
    {
    case 0: 
      dlg = new BlankDialog(this);
      break;
    case 10: 
      final int messageId = args.getInt("error_message_resource_id");
      dlg = new AlertDialog.Builder(this).setMessage(getString(messageId)).setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          NonMemberTestCallActivity.this.finish();
        }
      }).create();
      fragment.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          NonMemberTestCallActivity.this.finish();
        }
      });
      break;
    default: 
      dlg = super.onCreateDialog(id, args, fragment);
    }
    return dlg;
  }
  
  static
  {
    // Pairs each raw guidance resource with the file name it is copied to under getFilesDir.
    guidanceSounds = new SoundResource[] { new SoundResource(R.raw.tcall_a1, "tcall_a1.wav"), new SoundResource(R.raw.tcall_a2, "tcall_a2.wav") };
  }
  
  /**
   * Test-call settings read through SettingsHandler each time a getter is called, plus the server
   * address that prepareCall sets once. Some getters return a fixed false without reading any
   * setting.
   */
  private class NetworkSettings
  {
    private final SettingsHandler settingsHandler = new SettingsHandler(NonMemberTestCallActivity.this);
    private InetAddress serverAddress;
    
    NetworkSettings() {}
    
    int getBufferSize()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 1114130);
    }
    
    boolean isLoopbackEnabled()
    {
      return false;
    }
    
    int getSoundDeviceId()
    {
      return settingsHandler.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_TCALL_TIMER1);
    }
    
    int getRemotePort()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65558);
    }
    
    int getLocalPort()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65557);
    }
    
    int getPacketInterval()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65583);
    }
    
    int getCodecType()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65556);
    }
    
    // Random port in [min, max) taken from the settings
    int getRandomPort()
    {
      int minPort = settingsHandler.getIntSettingValue("spitz.call", 65549);
      int maxPort = settingsHandler.getIntSettingValue("spitz.call", 65550);
      // Example: min 10000 and max 10010 give nextInt(10), so 0..9, and a port from 10000 to
      // 10009. max must exceed min or nextInt throws IllegalArgumentException.
      return minPort + NonMemberTestCallActivity.secureRandom.nextInt(maxPort - minPort);
    }
    
    int getSendPayloadType()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65559);
    }
    
    int getRecvPayloadType()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65560);
    }
    
    /**
     * Null until prepareCall resolves the server, and buildMediaSession needs it set.
     */
    InetAddress getServerAddress()
    {
      return serverAddress;
    }
    
    int getServerPort()
    {
      return settingsHandler.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_TCALL_PORT);
    }
    
    String getUserId()
    {
      return settingsHandler.getStringSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.S_TCALL_SERVER);
    }
    
    int getKeepAliveInterval()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 65584);
    }
    
    int getGuidanceDurationSeconds()
    {
      // Seconds; scheduleStopCall multiplies by 1000L, so 10 schedules StopCallTask 10000 ms after
      // media starts.
      return settingsHandler.getIntSettingValue(DefaultKeys.DEFAULT_KEY, VoipConfig.I_TCALL_TIMER2);
    }
    
    boolean isEncryptionEnabled()
    {
      return settingsHandler.isEnabledSetting("spitz.call", 131090);
    }
    
    boolean isNoiseSuppressionEnabled()
    {
      return settingsHandler.isEnabledSetting("spitz.call", 131097);
    }
    
    boolean isAgcEnabled()
    {
      return false;
    }
    
    boolean isHighPassEnabled()
    {
      return false;
    }
    
    boolean isAutoGainEnabled()
    {
      return settingsHandler.isEnabledSetting("spitz.call", 131098);
    }
    
    int getSilenceThreshold()
    {
      return settingsHandler.getIntSettingValue("spitz.call", 1114129);
    }
    
    boolean isVadEnabled()
    {
      return settingsHandler.isEnabledSetting("spitz.call", 131094);
    }
    
    boolean isSpeakerphoneEnabled()
    {
      return settingsHandler.isEnabledSetting("spitz.call", 131075);
    }
    
    void setServerAddress(InetAddress value)
    {
      serverAddress = value;
    }
  }
  
  /**
   * A raw resource id paired with its target file name. file stays null when the resource id is
   * not positive, which makes playGuidance skip playback.
   */
  private static final class SoundResource
  {
    final int resourceId;
    final String fileName;
    File file;
    
    private SoundResource(int resourceId, String fileName)
    {
      this.resourceId = resourceId;
      this.fileName = fileName;
    }
    
    String getFileName()
    {
      return fileName;
    }
    
    int getResourceId()
    {
      return resourceId;
    }
    
    File getFile()
    {
      return file;
    }
    
    void setFile(File value)
    {
      file = value;
    }
  }
  
  /**
   * Owns the native engine and the call state. Transitions come from the main thread, the timer
   * thread and engine callbacks, so the state-changing methods synchronize on this object. It
   * registers itself both as engine listener and as playback listener.
   */
  private class SoundControl
    implements ZaldaVanManager.SessionListener, MediaEngine.ConfigListener
  {
    private NativeSoundManager engine;
    /**
     * Stays INVAL until onCreate moves it to IDLE.
     */
    private NonMemberTestCallActivity.SoundState state = NonMemberTestCallActivity.SoundState.INVAL;
    
    // Copies the raw guidance resource into the files dir unless an equally sized copy exists
    private void copyGuidanceFile(NonMemberTestCallActivity.SoundResource sound)
      throws IOException
    {
      // A non-positive id means there is no resource to copy, so the file reference is cleared.
      if (sound.getResourceId() <= 0)
      {
        Logger.warn("NonMemberTestCallActivity", "resId not found. file=[" + sound.getFileName() + "]");
        sound.setFile(null);
        return;
      }
      File file = new File(NonMemberTestCallActivity.this.getFilesDir(), sound.getFileName());
      sound.setFile(file);
      if (file.exists())
      {
        // Compares the raw resource length with the existing file. Equal sizes, for example 48000
        // and 48000, skip the copy; unequal sizes delete the file and copy again.
        long fileSize = NonMemberTestCallActivity.this.getResources().openRawResourceFd(sound.getResourceId()).getLength();
        if (fileSize == file.length())
        {
          Logger.debug("NonMemberTestCallActivity", "skip copying sound file. file=[" + sound.getFileName() + "], size=[" + file.length() + "]");
          
          return;
        }
        Logger.info("NonMemberTestCallActivity", "sound file is updated. file=[" + sound.getFileName() + "], size=[" + fileSize + "]->[" + file.length() + "]");
        
        file.delete();
      }
      OutputStream os = null;
      InputStream stream = null;
      int totalLength = 0;
      try
      {
        stream = NonMemberTestCallActivity.this.getResources().openRawResource(sound.getResourceId());
        os = new FileOutputStream(file);
        
        byte[] buffer = new byte[4096];
        int length;
        // read returns -1 at end of stream; the loop also stops on a 0-byte read.
        while ((length = stream.read(buffer)) > 0)
        {
          os.write(buffer, 0, length);
          totalLength += length;
        }
      }
      catch (IOException ex)
      {
        // Copy errors are logged rather than rethrown, so initEngine goes on and the file
        // reference stays set.
        Logger.error("NonMemberTestCallActivity", "failed to load sound file. file=[" + sound.getFileName() + "]", ex);
      }
      finally
      {
        Logger.info("NonMemberTestCallActivity", "sound file: file copy done. file=[" + sound.getFileName() + "], total=[" + totalLength + "]");
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (IOException ex) {}
        }
        if (os != null) {
          try
          {
            os.close();
          }
          catch (IOException ex) {}
        }
      }
    }
    
    /**
     * Builds the media configuration toward the server address and port, with fixed values 3 and 5
     * and the remaining fields from settings. When encryption is on, 30 fresh random bytes form
     * one payload used for both sender and receiver. Called on entry to MEDIA_CALL.
     */
    private void buildMediaSession()
      throws SocketException
    {
      MediaEngine.MediaConfig config = new MediaEngine.MediaConfig();
      config.setRemoteAddress(settings.getServerAddress());
      config.setRemotePort(settings.getServerPort());
      config.setPayloadType(3);
      config.setEncoding(5);
      config.setPtime(settings.getCodecType());
      
      config.setMaxPtime(settings.getLocalPort());
      
      config.setActive(settings.isEncryptionEnabled());
      if (settings.isEncryptionEnabled())
      {
        byte[] key = new byte[30];
        
        NonMemberTestCallActivity.secureRandom.nextBytes(key);
        
        MediaEngine.Payload secure1 = new MediaEngine.Payload(3, key);
        config.setSender(secure1);
        config.setReceiver(secure1);
      }
      config.setTimeout(settings.getRemotePort());
      config.setJitterDepth(settings.getSendPayloadType());
      config.setTtl(settings.getRecvPayloadType());
      config.setCodecId(settings.getSoundDeviceId());
      engine.startMedia(config);
    }
    
    /**
     * Both guidance files are copied before the engine is created, so playGuidance can find them.
     */
    private synchronized void initEngine()
      throws IOException
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.initialize");
      copyGuidanceFile(NonMemberTestCallActivity.guidanceSounds[0]);
      copyGuidanceFile(NonMemberTestCallActivity.guidanceSounds[1]);
      engine = new NativeSoundManager(NonMemberTestCallActivity.this, handler);
    }
    
    /**
     * Passes this as the playback listener, so onPlayFinish or onPlayError decides the next state.
     * Returns false without playing when the file reference is null.
     */
    private synchronized boolean playGuidance(int index)
    {
      NonMemberTestCallActivity.SoundResource sound = NonMemberTestCallActivity.guidanceSounds[index];
      if (sound.getFile() == null)
      {
        Logger.warn("NonMemberTestCallActivity", "playGuidance: guidance file not found");
        return false;
      }
      engine.playFile(sound.getFile(), false, false, this);
      return true;
    }
    
    /**
     * Starts media, then schedules StopCallTask once for the guidance duration. If the socket
     * fails, it reports NETWORK and schedules no task.
     */
    private void scheduleStopCall()
    {
      try
      {
        buildMediaSession();
        
        stopCallTask = new StopCallTask();
        timer.schedule(stopCallTask, settings.getGuidanceDurationSeconds() * 1000L);
      }
      catch (SocketException ex)
      {
        Logger.error("NonMemberTestCallActivity", "SoundControl.onPlayDone", ex);
        NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NETWORK);
      }
    }
    
    /**
     * Stream 0 is the voice-call volume stream, as the log line says. The local socket gets the
     * network's address resolved to IPv4 and a random port from settings. A failed resolve
     * propagates as IOException, and prepareCall reports it as NETWORK.
     */
    private synchronized void prepareEngine()
      throws IOException
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.prepare");
      
      Logger.verbose("NonMemberTestCallActivity", "setVolumeControlStream(STREAM_VOICE_CALL)");
      NonMemberTestCallActivity.this.setVolumeControlStream(0);
      
      MediaEngine.MediaParams params = new MediaEngine.MediaParams();
      params.setAddress(NetworkUtils.resolveIpv4Address(networkState.getLocalAddress()));
      
      params.setPort(settings.getRandomPort());
      params.setMuted(settings.isSpeakerphoneEnabled());
      params.setJitterDepth(settings.getPacketInterval());
      params.setCodecId(settings.getKeepAliveInterval());
      
      params.setEchoCancel(settings.isNoiseSuppressionEnabled());
      params.setAgcEnabled(settings.isAutoGainEnabled());
      params.setDtxEnabled(settings.isVadEnabled());
      params.setFrameCount(settings.getSilenceThreshold());
      params.setFrameSize(settings.getBufferSize());
      params.setVadEnabled(settings.isAgcEnabled());
      params.setPlcEnabled(settings.isHighPassEnabled());
      params.setActive(settings.isLoopbackEnabled());
      
      engine.prepareSocket(params);
      engine.setListener(this);
      engine.reset();
    }
    
    @Override
    public void onBluetoothConnected(boolean status)
    {
      Logger.info("NonMemberTestCallActivity", "onBluetoothConnected: connected=[" + status + "]");
    }
    
    @Override
    public synchronized void onPlayFinish()
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.onPlayDone");
      // The end of the first guidance starts media. The end of the second reaches DONE and closes
      // without an error. Playback ending in any other state is ignored.
      switch (state)
      {
      case GUIDANCE_START: 
        try
        {
          transitionTo(NonMemberTestCallActivity.SoundState.MEDIA_CALL);
        }
        catch (IOException ex)
        {
          Logger.error("NonMemberTestCallActivity", "failed to snd/rcv media", ex);
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NETWORK);
        }
        break;
      case GUIDANCE_STOP: 
        try
        {
          transitionTo(NonMemberTestCallActivity.SoundState.DONE);
        }
        catch (IOException ex)
        {
          Logger.error("NonMemberTestCallActivity", "failed to snd/rcv media", ex);
        }
        finally
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.NONE);
        }
      }
    }
    
    @Override
    public void onRouteChanged(int route)
    {
      Logger.info("NonMemberTestCallActivity", "onRouteChanged: route=[" + MediaEngine.AudioRouteNames.audioRouteName(route) + "]");
    }
    
    @Override
    public synchronized void onPlayError()
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.onPlayStopped");
      // An error during either guidance moves straight to DONE. OTHERS is shown only if that
      // transition throws.
      switch (state)
      {
      case GUIDANCE_START: 
      case GUIDANCE_STOP: 
        try
        {
          transitionTo(NonMemberTestCallActivity.SoundState.DONE);
        }
        catch (IOException ex)
        {
          NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
        }
        break;
      }
    }
    
    synchronized void shutdownEngine()
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.shutdown");
      // Null check and reset mean a second shutdown does nothing.
      if (engine != null)
      {
        engine.release();
        engine = null;
      }
    }
    
    // State machine: INVAL -> IDLE -> PREPARED -> GUIDANCE_START -> MEDIA_CALL -> GUIDANCE_STOP; DONE from any state
    synchronized void transitionTo(NonMemberTestCallActivity.SoundState newState)
      throws IOException
    {
      // Each case checks the required predecessor and throws IllegalStateException on a wrong
      // order; INVAL is always rejected and DONE is accepted from any state. The side action runs
      // before state is updated, so if it throws IOException the old state stays. Example: IDLE to
      // PREPARED runs prepareEngine, and if that fails, state remains IDLE.
      switch (newState)
      {
      case INVAL: 
        String message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
        
        Logger.fatal("NonMemberTestCallActivity", message);
        throw new IllegalStateException(message);
      case IDLE: 
        if (state != NonMemberTestCallActivity.SoundState.INVAL)
        {
          message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
          Logger.fatal("NonMemberTestCallActivity", message);
          throw new IllegalStateException(message);
        }
        initEngine();
        break;
      case PREPARED: 
        if (state != NonMemberTestCallActivity.SoundState.IDLE)
        {
          message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
          Logger.fatal("NonMemberTestCallActivity", message);
          throw new IllegalStateException(message);
        }
        prepareEngine();
        break;
      case GUIDANCE_START: 
        if (state != NonMemberTestCallActivity.SoundState.PREPARED)
        {
          message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
          Logger.fatal("NonMemberTestCallActivity", message);
          throw new IllegalStateException(message);
        }
        playGuidance(0);
        break;
      case MEDIA_CALL: 
        if (state != NonMemberTestCallActivity.SoundState.GUIDANCE_START)
        {
          message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
          Logger.fatal("NonMemberTestCallActivity", message);
          throw new IllegalStateException(message);
        }
        scheduleStopCall();
        break;
      case GUIDANCE_STOP: 
        if (state != NonMemberTestCallActivity.SoundState.MEDIA_CALL)
        {
          message = "unexpected state. [" + state.name() + "]->[" + newState.name() + "]";
          Logger.fatal("NonMemberTestCallActivity", message);
          throw new IllegalStateException(message);
        }
        playGuidance(1);
        break;
      case DONE: 
        shutdownEngine();
        break;
      }
      Logger.debug("NonMemberTestCallActivity", "update state. [" + state.name() + "]->[" + newState.name() + "]");
      
      state = newState;
    }
    
    void resumeEngine()
    {
      // Not synchronized; the null check covers the time after DONE released the engine.
      if (engine != null) {
        engine.resume();
      }
    }
    
    synchronized void stopEngine()
      throws IOException
    {
      Logger.debug("NonMemberTestCallActivity", "SoundControl.stop");
      // Undoes what the current state started: a playback reset during either guidance, a media
      // stop during the call. Other states go straight to DONE. A second call finds DONE, skips
      // the switch and repeats a no-op shutdown.
      switch (state)
      {
      case GUIDANCE_START: 
        engine.resetSession();
        break;
      case MEDIA_CALL: 
        engine.stopMedia();
        break;
      case GUIDANCE_STOP: 
        engine.resetSession();
        break;
      }
      transitionTo(NonMemberTestCallActivity.SoundState.DONE);
    }
  }
  
  private class RefreshTask
    extends TimerTask
  {
    @Override
    public void run()
    {
      // The timer thread only posts; onTick touches views, so it runs on the main thread.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          NonMemberTestCallActivity.this.onTick();
        }
      });
    }
  }
  
  private class StopCallTask
    extends TimerTask
  {
    @Override
    public void run()
    {
      // Runs on the timer thread and needs MEDIA_CALL to move on to the closing guidance. Only
      // IOException is turned into an OTHERS error here.
      Logger.debug("NonMemberTestCallActivity", "StopCallTask");
      try
      {
        soundControl.transitionTo(NonMemberTestCallActivity.SoundState.GUIDANCE_STOP);
      }
      catch (IOException ex)
      {
        Logger.error("NonMemberTestCallActivity", "failed to play guidance", ex);
        NonMemberTestCallActivity.this.showErrorAndFinish(NonMemberTestCallActivity.ErrorType.OTHERS);
      }
    }
  }
  
  static enum ErrorType
  {
    /**
     * NONE closes quietly; each of the others selects an error message in showErrorAndFinish.
     */
    NONE,  NOLINK,  NETWORK,  OTHERS;
  }
  
  static enum SoundState
  {
    /**
     * Order of the call's progress; transitionTo enforces each state's single allowed predecessor,
     * except DONE.
     */
    INVAL,  IDLE,  PREPARED,  GUIDANCE_START,  MEDIA_CALL,  GUIDANCE_STOP,  DONE;
  }
}
