/*
 * Exercises the call SDK's settings screens end to end. The privacy test starts a sipp far end on
 * a free port, picks "Hide number" through the index and call settings, and places a call whose
 * INVITE sipp checks. The ringtone test seeds a media provider with two rows, walks the storage
 * permission request and the media list, and checks that the picked URI is stored. The push-call
 * test seeds the settings PushCallActivity reads and checks that the activity turns push calls
 * off. Controllers and the sipp process are released in finally blocks, because a failed assertion
 * can leave them running.
 */
package callscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.agc.SettingUtils;
import app.call.dialog.ImsActions;
import app.carrier.ActivityHost;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallService;
import com.altaria.android.ims.call.setting.CallSettingPrefActivity;
import com.altaria.android.ims.call.setting.MediaListActivity;
import com.altaria.android.ims.call.setting.PushCallActivity;
import com.altaria.android.ims.call.setting.RingtoneSettingActivity;
import com.altaria.android.ims.call.setting.SettingIndexActivity;
import com.garrebex.voip.android.client.push.call.PushCallHelper;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.sdk050voip.R;

/** The call SDK's settings: index, privacy mode as the call sends it, ringtone choice (its rows, the storage permission, the media list), push calls off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The user picks "Hide number" on the call settings the index opens; the call then made sends
     * "Privacy: id" (RFC 3325, the number withheld), which sipp's far end checks
     * (stubs/sip/privacy_call.xml) before it declines the call.
     */
    @Test
    public void privacyLabelPickedIsThePrivacyTheCallSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // sipp listens on a free local port that the registered IMS service is pointed at; the
        // scenario's exit code is the test's verdict.
        int port = imsservice.ServiceRegisterTest.freePort();
        Process sipp = imsservice.ServiceRegisterTest.sipp("privacy_call.xml", port, 2, "60s");
        // Kept null until created, so the finally block destroys only what was started.
        ServiceController<IpphoneService> ims = null;
        ServiceController<CallService> calls = null;
        ActivityController<CallActivity> activity = null;
        try {
            ims = product.ProductStart.registered(app, port);
            SettingUtils call = new SettingUtils(app, "spitz.call", 2);
            // Privacy is written false first, so the list starts on "none" and the pick below is a
            // change.
            call.putBoolean(131073, "privacy", false, false);

            SettingIndexActivity index = Robolectric.buildActivity(SettingIndexActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ListView list = index.getAdminListView();
            // Row 0 of the index must start CallSettingPrefActivity; building the next screen from
            // that intent carries its extras.
            list.performItemClick(null, 0, 0);
            Intent next = shadowOf(index).getNextStartedActivity();
            assertEquals(CallSettingPrefActivity.class.getName(), next.getComponent().getClassName());
            CallSettingPrefActivity screen = Robolectric.buildActivity(CallSettingPrefActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            ListPreference privacy = imsservice.AdminScreensTest.fragment(screen).findPreference("pref_privacy_mode");
            assertEquals("none", privacy.getValue());
            // indexOf returns -1 when no entry has that label, and the array access below then
            // throws, failing the test.
            int hide = Arrays.asList(privacy.getEntries()).indexOf("Hide number");
            privacy.setValue(privacy.getEntryValues()[hide].toString()); // what the list does on a pick
            ShadowLooper.idleMainLooper();
            // The summary showing the label confirms that the stored value maps back to "Hide
            // number".
            assertEquals("Hide number", privacy.getSummary().toString());

            calls = callflow.OutgoingCallTest.bindCallService(app);
            activity = Robolectric.buildActivity(CallActivity.class,
                    new Intent(ImsActions.CALL_ACTION, Uri.parse("tel:0312345678"), app, CallActivity.class)).setup();
            // Waits up to 150 rounds while sipp runs; each round advances the looper clock by 100
            // ms so delayed tasks fire, and sleeps 100 ms so network threads progress, about 15 s
            // of real time at most.
            for (int i = 0; i < 150 && sipp.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // waitFor blocks until sipp exits; exit code 0 means its scenario, including the
            // Privacy check, passed.
            assertEquals("sipp saw the INVITE with Privacy: id", 0, sipp.waitFor());
        } finally {
            // sipp is destroyed first, so a hung scenario cannot outlive the test; the null checks
            // skip whatever was never built.
            sipp.destroy();
            if (activity != null) {
                activity.pause().stop().destroy();
            }
            if (calls != null) {
                calls.destroy();
            }
            if (ims != null) {
                ims.destroy();
            }
        }
    }

    @Test
    public void ringtoneIsPickedFromTheMediaList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.HostMediaProvider.register();
        // Two ringtone rows are inserted; their order fixes positions 0 and 1 in the media list
        // opened later.
        for (String title : new String[] {"Bell", "Chime"}) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            v.put("mime_type", "audio/ogg");
            v.put("is_ringtone", 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
        }
        // The system ringtone is set to a content URI under the internal audio table.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/1");
        RingtoneSettingActivity screen = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = imsservice.AdminScreensTest.fragment(screen).getListView();
        // A RecyclerView has no child views until it is measured and laid out, so the row search
        // needs this fixed size.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        View internal = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(android.R.id.title);
            // Matches the row by its title text; if several rows match, the last one is kept.
            if (title != null && "Ringtone of the phone".contentEquals(title.getText())) {
                internal = rows.getChildAt(i);
            }
        }
        assertNotNull("the row of the phone's ringtones", internal);
        internal.performClick();
        // the system's part: the storage permission is asked, granted where the manifest declares it
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The permissions requested must be exactly ActivityHost.STORAGE_PERMISSIONS, and the
        // manifest must declare them all.
        assertEquals(Arrays.asList(ActivityHost.STORAGE_PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        assertTrue("declared in the manifest", Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(asked.requestedPermissions)));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Granting in the shadow and then calling onRequestPermissionsResult stands for the
        // system's reply; the screen then starts the media list.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), next.getComponent().getClassName());
        // media_place 0 is the value this internal row passes; -1 means the extra was missing.
        assertEquals(0, next.getIntExtra("media_place", -1));

        MediaListActivity media = Robolectric.buildActivity(MediaListActivity.class, next).setup().get();
        ListView list = media.findViewById(R.id.com0612_list_tone);
        // The adapter count equals the two rows inserted above.
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // Laid out so that child 1 exists; position 1 is Chime, the second row inserted.
        list.performItemClick(list.getChildAt(1), 1, 0);
        media.findViewById(R.id.com0419_button_update).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent picked = shadowOf(media).getResultIntent();
        assertEquals("Chime", picked.getStringExtra("media_title"));

        // The result is delivered back to the ringtone screen, which must store the picked URI in
        // the default shared preferences under internal_media_uri.
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, picked);
        assertEquals(picked.getDataString(), PreferenceManager.getDefaultSharedPreferences(app)
                .getString("internal_media_uri", null));
    }

    @Test
    public void pushCallsTurnOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Push calls are switched on first, so the later false result shows the screen turned them
        // off.
        new SettingUtils(app, "framework", 2).putBoolean(0x0002001A, "push call", false, true);
        assertTrue(PushCallHelper.isPushCallEnabled(app));
        // Values seeded before the activity starts.
        new SettingUtils(app, DefaultKeys.DEFAULT_KEY, 1).putInt(VoipConfig.I_SERVICE_RECOVERY_INTERVAL,
                "recovery interval", false, 15);
        new SettingUtils(app, "beagle", 1).putLong(1507329, "beagle timestamp", false, 0L);

        Intent intent = new Intent(app, PushCallActivity.class).putExtra("push_call_timing", "CHANGE_PUSH_CALL_ON_TO_OFF");
        Activity screen = Robolectric.buildActivity(PushCallActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The activity must finish on its own during setup, with RESULT_OK, and leave push calls
        // disabled.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(PushCallHelper.isPushCallEnabled(app));
    }
}
