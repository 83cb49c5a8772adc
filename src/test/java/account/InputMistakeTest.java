/*
 * Drives the set-up login screen twice in one test: first with a password too short for the
 * screen's own check, then with a password the server refuses. The shared base supplies the
 * launched app, the server and the screen helpers, and the server's request log shows what was
 * actually sent.
 */
package account;

import android.app.Activity;

import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.sdk050voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The set-up login: a short password shows the screen's own message and sends nothing; a wrong
 * one is sent, and the server's answer (E1101) shows its own message.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMistakeTest extends OssTestBase {

    @Test
    public void shortAndWrongPasswordsShowTheirOwnMessages() throws Exception {
        // The contract's password is secret123, so the second attempt with secret999 passes the
        // length check and is refused by the server instead.
        oss.addContract("05044445555", "secret123");
        Activity login = open(launch(), R.id.com0201_btn04, InitialSettingIPPhoneActivity.class);
        type(login, R.id.com0607_etxt01, "05044445555");
        type(login, R.id.com0607_etxt02, "abc");
        open(login, R.id.com0607_btn02);
        assertTrue(text(login, R.id.com0607_mtxt01).contains(login.getString(R.string.com0607_etxt02_errmsg_size)));
        // Zero requests shows the length check runs before anything is sent; each test gets a new
        // server, so the log starts empty.
        assertEquals(0, oss.requests.size());

        type(login, R.id.com0607_etxt02, "secret999");
        open(login, R.id.com0607_btn02);
        // Exactly one DispInitSetBegin request shows the longer password was sent, and the alert
        // text must equal the E1101 message resource exactly.
        assertEquals(1, oss.requestsTo("DispInitSetBegin").size());
        assertEquals(login.getString(R.string.oss_resp_code_msg_e1101_0607a_pwd), alert());
    }
}
