package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Factory class for creating notifications with standard configurations.
 * Centralizes notification creation logic and provides consistent notification building.
 */
public class NotificationFactory {

    /**
     * Creates an empty notification that is shown immediately for a foreground service.
     *
     * @param context Application context
     * @return Built notification
     */
    public static Notification createDefaultNotification(Context context) {
        // The resolved string is the channel ID. On Android 8.0 and later, a notification posted
        // to a channel that has not been created is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getX1())
        );

        // Android 10 and later may add smart replies and suggested actions on their own. This
        // turns them off, and the check limits the call to those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        // On Android 12 and later the system may hold back a foreground service notification for
        // several seconds. IMMEDIATE shows it at once.
        return showImmediately(context, builder.build());
    }

    /** androidx core 1.5 has no setForegroundServiceBehavior: the platform builder sets it. */
    private static Notification showImmediately(Context context, Notification notification) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return notification;
        }
        return Notification.Builder.recoverBuilder(context, notification)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
    }

    /**
     * Creates a ticker notification with full configuration options.
     *
     * @param context Application context
     * @param icon Small icon resource ID
     * @param ticker Ticker text
     * @param title Notification title
     * @param text Notification text
     * @param pendingIntent PendingIntent for tap action
     * @param number Notification number
     * @param lightColor LED light color
     * @param lightOnMs LED light on duration (ms)
     * @param lightOffMs LED light off duration (ms)
     * @param defaults Default notification settings (BitField)
     * @return Built notification
     */
    public static Notification createTickerNotification(
            Context context,
            int icon,
            CharSequence ticker,
            CharSequence title,
            CharSequence text,
            PendingIntent pendingIntent,
            int number,
            int lightColor,
            int lightOnMs,
            int lightOffMs,
            int defaults
    ) {
        // The time is taken when the notification is built, so rebuilding it to update it moves
        // the shown time forward. From Android 8.0 on, the channel decides lights and defaults
        // instead of these values. If defaults includes DEFAULT_LIGHTS, the default light replaces
        // the given color and timings. Newer releases give ticker text to accessibility services
        // rather than showing it in the status bar.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getUpperB1())
        )
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setLights(lightColor, lightOnMs, lightOffMs)
                .setDefaults(defaults)
                .setNumber(number);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }

    /**
     * Creates a grouped notification with a dismiss action.
     *
     * @param context Application context
     * @param icon Small icon resource ID
     * @param ticker Ticker text
     * @param title Notification title
     * @param text Notification text
     * @param pendingIntent PendingIntent for tap action
     * @param deletePending PendingIntent for dismiss action
     * @param whenMillis Timestamp in milliseconds
     * @param lightColor LED light color
     * @param lightOnMs LED light on duration (ms)
     * @param lightOffMs LED light off duration (ms)
     * @param defaults Default notification settings (BitField)
     * @param groupKey Group key for notification grouping
     * @return Built notification
     */
    public static Notification createGroupedNotification(
            Context context,
            int icon,
            CharSequence ticker,
            CharSequence title,
            CharSequence text,
            PendingIntent pendingIntent,
            PendingIntent deletePending,
            long whenMillis,
            int lightColor,
            int lightOnMs,
            int lightOffMs,
            int defaults,
            String groupKey
    ) {
        // The caller's whenMillis is used instead of the current time, so the shown time stays
        // fixed across rebuilds. The delete intent fires when the user dismisses the notification,
        // not on tap. Only notifications posted with the same groupKey are bundled together.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getUpperB1())
        )
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(whenMillis)
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setLights(lightColor, lightOnMs, lightOffMs)
                .setDefaults(defaults)
                .setGroup(groupKey)
                .setDeleteIntent(deletePending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }

    /**
     * Creates a foreground service notification.
     *
     * @param context Application context
     * @param icon Small icon resource ID
     * @param ticker Ticker text
     * @param title Notification title
     * @param text Notification text
     * @param pendingIntent PendingIntent for tap action
     * @return Built notification with foreground service behavior
     */
    public static Notification createForegroundNotification(
            Context context,
            int icon,
            CharSequence ticker,
            CharSequence title,
            CharSequence text,
            PendingIntent pendingIntent
    ) {
        // This uses the same channel as createDefaultNotification. Unlike the other builders here,
        // it sets no lights, defaults or number.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getX1())
        )
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return showImmediately(context, builder.build());
    }

    /**
     * Creates a group summary notification for multiple notifications in a group.
     *
     * @param context Application context
     * @param icon Small icon resource ID
     * @param ticker Ticker text
     * @param title Notification title
     * @param text Notification text
     * @param pendingIntent PendingIntent for tap action
     * @param groupCount Number of notifications in the group; only set when positive
     * @param lightColor LED light color
     * @param lightOnMs LED light on duration (ms)
     * @param lightOffMs LED light off duration (ms)
     * @param defaults Default notification settings (BitField)
     * @param isGroupSummary Whether this is a group summary
     * @param groupKey Group key for notification grouping
     * @return Built notification
     */
    public static Notification createSummaryNotification(
            Context context,
            int icon,
            CharSequence ticker,
            CharSequence title,
            CharSequence text,
            PendingIntent pendingIntent,
            int groupCount,
            int lightColor,
            int lightOnMs,
            int lightOffMs,
            int defaults,
            boolean isGroupSummary,
            String groupKey
    ) {
        // The summary must share groupKey with its children to head their group. Passing false for
        // isGroupSummary makes this an ordinary member of the group.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getUpperB1())
        )
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setLights(lightColor, lightOnMs, lightOffMs)
                .setDefaults(defaults)
                .setGroupSummary(isGroupSummary)
                .setGroup(groupKey);

        // A zero or negative count leaves the number at the builder's default instead of setting
        // it.
        if (groupCount > 0) {
            builder.setNumber(groupCount);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }

    /**
     * Creates a notification with custom sound.
     *
     * @param context Application context
     * @param icon Small icon resource ID
     * @param ticker Ticker text
     * @param title Notification title
     * @param text Notification text
     * @param pendingIntent PendingIntent for tap action
     * @param soundUri Sound URI, or null to keep the default
     * @return Built notification
     */
    public static Notification createSoundNotification(
            Context context,
            int icon,
            CharSequence ticker,
            CharSequence title,
            CharSequence text,
            PendingIntent pendingIntent,
            Uri soundUri
    ) {
        // A sound set here applies only before Android 8.0. From then on, the channel's sound is
        // used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(ResourceIds.strings.getUpperD1())
        )
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent);

        if (soundUri != null) {
            builder.setSound(soundUri);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }
}
