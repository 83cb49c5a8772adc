/*
 * Checks the contract watch against the fake OSS server by counting UsrStateChk requests. The
 * count rises from the check after set-up, to the alarm, to the broadcast, and then to a check
 * that finds the contract cancelled. Each step waits for the next count, so requests are sent one
 * after another. nextCheck finds the armed alarm by its intent action.
 */
package account;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import app.screen.OssSettings;
import com.garrebex.voip.android.sdk050voip.R;
import com.garrebex.voip.android.com050plus.setting.CancellationDialogActivity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contract watch (Timing A): UsrStateChk once the number is set up, again when its alarm
 * fires (the system starts the service the alarm's intent resolves to) and on the trigger
 * broadcast; a contract the operator cancelled brings up the cancellation notice, which says the
 * contract ended, on the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractWatchTest extends OssTestBase {

    @Test
    public void usrStateChkRunsOnAlarmAndBroadcastAndSeesCancellation() throws Exception {
        OssServer.Contract c = oss.addContract("05055556666", "secret123");
        Activity ready = setUpNumber(launch(), "05055556666", "secret123");
        // Exactly one check must follow set-up before anything else triggers one.
        await("check after set-up", top -> oss.requestsTo("UsrStateChk").size() == 1);
        // The check sends the contract's password under pw050.
        assertEquals("secret123", oss.requestsTo("UsrStateChk").get(0).params.get("pw050"));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Arming happens after the answer is handled, so the test waits for it rather than reading
        // the alarm list at once.
        await("next check armed", top -> nextCheck(am) != null);
        ShadowAlarmManager.ScheduledAlarm alarm = nextCheck(am);
        // Taking the alarm off the shadow list matters: without it nextCheck would still find this
        // old alarm, and the wait for re-arming below would pass before any new alarm was armed.
        am.cancel(alarm.operation); // it fires: armed again once the answer is handled
        // Sends the saved PendingIntent directly, in place of the system's timer.
        alarm.operation.send();
        await("check on the alarm", top -> oss.requestsTo("UsrStateChk").size() == 2);
        await("next check armed again", top -> nextCheck(am) != null);

        // The broadcast alone has to start a third check, with no alarm involved.
        app.sendBroadcast(new Intent(OssSettings.ACTION_TIMING_A));
        await("check on the broadcast", top -> oss.requestsTo("UsrStateChk").size() == 3);

        c.cancelUm = "3"; // cancelled on the operator's side: the next check finds it
        app.sendBroadcast(new Intent(OssSettings.ACTION_TIMING_A));
        await("check finding it", top -> oss.requestsTo("UsrStateChk").size() == 4);
        ready.startActivity(new Intent(ready, SettingIndexActivity.class)); // the next screen the user opens
        // The notice only needs to be on top with an alert showing; its text is checked next.
        await("cancellation notice", top -> top instanceof CancellationDialogActivity && alert() != null);
        assertEquals(app.getString(R.string.oss_app_err_ope_cancel), alert());
    }

    /** The armed alarm of the next check, or null. */
    private static ShadowAlarmManager.ScheduledAlarm nextCheck(AlarmManager am) {
        // Only alarms whose PendingIntent carries the Timing A action count; alarms without an
        // operation are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && OssSettings.ACTION_TIMING_A.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }
}
