/*
 * Tests the schedule-backup wizard end to end under Robolectric, starting from the
 * scheduled-backup card on the home screen. A shared helper records a recent backup, builds the
 * home screen, clicks the card's edit link and builds the wizard from the intent that click
 * recorded. One test walks the pages with the single next button, picks 3:45 in the time picker,
 * then checks the stored hour and minute and the alarm held by the shadow AlarmManager. The other
 * test checks that switching off both calls and messages disables next and shows the error text.
 * AppStart.settle() follows each step that may start work before anything is read.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** From the home screen: the schedule card opens the wizard, which arms the alarm at the chosen time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ScheduleWizardFromHomeTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The home screen and wizard read SMS, call log and contacts, so these are granted before
        // any screen is built in either test.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS);
    }

    /** The home screen with a backup made, and the wizard that its schedule card starts. */
    private ScheduleBackupWizardActivity openWizardFromScheduleCard() throws Exception {
        // A backup time one minute before now puts the home screen in its "backup made" state,
        // which the card visibility check below expects.
        PreferenceHelper.setLongPreference(mApp, "last_backup_date", System.currentTimeMillis() - 60_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_scheduled_backup_cardView).getVisibility());
        main.findViewById(R.id.scheduled_backup_edit_textView).performClick();
        // Robolectric only records the start request and does not launch the wizard, so the
        // recorded intent is taken and the wizard is built from it, keeping any extras the home
        // screen added.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleBackupWizardActivity.class.getName(), intent.getComponent().getClassName());
        ScheduleBackupWizardActivity wizard = Robolectric.buildActivity(ScheduleBackupWizardActivity.class, intent)
                .setup().get();
        AppStart.settle();
        return wizard;
    }

    @Test
    public void wizardFromScheduleCardArmsTheAlarmAtTheChosenTime() throws Exception {
        ScheduleBackupWizardActivity wizard = openWizardFromScheduleCard();
        TextView next = wizard.findViewById(R.id.wizard_action_next_textView);
        next.performClick();
        AppStart.settle();
        CompoundButton local = wizard.findViewById(R.id.schedule_backup_where_local_switch);
        // A click toggles the switch, so clicking only when it is unchecked leaves it checked
        // whatever its default was; the schedule switch below uses the same guard.
        if (!local.isChecked()) {
            local.performClick();
        }
        next.performClick();
        AppStart.settle();
        CompoundButton schedule = wizard.findViewById(R.id.schedule_backup_wizard_when_schedule_switch);
        if (!schedule.isChecked()) {
            schedule.performClick();
        }
        wizard.findViewById(R.id.schedule_backup_when_change_daily_time_textView).performClick();
        // The latest dialog is the picker opened by the click above; updateTime(3, 45) means 03:45
        // on the 24-hour clock, and the positive button commits it before next is pressed.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(3, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next.performClick();
        AppStart.settle();

        // The hour is read back as a string and the minute as an int, because the two preferences
        // are stored with different types.
        assertEquals("3", PreferenceHelper.getStringPreference(mApp, "schedule_hour"));
        assertEquals(45, PreferenceHelper.getIntPreference(mApp, "schedule_minute"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mApp.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        // The next scheduled alarm's PendingIntent must carry the backup action; otherwise the
        // alarm exists but is not the one the wizard armed.
        assertEquals("com.mirazo.BackupRestore.Backup", shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        // Calendar uses the default time zone, so hour and minute are compared in local time, as
        // the picker set them.
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // Run at 10:00, today's 03:45 has passed, so this only holds if the alarm is set for the
        // next day's 03:45 rather than a time already gone.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void turningOffBothCallsAndMessagesBlocksTheFirstStep() throws Exception {
        ScheduleBackupWizardActivity wizard = openWizardFromScheduleCard();
        TextView next = wizard.findViewById(R.id.wizard_action_next_textView);
        CompoundButton calls = wizard.findViewById(R.id.schedule_backup_what_phone_switch);
        CompoundButton messages = wizard.findViewById(R.id.schedule_backup_what_messages_switch);
        // Precondition: both kinds start selected, so each click below switches exactly one of
        // them off or on.
        assertTrue(calls.isChecked() && messages.isChecked());

        calls.performClick();
        // With messages still selected there is something to back up, so next stays usable.
        assertTrue(next.isEnabled());
        messages.performClick();

        assertFalse(next.isEnabled());
        TextView error = wizard.findViewById(R.id.schedule_backup_what_error_textView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(wizard.getString(R.string.nothing_selected_to_backup), error.getText().toString());

        // Selecting calls again must restore next and hide the error as GONE, not just INVISIBLE.
        calls.performClick();
        assertTrue(next.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
    }
}
