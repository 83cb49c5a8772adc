/*
 * Runs calls, local tones and ringing on a ZaldaVanManager engine. The constructor builds the
 * engine from the audio mode in framework settings. prepareSocket or recoverSocket then creates
 * the media session, using call-monitor and R-factor values read from the "spitz.call" settings.
 * startMedia or updateConfig start that session with a MediaConfig; pauseMedia stops it but keeps
 * it; stopMedia, suspendMedia and release delete it. Local tones share one playback slot tracked
 * by toneActive and toneType: starting a tone stops the playing one, and each stop method acts
 * only on its own type. Media start and stop and the tone methods lock the instance.
 */
package app.zaldavan;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.velnofen.zaldavan.EsEngineJni;

import com.altaria.android.ims.settings.ImsSettingsUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import app.agc.CallConfig;
import app.agc.SettingUtils;

import app.sdp.MediaEngine;

import bus.SpecTable;

import util.DeviceProfile;
import util.Logger;

/**
 * ZaldaVanManager-backed sound manager holding at most one engine session and one local tone.
 * toneType records which method started the tone: 0 playRingbackTone, 1 playLocalHold,
 * 2 playLocalSdt, 3 playLocalBt, 4 playLocalSst.
 */
public class NativeSoundManager extends AbstractSoundManager {

  private final ZaldaVanManager engine;
  /**
   * Null until prepareSocket or recoverSocket, and null again after stopMedia, suspendMedia or
   * release; methods that check it do nothing without a session.
   */
  private ZaldaVanManager.Session session;

  /**
   * Set only after a session starts without error and cleared by suspendMedia; stopMedia leaves it
   * as it was.
   */
  private MediaEngine.MediaConfig mediaConfig;
  /**
   * True from a successful tone start until a matching stop, stopMedia or stopLocalTones clears
   * it.
   */
  private boolean toneActive = false;
  private boolean holdToneFirst = true;
  private int toneType;

  public NativeSoundManager(Context context, Handler handler) throws IOException {
    super(context);

    // The mode is read from settings before the engine exists, because ZaldaVanManager takes it in
    // its constructor.
    int mode = getAudioMode();
    engine = new ZaldaVanManager(mode);
    engine.initialize(context, handler);
  }

  public NativeSoundManager(Context context, Handler handler, MediaEngine.MediaParams params) throws IOException {
    this(context, handler);

    // DTX is switched on unless the device is a known special model; prepareSocket applies the same
    // rule.
    if (!DeviceProfile.isKnownSpecialModel()) {
      params.setDtxEnabled(true);
    }
    engine.activateEngine(params);
  }

  private void releaseListener() {
    // Stops before deleting, then drops the reference so later calls see no session.
    if (session != null) {
      session.stopSession();
      session.deleteSession();
      session = null;
    }
  }

  private MediaEngine.NetworkParams loadCallMonitorParams() {
    SettingUtils settings = new SettingUtils(context, "spitz.call", 1);
    // Reads seven values from the "spitz.call" settings. Any failure is logged and null is
    // returned, and that null is passed on to createSession.
    try {
      int stat = settings.getNumber(65587);
      int ringback = settings.getNumber(65588);
      int hold = settings.getNumber(65589);
      int w1 = settings.getNumber(65592);
      int w2 = settings.getNumber(65591);
      int ent = settings.getNumber(65590);
      int leak = settings.getNumber(65593);
      return new MediaEngine.NetworkParams(stat, ringback, hold, w1, w2, ent, leak);
    } catch (Exception e) {
      Logger.error("NativeSoundMgr", "failed to load call monitor params", e);
    }
    return null;
  }

  /**
   * Not wrapped in a try, so an exception here reaches the caller of prepareSocket or recoverSocket.
   */
  private int loadCallMonitorFlag() {
    SettingUtils settings = new SettingUtils(context, "spitz.call", 1);
    return settings.getNumber(65598);
  }

  private MediaEngine.CodecInfo createSoundSpec() {
    CallConfig config = new CallConfig(context);
    return config.toParams();
  }

