/*
 * Robolectric tests that hand a backup intent straight to AlarmProcessor.onReceive: a scheduled
 * Backup alarm, or a Locale/Tasker FIRE_SETTING. backupFiles() then waits for the
 * "scheduled_backup" work and requires exactly one run that SUCCEEDED. It also checks the
 * completion title of notification 7 and returns the names in the backup folder, sorted. The alarm
 * test checks the stored dates and the file contents. The plugin test checks which of two
 * conflicting backup-type values decides the file names.
 */
package com.mirazo.SMSBackupRestore.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Scheduled backup alarm and Locale/Tasker FIRE_SETTING: each runs the backup worker on
 * the app's own WorkManager, which writes the phone's messages and calls and posts the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlarmProcessorBackupTest {
    private final BackupJobFixture f = new BackupJobFixture();

    /** Waits for the backup work, checks that it ended well, and returns the files written. */
    private List<String> backupFiles() throws Exception {
        List<WorkInfo> work = BackupJobFixture.awaitWork(f.app, "scheduled_backup");
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        // The backup's result is posted under notification id 7.
        Notification result = shadowOf(f.app.getSystemService(NotificationManager.class)).getNotification(7);
        assertNotNull(result);
        assertEquals(f.app.getString(R.string.operation_completed, f.app.getString(R.string.backup)),
                result.extras.getString(Notification.EXTRA_TITLE));
        String[] names = f.folder.list();
        // Sorting puts calls-… before sms-…, which the index-based checks below rely on.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void backupAlarmRunsScheduledBackupAndAdvancesSchedule() throws Exception {
        f.seed();
        // Taken before delivery, so each date at or after it must have been written during this
        // run.
        long before = System.currentTimeMillis();
        new AlarmProcessor().onReceive(f.app, new Intent("com.mirazo.BackupRestore.Backup"));

        List<String> files = backupFiles();
        assertTrue(PreferenceHelper.getLongPreference(f.app, "last_schedule_date") >= before);
        assertTrue(PreferenceHelper.getLongPreference(f.app, "last_backup_date") >= before);
        assertEquals(files.toString(), 2, files.size());
        // Timestamped names in normal mode start with the calls- and sms- prefixes.
        assertTrue(files.get(0).startsWith("calls-") && files.get(1).startsWith("sms-"));
        String calls = new String(Files.readAllBytes(new File(f.folder, files.get(0)).toPath()), StandardCharsets.UTF_8);
        String sms = new String(Files.readAllBytes(new File(f.folder, files.get(1)).toPath()), StandardCharsets.UTF_8);
        assertTrue(calls, calls.contains("<calls count=\"3\""));
        // The seeded phone's messages produce a count of 4, including one with the body "other
        // convo".
        assertTrue(sms, sms.contains("<smses count=\"4\"") && sms.contains("body=\"other convo\""));
    }

    @Test
    public void fireSettingTakesBackupTypeFromIntExtraBeforeBundle() throws Exception {
        f.seed();
        Intent plugin = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
        Bundle bundle = new Bundle();
        // The bundle asks for type 3, but the plain int extra set below asks for 2.
        bundle.putInt("com.mirazo.SMSBackupRestoreBase.backup_type", 3);
        plugin.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        plugin.putExtra("com.mirazo.SMSBackupRestoreBase.backup_type", 2); // archive mode
        new AlarmProcessor().onReceive(f.app, plugin);

        // Plain names without a timestamp show that the int extra (2) won over the bundle's value
        // (3).
        assertEquals(Arrays.asList("calls.xml", "sms.xml"), backupFiles());
    }
}
