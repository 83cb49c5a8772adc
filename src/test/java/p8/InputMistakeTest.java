package p8;

import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.sdk050voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A short password on the login screen shows the screen's own message and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class InputMistakeTest extends OssTestBase {

    @Test
    public void shortPasswordIsRefusedOnTheScreen() throws Exception {
        oss.addContract("05044445555", "secret123");
        installContract("05044445555", "secret123");
        Pw1Activity pw1 = start(Pw1Activity.class);
        type(pw1, R.id.com_pw1_etxt01, "abc");
        click(pw1, R.id.com_pw1_btn02);
        Thread.sleep(300);
        idle();
        assertTrue(text(pw1, R.id.com_pw1_mtxt01).contains(pw1.getString(R.string.com_pw1_etxt01_errmsg_size)));
        assertEquals(0, oss.requests.size());
    }
}
