/*
 * Robolectric tests of the reminder alarms of AlarmProcessor. setUp grants the read permissions
 * and turns on call and message backup. It also inserts two incoming SMS and one call, so there
 * are records waiting to be backed up. deliver() sends an explicit intent to onReceive, polls
 * until the reminder's "shown" flag is stored, then polls until the notification with the given id
 * is posted. That double wait is needed because the reminder is worked out in the background. The
 * tests check each reminder's title, text and tap target, and that nothing is posted once a backup
 * exists and scheduling is on.
 */
package com.mirazo.SMSBackupRestore.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** The "create your first backup" and "schedule your backups" reminder alarms post their notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlarmProcessorReminderTest {
    private static final String SCHEDULE_REMINDER_1_WEEK = "com.mirazo.SMSBackupRestore.reminders.action.schedule_backups_1_week";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's view of posted notifications, looked up once in setUp and read by every test.
     */
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS);
        mNotifications = shadowOf(mApp.getSystemService(NotificationManager.class));
        PreferenceHelper.setBooleanPreference(mApp, "backup_call_logs", true);
        PreferenceHelper.setBooleanPreference(mApp, "backup_text_messages", true);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "5550100");
            sms.put("body", "pending " + i);
            // The message dates are now-1000 and now-2000 ms, and the call is at now-5000 ms, so
            // all three records are only seconds old.
            sms.put("date", now - 1000 * (i + 1));
            sms.put("type", 1);
            // Writes to the SMS provider need the default-SMS-app role, so each insert runs inside
            // asDefaultSmsApp.
            BackupJobFixture.asDefaultSmsApp(() -> mApp.getContentResolver().insert(Uri.parse("content://sms"), sms));
        }
        ContentValues call = new ContentValues();
        call.put("number", "5550100");
        call.put("date", now - 5000);
        call.put("duration", 30);
        call.put("type", 1);
        mApp.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
    }

    /**
     * Delivers the alarm's intent and waits until the reminder, worked out in the background, has
     * marked itself shown and had the time to post.
     */
    private Notification deliver(String action, String shownKey, int notificationId) throws Exception {
        new AlarmProcessor().onReceive(mApp, new Intent(mApp, AlarmProcessor.class).setAction(action));
        // At most 30 settle rounds, ending early once the flag is stored. The flag can be set
        // before the post, hence the second wait below.
        for (int i = 0; i < 30 && !PreferenceHelper.getBooleanPreference(mApp, shownKey); i++) {
            AppStart.settle();
        }
        for (int i = 0; i < 10 && mNotifications.getNotification(notificationId) == null; i++) {
            AppStart.settle();
        }
        // This can still be null if nothing was posted; the caller then fails when it reads the
        // extras.
        return mNotifications.getNotification(notificationId);
    }

    @Test
    public void scheduleReminderPostsThePendingCountsAndOpensTheScheduleSettings() throws Exception {
        // The last backup was an hour ago (3,600,000 ms), and all seeded records are seconds old.
        // The reminder therefore counts 1 call and 2 messages.
        PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis() - 3_600_000L);

        Notification notification = deliver(SCHEDULE_REMINDER_1_WEEK, "schedule_reminder_1_week_shown", 2);

        assertEquals(mApp.getString(R.string.schedule_your_backups),
                notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        String text = notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
        // getQuantityString takes the count twice: once to pick the plural form and once as the
        // format argument.
        assertTrue(text, text.contains(mApp.getResources().getQuantityString(R.plurals.number_of_calls, 1, 1))
                && text.contains(mApp.getResources().getQuantityString(R.plurals.number_of_messages, 2, 2)));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ScheduleSettingsActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "schedule_reminder_1_week_shown"));
    }

    @Test
    public void firstBackupReminderPostsWhileRecordsAwaitTheFirstBackupAndOpensABackup() throws Exception {
        // last_backup_date is not set, so the seeded records are still waiting for a first backup.
        Notification notification = deliver(AlarmProcessor.BACKUP_REMINDER_1_WEEK_ACTION_NAME, "backup_reminder_1_week_shown", 6);

        assertEquals(mApp.getString(R.string.create_first_backup),
                notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens MainActivity with the reminder's action, which tells the app where the tap
        // came from.
        assertEquals(AlarmProcessor.BACKUP_REMINDER_1_WEEK_ACTION_NAME, tap.getAction());
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_1_week_shown"));
        // The one-week reminder also marks the two-day reminder as shown, although only the
        // one-week alarm was delivered.
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_2_days_shown"));
    }

    @Test
    public void remindersStayQuietOnceTheirStepIsDone() throws Exception {
        PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis() - 3_600_000L);
        // A recent backup and scheduling turned on leave neither reminder with a step to prompt
        // for.
        PreferenceHelper.setBooleanPreference(mApp, "use_scheduled_backups", true);

        // These are implicit intents, unlike deliver(). That makes no difference here, because
        // onReceive is called directly.
        new AlarmProcessor().onReceive(mApp, new Intent(SCHEDULE_REMINDER_1_WEEK));
        new AlarmProcessor().onReceive(mApp, new Intent(AlarmProcessor.BACKUP_REMINDER_2_DAYS_ACTION_NAME));
        // Waits at most 30 rounds for both flags, so both reminders have been fully processed
        // before the check.
        for (int i = 0; i < 30 && !(PreferenceHelper.getBooleanPreference(mApp, "schedule_reminder_1_week_shown")
                && PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_2_days_shown")); i++) {
            AppStart.settle();
        }
        // One more settle gives any late notification a chance to appear before the count is
        // taken.
        AppStart.settle();

        assertEquals(0, mNotifications.getAllNotifications().size());
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "schedule_reminder_1_week_shown"));
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "backup_reminder_2_days_shown"));
    }
}
