/*
 * Wraps one audio focus request for ringtone-style playback and passes the system's focus changes
 * on to an AudioFocusCallback. The constructor builds a single AudioFocusRequest, and requestFocus
 * and abandonFocus both reuse it, so abandoning releases the same request that was granted. Focus
 * changes arrive through onAudioFocusChange, because this object registers itself as the request's
 * listener.
 */
package app.extension;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * AudioFocusRequest and its AudioManager calls exist only from API 26; this annotation only
 * silences the lint check.
 */
@SuppressLint("NewApi")
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusCallback callback;

    private final AudioFocusRequest focusRequest;

    public AudioFocusHelper(AudioManager manager, AudioFocusCallback callback) {
        audioManager = manager;
        this.callback = callback;

        AudioAttributes audioAttribute  = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .build();

        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttribute)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(focusRequest);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both transient and permanent loss report onFocusLost(false); any other code, such as a
        // transient gain, is ignored.
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLost(false);
                break;
            default:
                break;
        }
    }
}
