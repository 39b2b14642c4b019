/*
 * Robolectric tests of how AlarmProcessor reacts to boot and time-zone broadcasts, delivered by
 * calling onReceive directly. Alarms are read back through ShadowAlarmManager, and
 * scheduledActions() turns them into the set of actions their PendingIntents carry. The time-zone
 * test checks the daily Backup alarm's trigger time. The boot test checks that the Backup alarm
 * and the three first-backup reminders are armed, and that a queued upload was tried. The last
 * test checks that no Backup alarm is set while scheduling is off.
 */
package com.mirazo.SMSBackupRestore.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** Boot and time-zone broadcasts set the schedule alarm (and reminders) again; boot tries the queued uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlarmProcessorTest {

    /**
     * A set drops repeated actions, so its size counts distinct alarms by action.
     */
    private static Set<String> scheduledActions(ShadowAlarmManager alarms) throws Exception {
        Set<String> actions = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void timeZoneChangeRearmsScheduledBackupAlarm() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        PreferenceHelper.setBooleanPreference(context, "use_scheduled_backups", true);
        PreferenceHelper.setIntPreference(context, "schedule_repeat_type", AlarmProcessor.REPEAT_TYPE_DAILY);
        PreferenceHelper.setStringPreference(context, "schedule_hour", "3");
        // Clearing first means the next alarm can only be one that this broadcast set.
        alarms.getScheduledAlarms().clear();

        new AlarmProcessor().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals("com.mirazo.BackupRestore.Backup", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The armed trigger time must equal the date stored for display.
        assertEquals(PreferenceHelper.getLongPreference(context, "next_scheduled_backup_date"), alarm.triggerAtTime);
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        // Daily at hour 3 means the next run is at most one day ahead. For example, at 10:00 the
        // next 3:00 is 17 hours away, within INTERVAL_DAY (86,400,000 ms).
        assertTrue(delay > 0 && delay <= AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void bootRearmsScheduleAndFirstBackupRemindersAndTriesTheQueuedUploads() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        PreferenceHelper.setBooleanPreference(context, "use_scheduled_backups", true);
        PreferenceHelper.setIntPreference(context, "schedule_repeat_type", AlarmProcessor.REPEAT_TYPE_HOURLY);
        File queued = new File(context.getFilesDir(), "sms-1.xml");
        // A tiny backup with zero records is enough to have something in the upload queue.
        Files.write(queued.toPath(), "<smses count=\"0\"></smses>".getBytes());
        PendingUploadWorker.addToQueue(context, new BackupFile(context.getFilesDir() + "/", queued.getName()),
                queued.getPath(), "WebDAV", 1, null, false);

        new AlarmProcessor().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Four distinct actions are expected: the Backup alarm plus three reminders. The loop
        // waits at most 50 settle rounds.
        for (int i = 0; i < 50 && scheduledActions(alarms).size() < 4; i++) {
            AppStart.settle();
        }

        Set<String> actions = scheduledActions(alarms);
        assertTrue(actions.toString(), actions.contains("com.mirazo.BackupRestore.Backup"));
        assertTrue(actions.contains(AlarmProcessor.BACKUP_REMINDER_2_DAYS_ACTION_NAME));
        assertTrue(actions.contains(AlarmProcessor.BACKUP_REMINDER_1_WEEK_ACTION_NAME));
        assertTrue(actions.contains(AlarmProcessor.BACKUP_REMINDER_1_MONTH_ACTION_NAME));
        // The upload worker ran; without WebDAV settings the file waits for them.
        BackupJobFixture.awaitWork(context, "pending_upload");
        assertEquals("settings", PendingUploadWorker.getCurrentQueue(context).get(0).getLastTryResult());
    }

    @Test
    public void scheduleOffSetsNoBackupAlarm() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Scheduling is turned off, and earlier alarms are cleared so that only what this
        // broadcast sets is seen.
        PreferenceHelper.setBooleanPreference(context, "use_scheduled_backups", false);
        alarms.getScheduledAlarms().clear();

        new AlarmProcessor().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        // Only the Backup action is checked, so reminder alarms set by the same broadcast would
        // not fail this test.
        assertFalse(scheduledActions(alarms).contains("com.mirazo.BackupRestore.Backup"));
    }
}
