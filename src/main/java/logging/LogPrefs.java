/*
 * Wraps LogManager under the send-log screen's method names, each delegating straight to one
 * LogManager call. The only behaviour it adds is naming IpphoneService as the service to bind.
 */
package logging;

import android.content.Context;

import app.logging.LogManager;

import com.garrebex.voip.android.com050plus.service.IpphoneService;

/**
 * The log recorder as the send-log screen drives it: a LogManager bound to IpphoneService's
 * IPugService binder, under the screen's names.
 */
public class LogPrefs extends LogManager {

    public LogPrefs(Context context) {
        super(context);
    }

    @Override
    protected Class getServiceClass() {
        return IpphoneService.class;
    }

    /**
     * On: bind the recorder service and watch the storage; off: stop both.
     */
    public void setActive(boolean active) {
        setMediaMonitoring(active);
    }

    public void release() {
        unbind();
    }

    public void startRecording() {
        startLogging();
    }

    public void stopRecording() {
        stopLogging();
    }

    public boolean isRecording() {
        return isLogging();
    }

    /**
     * The recorder's storage is ready: recording can start, and Send zips what there is (with no
     * files, SendLogTask reports its failure).
     */
    public boolean canSend() {
        return isReady();
    }

    public boolean canClear() {
        // Clear is offered only when log files exist, while Send needs only a ready recorder.
        return hasLogFiles();
    }

    public void clearLog() {
        resetLogs();
    }

    /**
     * Zips the logs (with the password, if any) and opens a mail app addressed to recipient.
     */
    public void sendMail(String subject, String body, String recipient, String password) {
        sendLogs(subject, body, recipient, password);
    }
}
