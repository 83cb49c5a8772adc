package p8;

import android.widget.ListView;

import app.agc.SettingsUtil;
import com.garrebex.voip.android.com050plus.setting.EnterCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.ImportantExplanationActivity;
import com.garrebex.voip.android.com050plus.setting.RandomPhoneListActivity;
import com.garrebex.voip.android.com050plus.setting.SelectPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.SubscribeStepsActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.garrebex.voip.android.sdk050voip.R;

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
        startService();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, R.id.com0201_btn02);
        SubscribeStepsActivity steps = next(welcome, SubscribeStepsActivity.class);
        click(steps, R.id.com0202_btn01);
        ImportantExplanationActivity explanation = next(steps, ImportantExplanationActivity.class);
        click(explanation, R.id.com0203_btn02);
        SelectPhoneActivity select = next(explanation, SelectPhoneActivity.class);
        click(select, R.id.com0204_btn01);
        RandomPhoneListActivity list = next(select, RandomPhoneListActivity.class);
        ListView numbers = list.findViewById(R.id.com0205_listview);
        String no050 = (String) numbers.getItemAtPosition(0);
        shadowOf(numbers).performItemClick(0);

        EnterCustomerInformationActivity form = next(list, EnterCustomerInformationActivity.class);
        type(form, R.id.com0207_etxt01, "山田");
        type(form, R.id.com0207_etxt02, "花子");
        type(form, R.id.com0207_etxt05, "1000001");
        click(form, R.id.com0207_btn01);
        await("address", () -> !text(form, R.id.com0207_etxt06).isEmpty());
        type(form, R.id.com0207_etxt09, "09012345678");
        type(form, R.id.com0207_etxt10, "hanako@example.com");
        type(form, R.id.com0207_etxt18, "hanako@example.com");
        type(form, R.id.com0207_etxt11, "passw0rd1");
        type(form, R.id.com0207_etxt12, "passw0rd1");
        type(form, R.id.com0207_etxt13, "4111111111111111");
        type(form, R.id.com0207_etxt14, "123");
        click(form, R.id.com0207_btn04);

        VerifyCustomerInformationActivity verify = next(form, VerifyCustomerInformationActivity.class);
        click(verify, R.id.com0208_btn02);
        await("pass code screen", () -> verify.findViewById(R.id.com0209_etxt01) != null);
        type(verify, R.id.com0209_etxt01, "1234");
        click(verify, R.id.com0209_btn01);
        await("verification call screen", () -> verify.findViewById(R.id.com0210_btn01) != null);
        click(verify, R.id.com0210_btn01);

        String sipId = no050.substring(3);
        await("SIP account", () -> sipId.equals(SettingsUtil.getStringSetting(app, "framework", 196615)));
        assertEquals("pw" + sipId.substring(2), SettingsUtil.getStringSetting(app, "beagle", 1245186));
        assertEquals("山田", oss.contracts.get(no050).fields.get("kanjSei"));
    }
}
