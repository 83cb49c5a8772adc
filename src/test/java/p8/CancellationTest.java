package p8;

import android.widget.CheckBox;

import com.garrebex.voip.android.com050plus.setting.CancellationActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationCompletionActivity;
import com.garrebex.voip.android.com050plus.setting.CancellationDialogActivity;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.CancellationReasonActivity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Consent → reason → DeleteKyk → completion; a cancellation found by the contract watch. */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest extends OssTestBase {

    @Test
    public void cancellationIsSentWithItsReasons() throws Exception {
        OssServer.Contract c = oss.addContract("05033334444", "secret123");
        installContract("05033334444", "secret123");
        CancellationActivity consent = start(CancellationActivity.class);
        click(consent, R.id.com0705_checkbox01);
        click(consent, R.id.com0705_btn01);
        CancellationReasonActivity reason = next(consent, CancellationReasonActivity.class);
        ((CheckBox) reason.findViewById(R.id.com0706_checkbox02)).setChecked(true);
        click(reason, R.id.com0706_btn01);
        next(reason, CancellationCompletionActivity.class);
        assertEquals("3", c.cancelUm);
        assertEquals("1", c.cancellation.get("canResAns1"));
    }

    @Test
    public void cancellationSeenByTheWatchShowsTheDialog() throws Exception {
        OssServer.Contract c = oss.addContract("05033335555", "secret123");
        installContract("05033335555", "secret123");
        Pw1Activity screen = start(Pw1Activity.class);
        c.cancelUm = "3";
        startService();
        next(screen, CancellationDialogActivity.class);
    }
}
