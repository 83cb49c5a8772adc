/*
 * Logs in to the administration menu, then opens each contract screen from it in turn. For each
 * screen it checks either what is shown or the update the fake OSS server received. Each step goes
 * back to the menu before opening the next screen.
 */
package account;

import android.app.Activity;

import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCardInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangeCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ChangePasswordActivity;
import com.garrebex.voip.android.com050plus.setting.InternationalCallActivity;
import com.garrebex.voip.android.com050plus.setting.ViewBillingActivity;
import com.garrebex.voip.android.sdk050voip.R;
import host.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings index → Pw1 login → administration menu → customer information, password, card, bill, international calls. */
@RunWith(RobolectricTestRunner.class)
public class ContractAdminTest extends OssTestBase {

    @Test
    public void loginAndChangeContract() throws Exception {
        OssServer.Contract c = oss.addContract("05022223333", "secret123");
        AdministrationMenuActivity menu = logIn(settingsIndex(setUpNumber(launch(), "05022223333", "secret123")), "secret123");

        Activity customer = open(menu, R.id.com0701_btn01, ChangeCustomerInformationActivity.class);
        // The customer screen is filled from the server's contract record before the user edits
        // anything.
        assertEquals("taro@example.com", text(customer, R.id.com0702_etxt10));
        type(customer, R.id.com0702_etxt10, "new@example.com");
        // Full-width Japanese text checks that non-ASCII input reaches the server unchanged.
        type(customer, R.id.com0702_etxt08, "メゾン１０１");
        click(customer, R.id.com0702_btn02);
        // Updates reach the server asynchronously, so the test polls until the contract field
        // changes instead of checking straight after the click.
        await("customer update", top -> "new@example.com".equals(c.fields.get("mailAd")));
        // Checked only after the await, since both fields go out in the same update.
        assertEquals("メゾン１０１", c.fields.get("tatenm"));

        back(customer);
        Activity password = open(menu, R.id.com0701_btn02, ChangePasswordActivity.class);
        // Current password, new password and its confirmation, in that field order.
        type(password, R.id.com0703_etxt01, "secret123");
        type(password, R.id.com0703_etxt02, "secret456");
        type(password, R.id.com0703_etxt03, "secret456");
        click(password, R.id.com0703_btn01);
        await("password update", top -> "secret456".equals(c.pw050));

        back(password);
        Activity card = open(menu, R.id.com0701_btn03, ChangeCardInformationActivity.class);
        type(card, R.id.com0704a_etxt01, "5555444433332222");
        type(card, R.id.com0704a_etxt02, "987");
        click(card, R.id.com0704a_btn03);
        // The card update is confirmed by the number stored under creditNm.
        await("card update", top -> "5555444433332222".equals(c.fields.get("creditNm")));

        back(card);
        Activity bill = open(menu, R.id.com0701_btn07, ViewBillingActivity.class);
        // Only the first character of the billing text is checked, against the fake contract's
        // figures.
        assertTrue(text(bill, R.id.com0710_tview05).startsWith("0"));

        back(bill);
        open(menu, R.id.com0701_btn08, InternationalCallActivity.class);
        // Opening the international call screen must send exactly one SykiSkyInf request.
        assertEquals(1, oss.requestsTo("SykiSkyInf").size());
    }
}
