/*
 * Provides a screen for editing the scheduled-backup settings. onCreate loads the stored values
 * into the spinners, the notification checkbox and the on/off toggle, and the toggle enables or
 * disables the controls. Save writes every value, clears the last schedule date and then calls the
 * subclass's UpdateAlarm. Cancel finishes without writing anything. Subclasses supply the
 * backups-to-keep key, whether notifications may be disabled, and the alarm update.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mirazo.ActionBarCommon.ActionBarActivity;
import com.mirazo.Common.PreferenceHelper;

public abstract class SchedulePreferences extends ActionBarActivity {

    private Spinner mStartTimeSpinner;
    private Spinner mRepeatSpinner;
    private Spinner mRepeatTypeSpinner;
    private Spinner mBackupsToKeepSpinner;
    private CheckBox mNotificationCheckBox;
    private CompoundButton mScheduleToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_preference);
        setTitle(R.string.schedule_settings);

        mStartTimeSpinner = (Spinner) findViewById(R.id.schedule_start_time_spinner);
        // The stored string is matched against the resource array, and a missing or unmatched
        // value selects the first entry.
        mStartTimeSpinner.setSelection(getArrayIndex(getResources().getStringArray(R.array.schedule_hour),
                PreferenceHelper.getStringPreference(this, PreferenceKeys.ScheduleTimeofBackup)));

        mRepeatSpinner = (Spinner) findViewById(R.id.schedule_repeat_spinner);
        mRepeatSpinner.setSelection(getArrayIndex(getResources().getStringArray(R.array.schedule_interval),
                PreferenceHelper.getStringPreference(this, PreferenceKeys.ScheduleRepeatEvery)));

        mRepeatTypeSpinner = (Spinner) findViewById(R.id.schedule_repeat_type_spinner);
        // Repeat type is stored as the spinner position itself, so reordering the spinner's
        // entries changes what stored values mean.
        mRepeatTypeSpinner.setSelection(PreferenceHelper.getIntPreference(this, PreferenceKeys.ScheduleRepeatType));

        mBackupsToKeepSpinner = (Spinner) findViewById(R.id.schedule_backups_to_keep_spinner);
        mBackupsToKeepSpinner.setSelection(getArrayIndex(getResources().getStringArray(R.array.backups_to_keep),
                PreferenceHelper.getStringPreference(this, getScheduleBackupsToKeepKey())));

        mNotificationCheckBox = (CheckBox) findViewById(R.id.schedule_disable_notification_checkbox);

        mScheduleToggle = (CompoundButton) findViewById(R.id.schedule_toggle);
        boolean checked = PreferenceHelper.getBooleanPreference(this, PreferenceKeys.UseScheduledBackups);
        // The initial state is set before the listener is attached, so it does not trigger the
        // listener. The enabling is applied explicitly at the end of onCreate instead.
        mScheduleToggle.setChecked(checked);

        mScheduleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProcessScheduleCheckBoxCheckChanged(isChecked);
            }
        });

        ((Button) findViewById(R.id.schedule_save_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                savePreferences();
                finish();
            }
        });

        ((Button) findViewById(R.id.schedule_cancel_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        ProcessScheduleCheckBoxCheckChanged(checked);
    }

    /**
     * Returns the first case-insensitive match, or 0 when nothing matches. Example: for
     * {"1","5","10"} the value "5" gives 1, while "7" or null gives 0.
     */
    private int getArrayIndex(String[] stringArray, String valueToFind) {
        int index = 0;

        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equalsIgnoreCase(valueToFind)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * When allowDisableNotifications is true, the checkbox is enabled whatever the toggle's value.
     * It is also reset to the stored preference, which discards an unsaved tick.
     */
    private void ProcessScheduleCheckBoxCheckChanged(boolean value) {
        mBackupsToKeepSpinner.setEnabled(value);
        mStartTimeSpinner.setEnabled(value);
        mRepeatSpinner.setEnabled(value);
        mRepeatTypeSpinner.setEnabled(value);
        mNotificationCheckBox.setEnabled(value);

        if (!allowDisableNotifications()) {
            mNotificationCheckBox.setChecked(false);
            mNotificationCheckBox.setEnabled(false);
        }
        else {
            mNotificationCheckBox.setEnabled(true);
            mNotificationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DisableNotifications));
        }
    }

    private void savePreferences() {
        PreferenceHelper.setBooleanPreference(this, PreferenceKeys.UseScheduledBackups, mScheduleToggle.isChecked());
        // The value is saved as the array entry at the selected position, mirroring how
        // getArrayIndex loads it. The repeat spinner instead saves its selected item directly.
        PreferenceHelper.setStringPreference(this, PreferenceKeys.ScheduleTimeofBackup, getResources().getStringArray(R.array.schedule_hour)[mStartTimeSpinner.getSelectedItemPosition()]);
        PreferenceHelper.setStringPreference(this, PreferenceKeys.ScheduleRepeatEvery, (String) mRepeatSpinner.getSelectedItem());
        PreferenceHelper.setIntPreference(this, PreferenceKeys.ScheduleRepeatType, mRepeatTypeSpinner.getSelectedItemPosition());

        PreferenceHelper.setStringPreference(this, getScheduleBackupsToKeepKey(), getResources().getStringArray(R.array.backups_to_keep)[mBackupsToKeepSpinner.getSelectedItemPosition()]);
        PreferenceHelper.setBooleanPreference(this, PreferenceKeys.DisableNotifications, mNotificationCheckBox.isChecked());
        // The last schedule date is cleared to 0 before UpdateAlarm runs.
        PreferenceHelper.setLongPreference(this, PreferenceKeys.LastScheduleDate, 0);

        // Called after all the writes, so the subclass can read the newly saved values when it
        // reschedules.
        UpdateAlarm();
    }

    protected abstract void UpdateAlarm();
    protected abstract String getScheduleBackupsToKeepKey();
    protected abstract boolean allowDisableNotifications();
}
