/*
 * Tracks missed incoming calls and keeps the status bar in step with them. A persisted counter
 * drives one count notification, while each missed call record gets its own notification tagged
 * "missed_incoming", keyed by the record id and grouped under a summary with id 4098. Adding a
 * record first trims the oldest per-call notification once the configured limit is reached, then
 * posts the new one and, if it was posted, the summary. Clearing cancels a record's notification
 * and writes its new flag back to false through the CallLogStore held in SessionCache entry 9.
 * Restoring replays new missed calls from the call log up to the limit and clears the new flag on
 * the rest. The counter methods are static synchronized, so they serialize on the class lock.
 */
package app.agc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.call.dialog.ImsActions;
import app.call.resolver.CallServiceResolver;
import app.locator.SessionCache;
import app.notification.NotificationFactory;
import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.provider.CallLog2;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.util.MissedNotificationDeleteIntentReceiver;
import util.CursorCloser;
import util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 不在着信の通知を扱うユーティリティ
 */
public class NotificationUtil {

    /**
     * 不在着信数をインクリメントして保存
     *
     * @param context
     * @return missedCount
     */
    synchronized private static int incrementMissedCount(Context context) {
        // A null context returns -1 without touching the stored counter; onMissedCall ignores the
        // returned value.
        if (context == null) {
            return -1;
        }
        // The counter is kept in the "spitz.call" settings under key 1114113, the same key
        // getMissedCount and resetMissedCount use.
        SettingUtils settingUtils = new SettingUtils(context, "spitz.call", 1);

        // 不在着信カウント値を１インクリメントして保存
        int count = settingUtils.getNumber(1114113);
        // For example, a stored 4 becomes 5, which is written back and returned.
        ++count;

        // The read, increment and write are atomic only with respect to the other synchronized
        // static methods of this class.
        settingUtils.updateInt(1114113, count);

        return count;
    }

    /**
     * 不在着信数をインクリメントして不在着信数の通知を表示
     *
     * @param context
     */
    public static void onMissedCall(Context context) {
        // 不在着信数をインクリメント
        incrementMissedCount(context);

        // 不在着信数を画面に表示
        showMissedCallNotification(context);
    }

    /**
     * 不在着信のNotificationを追加
     *
     * @param context
     * @param callRecord
     */
    public static void addMissedNotification(Context context, CallRecord callRecord) {
        // Trimming runs before posting, so with a limit of 5 and 5 per-call notifications shown,
        // the oldest is cancelled and the new one brings the total back to 5 rather than 6.
        trimMissedNotifications(context);
        // active is false here, so the already-shown check is skipped and a notification with the
        // same tag and id is replaced; the summary is refreshed only when a notification was
        // actually posted.
        if (showMissedNotification(context, callRecord, false, true, null)) {
            // With true, an existing summary is left as it is; a new one is created only when more
            // than one per-call notification is active.
            showMissedNotificationSummary(context, true);
        }
    }

    /**
     * 不在着信のNotificationをキャンセル
     *
     * @param context
     * @param callRecord
     */
    public static void cancelMissedNotification(Context context, CallRecord callRecord) {
        if (context == null || callRecord == null) {
            return;
        }

        final String cancelTag = "missed_incoming";
        // The tag and the narrowed record id must match what showMissedNotification used for
        // notify, since the NotificationManager identifies a notification by tag and id together.
        final int cancelId = (int) callRecord.getId();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(cancelTag, cancelId);
    }

