/*
 * Wraps one call session and its CallControl. User actions such as DTMF, mute, hold, accept and
 * tones go to the session or to the control's audio engine. The session's CallListener callbacks
 * become CallHandleListener events, and local hold tones are started or stopped along the way. The
 * constructor registers this object as the session's listener, so setListener should run before
 * session events arrive; only onMediaStarted checks the listener for null. An int state tracks
 * progress: startCall sets 1, startRing 2, onSessionStartedEvent 3, the hold and unhold calls 4,
 * and start-failure or stop events 0.
 */
package app.zaldavan;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.call.resolver.CallServiceResolver;
import app.sdp.CallSession;
import app.sdp.CallStatus;
import app.sdp.MediaSession;

import bus.SpecTable;

import com.altaria.android.ims.call.SpitzApplication;

import java.io.IOException;

import sip.Address;
import sip.SipRequest;

import util.Logger;

public class CallHandle implements CallSession.CallListener {
  /**
   * Supplies the context, the media mode, config values and the audio engine that plays local
   * tones and key tones.
   */
  private final CallControl sound;
  private final CallSession session;
  /**
   * Null until setListener runs; callbacks that reach it earlier fail with NullPointerException,
   * except onMediaStarted.
   */
  private CallHandleListener listener;
  /**
   * Read and written only through the synchronized getState and setState, so isActive sees the
   * latest value whichever thread set it.
   */
  private int state = 0;

  protected CallHandle(CallControl sound, CallSession session) {
    Logger.debug("CallHandle", "create CallHandle");
    setState(0);
    this.sound = sound;
    this.session = session;
    // From here on the session calls the CallListener methods below for this call.
    session.setListener(this);
  }

  private synchronized void setState(int state) {
    this.state = state;
  }

  /**
   * Falls back to SpecTable.SPEC_NONE when the control throws, so the hold callbacks still run
   * their spec check.
   */
  private int getSpecMode() {
    int mode = SpecTable.SPEC_NONE;
    try {
      mode = sound.getMediaMode();
    } catch (Exception e) {
      Logger.warn("CallHandle", "failed to get spec mode");
    }

    return mode;
  }

  private synchronized int getState() {
    return state;
  }

  private synchronized boolean isSuspended() {
    return false;
  }

  public boolean isRemoteHeld() {
    return session.isPbxHeld();
  }

  public boolean isLocalHeld() {
    return session.isMuted();
  }

  /**
   * Returns the session's early-media flag.
   */
  public boolean isMuted() {
    return session.isEarlyMedia();
  }

  public void stopLocalTone() {
    // Goes to the control's audio engine with code 21 and touches nothing on the session.
    sound.getAudioEngine().playTone(21);
  }

  public void stopCall() {
    session.playTone();
  }

  public boolean sendDtmf(String key) {
    return session.sendDigit(key);
  }

  public void holdCall() throws IOException {
    // State 4 is outside isActive's range, so the call stops counting as active before the session
    // is rejected.
    setState(4);
    session.rejectDefault();
    // The listener hears of the end with status 480 and error 0 before cleanupSession runs; a null
    // listener throws here and leaves the session uncleaned.
    listener.onSessionEnded(this, 480, 0);
    session.cleanupSession();
  }

  public void holdCallWithMode(int reason) throws IOException {
    setState(4);
    // The reason goes only to the session. For example, holdCallWithMode(486) rejects with 486,
    // but the listener still receives status 480 and error 0.
    session.rejectWithStatus(reason);
    listener.onSessionEnded(this, 480, 0);
    session.cleanupSession();
  }

  public boolean sendKeyTone(char key) {
    // Config key 65565 selects the type passed with the key to the audio engine; sendDtmf instead
    // sends through the session.
    int type = sound.getConfigValue(65565);
    return sound.getAudioEngine().sendDtmf(key, type);
  }

  public void setMicMuted(boolean hold) {
      session.setPbxHold(hold);
  }

  public void setSpeakerMuted(boolean mute) {
    session.setMute(mute);
  }

  public void setListener(CallHandleListener listener) {
    this.listener = listener;
  }

	protected void startCall() throws IOException {
		Logger.debug("CallHandle", "startCall");
		session.startSession();
    // The state becomes 1 only after startSession returns, so an IOException leaves the previous
    // state in place.
    setState(1);
	}

