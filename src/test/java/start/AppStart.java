/*
 * Runs the app under Robolectric with a Host that plays the system. launch builds the starting
 * intent, Host pushes its activity, and run repeatedly idles the main looper and calls step. step
 * performs at most one system action per call, and run stops once nothing has happened for three
 * seconds or ninety seconds have passed. The Host keeps the activity stack, the started services,
 * the pending results and the prompts already answered. It is published in Host.current, which
 * follow, service and stopServices read, so launch must run before them.
 */
package start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, as Android does it: Robolectric builds the Application
 * named in the manifest; this sends the launcher's MAIN/LAUNCHER intent (or the one named by
 * -Dstart=<activity class | intent URI | data URI>) and runs the main looper, acting as the
 * system for what the app asks of it:
 * <ul>
 * <li>starts each activity the app starts in its package (with the back stack, results and
 * CLEAR_TOP), and each service it starts;</li>
 * <li>answers the system's prompts the app opens as a user who allows them: runtime permission
 * requests, the battery-optimisation, location, overlay, full-screen and notification settings
 * screens and the role request;</li>
 * <li>on the launcher's own consent steps (policy page, explanation page, their dialogs) presses
 * the agreeing button, as the user would.</li>
 * </ul>
 * Then it prints the texts of the screen on top and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The start system property may be absent, in which case the launcher's intent is used.
        Activity top = launch(System.getProperty("start"));
        System.out.println("Screen: " + top.getClass().getName());
        for (String t : texts(top)) {
            System.out.println("  " + t);
        }
        File png = new File("target/screen.png");
        save(top, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /** Starts the app from the launcher (named == null) or from the named intent; returns the screen on top. */
    public static Activity launch(String named) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.HostContactsProvider.register();
        // Android's default process name, which Robolectric leaves null (WorkManager runs its work
        // only in the default process)
        app.getApplicationInfo().processName = app.getPackageName();
        Intent intent;
        // The tests run in this order because an intent URI also contains a colon.
        // intent:#Intent;action=X;end is parsed as an intent, tel:123 becomes a VIEW of that data,
        // and a name without a colon such as a.b.Main is taken as an activity class of the app.
        if (named == null || named.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else if (named.startsWith("intent:") || named.contains("#Intent;")) {
            intent = Intent.parseUri(named, Intent.URI_INTENT_SCHEME);
        } else if (named.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(named));
        } else {
            intent = new Intent().setClassName(app, named);
        }
        Host host = new Host(app);
        // startActivity returns false for an intent that no activity resolves or one outside the
        // app's package, and launch treats that as an error.
        if (!host.startActivity(intent, null)) {
            throw new IllegalStateException("no activity of the app answers " + named);
        }
        host.run();
        return host.top();
    }

    /** Runs the app further (after a test acted on the screen); returns the screen on top. */
    public static Activity follow() throws Exception {
        // Host.current is set only by the Host constructor, so launch must have run first in this
        // process.
        Host host = Host.current;
        host.run();
        return host.top();
    }

    /** The app's service of that class as the system started it, or null. */
    public static <T extends Service> T service(Class<T> type) {
        // Services are keyed by class name, as startService stores them. A service never started,
        // or already stopped, gives null.
        ServiceController<? extends Service> c = Host.current.services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    /** The app's process ends: the system destroys the services it started. */
    public static void stopServices() {
        // Each controller's destroy runs the service's onDestroy. The map is cleared afterwards,
        // so a later start creates the service anew.
        for (ServiceController<? extends Service> c : Host.current.services.values()) {
            c.destroy();
        }
        Host.current.services.clear();
    }

    /** The texts shown by the visible text views of the activity's window and its dialog. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and only while it is showing and belongs to this
        // activity. Its texts follow the window's.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones dropped. The order is depth-first, parent before
            // children.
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
        // A view not yet laid out reports 0 by 0, and Bitmap.createBitmap rejects zero sizes, so
        // each side is at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The system side: the activity stack, the app's services and the answers to its prompts. */
    static final class Host {
        /**
         * Set by the constructor. The static helpers of the enclosing class reach the host through
         * it.
         */
        static Host current;

        /**
         * run ends after QUIET_MS of wall-clock time without a step, and in any case after
         * LIMIT_MS.
         */
        private static final long QUIET_MS = 3000, LIMIT_MS = 90000;

        private final Application app;
        /**
         * The class name of the activity answering MAIN/LAUNCHER in the app's package, or null
         * when there is none. agree acts only while this activity is on top.
         */
        private final String launcher;
        /**
         * Index 0 is the bottom of the back stack, and the last entry is the screen on top.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /** Activity started for a result -> the activity waiting for it and the intent it sent. */
        private final Map<Activity, Object[]> resultTo = new IdentityHashMap<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Permission requests, dialogs and buttons already handled, held by identity, so step does
         * not answer the same one again while it is still the latest.
         */
        private final Map<Object, Boolean> answered = new IdentityHashMap<>();
        /**
         * Activities that finished in onCreate and were never started; finish skips their pause
         * and stop.
         */
        private final Map<Activity, Boolean> finishedInCreate = new IdentityHashMap<>();
        /**
         * Incremented before each start command, so the first start id is 1.
         */
        private int startId;

        Host(Application app) {
            this.app = app;
            ResolveInfo info = app.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
            launcher = info == null ? null : info.activityInfo.name;
            current = this;
        }

        Activity top() {
            if (stack.isEmpty()) {
                throw new IllegalStateException("the app shows no activity");
            }
            return stack.get(stack.size() - 1).get();
        }

        /** Runs the looper and answers the app until nothing happens for a while. */
        void run() throws Exception {
            // Each pass advances the main looper by 100 ms and then lets step act. Any action
            // restarts the quiet period; otherwise a short real sleep gives background threads
            // time to post work before the next pass.
            long end = System.currentTimeMillis() + LIMIT_MS;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (step()) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                    return;
                } else {
                    Thread.sleep(20);
                }
            }
        }

        /** One answer to the app, if it asked for anything. */
        private boolean step() throws Exception {
            // Actions are tried in a fixed order, and only one is taken per call: finished
            // activities, service starts, service stops, activity starts, permission requests, and
            // then the launcher's consent steps.
            if (reapFinished()) {
                return true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                return true;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                stopService(stopped);
                return true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The caller is the top activity. Its recorded for-result start is consumed only
                // when it matches this intent by filterEquals, so a plain start is not mistaken
                // for it.
                Activity caller = stack.isEmpty() ? null : top();
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                } else {
                    forResult = null;
                }
                // Only a start for a result (request code >= 0, which only an activity makes) has a
                // caller waiting; a plain start, or one from the application context, has none.
                if (forResult == null || forResult.requestCode < 0) {
                    caller = null;
                }
                // An intent the app cannot handle itself is treated as a system screen.
                if (!startActivity(next, caller)) {
                    answerSystem(next, caller);
                }
                return true;
            }
            if (stack.isEmpty()) {
                return false;
            }
            Activity top = top();
            // Only the last permission request is looked at. answered keeps a request already
            // granted from being granted again on every step.
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && !answered.containsKey(request)) {
                answered.put(request, true);
                answerPermissions(top, request);
                return true;
            }
            // Consent steps are taken only while the launcher's own activity is on top.
            return launcher != null && launcher.equals(top.getClass().getName()) && agree(top);
        }

        // ---- activities ----

        /** Starts an activity of the app; false when the intent is for another package. */
        boolean startActivity(Intent intent, Activity caller) {
            ComponentName component = intent.getComponent();
            // An implicit intent is resolved through the package manager, and the result is set on
            // the intent that the new activity receives.
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null || info.activityInfo == null) {
                    return false;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            // Activities of other packages are left to answerSystem.
            if (!app.getPackageName().equals(component.getPackageName())) {
                return false;
            }
            intent.setComponent(component);
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // The search runs from the top down for a live instance of the same class. For
                // example, with A, B, C on the stack and A started with CLEAR_TOP, C and B are
                // finished. A is then reused with onNewIntent when SINGLE_TOP is set or its launch
                // mode is not standard; otherwise it is finished too and a fresh A is created.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = stack.get(i);
                    if (c.get().getClass().getName().equals(component.getClassName()) && !c.get().isFinishing()) {
                        while (stack.size() > i + 1) {
                            finish(stack.get(stack.size() - 1));
                        }
                        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(component) != ActivityInfo.LAUNCH_MULTIPLE) {
                            // As on a device: a resumed activity pauses for its new intent, a
                            // stopped one restarts after it.
                            if (c.get().isResumed()) {
                                c.pause();
                            }
                            c.newIntent(intent);
                            c.restart().resume();
                            return true;
                        }
                        finish(c);
                        break;
                    }
                }
            }
            // The screen below pauses before the new one is created, and one already finishing is
            // left alone.
            if (!stack.isEmpty()) {
                Activity below = top();
                if (!below.isFinishing()) {
                    stack.get(stack.size() - 1).pause();
                }
            }
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                stack.add(controller);
                if (caller != null) {
                    // Keyed by the new activity, so the result goes back to the caller when that
                    // activity finishes.
                    resultTo.put(controller.get(), new Object[] {caller, intent});
                }
                controller.create();
                if (controller.get().isFinishing()) {
                    // Finished in onCreate: reapFinished destroys it without onStart, onResume or
                    // onPause, as a device does, and the screen below was never hidden.
                    finishedInCreate.put(controller.get(), true);
                    return true;
                }
                // The new activity runs through to resumed and visible before the screen below is
                // stopped.
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (stack.size() > 1 && !stack.get(stack.size() - 2).get().isFinishing()) {
                stack.get(stack.size() - 2).stop();
            }
            return true;
        }

        private int launchMode(ComponentName component) {
            try {
                return app.getPackageManager().getActivityInfo(component, 0).launchMode;
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the package manager does not know counts as standard, so CLEAR_TOP
                // recreates it.
                return ActivityInfo.LAUNCH_MULTIPLE;
            }
        }

        /** Destroys activities that finished; the one below a finished top comes back. */
        private boolean reapFinished() {
            // Only the highest finishing activity is handled per call; step comes back for the
            // others.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    boolean wasTop = i == stack.size() - 1;
                    finish(c);
                    // When the top one went, the activity now revealed is restarted and resumed,
                    // unless it is finishing too.
                    if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    return true;
                }
            }
            return false;
        }

        private void finish(ActivityController<? extends Activity> c) {
            Activity activity = c.get();
            // An activity ended by the host itself, as CLEAR_TOP does, is marked finishing here
            // just like one the app finished.
            if (!activity.isFinishing()) {
                activity.finish();
            }
            // An activity finished in onCreate was never started, so it goes straight to destroy.
            if (finishedInCreate.remove(activity) == null) {
                c.pause().stop();
            }
            c.destroy();
            stack.remove(c);
            Object[] waiting = resultTo.remove(activity);
            if (waiting != null) {
                ShadowActivity shadow = shadowOf(activity);
                // The caller's shadow is given the intent it sent, with the finished activity's
                // result code and data. Robolectric finds the request code from that intent.
                shadowOf((Activity) waiting[0]).receiveResult((Intent) waiting[1], shadow.getResultCode(), shadow.getResultIntent());
            }
        }

        // ---- services ----

        private void startService(Intent intent) {
            ComponentName component = intent.getComponent();
            // An implicit service intent is resolved first. One that does not resolve, or belongs
            // to another package, is ignored.
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null || info.serviceInfo == null) {
                    return;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            if (!app.getPackageName().equals(component.getPackageName())) {
                return;
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            try {
                // A service is created once per class, and later starts only deliver another start
                // command.
                if (controller == null) {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(component.getClassName(), controller);
                    publishRunningServices();
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (RuntimeException | ClassNotFoundException e) {
                System.out.println("Service " + component.getClassName() + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }

        private void stopService(Intent intent) {
            ComponentName component = intent.getComponent();
            // Only explicit stop intents are matched; an intent without a component stops nothing.
            String name = component != null ? component.getClassName() : null;
            ServiceController<? extends Service> controller = name == null ? null : services.remove(name);
            if (controller != null) {
                controller.destroy();
                publishRunningServices();
            }
        }

        /** What ActivityManager.getRunningServices reports. */
        private void publishRunningServices() {
            // One entry per started service, each in the app's own process, whose name launch set
            // to the package name.
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (String name : services.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app.getPackageName(), name);
                info.process = app.getPackageName();
                running.add(info);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }

        // ---- the system's prompts, answered as a user who allows them ----

        private void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request) {
            // The top activity pauses for the permission prompt and resumes after
            // onRequestPermissionsResult.
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            c.pause();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // The array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
            // permission is reported granted.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            c.resume();
        }

        /** A system screen the app opened: the user allows what it offers and comes back. */
        private void answerSystem(Intent intent, Activity caller) {
            // String.valueOf turns a null action into the text null, which falls to default
            // instead of making the switch throw.
            String action = String.valueOf(intent.getAction());
            // Only the battery-optimisation and role requests report RESULT_OK; the settings
            // screens keep RESULT_CANCELED.
            int result = Activity.RESULT_CANCELED;
            switch (action) {
                case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                    result = Activity.RESULT_OK;
                    break;
                case Settings.ACTION_LOCATION_SOURCE_SETTINGS:
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
                    break;
                case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
                    ShadowSettings.setCanDrawOverlays(true);
                    break;
                case Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT:
                    shadowOf(app).grantPermissions(android.Manifest.permission.USE_FULL_SCREEN_INTENT);
                    break;
                case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                    shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
                    break;
                case "android.app.role.action.REQUEST_ROLE":
                    shadowOf((RoleManager) app.getSystemService(Context.ROLE_SERVICE))
                            .addHeldRole(intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
                    result = Activity.RESULT_OK;
                    break;
                default:
                    // An unknown screen is only logged, and no lifecycle step runs for it.
                    System.out.println("Not answered (outside the app): " + intent);
                    return;
            }
            if (stack.isEmpty()) {
                return;
            }
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            // The system screen covered the app, so the top activity is paused, stopped and
            // restarted. The result reaches the caller before resume.
            c.pause().stop();
            c.restart();
            if (caller != null) {
                shadowOf(caller).receiveResult(intent, result, null);
            }
            c.resume();
        }

        /** The launcher's consent steps: the agreeing button of the dialog or the page shown. */
        private boolean agree(Activity activity) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog already dismissed or already handled is skipped. A new one is marked at
            // once, even if it has no positive button, so the next step moves on to the page's
            // buttons.
            if (dialog != null && (!dialog.isShowing() || answered.containsKey(dialog))) {
                dialog = null;
            }
            if (dialog != null) {
                answered.put(dialog, true);
            }
            if (dialog instanceof AlertDialog) {
                Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null && ok.getVisibility() == View.VISIBLE) {
                    ok.performClick();
                    return true;
                }
            }
            if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                // androidx's AlertDialog is not a subclass of the platform one, so it is checked
                // separately. Both use the same BUTTON_POSITIVE value.
                Button ok = ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null && ok.getVisibility() == View.VISIBLE) {
                    ok.performClick();
                    return true;
                }
            }
            for (String name : new String[] {"agree", "next"}) {
                // Buttons are looked up by the resource names agree and next in the app's package,
                // and an id of 0 means there is no such resource. Each button instance is clicked
                // once, and only while it is shown and enabled.
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                View button = id == 0 ? null : activity.findViewById(id);
                if (button != null && button.isShown() && button.isEnabled() && !answered.containsKey(button)) {
                    answered.put(button, true);
                    button.performClick();
                    return true;
                }
            }
            // With nothing to agree to, step reports no action and the run can fall quiet.
            return false;
        }
    }
}
