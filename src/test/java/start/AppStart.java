package start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, as Android does it: Robolectric builds the Application
 * named in the manifest; this sends the launcher's MAIN/LAUNCHER intent (or the one named by
 * -Dstart=<activity class | intent URI | data URI>), runs the main looper, starts each activity
 * the app starts in its package, prints the texts of the screen on top and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity top = launch(System.getProperty("start"));
        List<String> texts = texts(top);
        System.out.println("Screen: " + top.getClass().getName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
        File png = new File("target/screen.png");
        save(top, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Starts the app from the launcher (named == null) or from the named intent; returns the screen on top. */
    public static Activity launch(String named) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (named == null || named.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else if (named.startsWith("intent:") || named.contains("#Intent;")) {
            intent = Intent.parseUri(named, Intent.URI_INTENT_SCHEME);
        } else if (named.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(named));
        } else {
            intent = new Intent().setClassName(app, named);
        }
        Activity top = null;
        for (int hops = 0; intent != null && hops < 20; hops++) {
            Activity next = startActivity(app, intent);
            if (next != null) {
                top = next;
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && top != null) {
                intent = shadowOf(top).getNextStartedActivity();
            }
        }
        if (top == null) {
            throw new IllegalStateException("no activity of the app answers " + named);
        }
        return top;
    }

    private static Activity startActivity(Application app, Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent.setComponent(component)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /** The texts shown by the visible text views of the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