  public void resumeCall() {
    session.startMedia();
  }

	protected void startRing() {
		Logger.debug("CallHandle", "startRing");
    setState(2);
	}

  public void unholdCall() throws IOException {
    // Unlike holdCall, this sends no listener event and does no cleanup itself.
    setState(4);
    session.stopSession();
  }

  public void pauseMedia() {
    session.pauseMedia();
  }

  public void enableNoiseSuppress() {
    session.stopTones();
  }

  public void enableAgc() {
    session.resetMedia();
  }

  public void releaseSession() {
    if (session != null) {
      session.cleanupSession();
    }
  }

  public SipRequest getStatistics() {
    return session.getInitialRequest();
	}

  public Address getCallInfo() {
    return (session != null) ? session.getRemoteContact() : null;
  }

  protected boolean isActive() {
    // Reads the state once, so one consistent value is tested. For example, after startRing the
    // state is 2 and the result is true; after holdCall it is 4 and the result is false.
    int state = getState();

    return (state == 1 || state == 2 || state == 3);
  }

  public boolean isEchoActive() {
    return session.isOnHold();
  }

  // CallListener

  @Override
  public void onTonePlayed() {
    // The session's tone-played event reaches the listener as onMediaReset.
    listener.onMediaReset(this);
  }

  @Override
  public void onBeforeNegotiate() {
    if (Logger.isVerbose()) {
      Logger.verbose("CallHandle", "onCreatingSdp");
    }
    // Service object 2 is cast to CallServiceResolver; if nothing is registered, the negotiation
    // hook is skipped.
    CallServiceResolver resolver = (CallServiceResolver) SpitzApplication.getServiceObject(2);
    if (resolver != null) {
      CallControl cc = sound;
      // The resolver is notified only when the control and its context both exist, since it
      // receives both.
      if ((cc != null) && (cc.getContext() != null)) {
        resolver.onCallSessionCreated(sound.getContext(), sound);
      }
    }
  }

  @Override
  public void onStateChanged(MediaSession prev, MediaSession next) {
    if (Logger.isVerbose()) {
      Logger.verbose("CallHandle", "onNegotiatingSdp");
    }
    CallServiceResolver resolver = (CallServiceResolver) SpitzApplication.getServiceObject(2);
    if (resolver != null) {
      // Passes the previous and the new media session unchanged to the resolver.
      resolver.onSessionsChanged(prev, next);
    }
  }

  @Override
  public void onMediaStarted() {
    if (listener != null) {
      listener.onMediaStarted(this);
    }
  }

  @Override
  public void onHoldUpdated() {
    listener.onHoldUpdated(this);
  }

  @Override
  public void onHoldChanged(boolean active) {
    Logger.debug("CallHandle", "onHeld");

    // The mode is read again at each event, so a spec change takes effect on the next hold event.
    int mode = getSpecMode();
    // All three must hold. For example, with spec index 4, or with active false, neither the
    // listener nor the hold tone is triggered.
    if (SpecTable.isNcomFmcB(mode) && SpecTable.getSpecIndex(mode) > 4 && active) {
      Logger.debug("CallHandle", "play local hold(ncom_fmc_b)");

      // The listener is told before the local hold tone starts.
      listener.onHoldChanged(this, active);

      sound.getAudioEngine().playLocalHold();
    }
  }

  @Override
  public void onHoldRollback() {
    Logger.debug("CallHandle", "onHoldingFailed");
    if (isSuspended()) {
      throw null;
    } else {
      listener.onHoldRollback(this);
    }
  }

  @Override
  public void onHoldRestored() {
    Logger.debug("CallHandle", "onUnholdingFailed");
    if (isSuspended()) {
      throw null;
    } else {
      listener.onHoldRestored(this);
    }
  }

  @Override
  public void onHoldCleared() {
    Logger.debug("CallHandle", "onUnholdingDone");
    if (isSuspended()) {
      throw null;
    } else {
      // The local hold tone is stopped before the listener hears that the unhold is done.
      sound.getAudioEngine().stopLocalHold();

      listener.onHoldCleared(this);
    }
  }

  @Override
  public void onHoldSet() {
    Logger.debug("CallHandle", "onHoldingDone");
    if (isSuspended()) {
      throw null;
    } else {
      // The local hold tone starts before the listener hears that the hold is done.
      sound.getAudioEngine().playLocalHold();

      listener.onHoldSet(this);
    }
  }

