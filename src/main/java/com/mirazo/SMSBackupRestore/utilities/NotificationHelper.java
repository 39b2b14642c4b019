/*
 * Builds every notification through createBuilder or buildNotification and posts the finished ones
 * through post, which adds the dismissal broadcast and keeps going when the permission is missing.
 * On Android 8 and later, createNotificationChannels must have run before posting, because a
 * notification for a channel that does not exist is not shown. The request codes of the tap and
 * dismissal PendingIntents decide which notifications share one intent, since FLAG_UPDATE_CURRENT
 * overwrites the extras of an intent with the same code.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.receivers.NotificationDismissedReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's notifications. Operations (progress, results, errors) go to the default channel and
 * the backup reminders to their own channel, so each can be silenced on its own. Every posted
 * notification tells NotificationDismissedReceiver when the user swipes it away.
 */
public class NotificationHelper {
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String REMINDER_CHANNEL_ID = "reminder_channel";

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8 (Oreo) on; earlier versions post without them.
        if (!SdkHelper.hasOreo()) {
            return;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        // Low importance means operation notifications show without sound.
        NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                context.getString(R.string.default_notification_category_name),
                NotificationManager.IMPORTANCE_LOW);
        defaultChannel.setDescription(context.getString(R.string.default_notification_category_description));

        // Default importance means reminders make a sound, unlike the default channel.
        NotificationChannel reminderChannel = new NotificationChannel(REMINDER_CHANNEL_ID,
                context.getString(R.string.reminder_notification_category_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        reminderChannel.setDescription(context.getString(R.string.reminder_notification_category_description));

        // Creating a channel that already exists keeps the user's settings for it, so this can run
        // on every start.
        notificationManager.createNotificationChannel(defaultChannel);
        notificationManager.createNotificationChannel(reminderChannel);
    }

    public static void showNotification(Context context, Intent intent, String title, String text,
                                        int notificationId, boolean autoCancel) {
        // The notification id doubles as the request code, so every notification keeps its own tap
        // intent.
        NotificationCompat.Builder builder = createBuilder(context, DEFAULT_CHANNEL_ID, title, text)
                .setContentIntent(createActivityIntent(context, intent, notificationId))
                .setAutoCancel(autoCancel);
        post(context, builder, notificationId);
    }

    /**
     * Result of a backup, restore or transfer. The text is the failure message the intent
     * carries ("NotificationMessage"), else the number of records handled per category. The file
     * operation keeps the tap intents of different operations apart.
     */
    public static void showNotification(Context context, String title, Intent intent, int fileOperation,
                                        OperationResult result, int notificationId) {
        // The intent must not be null here, because getResultText reads its extra. Tap intents
        // share one request code per file operation, so a later result of the same operation
        // replaces the extras of an earlier one that is still showing.
        NotificationCompat.Builder builder = createBuilder(context, DEFAULT_CHANNEL_ID, title,
                getResultText(context, intent, result))
                .setContentIntent(createActivityIntent(context, intent, fileOperation))
                .setAutoCancel(true);
        post(context, builder, notificationId);
    }

    public static void showReminderNotification(Context context, Intent intent, String title, String text,
                                                int notificationId) {
        NotificationCompat.Builder builder = createBuilder(context, REMINDER_CHANNEL_ID, title, text)
                .setContentIntent(createActivityIntent(context, intent, notificationId))
                .setAutoCancel(true);
        post(context, builder, notificationId);
    }

    public static void cancel(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * The notification of an operation in progress, for a foreground service or worker to post.
     * A null intent leaves the notification without a tap action.
     */
    public static Notification buildNotification(Context context, Intent intent, int iconResourceId,
                                                 String text, boolean ongoing) {
        // The title is always the app name; setOnlyAlertOnce means posting again with the same id
        // does not alert again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(iconResourceId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (intent != null) {
            // Request code 0 is shared by every notification built here, so the latest intent's
            // extras apply to the tap of each of them.
            builder.setContentIntent(createActivityIntent(context, intent, 0));
        }
        return builder.build();
    }

    private static NotificationCompat.Builder createBuilder(Context context, String channelId,
                                                            String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title);
        // An empty text leaves the body blank; BigTextStyle lets long text expand instead of being
        // cut to one line.
        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        return builder;
    }

    private static PendingIntent createActivityIntent(Context context, Intent intent, int requestCode) {
        // FLAG_IMMUTABLE is set because apps targeting Android 12 and later must declare
        // mutability; FLAG_UPDATE_CURRENT replaces the extras of a matching earlier intent.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context context, NotificationCompat.Builder builder, int notificationId) {
        // The dismissal broadcast carries the id and also uses it as its request code, so each
        // notification's delete intent keeps its own extra.
        Intent dismissedIntent = new Intent(context, NotificationDismissedReceiver.class)
                .putExtra("original_notification_id", notificationId);
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismissedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            // Posting needs the notification permission from Android 13 on.
            LogHelper.logWarn("Notification not shown, permission missing: " + e.getMessage());
        }
    }

    private static String getResultText(Context context, Intent intent, OperationResult result) {
        // A message in the intent replaces the counts; with no message and no result the text
        // stays empty or null, and createBuilder then sets none.
        String message = intent.getStringExtra("NotificationMessage");
        if (!TextUtils.isEmpty(message) || result == null) {
            return message;
        }

        // Only enabled categories are listed, each with its successful count: with calls at 12 and
        // messages at 340 both appear, joined by ", ". With neither enabled the text is empty.
        List<String> counts = new ArrayList<>();
        if (result.getCallsResult().isEnabled()) {
            int count = result.getCallsResult().getSuccessfulCount();
            // getQuantityString picks the plural form for count and also formats count into it.
            counts.add(context.getResources().getQuantityString(R.plurals.number_of_calls, count, count));
        }
        if (result.getMessagesResult().isEnabled()) {
            int count = result.getMessagesResult().getSuccessfulCount();
            counts.add(context.getResources().getQuantityString(R.plurals.number_of_messages, count, count));
        }
        return TextUtils.join(", ", counts);
    }
}
