/*
 * Registers a push-call setting with a server, reads it back, and reports the outcome to a
 * listener on the main thread. execute uses the application-wide session flag to block overlapping
 * sends, stores the requested setting, clears the previous error and submits the task. perform
 * then reads the SIP info, encrypts it, builds a client, sends "register", waits a second, sends
 * "get", releases the client and clears the flag. A send that throws records its error in
 * lastError, and the final callback calls onError if lastError is set and onSuccess otherwise.
 */
package com.garrebex.voip.android.client.push.call;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import app.http.BaseHttpClient;
import app.http.HttpException2;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder;

import java.util.concurrent.Future;

import util.ConcurrentUtils;
import util.Logger;

/**
 * Implements ConcurrentUtils.Action so that execute can pass this instance to
 * ConcurrentUtils.submit; the same instance can be executed again because execute resets setting
 * and lastError first.
 */
public class PushCallSettingTask implements ConcurrentUtils.Action {

    private static final String TAG = "d";
    private Context context;
    private Bundle bundle;
    /**
     * Set only by execute; while it is null, the callback posted by perform does nothing.
     */
    private Future future;
    private Listener listener = null;
    /**
     * Cleared by execute and set when the SIP info is missing or a send throws; a non-null value
     * makes onPostExecute call onError.
     */
    private HttpException2 lastError = null;
    private PushCallSettingClient client = null;
    /**
     * Replaced by each accepted execute call before the task is submitted.
     */
    private String setting = "off";
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread runs
     * perform.
     */
    private Handler handler = null;

    public PushCallSettingTask(Context context) {
        // Passes an empty Bundle, which perform forwards unchanged to the PushCallSettingClient it
        // builds.
        this(context, new Bundle());
    }

    public PushCallSettingTask(Context context, @NonNull Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
        handler = new Handler(Looper.getMainLooper());
    }

    private void onCancelled() {
        Log.d(TAG, "onCancelled");
    }

    /**
     * The result is only logged; lastError alone decides which callback runs, so a false result
     * with no recorded error still reaches onSuccess.
     */
    private void onPostExecute(Boolean result) {
        Log.d(TAG, "onPostExecute: updated: " + result);
        if (listener != null) {
            if (lastError != null) {
                listener.onError(lastError);
            } else if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    private boolean sendGetPushCallSetting(@NonNull String setting) {
        com.garrebex.voip.android.client.push.call.PushCallSettingClient.PushCallResponse response;
        String method;
        Logger.info(TAG, "sendGetPushCallSetting: " + setting);
        method = "get";
        try {
            response = (PushCallSettingClient.PushCallResponse)client.sendMethod(method);
            // The helper judges the "get" response against the requested setting, and its boolean
            // becomes this send's result.
            return PushCallHelper.checkPushCallResponse(context, response, setting, method);
        }
        catch (HttpException2 e) {
            BaseHttpClient.ResultCode reason = e.getReason();
            int statusCode = e.getStatusCode();
            String errorMessage = PushCallHelper.getErrorMessage(context, e);
            Logger.warn(TAG, (new StringBuilder()).append("Failed to send ").append(method).append(" push call setting. ")
                    .append("reason=[").append(reason).append("] ")
                    .append(" HTTP status code=[").append(statusCode).append("] ")
                    .append("message: ").append(errorMessage)
                    .toString());
            lastError = e;
            return false;
        }
    }

    private boolean sendRegisterPushCallSetting(@NonNull String setting) {
        PushCallSettingClient.PushCallResponse response;
        String method = "register";
        Logger.info(TAG, "sendRegiterPushCallSetting: " + setting);
        try {
            response = (PushCallSettingClient.PushCallResponse)client.sendMethod(method);
            return PushCallHelper.checkPushCallResponse(context, response, setting, method);
        }
        catch (HttpException2 e) {
            BaseHttpClient.ResultCode reason = e.getReason();
            int statusCode = e.getStatusCode();
            String errorMessage = PushCallHelper.getErrorMessage(context, e);
            Logger.warn(TAG, (new StringBuilder()).append("Failed to send ").append(method).append(" push call setting. ")
                    .append("reason=[").append(reason).append("] ")
                    .append(" HTTP status code=[").append(statusCode).append("] ")
                    .append("message: ").append(errorMessage)
                    .toString());
            lastError = e;
            return false;
        }
    }

    @Override
    public void perform() {
        Log.d(TAG, "doInBackground");
        String setting;
        String telUri;
        boolean succeeded = true;
        // The session flag is set by execute before submission and stays set until the end of this
        // method, and execute refuses to submit while it is set.
        BaseComApplication.setSessionActive(true);
        
        // A null SIP info ends the run before any client is created, so there is no client to
        // release on this path.
        telUri = PushCallHelper.getSipInfo(context);
        if (telUri == null) {
        	String errMessage = context.getString(ImsTypeHolder.StringIds.errorSipInfoNull());
        	Logger.warn(TAG, "Abort to send register/get request: SIP-Info is null. " + errMessage);
        	lastError = new HttpException2(BaseHttpClient.ResultCode.OK, errMessage);
            succeeded = false;
        }
        
        if (succeeded == true) {
            // The local setting shadows the field: it holds the encrypted tel URI, while
            // this.setting keeps the requested value, and both go to the client.
            setting = PushCallHelper.encryptInfo(context, telUri);
            client = new PushCallSettingClient(context, bundle, this.setting, setting, null, null);
            
            if (succeeded == true) {
            	// If register fails, get is skipped. For example, a register that throws
            	// HttpException2 sets lastError, leaves succeeded false, and the posted callback
            	// then calls onError.
            	succeeded = sendRegisterPushCallSetting(this.setting);
            	if (succeeded == true) {
            	    try { 
            	        // Waits one second between register and get; an interruption is only
            	        // logged and get is still sent.
            	        Thread.sleep(1000);
            	     } catch (InterruptedException e) {
            	         Logger.warnThrowable(TAG, "Failed to sleep 1 secoud between register request and get request.", e);
            	     }
            	    succeeded = sendGetPushCallSetting(this.setting);
            	}
            }
            // Runs whenever a client was built, whether register or get succeeded or failed.
            client.release();
        }
        
        // The flag is cleared before the callback is posted, so a listener may call execute again
        // from onSuccess or onError.
        BaseComApplication.setSessionActive(false);
        final boolean result = succeeded;
        handler.post(new Runnable()
        {
            public void run()
            {
                if (future != null)
                {
                	if (future.isCancelled()) 
                        onCancelled();
                    else 
                        onPostExecute(result);
                }
            }
        });
    }

    public void execute(String setting) {
        Logger.debug(TAG, "execute: " + setting);
        // While a run is active, the call is rejected: the listener gets onError on the caller's
        // thread, and setting, lastError and future keep their values.
        if (BaseComApplication.isSessionActive()) {
            String errMessage = context.getString(ImsTypeHolder.StringIds.errorAlreadySending());
            Logger.warn(TAG, "Abort to send push-call-setting: Already sending. " + errMessage);
            HttpException2 error = new HttpException2(BaseHttpClient.ResultCode.OK, errMessage);
            if (listener != null) {
                listener.onError(error);
            }
            return;
        }
        
        this.setting = setting;
        lastError = null;
        // The flag is set before submission, so a second execute made before perform starts is
        // already rejected.
        BaseComApplication.setSessionActive(true);
        future = ConcurrentUtils.submit(this);
    }

    /**
     * The listener is read on the caller's thread in execute and on the main thread in the posted
     * callback.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public static interface Listener {

        void onSuccess();

        void onError(HttpException2 httpexception);
    }
}
