/*
 * Runs the call screen. On creation it binds to and starts CallService. Once the binder hands over
 * a CallHandler, most lifecycle, key, menu, dialog, permission and window events are forwarded to
 * that controller. The controller field stays null until onServiceConnected accepts the call
 * intent, so every forwarding method checks it first. A static launchId gets a fresh nanoTime in
 * each onCreate, which lets an older instance see that a newer one has launched and skip work that
 * would disturb it. finish and onDestroy share the same teardown: unbind, release the call and
 * clear the active flag.
 */
package com.altaria.android.ims.call.client;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.call.state.CallHandler;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import util.CommonDialogFragment;
import util.Logger;

public class CallActivity extends BaseActivity implements ImsActions {
    private ServiceConnection serviceConnection = null;
    private Bundle savedState;
    private CallServiceResolver callManager;
    /**
     * True between onResume and onPause. The service connection arrives asynchronously and may
     * come after the activity has already resumed, so onServiceConnected passes this flag on to
     * the controller.
     */
    private boolean resumed;
    private CallHandler controller;

    /**
     * Shared by all instances and overwritten by each onCreate, so an instance whose activityId no
     * longer matches it is stale. Example: instance A is created with 100, then B with 200. A's
     * later onDestroy sees 200 != 100, only unbinds, and leaves B's call alone.
     */
    private static long launchId;
    private long activityId;

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Logger.debug("CallActivity#", "onMultiWindowModeChanged[" + activityId + "]"
                + " isInMultiWindowMode: " + isInMultiWindowMode + " newConfig: " + newConfig);

