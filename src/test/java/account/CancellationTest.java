/*
 * Robolectric test that goes through the cancellation screens against the fake OSS server. It
 * checks what that server recorded for the contract.
 */
package account;

import android.app.Activity;
import android.widget.CheckBox;

import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationCompletionActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationReasonActivity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Settings index → Pw1 login → administration menu → consent → reason → DeleteKyk → completion. */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest extends OssTestBase {

    @Test
    public void cancellationIsSentWithItsReasons() throws Exception {
        // The contract is put on the fake server before launch, so the set-up step can log in with
        // these credentials.
        OssServer.Contract c = oss.addContract("05033334444", "secret123");
        // Helpers run in order: launch, set up the number, open the settings index, then log in
        // with the password to reach the administration menu.
        AdministrationMenuActivity menu = logIn(settingsIndex(setUpNumber(launch(), "05033334444", "secret123")), "secret123");
        Activity consent = open(menu, R.id.com0701_btn06, CancellationActivity.class);
        // The consent box is ticked before moving on to the reason screen.
        click(consent, R.id.com0705_checkbox01);
        Activity reason = open(consent, R.id.com0705_btn01, CancellationReasonActivity.class);
        ((CheckBox) reason.findViewById(R.id.com0706_checkbox02)).setChecked(true);
        open(reason, R.id.com0706_btn01, CancellationCompletionActivity.class);
        // Values the fake server stored from the cancellation request: its cancelUm field and the
        // answer recorded under canResAns1.
        assertEquals("3", c.cancelUm);
        assertEquals("1", c.cancellation.get("canResAns1"));
    }
}
