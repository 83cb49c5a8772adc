/*
 * Walks a new customer through the subscription screens, from the launched app to a stored SIP
 * account, and checks each screen class on the way. The number comes from the random list, and the
 * form is filled with fixed customer data. The later steps replace views inside the verification
 * activity rather than opening new ones, so the test waits on view ids there. The end state is
 * read from the app's settings and from the contract the server recorded.
 */
package account;

import android.app.Activity;
import android.widget.ListView;

import app.agc.SettingsUtil;
import com.garrebex.voip.android.com050plus.setting.EnterCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ImportantExplanationActivity;
import com.garrebex.voip.android.com050plus.setting.RandomPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SelectPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.SubscribeStepsActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.sdk050voip.R;
import start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Welcome → steps → explanation → random number → customer information → verification → SIP account. */
@RunWith(RobolectricTestRunner.class)
public class NewSubscriptionTest extends OssTestBase {

    @Test
    public void newSubscriptionStoresSipCredentials() throws Exception {
        Activity steps = open(launch(), R.id.com0201_btn02, SubscribeStepsActivity.class);
        Activity explanation = open(steps, R.id.com0202_btn01, ImportantExplanationActivity.class);
        Activity select = open(explanation, R.id.com0203_btn02, SelectPhoneActivity.class);
        Activity list = open(select, R.id.com0204_btn01, RandomPhoneListActivity.class);
        ListView numbers = list.findViewById(R.id.com0205_listview);
        // The first offered number is kept for the final checks; clicking that list item is what
        // opens the customer form.
        String no050 = (String) numbers.getItemAtPosition(0);
        shadowOf(numbers).performItemClick(0);

        Activity form = AppStart.follow();
        assertEquals(EnterCustomerInformationActivity.class, form.getClass());
        type(form, R.id.com0207_etxt01, "山田");
        type(form, R.id.com0207_etxt02, "花子");
        type(form, R.id.com0207_etxt05, "1000001");
        open(form, R.id.com0207_btn01);
        // Tapping btn01 after the postal code fills the address field later; await runs the app
        // until etxt06 is non-empty before the rest is typed.
        await("address", top -> !text(form, R.id.com0207_etxt06).isEmpty());
        type(form, R.id.com0207_etxt09, "09012345678");
        type(form, R.id.com0207_etxt10, "hanako@example.com");
        type(form, R.id.com0207_etxt18, "hanako@example.com");
        type(form, R.id.com0207_etxt11, "passw0rd1");
        type(form, R.id.com0207_etxt12, "passw0rd1");
        type(form, R.id.com0207_etxt13, "4111111111111111");
        type(form, R.id.com0207_etxt14, "123");

        // click asserts btn04 is enabled, so every field filled above must satisfy the form before
        // this tap.
        Activity verify = open(form, R.id.com0207_btn04, VerifyCustomerInformationActivity.class);
        open(verify, R.id.com0208_btn02);
        // The pass code and verification call steps appear inside the same activity; each await
        // polls until that step's view exists.
        await("pass code screen", top -> verify.findViewById(R.id.com0209_etxt01) != null);
        type(verify, R.id.com0209_etxt01, "1234");
        open(verify, R.id.com0209_btn01);
        await("verification call screen", top -> verify.findViewById(R.id.com0210_btn01) != null);
        open(verify, R.id.com0210_btn01);

        // The SIP id is the chosen number without its first three characters, and the password is
        // pw plus the id without its first two; for 05012345678 that gives 12345678 and pw345678.
        String sipId = no050.substring(3);
        // The account is written after the last request completes off the main thread, so the
        // setting is awaited before the direct reads below.
        await("SIP account", top -> sipId.equals(SettingsUtil.getStringSetting(app, "framework", 196615)));
        assertEquals("pw" + sipId.substring(2), SettingsUtil.getStringSetting(app, "beagle", 1245186));
        // The server stored the form's family name under kanjSei in the contract for that number.
        assertEquals("山田", oss.contracts.get(no050).fields.get("kanjSei"));
    }
}
