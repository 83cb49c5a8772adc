package start;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.sdk050voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start as Android runs it: launcher → consent → splash → main screen routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherBringsANewUserToWelcome() throws Exception {
        Activity top = AppStart.launch(null);
        assertEquals(WelcomeActivity.class, top.getClass());
        // the call-redirection step names the call hook mode it falls back from: the app's hook mode
        String notice = top.getString(R.string.com0616_msg_force_call_unhook,
                top.getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[0]);
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            shown |= message != null && notice.contentEquals(message.getText());
        }
        assertTrue(notice, shown);
    }

    @Test
    public void telLinkOpensTheDialerWithTheNumber() throws Exception {
        Activity top = AppStart.launch("tel:05012345678");
        assertEquals(MainActivity.class, top.getClass());
        String shown = String.join("|", AppStart.texts(top)).replaceAll("[- ()]", "");
        assertTrue(shown, shown.contains("05012345678"));
    }
}
