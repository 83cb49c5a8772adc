/*
 * Presents an active call as media playback in a MediaSessionCompat, so headset and media keys can
 * control the call. A START intent carries a CallInfo: modes 3, 4 and 5 take audio focus, activate
 * the session, set STATE_PLAYING and show metadata, and any other mode stops the service. Media
 * keys reach the session callback and go to ExtensionUtils.handleMediaButton. Start intents with
 * ACTION_MEDIA_BUTTON and a "key_code" extra become accept, reject, cancel or end commands sent
 * through ExtensionServiceBinder, chosen by currentMode. onCreate builds and binds everything, and
 * onDestroy stops playback, unbinds and releases the session.
 */
package com.garrebex.voip.android.extension.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import util.Logger;
import util.SdkCompat;

import app.extension.AudioFocusCallback;
import app.extension.AudioFocusHelper;
import app.extension.ExtensionUtils;
import app.extension.StringIds;

import app.call.extension.CallInfo;
import app.call.extension.CommandType;
import app.call.extension.ExtensionServiceBinder;

@TargetApi(14)
@SuppressLint("InlinedApi")
public class RemoteControlService extends Service implements AudioFocusCallback {

    /**
     * True between onCreate and onDestroy; it is static, so it is shared across instances.
     */
    private static boolean running;
    /**
     * Mode of the last START intent, reset to 0 on create, destroy and STOP; it decides what a
     * media key does.
     */
    private static int currentMode;

    private MediaSessionCompat mediaSession = null;
    private ComponentName receiverName;

    private AudioManager audioManager = null;
    private AudioFocusHelper focusHelper = null;
    /**
     * Starts without focus, so the first activateSession requests it.
     */
    private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;

    /**
     * Created and bound in onCreate; the send methods below expect it to be non-null.
     */
    private ExtensionServiceBinder callSession;


    enum AudioFocusState {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Each command is sent without a payload; the command id alone selects the action.
     */
    private void sendAcceptCall() {
        callSession.sendMessage(CommandType.ACCEPT_CALL.getId(), null);
    }
    private void sendRejectCall() {
        callSession.sendMessage(CommandType.REJECT_CALL.getId(), null);
    }
    private void sendCancelCall() {
        callSession.sendMessage(CommandType.CANCEL_CALL.getId(), null);
    }
    private void sendEndCall() {
        callSession.sendMessage(CommandType.END_CALL.getId(), null);
    }