    /**
     * 最大表示数に達していれば一番古い不在着信のNotificationを削除する
     *
     * @param context
     */
    private static void trimMissedNotifications(final Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The configured limit comes from SessionCache entry 2; without that entry nothing is
        // trimmed.
        CallServiceResolver resolver = (CallServiceResolver) SessionCache.getEntry(2);
        if (resolver == null) {
            return;
        }
        // 現在表示されている不在着信の通知数
        int activeNotificationCount = countActiveMissedNotifications(context);
        // The limit is read from the resolver each time, so a changed setting takes effect on the
        // next added call.
        int maxNotificationCount = resolver.getConfiguredCount(context);

        // 最大表示数以上
        if (activeNotificationCount >= maxNotificationCount) {
            // Only one notification is removed per call, so with 7 active and a limit of 5, one is
            // cancelled and the new post brings the total back to 7.
            clearOldestMissedNotification(context);
        }
    }

    /**
     * 不在着信の新着フラグをクリア
     *
     * @param context
     */
    private static boolean clearCallRecordNew(Context context, CallRecord callRecord) {
        boolean result = false;
        if (context == null || callRecord == null) {
            return result;
        }
        // The flag is cleared on the caller's object before the store is consulted, so it stays
        // false in memory even when no row is written.
        callRecord.setNew(false);
        CallLogStore callLogStore = (CallLogStore) SessionCache.getEntry(9);

        // The write happens only if the store still has an item with this id; otherwise
        // updatedRows stays -1.
        CallRecord cacheRecord = callLogStore.getItem(context, callRecord.getId());

        int updatedRows = -1;

        if (cacheRecord != null) {
            updatedRows = callLogStore.updateItem(context, callRecord);
        }

        // True means the store reported at least one updated row.
        result = (updatedRows > 0);

        return result;
    }

    /**
     * Sets the persisted counter to zero, skipping the write when it already reads 0; the count
     * notification itself is not cancelled here.
     */
    static synchronized public void resetMissedCount(Context context) {
        int count = getMissedCount(context);

        if (count != 0) {
            SettingUtils settingUtils = new SettingUtils(context, "spitz.call", 1);
            // 不在着信カウント値を0にして保存
            settingUtils.updateInt(1114113, 0);
        }
    }

    /**
     * 指定した着信IDの不在着信のNotificationをキャンセル
     * 着信IDの新着フラグをクリア
     *
     * @param context
     * @param callLogId
     */
    public static void clearMissedNotificationById(Context context, long callLogId) {
        // Negative ids are rejected early; getCallRecordById would return null for them anyway.
        if (context == null || callLogId <= -1) {
            return;
        }
        CallRecord callRecord = getCallRecordById(context, callLogId);
        // If no record matches the id, callRecord is null and clearMissedNotification returns
        // without cancelling anything.
        clearMissedNotification(context, callRecord);
    }

    /**
     * 指定した不在着信のNotificationをキャンセル
     * 不在着信の新着フラグをクリア
     *
     * @param context
     * @param callRecord
     */
    public static void clearMissedNotification(Context context, final CallRecord callRecord) {
        if (context == null || callRecord == null) {
            return;
        }
        // The notification is cancelled whether or not the flag update succeeds; the debug log
        // appears only when a row was updated.
        cancelMissedNotification(context, callRecord);
        if (clearCallRecordNew(context, callRecord)) {
            Logger.debug(TAG, "clearMissedNotification callLogId: " + callRecord.getId());
        }
    }

