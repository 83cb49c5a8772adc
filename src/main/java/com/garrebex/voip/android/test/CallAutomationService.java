/*
 * Drives a repeated call test by clicking the app's own on-screen controls from a background
 * service. onStartCommand reads the test settings from intent extras. Activity callbacks or a
 * ringing broadcast then start a chain of ActionTask runnables on the main-thread Handler, and
 * each run picks and schedules the next step. In outgoing mode a cycle dials each character of the
 * number, starts the call, stops it, optionally closes the otoku dialog and repeats until the test
 * count is reached; in incoming mode each ringing leads to one accept command. The shared
 * pendingAction field limits the chain to one queued task at a time.
 */
package com.garrebex.voip.android.test;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.garrebex.voip.android.client.MainActivity;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.client.CallActivity;

import app.call.dialog.ImsActions;
import app.call.extension.CommandType;
import app.call.extension.ExtensionServiceBinder;
import app.notification.ServiceLocator;
import util.Logger;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

public class CallAutomationService extends Service {
    private static final String TAG = "CallAutomationService";
    /**
     * Single id for the status notification, so each notify call replaces the previous one and
     * onDestroy removes it.
     */
    private static final int NOTIFICATION_ID = 5;

    private static final String PARAM_NAME_IS_OUTGOING = "is_outgoing";
    private static final String PARAM_NAME_REMOTE_NUMBER = "remote_number";
    /**
     * Delay extras are whole seconds; onStartCommand multiplies them by 1000 to get milliseconds.
     */
    private static final String PARAM_NAME_DELAY_INITIAL = "delay_initial";
    private static final String PARAM_NAME_DELAY_DIAL = "delay_dial";
    private static final String PARAM_NAME_DELAY_START_CALL = "delay_start_call";
    private static final String PARAM_NAME_DELAY_STOP_CALL = "delay_stop_call";
    private static final String PARAM_NAME_DELAY_CLOSE_OTOKU = "delay_close_otoku";
    private static final String PARAM_NAME_SHOW_OTOKU = "show_otoku";
    private static final String PARAM_NAME_MAX_TEST_COUNT = "max_test_count";
    private static final String PARAM_NAME_DELAY_ACCEPT_CALL = "delay_accept_call";

    /**
     * Fallback used by ActionTask.run when a step computes a delay of zero or less; for example a
     * delay_dial extra of 0 gives 0 ms, so the next DIAL is posted after 5000 ms instead.
     */
    private final long defaultDelay = 5000L; // 5sec

    private ExtensionServiceBinder serviceHelper;

    /**
     * Holds the activity last seen in onActivityResumed and is cleared when that activity pauses,
     * so clicks only reach a resumed screen.
     */
    private WeakReference<Activity> currentActivity = null;
    private RingingReceiver ringReceiver;
    private Handler handler;
    /**
     * The one task posted and not yet run, or null; scheduleNextAction refuses a new task while
     * this is set.
     */
    private ActionTask pendingAction = null;
    private NotificationManager notificationManager;
    private ActivityTracker activityTracker = null;

    private boolean outgoing;
    private String remoteNumber;
    private long initialDelay;
    private long dialActionDelay;
    private long startActionDelay;
    private long stopActionDelay;
    private long closeOtokuDialogDelay;
    private boolean showOtoku;
    private long acceptActionDelay;
    private int maxTestCount;

    /**
     * Position in remoteNumber of the next character to dial; it advances only after a successful
     * click.
     */
    private int dialIndex = 0;
    /**
     * Outgoing cycles begun, counted when a NONE step runs and compared with maxTestCount.
     */
    private int testCount;

    /**
     * Steps of the state machine; NONE marks the start of a new outgoing cycle.
     */
    enum CallAction {
        NONE, DIAL, START, STOP, CLOSE_OTOKU_DIALOG
    }

    /**
     * One posted step; run performs it on the main thread and then schedules at most one follow-up
     * step.
     */
    private class ActionTask implements Runnable {
        private final CallAction action;

        public ActionTask(CallAction action) {
            this.action = action;
        }

