/*
 * Edits only the schedule part of the backup settings, as a one-step wizard that shows just the
 * "when" fragment. onCreate loads a ScheduleBackupWizardData from preferences or from saved state
 * and registers it for the fragment. Save goes through finishWizard to savePreferences, which
 * writes the schedule back, clears both schedule date markers, then updates or cancels the alarm
 * and closes. Cancel closes at once with no confirmation and writes nothing.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhenFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Calendar;

import javax.annotation.Nonnull;

public class ScheduleSettingsActivity extends WizardActivityBase
{
    @Override
    public void cancelWizard()
    {
        this.finish();
    }

    @Override
    public void finishWizard()
    {
        this.savePreferences();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            // A first launch reads preferences. On re-creation the serialized copy keeps the
            // user's unsaved edits.
            this.createWizardData();
        }
        else
        {
            mWizardData = (ScheduleBackupWizardData) savedInstanceState.getSerializable(WIZARD_DATA_KEY);
        }

        // The data is registered before super.onCreate runs, so it is in place before the base
        // class's setup.
        this.setWizardData(WIZARD_DATA_KEY, mWizardData);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getFinishButtonText()
    {
        return R.string.button_save;
    }

    @Nonnull
    @Override
    protected Fragment getFragment(final int currentStep)
    {
        switch (currentStep)
        {
            case 1:
                // Only step 1 exists, which matches getTotalStepsCount. Any other step number
                // throws.
                return new ScheduleBackupWizardWhenFragment();
            default:
                throw new RuntimeException("Fragment for step " + currentStep + " requested but this wizard only has "
                        + this.getTotalStepsCount() + " steps");
        }
    }

    private ScheduleBackupWizardData mWizardData;
    private static final String WIZARD_DATA_KEY = "schedule_backup_wizard_data";

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable(WIZARD_DATA_KEY, mWizardData);
    }

    private void createWizardData()
    {
        mWizardData = new ScheduleBackupWizardData();

        mWizardData.ScheduleEnabled = PreferenceHelper
                .getBooleanPreference(this, "use_scheduled_backups");

        // These keys and defaults match ScheduleBackupWizardActivity: repeat type -1, weekday 1,
        // hour "0" when empty.
        mWizardData.RepeatType = PreferenceHelper.getIntPreference(this, "schedule_repeat_type",
                -1);
        mWizardData.RepeatDay = PreferenceHelper
                .getIntPreference(this, "schedule_day_of_week", 1);

        String hour = PreferenceHelper.getStringPreference(this, "schedule_hour");

        if (TextUtils.isEmpty(hour))
        {
            hour = "0";
        }

        try
        {
            mWizardData.RepeatHour = Integer.parseInt(hour);
        }
        catch (final NumberFormatException nfEx)
        {
            LogHelper.logError(this, "Could not parse schedule hour");
        }

        // When no minute is stored, the current minute is used; at 09:05 this gives 5.
        mWizardData.RepeatMinute = PreferenceHelper.getIntPreference(this, "schedule_minute", Calendar
                .getInstance().get(Calendar.MINUTE));

        mWizardData.DisableNotifications = PreferenceHelper
                .getBooleanPreference(this, "disable_notifications");

        String interval = PreferenceHelper.getStringPreference(this, "schedule_repeat_every");

        // An empty interval becomes "1", and text that will not parse is logged and also falls
        // back to 1.
        if (TextUtils.isEmpty(interval))
        {
            interval = "1";
        }

        try
        {
            mWizardData.RepeatInterval = Integer.parseInt(interval);
        }
        catch (final NumberFormatException nfEx)
        {
            LogHelper.logError(this, "Could not parse schedule repeat interval");

            mWizardData.RepeatInterval = 1;
        }
    }

    private void savePreferences()
    {
        // The data is read back through the key it was registered under, so it includes the
        // fragment's edits.
        final ScheduleBackupWizardData localData = (ScheduleBackupWizardData) this.getWizardData(WIZARD_DATA_KEY);

        PreferenceHelper.setBooleanPreference(this, "use_scheduled_backups", localData.ScheduleEnabled);
        PreferenceHelper.setStringPreference(this, "schedule_hour", String
                .valueOf(localData.RepeatHour));
        PreferenceHelper.setIntPreference(this, "schedule_minute", localData.RepeatMinute);
        PreferenceHelper.setStringPreference(this, "schedule_repeat_every", String
                .valueOf(localData.RepeatInterval));
        PreferenceHelper.setIntPreference(this, "schedule_repeat_type", localData.RepeatType);
        PreferenceHelper.setIntPreference(this, "schedule_day_of_week", localData.RepeatDay);

        PreferenceHelper.setBooleanPreference(this, "disable_notifications", localData.DisableNotifications);

        // Both markers are set to 0 here, whereas the full backup wizard stamps the last schedule
        // date with the current time.
        PreferenceHelper.setLongPreference(this, "last_schedule_date", 0L);
        PreferenceHelper.setLongPreference(this, "next_scheduled_backup_date", 0L);

        // The alarm is updated or cancelled only after all schedule values have been written.
        if (localData.ScheduleEnabled)
        {
            AlarmProcessor.updateAlarm(this);
        }
        else
        {
            AlarmProcessor.cancelAlarm(this);
        }

        this.finish();
    }

    @Override
    protected int getTotalStepsCount()
    {
        // A count of 1 keeps the base class to the single step that getFragment can supply.
        return 1;
    }
}
