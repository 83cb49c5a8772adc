/*
 * Runs one HTTP request at a time on a Handler for the given looper. execute blocks that looper's
 * thread, and the result map or a wrapped HttpException2 goes to the callback. cancel does not
 * stop a running request; it only stops the callback from being called once execute returns.
 */
package com.garrebex.voip.android.com050plus.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;

import api.message.AbstractFormClient;
import api.request.OssHttpException;

import app.http.HttpException2;
import app.http.Label;

import util.Logger;
import xml.XmlResult;

public class TimingATask {

    private static final int SEND_CALL_TICKET = 1;

    private TaskCallback taskCallback;

    /**
     * Written by cancel and read after execute returns, possibly from different threads, so both
     * go through synchronized methods.
     */
    private boolean cancelled = false;

    private Handler handler;

    public TimingATask(final Looper looper, TaskCallback callback) {
        this.taskCallback = callback;
        // dispatchMessage is overridden directly, so these messages never reach handleMessage or a
        // Message callback.
        this.handler = new Handler(looper) {

            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case SEND_CALL_TICKET: {
                        Logger.info("TimingATask",
                                "dispatachMessage. msg.what=[SEND_CALL_TICKET]");
                        AbstractFormClient task = (AbstractFormClient) msg.obj;
                        try {
                            // This call blocks the looper thread until the server answers or
                            // fails.
                            Label ret = task.execute();
                            if (isCancelled()) {
                                Logger.verbose("TimingATask",
                                        "Ignore successful response because TimingATask is cancelled.");
                                return;
                            }
                            // The result must be an XmlResult, or the cast throws. Only
                            // HttpException2 is caught, so any other exception escapes onto the
                            // looper thread.
                            taskCallback.onSuccess(((XmlResult) ret).getMap());
                        } catch (HttpException2 ex) {

                            if (isCancelled()) {
                                Logger.verbose("TimingATask",
                                        "Ignore failure response because TimingATask is cancelled.");
                                return;
                            }
                            // Reason, status code, message and cause of the HTTP exception are
                            // copied into the OssHttpException passed to the callback.
                            taskCallback.onFailure(
                                    new OssHttpException(
                                            ex.getReason(),
                                            ex.getStatusCode(),
                                            ex.getMessage(),
                                            ex.getCause()));
                        }
                        break;
                    }
                    default: {
                        Logger.info("TimingATask",
                                "dispatachMessage. Unknown msg.what(" + msg.what + ")");
                        break;
                    }
                }
            }
        };
    }

    private synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public interface TaskCallback {
        public void onSuccess(Map<String, Object> data);

        public void onFailure(OssHttpException e);
    }

    public synchronized void cancel() {
        Logger.info("TimingATask", "cancel");
        cancelled = true;
    }

    public void sendRequest(AbstractFormClient task) {
        // The request object travels in msg.obj and is executed later, when the looper reaches
        // this message.
        Message msg = handler.obtainMessage(SEND_CALL_TICKET, task);
        handler.sendMessage(msg);
    }
}
