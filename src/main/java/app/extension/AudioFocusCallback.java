/*
 * Callback for audio focus changes; canDuck says whether playback may just lower its volume.
 */
package app.extension;

public interface AudioFocusCallback {
    void onFocusGained();
    void onFocusLost(boolean canDuck);
}