  private MediaEngine.WindowParams loadRFactorParams() {
    // Only spec modes that SpecTable matches as SaxaAcsVoipAlias get window parameters; every
    // other mode, like a read failure, yields null.
    if (SpecTable.isSaxaAcsVoipAlias(getAudioMode())) {
      SettingUtils settings = new SettingUtils(context, "spitz.call", 1);
      try {
        int tt = settings.getNumber(65594);
        int tf = settings.getNumber(65595);
        int sz = settings.getNumber(65596);
        int franth = settings.getNumber(65597);
        return new MediaEngine.WindowParams(tt, tf, sz, franth);
      } catch (Exception e) {
        Logger.error("NativeSoundMgr", "failed to load R-factor params", e);
      }
    } else {
      Logger.verbose("NativeSoundMgr", "disables R-factor feature");
    }
    return null;
  }

  private int getAudioMode() {
    // Settings are read on each call, so prepareSocket and recoverSocket pick up a changed spec.
    String spec = ImsSettingsUtils.getItem(context, "framework", 65537).getStringValue();
    return SpecTable.parseSpec(spec);
  }

  public static void setLogLevel(int level) {
    int logLevel = 0;
    // For example, level 0, 2 or 3 maps to 6, level 4 to 4, level 5 to 3, and 6 or 7 to 2; any
    // other level, such as 1, leaves 0.
    switch (level) {
      case 0:
        logLevel = 6;
        break;
      case 6:
      case 7:
        logLevel = 2;
        break;
      case 2:
      case 3:
        logLevel = 6;
        break;
      case 4:
        logLevel = 4;
        break;
      case 5:
        logLevel = 3;
        break;
    }
    ZaldaVanManager.setLogLevel(logLevel);
  }

  public EsEngineJni.SessionReport getSessionReport() {
    return (engine != null) ? engine.getSessionReport() : null;
  }

  public void playFile(File file, boolean isOnHold, boolean isLooping, ZaldaVanManager.SessionListener listener) {
    engine.addPlaybackListener(file, isOnHold, isLooping, listener);
  }

  @Override
  public boolean startLeadingRtp(InetAddress local, int localPort, InetAddress remote, int remotePort, int mediaType, int duration) {
    return engine.startRtpSend(local, localPort, remote, remotePort, mediaType, duration);
  }

  @Override
  public void reset() {
    engine.startBluetooth();
  }

  @Override
  public void resetState() {
    engine.stopBluetooth();
  }

  @Override
  public void setRouting(int route) {
    engine.setAsyncRouting(route);
  }

  @Override
  public void setListener(MediaEngine.ConfigListener listener) {
    engine.addRouteChangeListener(listener);
  }

  @Override
  public boolean isRunning() {
    boolean active = false;
    if (session != null) {
      // A session that exists but is stopped, for example after pauseMedia, counts as not running.
      active = session.isStarted();
    }
    Logger.info("NativeSoundMgr", "isSessionRunning: " + active);
    return active;
  }

  @Override
  public int getRouting() {
    return engine.getRouting();
  }

  @Override
  public void setSendMode(int mode) {
    Logger.debug("NativeSoundMgr", "setSendMode. mode=[" + MediaEngine.AudioModeNames.audioModeName(mode) + "]");
    // Skips the engine call when there is no session or the mode is unchanged.
    if (session == null || mode == session.getRtpSendMode()) {
      return;
    }
    session.setRtpSendMode(mode);
  }

  @Override
  public void release() {
    Logger.info("NativeSoundMgr", "release");

    releaseTone();

    releaseListener();

    if (engine != null) {
      // Bluetooth is stopped and the engine inactivated before shutdown.
      engine.stopBluetooth();
      engine.inactivateEngine();
      engine.shutdownEngine();
    }
  }

  @Override
  public void stopLeadingRtp() {
    engine.stopRtpSend();
  }

  @Override
  public void resume() {
    boolean active = isRunning();

    // The foreground message goes out only while a session is started, whereas pause sends the
    // background message whenever the engine exists.
    if (engine != null && active) {
      engine.sendForegroundMessage();
    }
  }

  @Override
  public void pause() {
    if (engine != null) {
      engine.sendBackgroundMessage();
    }
  }

  public void resetSession() {
    engine.stopLocalPlayback();
  }

