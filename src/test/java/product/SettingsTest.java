/*
 * Opens the skin settings screen on its own, types a colour into the picker dialog, confirms it
 * and stores it. It then checks that the stored skin colour matches and that the screen closes.
 * The main looper is idled after the clicks that post work: first so the picker shows, last so the
 * store completes.
 */
package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings.OssUtil;
import com.garrebex.voip.android.com050plus.setting.SettingSkinActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** Skin settings: a colour typed into the colour picker is stored as the skin colour. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void pickedSkinColourIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        SettingSkinActivity screen = Robolectric.buildActivity(SettingSkinActivity.class).setup().get();

        screen.findViewById(R.id.com0609_btn_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.com0609_edit_color);
        // The text is six hex digits without a leading hash; the expected value parses the same
        // digits with one.
        hex.setText("3366cc");
        // Sends the keyboard's done action to the field, as a user finishing input would, before
        // OK is clicked.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.findViewById(R.id.com0609_btn_ok).performClick();
        screen.findViewById(R.id.com0609_btn_store).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.parseColor("#3366cc"), OssUtil.getSkinColor(app));
        // Storing closes the screen, so it must be finishing afterwards.
        assertTrue(screen.isFinishing());
    }
}
