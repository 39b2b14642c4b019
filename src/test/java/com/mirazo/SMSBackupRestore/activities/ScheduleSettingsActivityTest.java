/*
 * Tests editing the schedule and the recommendation to schedule. openFromScheduleCard stores a
 * daily schedule at hour 2, starts MainActivity, taps the schedule card's edit link and builds
 * ScheduleSettingsActivity from the started intent; the tests then change the frequency or switch
 * the schedule off and check the preferences and the alarm. closeResultDialog opens MainActivity
 * as a result notification would and closes its result dialog, after which the recommendation
 * dialog appears only once, guarded by the shown_schedule_backup_recommendation preference.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Editing the schedule from the home screen's card, the recommendation after an operation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ScheduleSettingsActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));

    private ScheduleSettingsActivity openFromScheduleCard() throws Exception {
        // A backup a minute ago and a scheduled run an hour ago; the weekly test later expects
        // saving to reset last_schedule_date to 0.
        PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis() - 60_000L);
        PreferenceHelper.setBooleanPreference(mApp, "use_scheduled_backups", true);
        PreferenceHelper.setIntPreference(mApp, "schedule_repeat_type", AlarmProcessor.REPEAT_TYPE_DAILY);
        // The hour is stored as a string, not an int.
        PreferenceHelper.setStringPreference(mApp, "schedule_hour", "2");
        PreferenceHelper.setLongPreference(mApp, "last_schedule_date", System.currentTimeMillis() - 3_600_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        main.findViewById(R.id.scheduled_backup_edit_textView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ScheduleSettingsActivity activity = Robolectric.buildActivity(ScheduleSettingsActivity.class, intent)
                .setup().get();
        AppStart.settle();
        return activity;
    }

    @Test
    public void editingTheScheduleToWeeklySavesItAndMovesTheAlarm() throws Exception {
        // Set before opening, so switching to weekly uses Wednesday and the alarm later falls on
        // it.
        PreferenceHelper.setIntPreference(mApp, "schedule_day_of_week", Calendar.WEDNESDAY);
        ScheduleSettingsActivity activity = openFromScheduleCard();
        // The stored daily type preselects the daily radio button.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.schedule_backup_when_daily_radioButton)).isChecked());

        activity.findViewById(R.id.schedule_backup_when_weekly_radioButton).performClick();
        // Next saves the edit and closes the screen.
        activity.findViewById(R.id.wizard_action_next_textView).performClick();
        AppStart.settle();

        assertEquals(AlarmProcessor.REPEAT_TYPE_WEEKLY, PreferenceHelper.getIntPreference(mApp, "schedule_repeat_type"));
        assertEquals(0L, PreferenceHelper.getLongPreference(mApp, "last_schedule_date"));
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals("com.mirazo.BackupRestore.Backup", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The alarm time equals the stored next_scheduled_backup_date and, in the default time
        // zone, falls on a Wednesday at hour 2, after now.
        assertEquals(PreferenceHelper.getLongPreference(mApp, "next_scheduled_backup_date"), alarm.triggerAtTime);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingTheScheduleOffCancelsTheAlarm() throws Exception {
        ScheduleSettingsActivity activity = openFromScheduleCard();
        // Arms the alarm for the stored daily schedule so there is one to cancel.
        AlarmProcessor.updateAlarm(mApp);

        // The switch starts on, as use_scheduled_backups is true, so one click turns it off.
        activity.findViewById(R.id.schedule_backup_wizard_when_schedule_switch).performClick();
        activity.findViewById(R.id.wizard_action_next_textView).performClick();
        AppStart.settle();

        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "use_scheduled_backups"));
        assertNull(mAlarms.peekNextScheduledAlarm());
    }

    /** The home screen opened from an upload result notification, asked to close with the result. */
    private MainActivity closeResultDialog() throws Exception {
        // Operation 13 is passed both as the file operation and inside the OperationResult;
        // close_activity_on_result_close asks the screen to finish when the dialog closes.
        Intent intent = new Intent(mApp, MainActivity.class)
                .putExtra("NotificationIntentFileOperation", 13)
                .putExtra("NotificationIntentOperationResult", new OperationResult(13))
                .putExtra("close_activity_on_result_close", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppStart.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        return main;
    }

    @Test
    public void afterAnOperationSchedulingIsRecommendedOnceAndYesOpensTheScheduleSettings() throws Exception {
        MainActivity main = closeResultDialog();
        // Closing the result dialog brings up the recommendation dialog.
        Dialog recommendation = ShadowDialog.getLatestDialog();
        assertTrue(recommendation.isShowing());
        ((AlertDialog) recommendation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the click posted runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ScheduleSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The flag is now set, which keeps the recommendation from showing again.
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "shown_schedule_backup_recommendation"));

        // Keeps the recommendation dialog to compare against the next latest dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity again = closeResultDialog();
        // The second time, the latest dialog is the result dialog just closed, nothing is showing,
        // and the screen finishes without starting the schedule settings.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
