/*
 * Receives Firebase Cloud Messaging callbacks, logs each one and hands push-call messages and new
 * tokens to PushCallHelper. Every override calls the superclass after its own work. A new token is
 * saved and, if push call is enabled, reported through the same settings service that
 * FCMPushCallService uses, with the REGISTRATION_ID_CHANGED event name as the timing.
 */
package com.garrebex.voip.android.sdk050voip.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garrebex.voip.android.client.push.call.PushCallHelper;

import events.BootEvent;

import util.Logger;

public class Sdk050VoIPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Sdk050VoIPFirebaseMessagingService";

    @Override
    public void onDeletedMessages() {
        Logger.info(TAG, "onDeletedMessages");
        super.onDeletedMessages();
    }

    /**
     * Maps a message priority constant to a log label; any value other than high or normal is
     * logged as unknown.
     */
    private static String priorityName(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_HIGH:
                return "high";
            case RemoteMessage.PRIORITY_NORMAL:
                return "normal";
            default:
                return "unknown";
        }
    }

    // push call
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Log push arrived.
        String logBuff = new StringBuilder("Message arrived: {")
                .append("from=").append(message.getFrom())
                .append(", google.sent_time=").append(message.getSentTime())
                .append(", google.message_id=").append(message.getMessageId())
                .append(", google.delivered_priority=").append(priorityName(message.getPriority()))
                .append(", google.original_priority=").append(priorityName(message.getOriginalPriority()))
                .append(", payload=").append(message.getData())
                .append(", notification=").append(message.getNotification())
                .append("}").toString();
        Logger.info(TAG, logBuff);

        // Handling starts only after the whole message, including payload and notification, has
        // been logged.
        PushCallHelper.handlePushCall(getApplicationContext(), message);
        super.onMessageReceived(message);
    }

    @Override
    public void onMessageSent(String msgId) {
        Logger.info(TAG, "onMessageSent " + msgId);
        super.onMessageSent(msgId);
    }

    @Override
    public void onNewToken(String token) {
        Logger.info(TAG, "onNewToken: " + token);
        // The token is saved before the enabled check, so it is kept even when push call is off.
        PushCallHelper.saveToken(this, token);
        if (PushCallHelper.isPushCallEnabled(this)) {
            PushCallHelper.startSendPushCallSettingService(this, BootEvent.REGISTRATION_ID_CHANGED.name());
        }
        super.onNewToken(token);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        Logger.error(TAG, "onSendError " + msgId, exception);
        super.onSendError(msgId, exception);
    }

}