        @Override
        public void run() {
            CallAction nextAction = null;
            long nextDelay = -1;

            // Cleared first so the scheduleNextAction call at the end of this run is not skipped
            // as a duplicate of this very task.
            pendingAction = null; // clear task
            switch (action) {
                case NONE:
                    // A new outgoing cycle restarts dialing at the first character and counts the
                    // cycle before the notification text is refreshed.
                    if (outgoing) {
                        dialIndex = 0;
                        testCount++;
                        updateNotification();
                    }
                    // falls through to dial the first digit
                case DIAL:
                    if (outgoing) {
                        // If the key can't be clicked (no resumed activity, missing or disabled
                        // view), dialIndex stays put and the same character is retried after
                        // dialActionDelay. Example with remoteNumber "12": the first run clicks 1
                        // and moves to index 1, "2" remains so DIAL follows; that run clicks 2,
                        // the index becomes 2, nothing remains and START follows after
                        // startActionDelay.
                        if (clickNumberButton()) {
                            dialIndex++;
                        }

                        String digit = currentNumberDigit();
                        if (digit == null) {
                            nextAction = CallAction.START;
                            nextDelay = startActionDelay;
                        } else {
                            nextAction = CallAction.DIAL;
                            nextDelay = dialActionDelay;
                        }
                    }
                    break;
                case START:
                    if (outgoing) {
                        // Start and stop steps repeat with their own delay until the button is
                        // found enabled and clicked.
                        if (clickStartCallButton()) {
                            nextAction = CallAction.STOP;
                            nextDelay = stopActionDelay;
                        } else {
                            nextAction = CallAction.START;
                            nextDelay = startActionDelay;
                        }
                    } else {
                        clickAcceptCallButton();
                        nextAction = CallAction.NONE;
                    }
                    break;
                case STOP:
                    if (outgoing) {
                        if (clickStopCallButton()) {
                            // After a stop, the cycle either waits for the otoku dialog or waits
                            // initialDelay before the next NONE, which scheduleNextAction turns
                            // into stopSelf once the test count is reached.
                            if (showOtoku) {
                                nextAction = CallAction.CLOSE_OTOKU_DIALOG;
                                nextDelay = closeOtokuDialogDelay;
                            } else {
                                nextAction = CallAction.NONE;
                                nextDelay = initialDelay;
                            }
                        } else {
                            nextAction = CallAction.STOP;
                            nextDelay = stopActionDelay;
                        }
                    }
                    break;
                case CLOSE_OTOKU_DIALOG:
                    if (outgoing) {
                        if (closeOtokuDialog()) {
                            nextAction = CallAction.NONE;
                            nextDelay = initialDelay;
                        } else {
                            nextAction = CallAction.CLOSE_OTOKU_DIALOG;
                            nextDelay = closeOtokuDialogDelay;
                        }
                    }
                    break;
                default:
                    Logger.warn(TAG, "unknown action, action=[" + this.action + "]");
                    break;
            }

            if (nextAction != null) {
                // Zero or negative delays, from a 0 extra or the -1 initial value, fall back to
                // defaultDelay.
                if (nextDelay > 0) {
                    scheduleNextAction(nextAction, nextDelay);
                } else {
                    scheduleWithDefaultDelay(nextAction);
                }
            }
        }

        /**
         * Accept call button
         */
        private void clickAcceptCallButton() {
            Logger.verbose(TAG, "clickAcceptCallButton");
            // Sends the accept command through the bound extension service rather than clicking a
            // view, so it does not depend on currentActivity.
            serviceHelper.sendMessage(CommandType.ACCEPT_CALL.getId(), null);
        }

