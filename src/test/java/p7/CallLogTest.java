package p7;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.locator.SessionCache;
import com.altaria.android.ims.call.client.CallLogDefaultItemActivity;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallRecordWriter;

/**
 * A call the app records (CallRecordWriter, session slot 8) is stored in AppDataProvider and its
 * detail screen shows it. (The list and the delete screens build DeviceCallLogLoader, whose row cap
 * comes from the encrypted defval_call_log_show_max, shipped empty: they cannot open here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = P7App.class)
public class CallLogTest {

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void recordedCallShowsInItsDetail() {
        Application app = RuntimeEnvironment.getApplication();
        ContactsTest.mainWithContacts();
        CallLog2.CallRecord call = new CallLog2.CallRecord(2);
        call.setNumber("05011112222");
        call.setDate(System.currentTimeMillis());
        call.setDuration(65);
        ((CallRecordWriter) SessionCache.getEntry(8)).save(app, call);
        Cursor c = app.getContentResolver().query(CallLog2.CALL_LOG_URI, new String[] {"_id"}, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();

        // as CommonCallLogFragment opens a row
        Intent intent = new Intent(Intent.ACTION_MAIN, ContentUris.withAppendedId(CallLog2.CALL_LOG_URI, id), app,
                CallLogDefaultItemActivity.class).putExtra("CURRENT_TAB", 0).putExtra("extra_device_call_log", false);
        CallLogDefaultItemActivity detail = Robolectric.buildActivity(CallLogDefaultItemActivity.class, intent).setup().get();
        StringBuilder shown = new StringBuilder();
        ContactsTest.until(() -> { // the detail loads in the background
            shown.setLength(0);
            texts(detail.getWindow().getDecorView(), shown);
            return shown.toString().replace("-", "").contains("05011112222");
        });
    }
}
