package p8;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.screen.OssSettings;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The contract watch (Timing A): UsrStateChk when the service starts, on its alarm and on the trigger broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ContractWatchTest extends OssTestBase {

    @Test
    public void usrStateChkRunsOnTimerAndBroadcast() throws Exception {
        OssServer.Contract c = oss.addContract("05055556666", "secret123");
        installContract("05055556666", "secret123");
        startService();
        await("check at start", () -> oss.requestsTo("UsrStateChk").size() == 1);
        assertEquals("secret123", oss.requestsTo("UsrStateChk").get(0).params.get("pw050"));

        // The next check is armed on the alarm; firing it starts the service with ACTION_TIMING_A.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        await("next check armed", () -> (alarm[0] = shadowOf(am).getNextScheduledAlarm()) != null);
        Intent fired = shadowOf(alarm[0].operation).getSavedIntent();
        assertEquals(OssSettings.ACTION_TIMING_A, fired.getAction());
        am.cancel(alarm[0].operation); // fired: it is armed again once the answer is handled
        service.withIntent(fired).startCommand(0, 1);
        await("check on the alarm", () -> oss.requestsTo("UsrStateChk").size() == 2);
        await("next check armed again", () -> shadowOf(am).getNextScheduledAlarm() != null);

        app.sendBroadcast(new Intent(OssSettings.ACTION_TIMING_A));
        await("check on the broadcast", () -> oss.requestsTo("UsrStateChk").size() == 3);
    }
}