    /**
     * タグが一致するNotificationの中の一番古い日付のNotificationをキャンセル
     *
     * @param context
     */
    private static void clearOldestMissedNotification(final Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        // Starting from Long.MAX_VALUE, only a strictly smaller "when" replaces the candidate, so
        // on equal timestamps the first entry in the array wins.
        long tempMinKey = Long.MAX_VALUE;
        // -1 marks that no candidate has been found yet.
        int id = -1; // 削除するNotificationのId
        String tg = null; // 削除するNotificationのTag

        for (StatusBarNotification notifications : activeNotifications) {
            if (notifications != null) {
                final int notificationId = notifications.getId();
                final String notificationTag = notifications.getTag();
                // The summary shares this tag, so it is excluded by id below to avoid cancelling
                // it as the oldest entry.
                if ("missed_incoming".equals(notificationTag)) {
                    // サマリー通知は対象外
                    if (4098 == notificationId) {
                        continue;
                    }
                    Notification notification = notifications.getNotification();
                    if (notification != null) {
                        long nObjKey = notification.when;
                        if (tempMinKey > nObjKey) {
                            tempMinKey = nObjKey;
                            id = notificationId;
                            tg = notificationTag;
                        }
                    }
                }
            }
        }

        // Nothing is cancelled when no per-call notification is active.
        if (id != -1) {
            Logger.debug(TAG, "clearOldestMissedNotification when: " + tempMinKey + " tag: " + tg + " id: " + id);
            nm.cancel(tg, id);
            // Per-call notification ids are the record ids narrowed to int, so the id is used to
            // reload the record and clear its new flag; a null record makes clearCallRecordNew
            // return false.
            clearCallRecordNew(context, getCallRecordById(context, id));
        }
    }

    /**
     * Counts active notifications tagged "missed_incoming", leaving out the summary id 4098, e.g.
     * three per-call notifications plus the summary give 3; returns -1 when the context or the
     * NotificationManager is missing.
     */
    public static int countActiveMissedNotifications(final Context context) {
        if (context == null) {
            return -1;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return -1;
        }
        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        int missedIncomingCount = 0;
        for (StatusBarNotification notifications : activeNotifications) {
            if (notifications != null) {
                final int notificationId = notifications.getId();
                final String notificationTag = notifications.getTag();
                if ("missed_incoming".equals(notificationTag)) {
                    if (4098 == notificationId) {
                        continue;
                    }
                    missedIncomingCount++;
                }
            }
        }
        return missedIncomingCount;
    }