        /**
         * Number buttons
         */
        private boolean clickNumberButton() {
            // Maps the current character to a keypad index and then the index to a view id: '#' is
            // 0, '*' is 1, digits 0 to 9 are 3 to 12, and index 2 has no entry. Returns false when
            // nothing is left to dial or the character is not handled, which keeps dialIndex in
            // place.
            String digit = currentNumberDigit();
            Logger.verbose(TAG, "clickNumberButton, number=[" + digit + "]");
            if (digit == null) {
                return false;
            }

            int index;
            switch (digit) {
                case "0":
                    index = 3;
                    break;

                // other digits
                case "1":
                    index = 4;
                    break;
                case "2":
                    index = 5;
                    break;
                case "3":
                    index = 6;
                    break;
                case "4":
                    index = 7;
                    break;
                case "5":
                    index = 8;
                    break;
                case "6":
                    index = 9;
                    break;
                case "7":
                    index = 10;
                    break;
                case "8":
                    index = 11;
                    break;
                case "9":
                    index = 12;
                    break;

                case "*":
                    index = 1;
                    break;
                case "#":
                    index = 0;
                    break;
                case "+":
                    // '+' has no key of its own, so it is entered by long-pressing the 0 key.
                    return longClickViewById(ImsTypeHolder.CallControlIds.dialPad0()); // long click '0' button

                default:
                    index = -1;
                    break;
            }

            int viewId;
            switch (index) {
                case 0:
                    viewId = ImsTypeHolder.CallControlIds.dialPadPound();
                    break;
                case 1:
                    viewId = ImsTypeHolder.CallControlIds.dialPadStar();
                    break;
                case 3:
                    viewId = ImsTypeHolder.CallControlIds.dialPad0();
                    break;
                case 4:
                    viewId = ImsTypeHolder.CallControlIds.dialPad1();
                    break;
                case 5:
                    viewId = ImsTypeHolder.CallControlIds.dialPad2();
                    break;
                case 6:
                    viewId = ImsTypeHolder.CallControlIds.dialPad3();
                    break;
                case 7:
                    viewId = ImsTypeHolder.CallControlIds.dialPad4();
                    break;
                case 8:
                    viewId = ImsTypeHolder.CallControlIds.dialPad5();
                    break;
                case 9:
                    viewId = ImsTypeHolder.CallControlIds.dialPad6();
                    break;
                case 10:
                    viewId = ImsTypeHolder.CallControlIds.dialPad7();
                    break;
                case 11:
                    viewId = ImsTypeHolder.CallControlIds.dialPad8();
                    break;
                case 12:
                    viewId = ImsTypeHolder.CallControlIds.dialPad9();
                    break;
                default:
                    return false;
            }

            return clickViewById(viewId);
        }

        /**
         * Start call button
         */
        private boolean clickStartCallButton() {
            Logger.verbose(TAG, "clickStartCallButton");
            return clickViewById(ImsTypeHolder.CallControlIds.startCallButton());
        }

        /**
         * Stop call button
         */
        private boolean clickStopCallButton() {
            Logger.verbose(TAG, "clickStopCallButton");
            return clickViewById(ImsTypeHolder.CallControlIds.stopCallButton());
        }

        /**
         * close the "Otoku" dialog
         */
        private boolean closeOtokuDialog() {
            Logger.verbose(TAG, "closeOtokuDialog");
            // Looks up the DialogFragment with this tag in the resumed FragmentActivity and clicks
            // its close button.
            return clickDialogButton("CallActivity:dialog:9", ImsTypeHolder.CallControlIds.otokuDialogCloseButton());
        }

        /**
         * find view by id in the current activity
         */
        private View findViewInActivity(int viewId) {
            Activity activity = currentActivity();
            if (activity != null) {
                return activity.findViewById(viewId);
            }
            return null;
        }

        /**
         * get current digit character of [remoteNumber] to dial
         */
        private String currentNumberDigit() {
            // Returns one character as a String, or null when there is no number or every
            // character has been dialed.
            if (remoteNumber == null || remoteNumber.length() < 1
                    || dialIndex >= remoteNumber.length()) {
                return null;
            }
            return remoteNumber.substring(dialIndex, dialIndex + 1);
        }

        /**
         * currently resumed activity
         */
        private Activity currentActivity() {
            // Null when nothing is tracked, when the reference was cleared on pause, or when the
            // activity has been collected.
            return CallAutomationService.this.currentActivity != null
                    ? CallAutomationService.this.currentActivity.get() : null;
        }

        /**
         * Click a button in the current activity
         */
        private boolean clickViewById(int viewId) {
            // Ids of zero or less are treated as absent. The click counts as done as soon as an
            // enabled view is found, whatever performClick reports.
            if (viewId > 0) {
                View view = findViewInActivity(viewId);
                if (view != null && view.isEnabled()) {
                    view.performClick();
                    return true;
                }
            }
            return false;
        }