  @Override
  public void setSrtpOptions(MediaEngine.MediaConfig config) {
    Logger.debug("NativeSoundMgr", "setSrtpOptions");

    // Without a session, the options are dropped rather than kept for a later session.
    if (session == null) {
      return;
    }

    try {
      session.setSrtpOption(config);
    } catch (IOException e) {
      // The failure is only logged; the caller gets no signal and the session keeps its previous
      // options.
      Logger.warn("NativeSoundMgr", "setSrtpOptions: failed to update srtp options", e);
    }
  }

  /**
   * Needs a session from prepareSocket or recoverSocket. A running session is restarted with the new
   * config. mediaConfig changes only if the start succeeds; on IOException the previous value
   * stays.
   */
  @Override
  public synchronized void updateConfig(MediaEngine.MediaConfig config) {
    Logger.debug("NativeSoundMgr", "updateMedia");
    try {
      if (session.isStarted()) {
        session.stopSession();
      }
      session.startSession(config);
      mediaConfig = config;
    } catch (IOException e) {
      Logger.warn("NativeSoundMgr", "updateMedia: failed to update session", e);
    }
  }

  /**
   * Activates the engine with the DTX rule, then creates the session. recoverSocket creates one
   * without activating the engine.
   */
  @Override
  public void prepareSocket(MediaEngine.MediaParams params) throws IOException {
    Logger.debug("NativeSoundMgr", "prepareSocket: addr=[" + params.getAddress() + "], port=[" + params.getPort() + "], useRtcp=[" + params.isMuted() + "]");

    if (!DeviceProfile.isKnownSpecialModel()) {
      params.setDtxEnabled(true);
    }
    engine.activateEngine(params);

    // All settings loaders run again on each creation, so changed settings apply to the next
    // session.
    session = engine.createSession(params.getAddress(), params.getPort(), params.isMuted(), loadCallMonitorParams(), loadCallMonitorFlag(), loadRFactorParams(), params.getDuration(), createSoundSpec());
  }

  @Override
  public void recoverSocket(MediaEngine.MediaParams params) throws IOException {
    Logger.debug("NativeSoundMgr", "recoverSocket: addr=[" + params.getAddress() + "], port=[" + params.getPort() + "], useRtcp=[" + params.isMuted() + "]");

    // Uses the same arguments as prepareSocket, but the engine is not activated and the DTX flag
    // is left as given.
    session = engine.createSession(params.getAddress(), params.getPort(), params.isMuted(), loadCallMonitorParams(), loadCallMonitorFlag(), loadRFactorParams(), params.getDuration(), createSoundSpec());
  }

  @Override
  public synchronized void startMedia(MediaEngine.MediaConfig config) {
    Logger.debug("NativeSoundMgr", "startMedia");

    // The remote address and port are read only for the log; startSession receives the whole
    // config.
    InetAddress remoteAddress = config.getRemoteAddress();
    int remotePort = config.getRemotePort();
    Logger.verbose("NativeSoundMgr", "startMedia: remote addr=[" + remoteAddress + "], port=[" + remotePort + "]");

    try {
        // The session must exist, because it is not checked for null here.
        session.startSession(config);
        mediaConfig = config;
    } catch (IOException e) {
      // The IOException is logged and not rethrown, so the call returns normally and mediaConfig
      // keeps its previous value.
      Logger.warn("NativeSoundMgr", "startMedia: failed to start session", e);
    }
  }

  @Override
  public synchronized void stopMedia() {
    Logger.debug("NativeSoundMgr", "stopMedia");

    // Any active tone is stopped whatever its type before the session goes away.
    if (toneActive) {
      engine.stopLocalPlaybackAgain();
      toneActive = false;
    }
    releaseListener();
    session = null;
  }

  @Override
  public synchronized void suspendMedia() {
    Logger.debug("NativeSoundMgr", "suspending media");
    // The session is torn down as in releaseListener, but tones are left playing and mediaConfig
    // is cleared as well.
    if (session != null) {
      session.stopSession();
      session.deleteSession();
      session = null;
    }

    mediaConfig = null;
  }