        // The controller is null until the service connects and accepts the intent, so
        // configuration changes before that point are not forwarded.
        if (controller != null) {
            controller.onConfigChanged(isInMultiWindowMode, newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Portrait is forced only outside multi-window mode; in split screen the orientation is
        // left to the system, which is the same rule onCreate applies.
        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.debug("CallActivity#", "onServiceConnected:" + className);
                controller = ((CallService.CallBinder) service).getController();

                Intent intent = controller.getCallIntent();
                // The service's current call intent is checked against the saved state. On
                // rejection, the log line only records whether this activity itself was started
                // with a call intent.
                if (!callManager.isValidIntent(intent, savedState)) {
                    if (callManager.isCallIntent(getIntent())) {
                        Logger.warn("CallActivity#", "onServiceConnected finish: previous outgoing intent");
                    } else {
                        Logger.warn("CallActivity#", "onServiceConnected finish: previous incoming intent");
                    }

                    // Cleared before finish() so that finish skips finishActivity and releaseCall
                    // on a controller this activity never took up.
                    controller = null;
                    CallActivity.this.finish();
                    return;
                }

                // Passing resumed lets the controller match the activity's state even when
                // onResume ran before the connection arrived.
                controller.onActivityReady(CallActivity.this, resumed);
            }

            public void onServiceDisconnected(ComponentName className) {
                Logger.warn("CallActivity#", "onServiceDisconnected:" + className);
                // Losing the service leaves the screen without a controller, so the activity
                // closes.
                CallActivity.this.finish();
            }
        };
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, CommonDialogFragment dialogFragment) {
        Logger.debug("CallActivity#", "onPrepareDialog id=" + id);
        // Dialog preparation is skipped while finishing or before the controller exists.
        if (!isFinishing() && controller != null) {
            controller.prepareDialog(id, dialog, dialogFragment);
        }
    }

    protected void setActive(boolean active) {
        Logger.debug("CallActivity#", "setActive: " + active);
        // Stores the flag under slot 3 of the application's service objects and tells the call
        // manager, so both see the same value.
        SpitzApplication.setServiceObject(3, active);
        callManager.onCallStateUpdate(CallActivity.this, active);
    }

    @Override
    public void finish() {
        Logger.debug("CallActivity#", "finish[" + activityId + "]");
        // The controller is told first, while the service binding still exists.
        if (controller != null) {
            controller.finishActivity();
        }

        // Nulling the connection after unbinding stops onDestroy from unbinding it a second time,
        // which Android rejects with IllegalArgumentException.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        callManager.onCallServiceDestroy(this);

        if (controller != null) {
            controller.releaseCall();
            controller = null;
        }

        setActive(false);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each new instance claims launchId, which marks every earlier instance as stale.
        launchId = System.nanoTime();
        activityId = launchId;
        Logger.debug("CallActivity#", "onCreate[" + launchId + "]"
                +" savedInstanceState: " + savedInstanceState);

        // The call manager is read from slot 2 of the application's service objects; no other
        // method here checks it for null.
        callManager = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        super.onCreate(savedInstanceState);
        
        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        savedState = savedInstanceState;
        // Called with true for the activity window; onCreateDialog makes the same call with false
        // for each dialog window.
        callManager.showOnLockScreen("CallActivity#", getWindow(), this, true);
        
        createServiceConnection();
        // BIND_AUTO_CREATE creates the service if needed. The startService call that follows keeps
        // it started independently of this binding, so unbinding in finish or onDestroy does not
        // stop it by itself.
        bindService(callManager.getBindIntent(this), serviceConnection,
                Context.BIND_AUTO_CREATE);

        Intent intent = callManager.createIntent(this);
        startService(intent);

        setActive(true);
        Logger.debug("CallActivity#", "onCreate: end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("CallActivity#", "onCreateOptionsMenu");
        // Menu work goes to the controller only while it is bound and the activity is not
        // finishing; either way the superclass result is returned.
        if (!isFinishing() && controller != null) {
            controller.prepareOptionsMenu(menu);
            return super.onCreateOptionsMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("CallActivity#", "onDestroy[" + activityId + "]");
        super.onDestroy();

        // Unbinding happens even for a stale instance, since each instance holds its own
        // connection.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        // A stale instance stops here so it neither releases the newer instance's call nor clears
        // the active flag.
        if (launchId != activityId) {
            Logger.warn("CallActivity#", "Activity ID mismatch.");
            return;
        }

        callManager.onCallServiceDestroy(this);
        if (controller != null) {
            controller.releaseCall();
            controller = null;
        }

        setActive(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("CallActivity#", "onKeyDown: code=" + event.getKeyCode());

        // Until the controller is ready, or once finishing, every key is swallowed by returning
        // true. Otherwise a true from the controller consumes the key, and false falls through to
        // default handling.
        if (!isFinishing() && controller != null) {
            if (controller.onKeyEvent(event)) {
                Logger.debug("CallActivity#", "onKeyDown: ignore");
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        Logger.debug("CallActivity#", "onKeyDown: state is not ready");
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("CallActivity#", "onNewIntent[" + launchId + "]");
        super.onNewIntent(intent);
        // A stale instance ignores new intents.
        if (launchId != activityId) {
            Logger.warn("CallActivity#", "Activity ID mismatch.");
            return;
        }

        if (controller != null) {
            controller.handleNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.debug("CallActivity#", "onOptionsItemSelected");
        if (!isFinishing() && controller != null) {
            return controller.onMenuItemSelected(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        Logger.debug("CallActivity#", "onPause[" + activityId + "]");
        super.onPause();
        // Set before the staleness check, so even a stale instance keeps the flag accurate.
        resumed = false;
        if (launchId != activityId) {
            Logger.warn("CallActivity#", "Activity ID mismatch.");
            return;
        }

        if (controller != null) {
            controller.suspendCall();
        }
        // A pause that is part of finishing clears the active flag right away.
        if (isFinishing()) {
            setActive(false);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debug("CallActivity#", "onPrepareOptionsMenu");
        if (!isFinishing() && controller != null) {
            controller.onCreateMenu(menu);
            return super.onPrepareOptionsMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug("CallActivity#", "onRestart[" + activityId + "]");
        super.onRestart();
        if (launchId != activityId) {
            Logger.warn("CallActivity#", "Activity ID mismatch.");
            return;
        }

        if (controller != null) {
            controller.startCallUi();
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("CallActivity#", "onResume[" + activityId + "]");
        super.onResume();
        resumed = true;
        if (launchId != activityId) {
            Logger.warn("CallActivity#", "Activity ID mismatch.");
            return;
        }

        // Each resume reports the current subscriber label to the call manager before the call
        // resumes.
        callManager.onSubscriberChanged(this, callManager.getObjectLabel(this));
        if (controller != null) {
            controller.resumeCall();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug("CallActivity#", "onWindowFocusChanged[" + activityId + "] hasFocus: " + hasFocus);
        if (controller != null) {
            // The window focus state is passed straight through as the controller's setMuted
            // argument.
            controller.setMuted(hasFocus);
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id, Bundle args, CommonDialogFragment dialogFragment) {
        Logger.debug("CallActivity#", "onCreateDialog id=" + id);
        Dialog dialog;
        if (!isFinishing() && controller != null) {
            dialog = controller.onCreateDialog(id, args, dialogFragment);
        } else {
            dialog = super.onCreateDialog(id, args, dialogFragment);
        }
        
        // A null dialog from either path is returned as is, without the lock screen call.
        if (dialog != null) {
            callManager.showOnLockScreen("CallActivity#", dialog.getWindow(), this, false);
        }
        return dialog;
    }
}