        /**
         * Click a dialog button
         */
        private boolean clickDialogButton(String dialogTag, int buttonId) {
            // Unlike clickViewById, this returns performClick's own result, which is true only
            // when the button has a click listener. Each missing piece along the way (not a
            // FragmentActivity, no fragment, no dialog, no enabled button) yields false, so the
            // caller retries.
            if (buttonId > 0) {
                Activity activity = currentActivity();

                if (activity instanceof FragmentActivity) {
                    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                    DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(dialogTag);
                    if (fragment != null) {
                        Dialog dialog = fragment.getDialog();
                        if (dialog != null) {
                            View button = dialog.findViewById(buttonId);
                            if (button != null && button.isEnabled()) {
                                return button.performClick();
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Perform long click on a button(view) in the current activity
         */
        private boolean longClickViewById(int viewId) {
            // Same lookup rules as clickViewById, but performs a long press.
            if (viewId > 0) {
                View view = findViewInActivity(viewId);
                if (view != null && view.isEnabled()) {
                    view.performLongClick();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Turns each broadcast matched by the filter registered in onCreate into a START step via
     * onRinging.
     */
    private class RingingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRinging();
        }
    }

    @Override
    public void onCreate() {
        Logger.verbose(TAG, "onCreate");
        super.onCreate();

        // The lifecycle callbacks fill currentActivity and also start the test chain; see
        // ActivityTracker.
        activityTracker = new ActivityTracker();
        getApplication().registerActivityLifecycleCallbacks(activityTracker);

        // The Handler uses the main looper, so every step runs on the UI thread, where views can
        // be clicked.
        handler = new Handler(Looper.getMainLooper());

        serviceHelper = new ExtensionServiceBinder(getApplicationContext());
        serviceHelper.bind();

        ringReceiver = new RingingReceiver();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
        this.registerReceiver(ringReceiver, new IntentFilter(ImsActions.INCOMING_NOTIFICATION_ACTION),
                Context.RECEIVER_NOT_EXPORTED);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with an empty message; onStartCommand replaces it with the test status.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(""));
    }

    @Override
    public void onDestroy() {
        Logger.verbose(TAG, "onDestroy");
        super.onDestroy();

        // Removing the queued task first keeps a step from running after the service is torn down.
        cancelNextAction();

        if (activityTracker != null) {
            getApplication().unregisterActivityLifecycleCallbacks(activityTracker);
        }
        if (serviceHelper != null) {
            serviceHelper.unbind();
        }
        if (ringReceiver != null) {
            unregisterReceiver(ringReceiver);
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(TAG, "onStartCommand");
        // A new start request replaces the running test. The queued step is dropped and no step is
        // scheduled here; the chain resumes from the activity callbacks or a ringing broadcast.
        if (pendingAction != null) {
            Logger.debug(TAG, "service is already running, cancel next action");
            cancelNextAction();
        }

        if (intent != null) {
            // Direction defaults to outgoing when the extra is absent.
            outgoing = intent.getBooleanExtra(PARAM_NAME_IS_OUTGOING, true);

            if (outgoing) {
                remoteNumber = sanitizeNumber(intent.getStringExtra(PARAM_NAME_REMOTE_NUMBER));
                // Example: with delay_stop_call absent, 30 * 1000 = 30000 ms pass between starting
                // and stopping a call. A max_test_count of 0 means no limit.
                initialDelay = intent.getIntExtra(PARAM_NAME_DELAY_INITIAL, 5) * 1000L;
                dialActionDelay = intent.getIntExtra(PARAM_NAME_DELAY_DIAL, 1) * 1000L;
                startActionDelay = intent.getIntExtra(PARAM_NAME_DELAY_START_CALL, 5) * 1000L;
                stopActionDelay = intent.getIntExtra(PARAM_NAME_DELAY_STOP_CALL, 30) * 1000L;
                closeOtokuDialogDelay = intent.getIntExtra(PARAM_NAME_DELAY_CLOSE_OTOKU, 5) * 1000L;
                showOtoku = intent.getBooleanExtra(PARAM_NAME_SHOW_OTOKU, false);
                maxTestCount = intent.getIntExtra(PARAM_NAME_MAX_TEST_COUNT, 0);

                Logger.debug(TAG, "mRemoteNumber=[" + remoteNumber
                        + "], mInitialDelay=[" + initialDelay
                        + "], mDialActionDelay=[" + dialActionDelay
                        + "], mStartActionDelay=[" + startActionDelay
                        + "], mStopActionDelay=[" + stopActionDelay
                        + "], mCloseOtokuDialogActionDelay=[" + closeOtokuDialogDelay
                        + "], mShowOtoku=[" + showOtoku
                        + "], mMaxTestCount=[" + maxTestCount + "]");

                // Counters are reset only for an outgoing test; an incoming start leaves them as
                // they were.
                dialIndex = 0;
                testCount = 0;
            } else {
                acceptActionDelay = intent.getIntExtra(PARAM_NAME_DELAY_ACCEPT_CALL, 5) * 1000L;
                Logger.debug(TAG, "mAcceptActionDelay=[" + acceptActionDelay + "]");
            }
            updateNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Remove special characters from the number(except #, *, or +)
     */
    private String sanitizeNumber(String number) {
        // Keeps only digits and '+', '#', '*'; for example "+1 (234) 5#" becomes "+12345#". Null
        // or empty input is returned unchanged.
        if (number != null && number.length() >= 1) {
            char[] chars = number.toCharArray();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];

                switch (c) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '+':
                    case '#':
                    case '*':
                        sb.append(c);
                        break;
                }
            }

            number = sb.toString();
        }
        return number;
    }

    /**
     * Synchronized with cancelNextAction around pendingAction. The limit is checked here, and only
     * for NONE, before run increments testCount. With maxTestCount 3, NONE runs with testCount 0,
     * 1 and 2 and raises it to 3, so the next NONE request stops the service after exactly three
     * cycles.
     */
    private synchronized void scheduleNextAction(CallAction action, long delay) {
        Logger.verbose(TAG, "scheduleNextAction, nextAction=[" + action + "], delay=[" + delay + "]");
        if (action == null) {
            return;
        }

        // A request made while a step is queued is dropped, not queued behind it; for example the
        // CallActivity start and the ringing broadcast both asking for START leave a single task.
        if (pendingAction != null) {
            Logger.debug(TAG, "skip scheduleNextAction, nextAction=[" + pendingAction.action + "] is already scheduled");
        } else if (CallAction.NONE.equals(action) && !canRunMoreTests()) { // we have reached the max run count
            Logger.debug(TAG, "test is complete");
            stopSelf();
        } else {
            ActionTask task = new ActionTask(action);
            handler.postDelayed(task, delay);
            pendingAction = task;
        }
    }

    private void scheduleWithDefaultDelay(CallAction action) {
        scheduleNextAction(action, defaultDelay);
    }

    private synchronized void cancelNextAction() {
        Logger.verbose(TAG, "cancelNextAction");
        if (pendingAction != null) {
            handler.removeCallbacks(pendingAction);
            pendingAction = null;
        }
    }

    private boolean canRunMoreTests() {
        // A maximum of 0 or below means the test runs without limit.
        return maxTestCount <= 0 || testCount < maxTestCount;
    }

    private Notification buildNotification(String message) {
        // The channel id comes from a string resource.
        String notifChannelName = getString(ServiceLocator.StringIds.notificationChannelId());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notifChannelName)
                .setSmallIcon(ImsTypeHolder.CallDrawables.notificationIcon())
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOngoing(true)
                .setContentTitle(getString(ImsTypeHolder.StringIds.notificationTitle()))
                .setContentText(message);
        // setAllowSystemGeneratedContextualActions exists only from API 29 (Q), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }

    private void updateNotification() {
        String message;
        if (outgoing) {
            // The status string receives remoteNumber, testCount and maxTestCount as format
            // arguments 0, 1 and 2.
            message = MessageFormat.format(getString(
                    ImsTypeHolder.StringIds.outgoingTestStatus()), remoteNumber, testCount, maxTestCount);
        } else {
            message = getString(ImsTypeHolder.StringIds.incomingTestStatus());
        }

        notificationManager.notify(NOTIFICATION_ID, buildNotification(message));
    }

    /**
     * Shared by the ringing broadcast and the CallActivity start; the accept step waits
     * acceptActionDelay.
     */
    private void onRinging() {
        Logger.verbose(TAG, "onRinging");
        scheduleNextAction(CallAction.START, acceptActionDelay);
    }

    /**
     * Keeps currentActivity pointing at the resumed activity and starts the chain when certain
     * activities start.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            Logger.verbose(TAG, "onActivityResumed, activity=[" + activity + "]");
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            Logger.verbose(TAG, "onActivityStarted, activity=[" + activity + "]");

            // A CallActivity start in incoming mode is handled as ringing, and a MainActivity
            // start in outgoing mode begins a cycle after initialDelay. Both go through
            // scheduleNextAction, so a start while a step is queued changes nothing.
            if (activity instanceof CallActivity && !outgoing) {
                onRinging();
            } else if (activity instanceof MainActivity && outgoing) {
                scheduleNextAction(CallAction.NONE, initialDelay);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            Logger.verbose(TAG, "onActivityPaused, activity=[" + activity + "]");
            // Cleared only when the paused activity is the one held, so a reference already moved
            // to another resumed activity is kept.
            if (currentActivity != null && activity == currentActivity.get()) {
                currentActivity.clear();
                Logger.debug(TAG, "onActivityPaused, activity=[" + activity + "] ref is cleared");
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