  @Override
  public boolean playRingtone(String uri) {
    // Routing is set before vibration and playback start.
    engine.setRouting(true);

    // From API 33 the ringer mode decides: normal vibrates with mode 1, vibrate uses the plain
    // vibrator, and silent starts none. Older versions vibrate only if vibration is enabled.
    if (Build.VERSION.SDK_INT >= 33) {
      int mode = audioManager.getRingerMode();
      Logger.verbose("NativeSoundMgr", "    rmode = [" + mode + "]");
    if (AudioManager.RINGER_MODE_NORMAL == mode) {
          engine.startVibratorWithMode(1);
        } else if (AudioManager.RINGER_MODE_VIBRATE == mode) {
          engine.startVibrator();
      }
    } else {
      if (isVibrationEnabled()) {
        engine.startVibrator();
      }
    }

    Uri source = Uri.parse(uri);
    // The result of the playback start is returned; a failure to vibrate does not change it.
    return engine.startVibratorPlayback(source, true, false);
  }

  @Override
  public synchronized void playRingbackTone() {
    Logger.debug("NativeSoundMgr", "playRingbackTone");

    SoundResource resource = soundResources[0];
    // Without a file nothing changes, so a tone already playing keeps playing and toneType keeps
    // its old value.
    if (resource.hasFile()) {
      // Only one local playback runs at a time, so the current tone is stopped before the new one
      // starts.
      if (toneActive) {
        Logger.debug("NativeSoundMgr", "playRingbackTone: stop playing tone.");
        engine.stopLocalPlaybackAgain();
      }

      engine.startLocalPlayback(resource.getFile(), resource.isLooping(), resource.isMuted());
      toneActive = true;
      toneType = 0;
    } else {
      Logger.debug("NativeSoundMgr", "playRingbackTone: local sound file not found");
    }
  }

  @Override
  public synchronized void stopLocalHold() {
    if (toneActive) {
      // Acts only on a tone started by playLocalHold. For example, after playLocalSdt (type 2)
      // this logs a warning and the tone keeps playing.
      if (toneType == 1) {
        Logger.debug("NativeSoundMgr", "stopLocalHold");

        engine.stopLocalPlaybackAgain();
        toneActive = false;
      } else {
        Logger.warn("NativeSoundMgr", "ignore stopLocalHold");
      }
    }
  }

  @Override
  public synchronized void stopLocalSdt() {
    if (toneActive) {
      // Acts only on a tone started by playLocalSdt; other tone types are left playing.
      if (toneType == 2) {
        Logger.debug("NativeSoundMgr", "stopLocalSDT");

        engine.stopLocalPlaybackAgain();
        toneActive = false;
      } else {
        Logger.warn("NativeSoundMgr", "ignore stopLocalSDT");
      }
    }
  }

  @Override
  public void stopLocalTones() {
    Logger.debug("NativeSoundMgr", "stopLocalTones");
    // Each type-specific stop takes the lock on its own, and only the one matching toneType
    // actually stops playback.
    stopRingbackTone();
    stopLocalSdt();
    stopLocalHold();
    stopLocalBt();
    // Also ends the ringing and vibration started by playRingtone.
    stopTonesAndReset();
    stopTone();
    synchronized (this) {
      // A tone from playLocalSst (type 4) is stopped here directly, and toneActive is cleared
      // under the lock whatever type was set.
      if (toneActive && toneType == 4) {
        engine.stopLocalPlaybackAgain();
      }
      toneActive = false;
    }
  }

  private void stopTonesAndReset() {
    engine.stopVibratorPlayback();
    engine.stopVibrator();
  }

  public synchronized void stopRingbackTone() {
    if (toneActive) {
      // Acts only on a tone started by playRingbackTone; other tone types are left playing.
      if (toneType == 0) {
        Logger.debug("NativeSoundMgr", "stopRingbackTone");

        engine.stopLocalPlaybackAgain();
        toneActive = false;
      } else {
        Logger.warn("NativeSoundMgr", "ignore stopRingbackTone");
      }
    }
  }

