/*
 * Sets up a number the user already has, starting from the Pw4 mail request and ending with the
 * InitSet request.
 */
package account;

import android.app.Activity;
import android.widget.CheckBox;

import app.agc.SettingsUtil;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyInitSettingNoticeActivity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.Pw4Activity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Setting up a number the user already has: a temporary password is mailed, then replaced, then InitSet. */
@RunWith(RobolectricTestRunner.class)
public class ExistingNumberTest extends OssTestBase {

    @Test
    public void mailedTemporaryPasswordSetsUpTheNumber() throws Exception {
        OssServer.Contract c = oss.addContract("05011113333", "secret123");
        Activity login = open(launch(), R.id.com0201_btn04, InitialSettingIPPhoneActivity.class);
        // Pw4 asks for the number and its registered mail address, and the server then mails a
        // temporary password.
        Activity pw4 = open(login, R.id.com0607_btn01, Pw4Activity.class);
        type(pw4, R.id.com_pw4_etxt01, "05011113333");
        type(pw4, R.id.com_pw4_etxt02, "taro@example.com");
        click(pw4, R.id.com_pw4_btn01);
        // Mail goes out asynchronously, so the test waits for the fake server to hold one message.
        await("mail", top -> oss.mails.size() == 1);
        assertEquals(pw4.getString(R.string.com_pw4_txt05), alert());
        // The server marks the new password temporary and stores it as pw050.
        assertTrue(c.temporaryPassword);
        String temporary = c.pw050;
        // The second element of the recorded mail has to contain the temporary password.
        assertTrue(oss.mails.get(0)[1].contains(temporary));

        back(pw4);
        type(login, R.id.com0607_etxt01, "05011113333");
        // Logging in with the temporary password leads to the notice screen and then to Pw3.
        type(login, R.id.com0607_etxt02, temporary);
        Activity notice = open(login, R.id.com0607_btn02, NotifyInitSettingNoticeActivity.class);
        ((CheckBox) notice.findViewById(R.id.com0607d_checkbox01)).setChecked(true);
        // The notice box is ticked before Pw3 is opened.
        Activity pw3 = open(notice, R.id.com0607d_btn02, Pw3Activity.class);
        type(pw3, R.id.com_pw3_etxt01, "newpass99");
        type(pw3, R.id.com_pw3_etxt02, "newpass99");
        click(pw3, R.id.com_pw3_btn01);
        // Success shows up as the framework setting under this key holding the number without its
        // first three digits, "050".
        await("SIP account", top -> "11113333".equals(SettingsUtil.getStringSetting(app, "framework", 196615)));
        assertEquals("newpass99", c.pw050);
        // Replacing the password clears the temporary flag on the server.
        assertFalse(c.temporaryPassword);
        // InitSet must be sent exactly once for the whole flow.
        assertEquals(1, oss.requestsTo("InitSet").size());
    }
}
