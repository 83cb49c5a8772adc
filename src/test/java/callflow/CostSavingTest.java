/*
 * Writes the carrier, plan and clock offset into the app's settings provider, builds a finished
 * call record, and asks the call service resolver for the cost comparison dialog. The dialog's
 * text views show this call's price, the other plan's price and the saving. Creating a dialog also
 * adds the call to a monthly row in the app's call values table, which the test reads back after a
 * second dialog for the same record.
 */
package callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppDataContract;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;

import app.call.resolver.CallServiceResolver;
import app.screen.VoipConfig;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;
import util.CommonDialogFragment;

/** After a call: the cost comparison dialog prices the call from the tariff assets and adds it to the month's total. */
@RunWith(RobolectricTestRunner.class)
public class CostSavingTest {

    @Test
    public void comparesTheCallWithTheCarrierPlanAndKeepsTheMonthTotal() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // the user's mobile carrier and plan, written into the app's settings provider
        save(activity, setting(VoipConfig.S_CS_OTOKU_CARRIER, 11).setDefaultString("NTT_DOCOMO"));
        save(activity, setting(VoipConfig.S_CS_CARRIER_PLAN, 11).setDefaultString("BASIC"));
        save(activity, setting(VoipConfig.L_DELTA_MS, 2).setDefaultLong(0)); // server clock offset
        // The duration 95_000 is in milliseconds; the record is dated now so both dialogs fall
        // into the current month's row.
        CallRecord record = new CallRecord(2);
        record.setNumber("0312345678");
        record.setDuration(95_000);
        record.setDate(System.currentTimeMillis());

        CallServiceResolver resolver = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        // A new CommonDialogFragment is passed each time; show() makes the views findable for the
        // checks below.
        Dialog dialog = resolver.createDialog(activity, record, new CommonDialogFragment());
        dialog.show();

        // 95 s: one 180 s unit of 8 yen (050plus, fixed line) against four 30 s units of 22 yen (docomo basic)
        assertTrue(text(dialog, ImsTypeHolder.CallControlIds.chargeTextId()).startsWith("8.0"));
        // Traced for 95 s: 95/180 rounds up to 1 unit, 1 × 8 = 8.0; 95/30 rounds up to 4 units, 4
        // × 22 = 88.0; the saving is 88 − 8 = 80.0.
        assertTrue(text(dialog, ImsTypeHolder.CallControlIds.altChargeTextId()).startsWith("88.0"));
        assertTrue(text(dialog, ImsTypeHolder.CallControlIds.savingTextId()).contains("80.0"));
        assertEquals("docomo basic plan", text(dialog, ImsTypeHolder.CallControlIds.planNameTextId()));
        // This dialog is never shown, yet creating it still adds the call to the total.
        resolver.createDialog(activity, record, new CommonDialogFragment()); // a second call the same month
        try (Cursor c = activity.getContentResolver().query(AppDataContract.CallValues.CONTENT_URI, null, null, null, null)) {
            // Both calls land in one row: duration 95 + 95 = 190 seconds and value1 80 + 80 = 160,
            // the two savings summed.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(190, c.getLong(c.getColumnIndex("duration")));
            assertEquals(160f, c.getFloat(c.getColumnIndex("value1")), 0.01f);
        }
    }

    static ImsSettingsItem.ImsSettingsItemBuilder setting(int key, int type) {
        // Builds a settings item under the VoipConfig default key, named by the key's config name;
        // the type is passed through as given.
        return new ImsSettingsItem.ImsSettingsItemBuilder(VoipConfig.DEFAULT_KEY, 1, key, VoipConfig.getConfigKey(key), type);
    }

    static void save(android.content.Context context, ImsSettingsItem.ImsSettingsItemBuilder item) {
        // build() turns the builder into the item that saveItem writes through the given context.
        ImsSettingsUtils.saveItem(context, item.build());
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the id names a TextView in the dialog; otherwise the cast or a null view throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
