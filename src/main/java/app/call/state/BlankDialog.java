/*
 * Full-screen dialog with no title that blocks nearly all key input. Volume and media keys go to
 * the normal Dialog handling; every other key is logged and consumed by returning true. Volume
 * keys adjust the voice-call stream while the dialog is shown, set in onCreate.
 */
package app.call.state;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import util.Logger;

/**
 * Fullscreen dialog without title or any control.
 */
public class BlankDialog extends Dialog {

    public BlankDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.verbose("CallActivity#BlankDialog", " onKeyDown: " + event);
        // Keys are matched by the event's own key code; the keyCode argument is only passed on to
        // the superclass.
        int _keyCode = event.getKeyCode();
        switch (_keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return super.onKeyDown(keyCode, event);
            default:
                Logger.info("CallActivity#BlankDialog", " onKeyDown: " + "Ignore key");
                return true;
        }
    }

}
