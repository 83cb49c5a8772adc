package p8;

import android.content.Intent;
import android.widget.CheckBox;

import app.agc.SettingsUtil;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.NotifyInitSettingNoticeActivity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.Pw4Activity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Setting up a number the user already has, and the temporary-password mail. */
@RunWith(RobolectricTestRunner.class)
public class ExistingNumberTest extends OssTestBase {

    @Test
    public void temporaryPasswordIsMailed() throws Exception {
        OssServer.Contract c = oss.addContract("05011112222", "secret123");
        Pw4Activity pw4 = start(Pw4Activity.class);
        type(pw4, R.id.com_pw4_etxt01, "05011112222");
        type(pw4, R.id.com_pw4_etxt02, "taro@example.com");
        click(pw4, R.id.com_pw4_btn01);
        await("mail", () -> oss.mails.size() == 1);
        await("notice", () -> pw4.getString(R.string.com_pw4_txt05).equals(alert()));
        assertTrue(oss.mails.get(0)[1].contains(c.pw050));
        assertTrue(c.temporaryPassword);
    }

    @Test
    public void setupWithTemporaryPasswordEndsInInitSet() throws Exception {
        OssServer.Contract c = oss.addContract("05011113333", "tmp00001");
        c.temporaryPassword = true;
        startService(); // the IMS service runs from the app's start; it makes the IMS settings
        InitialSettingIPPhoneActivity login = start(InitialSettingIPPhoneActivity.class);
        type(login, R.id.com0607_etxt01, "05011113333");
        type(login, R.id.com0607_etxt02, "tmp00001");
        click(login, R.id.com0607_btn02);
        NotifyInitSettingNoticeActivity notice = next(login, NotifyInitSettingNoticeActivity.class);
        ((CheckBox) notice.findViewById(R.id.com0607d_checkbox01)).setChecked(true);
        click(notice, R.id.com0607d_btn02);
        Pw3Activity pw3 = next(notice, Pw3Activity.class);
        type(pw3, R.id.com_pw3_etxt01, "newpass99");
        type(pw3, R.id.com_pw3_etxt02, "newpass99");
        click(pw3, R.id.com_pw3_btn01);
        next(pw3, VerifyCustomerInformationActivity.class);
        await("SIP account", () -> "11113333".equals(SettingsUtil.getStringSetting(app, "framework", 196615)));
        assertEquals("newpass99", c.pw050);
        assertFalse(c.temporaryPassword);
        assertEquals(1, oss.requestsTo("InitSet").size());
    }
}
