/*
 * Runs ScheduleBackupWizardActivity as a user would, through runWizard, and checks what finishing
 * it leaves behind: saved preferences, the alarm seen through ShadowAlarmManager, and the
 * scheduled_backup work that backs up the seeded phone into f.folder. The second test arms an
 * alarm through AlarmProcessor first and shows that finishing with the schedule off cancels it.
 * Both rely on setUp taking the alarm shadow from the same application the fixture uses.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/** The three-step schedule wizard saves the schedule, arms the alarm and backs up the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ScheduleBackupWizardActivityTest {
    private final BackupJobFixture f = new BackupJobFixture();
    /**
     * The fixture's application, so the preferences and alarms read here are the ones the backup
     * work uses.
     */
    private final Application mApp = f.app;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /** Walks the steps as the user does; the schedule switch of the last step is set to schedule. */
    private ScheduleBackupWizardActivity runWizard(boolean schedule) throws Exception {
        ScheduleBackupWizardActivity activity = Robolectric.buildActivity(ScheduleBackupWizardActivity.class).setup().get();
        TextView next = activity.findViewById(R.id.wizard_action_next_textView);
        // Settles so the first step has finished loading before Next is checked.
        AppStart.settle();
        assertTrue(next.isEnabled());
        next.performClick();
        AppStart.settle();
        CompoundButton local = activity.findViewById(R.id.schedule_backup_where_local_switch);
        // Clicks local only if it is off, since a click on a checked switch would turn it off.
        if (!local.isChecked()) {
            local.performClick();
        }
        assertTrue(next.isEnabled());
        next.performClick();
        AppStart.settle();
        CompoundButton scheduleSwitch = activity.findViewById(R.id.schedule_backup_wizard_when_schedule_switch);
        // Clicks the switch only when its state differs from the wanted one.
        if (scheduleSwitch.isChecked() != schedule) {
            scheduleSwitch.performClick();
        }
        // Next on the last step finishes the wizard.
        next.performClick();
        AppStart.settle();
        return activity;
    }

    @Test
    public void finishingTheWizardSchedulesDailyBackupsArmsTheAlarmAndBacksUp() throws Exception {
        f.seed();
        ScheduleBackupWizardActivity activity = runWizard(true);

        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "use_scheduled_backups"));
        assertEquals(AlarmProcessor.REPEAT_TYPE_DAILY, PreferenceHelper.getIntPreference(mApp, "schedule_repeat_type"));
        assertEquals("Local", PreferenceHelper.getStringPreference(mApp, "primary_backup_location"));
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm lies in the future and fires the backup action.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals("com.mirazo.BackupRestore.Backup", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(activity.isFinishing());
        // Waits for the scheduled_backup work and expects its first entry to have succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, BackupJobFixture.awaitWork(mApp, "scheduled_backup").get(0).getState());
        String[] files = f.folder.list();
        // Sorting puts calls- before sms- so each file can be checked by index; the assertion
        // message lists the names on failure.
        Arrays.sort(files);
        assertEquals(Arrays.toString(files), 2, files.length);
        assertTrue(files[0].startsWith("calls-") && files[1].startsWith("sms-"));
        // The seeded phone gives 3 calls and 4 messages.
        assertEquals(3, BackupContentHelper.instance().getCallList(mApp, f.file(files[0]), null, 0, 0).size());
        assertEquals(4, BackupContentHelper.instance().getMessageListForExport(mApp, f.file(files[1]), null, 0, 0, false).size());
    }

    @Test
    public void leavingTheScheduleOffCancelsAnAlarmArmedBefore() throws Exception {
        PreferenceHelper.setBooleanPreference(mApp, "use_scheduled_backups", true);
        PreferenceHelper.setIntPreference(mApp, "schedule_repeat_type", AlarmProcessor.REPEAT_TYPE_DAILY);
        AlarmProcessor.updateAlarm(mApp);
        assertNotNull(mAlarms.peekNextScheduledAlarm());

        runWizard(false);

        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "use_scheduled_backups"));
        assertNull(mAlarms.peekNextScheduledAlarm());
        // The result is ignored; the wait only lets that work end inside this test.
        BackupJobFixture.awaitWork(mApp, "scheduled_backup"); // the backup it still starts
    }
}