  @Override
  public synchronized void playLocalHold() {
    Logger.debug("NativeSoundMgr", "playLocalHold");
    int localHoldTone;

    // Uses soundResources[1] while holdToneFirst is set, otherwise soundResources[5].
    if (holdToneFirst) {
      localHoldTone = 1;
    } else {
      localHoldTone = 5;
    }

    // If the chosen resource has no file, the current tone and toneType stay unchanged.
    SoundResource resource = soundResources[localHoldTone];
    if (resource.hasFile()) {
      if (toneActive) {
        Logger.debug("NativeSoundMgr", "playLocalHold: stop playing tone.");
        engine.stopLocalPlaybackAgain();
      }

      engine.startLocalPlayback(resource.getFile(), resource.isLooping(), resource.isMuted());
      toneActive = true;
      toneType = 1;
    } else {
      Logger.debug("NativeSoundMgr", "playLocalHold: local sound file not found");
    }
  }

  @Override
  public synchronized void playLocalSdt() {
    Logger.debug("NativeSoundMgr", "playLocalSDT");

    // Tone type 2, stopped only by stopLocalSdt.
    SoundResource resource = soundResources[2];
    // Same pattern as playRingbackTone: stop the current tone, start this one, record its type, or
    // change nothing when the file is missing.
    if (resource.hasFile()) {
      if (toneActive) {
        Logger.debug("NativeSoundMgr", "playRingbackTone: stop playing tone.");
        engine.stopLocalPlaybackAgain();
      }

      engine.startLocalPlayback(resource.getFile(), resource.isLooping(), resource.isMuted());
      toneActive = true;
      toneType = 2;
    } else {
      Logger.debug("NativeSoundMgr", "playLocalSDT: local sound file not found");
    }
  }

  @Override
  public synchronized void playLocalSst() {
    Logger.debug("NativeSoundMgr", "playLocalSST");

    // Tone type 4, stopped by stopLocalTones or stopMedia.
    SoundResource resource = soundResources[4];
    if (resource.hasFile()) {
      if (toneActive) {
        Logger.debug("NativeSoundMgr", "playLocalSST: stop playing tone.");
        engine.stopLocalPlaybackAgain();
      }

      engine.startLocalPlayback(resource.getFile(), resource.isLooping(), resource.isMuted());
      toneActive = true;
      toneType = 4;
    } else {
      Logger.debug("NativeSoundMgr", "playLocalSST: local sound file not found");
    }
  }

  @Override
  public synchronized void playLocalBt() {
    Logger.debug("NativeSoundMgr", "playLocalBT");

    // Tone type 3, stopped by stopLocalBt, stopLocalTones or stopMedia.
    SoundResource resource = soundResources[3];
    if (resource.hasFile()) {
      if (toneActive) {
        Logger.debug("NativeSoundMgr", "playRingbackTone: stop playing tone.");
        engine.stopLocalPlaybackAgain();
      }

      engine.startLocalPlayback(resource.getFile(), resource.isLooping(), resource.isMuted());
      toneActive = true;
      toneType = 3;
    } else {
      Logger.debug("NativeSoundMgr", "playLocalBT: local sound file not found");
    }
  }

  public synchronized void stopLocalBt() {
    if (toneActive) {
      // Acts only on a tone started by playLocalBt; other tone types are left playing.
      if (toneType == 3) {
        Logger.debug("NativeSoundMgr", "stopLocalBT");

        engine.stopLocalPlaybackAgain();
        toneActive = false;
      } else {
        Logger.warn("NativeSoundMgr", "ignore stopLocalBT");
      }
    }
  }

  @Override
  public synchronized void pauseMedia() {
    Logger.debug("NativeSoundMgr", "pauseMedia");
    // The session is stopped but kept, so isRunning turns false while startMedia or updateConfig
    // can start it again.
    if (session != null) {
      session.stopSession();
    }
  }

  @Override
  public boolean sendDtmf(char key, int toneType) {
    // The toneType parameter shadows the field and is passed unchanged to the session.
    Logger.debug("NativeSoundMgr", "sendTone. key=[" + key + "], ptnum=[" + toneType + "]");
    if (session != null) {
      // The character is turned into the engine's digit code before sending; without a session,
      // false is returned and nothing is sent.
      int digit = MediaEngine.DtmfUtils.parseDtmfDigit(key);
      return session.sendDtmf(digit, toneType);
    }
    return false;
  }
}
