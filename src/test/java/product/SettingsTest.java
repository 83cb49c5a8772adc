package product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings.OssUtil;
import com.garrebex.voip.android.com050plus.setting.SettingSkinActivity;
import com.garrebex.voip.android.sdk050voip.R;

/** Skin settings: a colour typed into the colour picker is stored as the skin colour; a picked image is read and left closed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void pickedSkinColourIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the app's own ComApplication
        ProductStart.awaitInitialTask(app);
        SettingSkinActivity screen = Robolectric.buildActivity(SettingSkinActivity.class).setup().get();

        screen.findViewById(R.id.com0609_btn_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = picker.findViewById(R.id.com0609_edit_color);
        hex.setText("3366cc");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.findViewById(R.id.com0609_btn_ok).performClick();
        screen.findViewById(R.id.com0609_btn_store).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.parseColor("#3366cc"), OssUtil.getSkinColor(app));
        assertTrue(screen.isFinishing());
    }

    /** An image picked from the files is read for its orientation through a descriptor that is closed after. */
    @Test
    public void pickedImageIsLeftClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductStart.awaitInitialTask(app);
        OssUtil.setSettingH2Int(app, 1080); // the screen size, as the main screen stores it on focus
        OssUtil.setSettingI2Int(app, 1920);
        File image = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SettingSkinActivity screen = Robolectric.buildActivity(SettingSkinActivity.class).setup().get();
        screen.findViewById(R.id.com0609_btn_image_select).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        for (int i = 0; i < 100 && openOn(image) > 0; i++) {
            Thread.sleep(50); // the screen copies the image to its cache in the background
        }
        assertEquals(0, openOn(image));
    }

    /** How many of this process's open descriptors are on the file. */
    private static int openOn(File file) throws IOException {
        int open = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open += Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath()) ? 1 : 0;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }
}