    private final class MediaButtonCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            // Returning true marks the event as handled, so the session applies no default
            // handling.
            ExtensionUtils.handleMediaButton(getApplicationContext(), mediaButtonEvent, "onMediaButtonEvent");
            return true;
        }

    }

    /**
     * Deactivates the session first and then gives up focus, the reverse of activateSession.
     */
    private void deactivateSession() {
        if (mediaSession != null)	mediaSession.setActive(false);
        giveUpAudioFocus();
    }

    /** Called when we gain audio focus. */
    @Override
    public void onFocusGained() {
        Logger.debug(RemoteControlService.class.getSimpleName(), "onGainedAudioFocus.");
        focusState = AudioFocusState.Focused;
    }
    /** Called when we lose audio focus. */
    @Override
    public void onFocusLost(boolean canDuck) {
        Logger.debug(RemoteControlService.class.getSimpleName(), "onLostAudioFocus: canDuck=[" + canDuck + "]");
        focusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
    }


    /**
     * Abandons audio focus if we currently hold it.
     */
    private void giveUpAudioFocus() {
        // Abandons focus only while it is held; if abandonFocus fails, the state stays Focused, so
        // a later call tries again.
        if (focusState == AudioFocusState.Focused && focusHelper!=null && focusHelper.abandonFocus()) {
            focusState = AudioFocusState.NoFocusNoDuck;
        }
        Logger.debug(RemoteControlService.class.getSimpleName(), "giveUpAudioFocus: AudioFocus=[" + focusState.name() + "]");
    }


    private void activateSession() {
        // Focus is requested before activation, but the session is activated even if the request
        // fails.
        tryToGetAudioFocus();

        if (mediaSession != null)	mediaSession.setActive(true);
    }

    private void startPlayback(final CallInfo call) {
        activateSession();
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        updateMetadata(call);
     }

    /**
     * Clears the metadata, marks playback as stopped and deactivates the session.
     */
    private void stopPlayback() {
        updateMetadata(null);
        setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        deactivateSession();
    }

    private void setPlaybackState(int state) {
        if (mediaSession != null) {
            PlaybackStateCompat.Builder mPlaybackStateBuilder = new PlaybackStateCompat.Builder();
            // The position is unknown and the speed is 0, because only the playing or stopped
            // state matters here.
            mPlaybackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, (float) 0.0);
            mediaSession.setPlaybackState(mPlaybackStateBuilder.build());
        }
    }

    /**
     * Requests audio focus if we don't hold it yet.
     */
    private void tryToGetAudioFocus() {
        // If requestFocus returns false, the state stays as it was, and the next activation tries
        // again.
        if (focusState != AudioFocusState.Focused && focusHelper!=null && focusHelper.requestFocus()) {
            focusState = AudioFocusState.Focused;
        }
        Logger.debug(RemoteControlService.class.getSimpleName(), "tryToGetAudioFocus: AudioFocus=[" + focusState.name() + "]");
    }

    /**
     * Updates the metadata on the lock screen for the current media item.
     */
    private void updateMetadata(final CallInfo call) {
        MediaMetadataCompat metaData = null;
        if (call != null) {
        	if (call.isEnabled()) {
                // When the call is enabled, the shown title is replaced by a string resource; this
                // changes the passed CallInfo itself.
                call.setName(getString(StringIds.stringId));
            }
            metaData = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, call.getAppName())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, call.getAppName())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, call.getName())
                .build();
        }
        // Null metadata clears what the lock screen shows.
        if (mediaSession != null)	mediaSession.setMetadata(metaData);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Not bindable; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        running = true;
        currentMode = 0;
        Logger.info("RemoteControlService", "onCreate");
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The helper reports focus changes back through onFocusGained and onFocusLost.
        focusHelper = new AudioFocusHelper(audioManager, this);
        
        // MediaActionReceiver is passed to the session as its media-button receiver component.
        receiverName = new ComponentName(getPackageName(), MediaActionReceiver.class.getName());
        
        callSession = new ExtensionServiceBinder(getApplicationContext());
        callSession.bind();
        
        // The session starts inactive and becomes active only through startPlayback.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "RemoteControlService", receiverName, null);
        mediaSession.setCallback(new MediaButtonCallback());

    }

    @Override
    public void onDestroy() {
        running = false;
        currentMode = 0;
        // Playback is stopped before the session is released, so the STOPPED state is set and
        // focus is given up while the session still exists.
        stopPlayback();
        if (callSession != null)	callSession.unbind();
        if (mediaSession != null)	mediaSession.release();
        Logger.debug(RemoteControlService.class.getSimpleName(), "onDestroy.");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent gives a null action, which matches no branch, so nothing happens.
    	String action = intent==null ? null : intent.getAction();
    	Logger.info("RemoteControlService", "onStartCommand action: " + action + " curMode: " + ExtensionUtils.modeName(currentMode));
    	
        if ("com.garrebex.voip.android.extension.action.START".equals(action)) {
            // START needs a CallInfo under "call_state"; its mode is stored before the switch so
            // that later media keys use it.
            CallInfo call = SdkCompat.getSerializableExtra(intent, "call_state", CallInfo.class);
            currentMode = call.getMode();

            // For example, mode 4 starts playback, while mode 0 or any mode other than 3, 4 or 5
            // stops the service.
            switch (call.getMode()) {
                case 3:
                case 4:
                case 5:
                    startPlayback(call);
                    break;

                default:
                    stopSelf();
                    break;
            }

        } else if ("com.garrebex.voip.android.extension.action.STOP".equals(action)) {
            currentMode = 0;
            stopSelf();

        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // A missing "key_code" gives -1, which matches no case and is ignored.
            int keyCode = intent.getIntExtra("key_code", -1);

            switch (keyCode) {
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // End, next and previous keys map mode 5 to end, 3 to cancel and 4 to reject;
                    // in any other mode the service stops.
                    switch (currentMode) {
                        case 5:
                            sendEndCall();
                            break;

                        case 3:
                            sendCancelCall();
                            break;

                        case 4:
                            sendRejectCall();
                            break;

                        default:
                            stopSelf();
                            break;
                    }
                break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Play and pause keys accept the call only in mode 4; modes 3 and 5 ignore
                    // them, and other modes stop the service.
                    switch (currentMode) {
                        case 4:
                            sendAcceptCall();
                            break;

                        case 3:
                        case 5:
                            /* NOP */
                            break;

                        default:
                            stopSelf();
                            break;
                    }
                break;
            }

        }

        return START_NOT_STICKY;	// Means we started the service, but don't want it to
                                    // restart in case it's killed.
    }

}