    /**
     * Returns the display name from the first matching contact row, or null when READ_CONTACTS is
     * not granted or no row matches.
     */
    private static String lookupContactName(Context context, String normalizedPhoneNumber) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // RequestPermissionはActivityのなかからしか呼び出せないので注意
            return null;
        }

        String name = null;
        // A row matches if its number equals the display-formatted number, or equals the
        // normalized number once '-', ' ', '(' and ')' are removed, e.g. a stored "(03) 1234-5678"
        // compares as "0312345678".
        Cursor cursor = context.getContentResolver().query(
                ContactsHelper.PHONE_CONTENT_URI,
                new String[]{
                        ContactsHelper.NUMBER,
                        ContactsHelper.TYPE,
                        ContactsHelper.LABEL,
                        ContactsHelper.DISPLAY_NAME,
                        ContactsHelper.CONTACT_ID,
                        ContactsHelper.LOOKUP_KEY
                },
                ContactsHelper.NUMBER + "=? " +
                        "OR REPLACE(REPLACE(REPLACE(REPLACE(" +
                        ContactsHelper.NUMBER +
                        ",'-',''),' ',''),'(',''),')','')=?",
                new String[]{
                        PhoneNumberFormat.formatForDisplay(context, normalizedPhoneNumber),
                        String.valueOf(normalizedPhoneNumber)
                }, null);
        // Only the first matching row is read.
        if (cursor != null && cursor.moveToFirst()) {
            // 連絡先に一致

            int nameColumn = cursor.getColumnIndex(ContactsHelper.DISPLAY_NAME);
            // getColumnIndex returns -1 when the column is not in the result, leaving name null.
            if (nameColumn > -1) {
                name = cursor.getString(nameColumn);
            }
        }
        // The cursor is closed whether or not a row matched.
        CursorCloser.closeQuietly(cursor);
        return name;
    }

    /**
     * 指定したID指定の不在着信の情報を取得
     *
     * @param context
     * @param callLogId
     * @return
     */
    private static CallRecord getCallRecordById(Context context, long callLogId) {
        CallRecord result = null;

        // Negative ids skip the query and return null.
        if (callLogId > -1) {
            // 発信コンテンツの _ID カラムで検索
            Cursor c = context.getContentResolver().query(CallLog2.CONTENT_URI, null, "_id=?", new String[]{String.valueOf(callLogId)}, "date DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    // Rows are tried in order until fromCursor yields a non-null record.
                    do {
                        CallLogStore callLogStore = (CallLogStore) SessionCache.getEntry(9);
                        result = callLogStore.fromCursor(c);

                        if (result != null) {
                            break;
                        }
                    } while (c.moveToNext());
                }
                // The cursor is closed after the loop, including when no row was found.
                c.close();
            }
        }
        return result;
    }

    private static ArrayList<CallRecord> getNewMissedCallRecords(Context context) {
        // An empty list is returned when the query yields no cursor or no rows.
        ArrayList<CallRecord> callRecords = new ArrayList<CallRecord>();

        // Selects rows with type 3 and new 1, newest first; rows that fromCursor cannot convert
        // are skipped.
        Cursor c = context.getContentResolver().query(CallLog2.CONTENT_URI, null,
                "type=? AND new=?",
                new String[]{String.valueOf(3), String.valueOf(1)}, "date DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    CallLogStore callLogStore = (CallLogStore) SessionCache.getEntry(9);
                    CallRecord callRecord = callLogStore.fromCursor(c);
                    if (callRecord != null) {
                        Logger.debug(TAG, "call_log_id: " + callRecord.getId() + " isNew: " + callRecord.isNew());
                        callRecords.add(callRecord);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return callRecords;
    }

    /**
     * 着信履歴から指定した日時以外の新着不在着信の履歴リストを取得
     *
     * @param context
     * @param excludedDate
     * @return
     */
    public static ArrayList<CallRecord> getMissedCallRecordsExcluding(Context context, long excludedDate) {

        // Same filter as getNewMissedCallRecords, plus a date that does not exactly equal
        // excludedDate; results stay newest first.
        ArrayList<CallRecord> callRecords = new ArrayList<CallRecord>();

        Cursor c = context.getContentResolver().query(CallLog2.CONTENT_URI, null,
                "type=? AND new=? AND date!=?",
                new String[]{String.valueOf(3), String.valueOf(1), String.valueOf(excludedDate)}, "date DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    CallLogStore callLogStore = (CallLogStore) SessionCache.getEntry(9);
                    CallRecord callRecord = callLogStore.fromCursor(c);
                    if (callRecord != null) {
                        Logger.debug(TAG, "getMissedCallRecordsWithoutPushCall call_log_id: " + callRecord.getId() + " isNew: " + callRecord.isNew());
                        callRecords.add(callRecord);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return callRecords;
    }

    /**
     * 不在着信数を取得
     *
     * @param context
     * @return
     */
    synchronized private static int getMissedCount(Context context) {
        SettingUtils settingUtils = new SettingUtils(context, "spitz.call", 1);
        // Reads the key that incrementMissedCount and resetMissedCount write.
        return settingUtils.getNumber(1114113);
    }

    /**
     * Returns true only when an active notification matches both the tag and the id; a null or
     * empty tag never matches.
     */
    private static boolean isNotificationActive(Context context, String tag, int id) {
        boolean active = false;
        if (context == null) {
            return active;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        if (activeNotifications != null) {
            for (StatusBarNotification notifications : activeNotifications) {
                if (notifications != null) {
                    String _id_Tag = notifications.getTag();
                    int _id = notifications.getId();
                    if (!TextUtils.isEmpty(tag) && tag.equals(_id_Tag) && _id == id) {
                        active = true;
                        break;
                    }
                }
            }
        }
        return active;
    }

    public static void showMissedCallNotification(Context context) {
        // A counter of 0 posts nothing and leaves any existing count notification in place.
        int count = NotificationUtil.getMissedCount(context);

        if (count == 0) {
            return;
        }

        // For example, a counter of 150 is reduced to 99 for the count passed to the factory and
        // for notification.number.
        final int MAX_COUNT = 99;
        if (count > MAX_COUNT) {
            count = MAX_COUNT; // 不在着信表示は最大99
        }

        // The title formats a fresh read of the counter rather than the reduced count, so with 150
        // stored the title carries 150 while the number field is 99.
        String title = MessageFormat.format(context.getString(ImsTypeHolder.StringIds.missedCallCountFormat()), NotificationUtil.getMissedCount(context));
        String displayText = title;

        CallServiceResolver resolver = (CallServiceResolver) SessionCache.getEntry(2);

        // 履歴画面のインテントを作成
        Intent carendar_intent = new Intent(Intent.ACTION_MAIN);
        // Tapping opens the resolver's service class with LOG_ACTION in the "EXTRA_LAUNCH_ACTION"
        // extra.
        carendar_intent.setClass(context, resolver.getServiceClass());
        carendar_intent.putExtra("EXTRA_LAUNCH_ACTION", ImsActions.LOG_ACTION);
        carendar_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        carendar_intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code from ImsTypeHolder is used, and no FLAG_UPDATE_CURRENT is set,
        // unlike the per-call intents.
        PendingIntent pcalendarIntent = PendingIntent.getActivity(context, ImsTypeHolder.CallControlIds.missedCallRequestCode(), carendar_intent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification = NotificationFactory.createTickerNotification(
                context, ImsTypeHolder.CallDrawables.missedCallIcon(), title, context.getString(ImsTypeHolder.StringIds.missedCallTitle()),
                displayText, pcalendarIntent, // 履歴画面のインテント
                count, Color.GREEN, 300, 1000, 4);

        notification.number = count;

        Intent delIntent = new Intent(context, MissedNotificationDeleteIntentReceiver.class);
        // This delete intent carries no "call_log_id" extra, unlike the per-call delete intents
        // built in showMissedNotification.
        notification.deleteIntent = PendingIntent.getBroadcast(
                context, 0, delIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted without a tag, so it is a different notification from the tagged summary that
        // also uses id 4098.
        nm.notify(4098, notification);
    }

    /**
     * 新着の不在着信からNotificationを再表示する
     * 表示数は保有可能なNotification数まで、超えた分は新着フラグをクリア
     *
     * @param context
     * @param allLogs nullの場合は新着の不在着信を取得して表示済みのものは除く
     */
    public static void restoreMissedNotifications(Context context, ArrayList<CallRecord> allLogs) {
        Logger.debug(TAG, "restoreMissedNotification list-size: " + ((allLogs != null) ? allLogs.size() : 0));

        boolean active = false;
        // With null, new missed calls are loaded from the call log and active is set so that
        // records already shown are skipped; a supplied list is posted without that check.
        ArrayList<CallRecord> targetList = allLogs;
        if (targetList == null) {
            targetList = getNewMissedCallRecords(context);
            active = true;
        }

        int i = 0;

        CallServiceResolver resolver = (CallServiceResolver) SessionCache.getEntry(2);

        // The limit is read from SessionCache entry 2, and unlike addMissedNotification no
        // trimming is done first.
        int limit = resolver.getConfiguredCount(context);

        for (CallRecord item : targetList) {

            // Null items and items no longer new are skipped and do not count toward the limit.
            if (item == null || !item.isNew()) {

                continue;
            }

            // With a limit of 3 and five new items, the first three are posted and the last two
            // have their new flag cleared; i grows even when an already-shown record is skipped.
            if (i < limit) {
                showMissedNotification(context, item, active, true, null);
                i++;
            } else {
                clearCallRecordNew(context, item);
            }
        }
        // 不在着信サマリー通知
        showMissedNotificationSummary(context, true);
    }

    /**
     * 不在着信Notification本体
     *
     * @param context
     * @param item
     * @param active 表示済みの場合は表示しない
     */
    public static boolean showMissedNotification(Context context, CallRecord item, boolean active, boolean notifyToAgc, String callerName) {

        if (context == null || item == null) {
            Logger.info(TAG, "missedNotification failed: callRecordItem is null");
            return false;
        }

        // The record id narrowed to int serves as the notification id under the "missed_incoming"
        // tag and as the request code of both PendingIntents, so each record keeps its own
        // intents.
        final int requestCode = (int) item.getId();
        int id = requestCode;
        // With active set, a notification already present under this tag and id makes the method
        // return false without reposting.
        if (active) {
            // すでに表示されている場合はなにもしない
            boolean showed = isNotificationActive(context, "missed_incoming", id);
            if (showed) {
                Logger.info(TAG, "missedNotification skip: already shown");
                return false;
            }
        }

        CallServiceResolver resolver = (CallServiceResolver) SessionCache.getEntry(2);

        // 着信履歴アクティビティ呼び出しIntent
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(context, resolver.getServiceClass());
        i.putExtra("EXTRA_LAUNCH_ACTION", ImsActions.LOG_ACTION);

        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent with the same request
        // code.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String number = item.getNumber();
        String name = item.getCachedName();
        String drillDown = null;

        boolean hasName = false;
        // 着信者名前表示処理
        // 番号が"-1"、"-2"、"-3"の場合は固定の表示名
        if ("-1".equals(number)) {
            // These numbers get fixed string resources as names and count as named.
            name = context.getString(ImsTypeHolder.StringIds.dialInLabel());
            hasName = true;
        } else if ("-2".equals(number)) {
            name = context.getString(ImsTypeHolder.StringIds.payphoneLabel());
            hasName = true;
        } else if ("-3".equals(number)) {
            name = context.getString(ImsTypeHolder.StringIds.privateNumberLabel());
            hasName = true;
        } else if (!TextUtils.isEmpty(name)) {
            // A cached name stored on the record counts as named without a contact lookup.
            hasName = true;
        } else {

            if (TextUtils.isEmpty(name)) {
                hasName = false;
                // Falls back to a contact lookup, which returns null without READ_CONTACTS.
                name = lookupContactName(context, number);
                if (!TextUtils.isEmpty(name)) {
                    hasName = true;
                }
            }

            if (!hasName) {
                // The normalized number is shown as the name, but hasName stays false, so the
                // resolver is later told the name is unresolved.
                name = PhoneNumberFormat.normalizeNumber(number, null);
            }
        }

        // The resolver adds a prefix chosen by the record's incoming call type in front of the
        // name.
        CharSequence displayName = resolver.getCallerName(context, item.getIncomingCallType()) + name;

        final String title = context.getString(ImsTypeHolder.StringIds.missedCallFromFormat(), displayName);
        String informationText = "";

        boolean hasInformationText = false;

        // 種別が"01"の場合、応答者の情報を表示
        if ("01".equals(item.getType())) {
            // Responder details are worked out only for records of type "01"; other types get
            // empty text that counts as present.
            final String responder = item.getResponder();

            boolean isSelf = false;

            if (responder != null && !responder.isEmpty()) {
                // The responder counts as self when it equals the resolver's default number.
                isSelf = responder.equals(resolver.getDefaultNumber(context));
            }
            // Only an unresolved responder that is not self produces responder text; otherwise the
            // text is empty and counts as present.
            if (item.getResponderResolved() == 0 && !isSelf) {

                if ("non-response".equals(responder) ||
                        "hangup".equals(responder)) {

                    // "non-response" and "hangup" map to a fixed no-response text.
                    hasInformationText = true;
                    informationText = context.getString(ImsTypeHolder.StringIds.noResponseText());
                } else if ("failure".equals(responder) || TextUtils.isEmpty(responder)) {

                    // A "failure" or empty responder gives a single space, which counts as
                    // present.
                    hasInformationText = true;
                    informationText = " ";
                } else {

                    // A caller-supplied name takes priority over the contact lookup for the
                    // responder.
                    if (!TextUtils.isEmpty(callerName)) {

                        drillDown = callerName;
                        hasInformationText = true;
                    } else {

                        drillDown = lookupContactName(context, responder);

                        if (TextUtils.isEmpty(drillDown)) {
                            // With no contact match, the normalized responder number is shown, but
                            // hasInformationText stays false.
                            drillDown = PhoneNumberFormat.normalizeNumber(responder, null);
                        } else {

                            hasInformationText = true;
                        }
                    }

                    // Each of the branches above that ends here formats the responder name or
                    // number into the responded-by text.
                    informationText = context.getString(ImsTypeHolder.StringIds.respondedByFormat(), drillDown);
                }
            } else {

                hasInformationText = true;
                informationText = "";
            }
        } else {
            hasInformationText = true;
            informationText = "";
        }

        // delete notification intent
        Intent intent = new Intent(context, MissedNotificationDeleteIntentReceiver.class);
        intent.putExtra("call_log_id", item.getId());
        // The record id goes into the extra, and id as request code keeps each record's delete
        // intent separate.
        final PendingIntent deleteIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The record's date is passed to the factory along with the title, text and both intents.
        Notification notification = NotificationFactory.createGroupedNotification(
                context, ImsTypeHolder.CallDrawables.missedCallIcon(), title, title,
                informationText, contentIntent, deleteIntent,
                item.getDate(),
                Color.GREEN, 300, 1000, 4, context.getString(ImsTypeHolder.StringIds.missedCallChannelName()));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify("missed_incoming", id, notification);
        Logger.info(TAG, "missedNotification number: " + item.getNumber() + " id: " + item.getId());

        if (notifyToAgc) {
            // The resolver is told only when notifyToAgc is set and the name or the information
            // text is unresolved; both flags are passed negated, e.g. a number with no contact
            // gives true for the name.
            if (!hasName || !hasInformationText) {
                resolver.onCallRecordStatusChanged(context, item, !hasName, !hasInformationText);
            }
        }
        // True means the notification was posted, whether or not the resolver was notified.
        return true;
    }

    /**
     * Counts active per-call notifications under "missed_incoming", excluding the summary id 4098.
     */
    private static void showMissedNotificationSummary(Context context, boolean active) {
        if (context == null) {
            Logger.info(TAG, "showMissedNotificationSummary failed: context is null");
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // すべての通知を取得
        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        int count = 0;

        for (StatusBarNotification notifications : activeNotifications) {

            if (notifications != null) {

                final int id = notifications.getId();
                final String tag = notifications.getTag();

                if ("missed_incoming".equals(tag)) {

                    if (4098 == id) continue;

                    count++;
                }
            }
        }

        // With active true, an existing summary is left untouched even when the count has changed.
        if (active) {
            boolean exists = isNotificationActive(context,
                    "missed_incoming",
                    4098);

            if (exists) return;
        }
        // A summary is posted only for two or more per-call notifications; with one, none is
        // posted and an existing one is not cancelled here.
        if (count > 1) {
            String detail = null;

            Notification summaryNotification = NotificationFactory.createSummaryNotification(
                    context,
                    ImsTypeHolder.CallDrawables.missedCallIcon(),
                    null,
                    null,
                    detail,
                    null,
                    count,
                    Color.GREEN, 300, 1000, 4, true, context.getString(ImsTypeHolder.StringIds.missedCallChannelName()));

            // Posted under the same tag as the per-call notifications, with id 4098, which the
            // counting loops skip.
            nm.notify("missed_incoming", 4098, summaryNotification);
            Logger.debug(TAG, "showMissedNotificationSummary count: " + count);
        }
    }

    /**
     * Log tag used by the Logger calls throughout this class.
     */
    private static final String TAG = "NotificationUtil";
}
