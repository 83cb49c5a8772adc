package start;

import android.app.Activity;

import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start as Android runs it: launcher → consent → splash → main screen routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherBringsANewUserToWelcome() throws Exception {
        Activity top = AppStart.launch(null);
        assertEquals(WelcomeActivity.class, top.getClass());
    }

    @Test
    public void telLinkOpensTheDialerWithTheNumber() throws Exception {
        Activity top = AppStart.launch("tel:05012345678");
        assertEquals(MainActivity.class, top.getClass());
        String shown = String.join("|", AppStart.texts(top)).replaceAll("[- ()]", "");
        assertTrue(shown, shown.contains("05012345678"));
    }
}