  @Override
  public void onHoldReleased() {
    Logger.debug("CallHandle", "onUnheld");

    int mode = getSpecMode();
    // Same spec test as onHoldChanged but without a flag to check; for other specs the event is
    // dropped entirely.
    if (SpecTable.isNcomFmcB(mode) && SpecTable.getSpecIndex(mode) > 4) {
      Logger.debug("CallHandle", "stop local hold(ncom_fmc_b)");

      listener.onHoldReleased(this);

      sound.getAudioEngine().stopLocalHold();
    }
  }

  @Override
  public void onToneStarted() {
    listener.onToneStarted(this);
  }

  @Override
  public void onSessionStartedEvent() {
    Logger.debug("CallHandle", "onSessionStarted. caller=[" + session.getRemoteContact() + "]");

    // The state is set before the listener runs, so isActive is already true inside
    // onSessionStarted.
    setState(3); // active
    if (isSuspended()) {
      throw null;
    } else {
      listener.onSessionStarted(this);
    }
  }

  @Override
  public void onSessionStartingEvent(CallStatus ev) {
    Logger.debug("CallHandle", "onSessionStarting. caller=[" + session.getRemoteContact() + "], ev=[" + ev + "]");
    // Only forwards cause and phrase from the status; the state is not changed.
    listener.onSessionStarting(this, ev.getCause(), ev.getPhrase());
  }

  @Override
  public void onSessionStartFailedEvent(CallStatus ev) {
    Logger.debug("CallHandle", "onSessionStartFailed. caller=[" + session.getRemoteContact() + "], ev=[" + ev + "]");
    // The state returns to 0 before the listener runs, and the session is released only after the
    // listener returns.
    setState(0);
    if (isSuspended()) {
      throw null;
    } else {
      listener.onSessionStartFailed(this, ev.getCause(), ev.getPhrase());
      releaseSession();
    }
  }

  @Override
  public void onSessionRejectedEvent(CallStatus ev) {
    Logger.debug("CallHandle", "onSessionRejected. caller=[" + session.getRemoteContact() + "], ev=[" + ev + "]");
    // Reports the end with cause and detail cause but neither resets the state nor releases the
    // session, unlike onSessionStoppedEvent.
    listener.onSessionEnded(this, ev.getCause(), ev.getDetailCause());
  }

  @Override
  public void onSessionStoppedEvent(CallStatus ev) {
    Logger.debug("CallHandle", "onSessionStopped. caller=[" + session.getRemoteContact() + "], ev=[" + ev + "]");
    // Same order as a failed start: state 0, then the listener, then releaseSession.
    setState(0);
    if (isSuspended()) {
      throw null;
    } else {
      listener.onSessionEnded(this, ev.getCause(), ev.getDetailCause());
      releaseSession();
    }
  }

  @Override
  public void onReorderTone() {
    listener.onReorderTone(this);
  }

  public void checkRecordPermission() throws IOException {
    // Accepts with the microphone only when RECORD_AUDIO is granted; otherwise the call is
    // accepted without it rather than refused.
    int permitted = ContextCompat.checkSelfPermission(sound.getContext(), Manifest.permission.RECORD_AUDIO);
    if (permitted == PackageManager.PERMISSION_GRANTED) {
      session.acceptSession();
    } else {
      session.acceptWithoutMicrophone();
    }
  }

	/**
	 * Receives every event this handle raises. onSessionEnded carries both session-reported ends
	 * and the fixed 480/0 from holdCall and holdCallWithMode.
	 */
	public interface CallHandleListener {
    void onSessionStarting(CallHandle call, int status, String reason);

    void onSessionEnded(CallHandle call, int status, int error);

    void onSessionStartFailed(CallHandle call, int status, String reason);

    void onSessionStarted(CallHandle call);

    void onMediaStarted(CallHandle call);

    void onMediaReset(CallHandle call);

    void onHoldSet(CallHandle call);

    void onHoldCleared(CallHandle call);

    void onHoldRestored(CallHandle call);

    void onHoldRollback(CallHandle call);

    void onToneStarted(CallHandle call);

    void onHoldUpdated(CallHandle call);

    void onHoldChanged(CallHandle call, boolean held);

    void onHoldReleased(CallHandle call);

    void onReorderTone(CallHandle call);
	}
}
