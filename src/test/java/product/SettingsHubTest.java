package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.agc.SettingsUtil;
import app.settings.OssUtil;
import app.voip.settings.VoipConfig;
import com.garrebex.voip.android.com050plus.setting.*;
import com.garrebex.voip.android.sdk050voip.R;
import start.AppStart;

/** The settings hub as the started app shows it: each screen opens from its button and writes what it says; the carrier pick. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {
    @Test
    public void hubOpensEachScreenAndWritesItsSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        Activity welcome = AppStart.launch(null); // the launcher's start brings up the IMS service
        welcome.startActivity(new Intent(welcome, SettingIndexActivity.class));
        Activity index = AppStart.follow();
        Activity appliAndCall = open(index, R.id.com0601_btn03, SettingAppliAndCallActivity.class);
        boolean editMyNumber = OssUtil.isEditMyNumberEnabled(app);
        appliAndCall.findViewById(R.id.com0602_btn04).performClick();
        assertNotEquals(editMyNumber, OssUtil.isEditMyNumberEnabled(app));
        back(open(appliAndCall, R.id.com0602_btn09, VolumeSettingActivity.class));
        back(open(appliAndCall, R.id.com0602_btn03, SoundSettingActivity.class));
        // the carrier pick lists the carriers of assets/CSCarrier.xml by name; the one chosen shows here
        Activity carrier = open(appliAndCall, R.id.com0602_btn08, SelectCarrierActivity.class);
        carrier.findViewById(R.id.com0220_btn02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog carriers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("docomo", "au", "SoftBank", app.getString(R.string.com0220_radio04)),
                Arrays.stream(shadowOf(carriers).getItems()).map(String::valueOf).collect(Collectors.toList()));
        shadowOf(carriers).clickOnItem(1);
        carrier.findViewById(R.id.com0220_btn01).performClick();
        AppStart.follow();
        assertEquals("au / au basic plan", ((TextView) appliAndCall.findViewById(R.id.com0602_btn08)).getText().toString());

        Activity advance = open(appliAndCall, R.id.com0602_advance_btn, AdvanceSettingActivity.class);
        boolean slide = SettingsUtil.getDefaultBooleanSetting(app, VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED);
        advance.findViewById(R.id.com0616_btn_enable_slide_end_call_check).performClick();
        assertNotEquals(slide, SettingsUtil.getDefaultBooleanSetting(app, VoipConfig.B_SLIDE_END_CALL_BUTTON_ENABLED));
        advance.findViewById(R.id.com0616_btn_other_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // its prompt
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity other = AppStart.follow();
        assertEquals(OtherSettingActivity.class, other.getClass());
        back(other); // closing it stamps the settings' restart time, which the IMS service checks
        back(advance);
        back(appliAndCall);

        back(open(index, R.id.com0601_btn04, CallInformationActivity.class));
        open(index, R.id.com0601_btn10, VersionActivity.class);
    }

    /** The "service not available" screen (layout com0607b) records its own code as the screen shown. */
    @Test
    public void unavailableScreenRecordsItsOwnCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductStart.awaitInitialTask(app); // the first run's settings are seeded before the screen records its code
        Robolectric.buildActivity(ServiceUnavailableActivity2.class).setup();
        assertEquals("COM0607B", OssUtil.getLastScreen(app).name());
    }

    private static Activity open(Activity from, int button, Class<? extends Activity> expected) throws Exception {
        from.findViewById(button).performClick();
        Activity top = AppStart.follow();
        assertEquals(expected, top.getClass());
        return top;
    }

    private static void back(Activity screen) throws Exception {
        screen.finish();
        AppStart.follow();
    }
}
