/*
 * onCreateView binds the controls and attaches listeners that write each change straight into
 * mWizardData and then refresh the display. initializeStep then fetches the shared data by key and
 * copies it into the controls, so it must run after onCreateView. The listeners dereference
 * mWizardData, so none may fire before it is set. Number picker answers come back through
 * onNumberPickerDialogValueSelected, matched by tag, and time picks through the TimePickerDialog
 * callback. The base class calls the step navigation hooks to copy the switch states before the
 * step changes.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.NumberPickerDialogFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Arrays;

/**
 * Wizard step that picks when scheduled backups run: hourly every N hours, daily every N days at
 * a time, or weekly on a day at a time, plus whether notifications are shown. The choices are
 * written into the shared wizard data as they are made.
 */
public class ScheduleBackupWizardWhenFragment extends WizardStepBaseFragment implements
        NumberPickerDialogFragment.INumberPickerDialogValueSelectedHandler {
    /**
     * The key passed to getWizardData to fetch the shared wizard data.
     */
    private static final String WIZARD_DATA_KEY = "schedule_backup_wizard_data";
    /**
     * These tags tell onNumberPickerDialogValueSelected which picker answered.
     */
    private static final String TAG_SELECT_HOURS = "select_hours";
    private static final String TAG_SELECT_DAYS = "select_days";
    private static final String TAG_SELECT_DAY_OF_WEEK = "select_day_of_week";

    private ScheduleBackupWizardData mWizardData;
    private CompoundButton mScheduleSwitch;
    private CompoundButton mNotificationsSwitch;
    private RadioButton mHourlyRadioButton;
    private RadioButton mDailyRadioButton;
    private RadioButton mWeeklyRadioButton;
    private ViewGroup mSettingsLayout;
    private ViewGroup mHourlyLayout;
    private ViewGroup mDailyLayout;
    private ViewGroup mWeeklyLayout;
    private ViewGroup mOptionsLayout;
    private TextView mAdvancedOptionsTextView;
    private TextView mHourlyRepeatTextView;
    private TextView mDailyRepeatTextView;
    private TextView mDailyTimeTextView;
    private TextView mWeeklyDayTextView;
    private TextView mWeeklyTimeTextView;

    @Override
    public boolean onBeforeNextStep() {
        // The switch states are stored in both directions, so going back does not lose them.
        storeSelection();
        return true;
    }

    @Override
    public boolean onBeforePreviousStep() {
        storeSelection();
        return true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_backup_wizard_when_fragment, container, false);

        mScheduleSwitch = view.findViewById(R.id.schedule_backup_wizard_when_schedule_switch);
        mNotificationsSwitch = view.findViewById(R.id.schedule_backup_when_notifications_switch);
        mHourlyRadioButton = view.findViewById(R.id.schedule_backup_when_hourly_radioButton);
        mDailyRadioButton = view.findViewById(R.id.schedule_backup_when_daily_radioButton);
        mWeeklyRadioButton = view.findViewById(R.id.schedule_backup_when_weekly_radioButton);
        mSettingsLayout = view.findViewById(R.id.schedule_backup_when_settings_wrapper_linearLayout);
        mHourlyLayout = view.findViewById(R.id.schedule_backup_when_hourly_selection_layout);
        mDailyLayout = view.findViewById(R.id.schedule_backup_when_daily_selection_layout);
        mWeeklyLayout = view.findViewById(R.id.schedule_backup_when_weekly_selection_layout);
        mOptionsLayout = view.findViewById(R.id.schedule_backup_when_options_layout);
        mAdvancedOptionsTextView = view.findViewById(R.id.schedule_backup_when_advanced_textView);
        mHourlyRepeatTextView = view.findViewById(R.id.schedule_backup_when_hourly_repeat_textView);
        mDailyRepeatTextView = view.findViewById(R.id.schedule_backup_when_daily_repeat_textView);
        mDailyTimeTextView = view.findViewById(R.id.schedule_backup_when_daily_textView);
        mWeeklyDayTextView = view.findViewById(R.id.schedule_backup_when_weekly_day_textView);
        mWeeklyTimeTextView = view.findViewById(R.id.schedule_backup_when_weekly_time_textView);

        // Checking the daily radio inside this listener also fires repeatTypeListener, which sets
        // daily again and refreshes the display before this listener does.
        mScheduleSwitch.setOnCheckedChangeListener((button, checked) -> {
            mWizardData.ScheduleEnabled = checked;
            // A schedule needs a repeat type; daily is offered when none was chosen yet.
            if (checked && mWizardData.RepeatType == AlarmProcessor.REPEAT_TYPE_NONE) {
                mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_DAILY;
                updateRepeatTypeRadioButtons();
            }
            updateDisplay();
        });

        // One listener serves all three radios. Only a button becoming checked sets the type, and
        // any button other than hourly or weekly means daily.
        CompoundButton.OnCheckedChangeListener repeatTypeListener = (button, checked) -> {
            if (!checked) {
                return;
            }
            if (button == mHourlyRadioButton) {
                mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_HOURLY;
            } else if (button == mWeeklyRadioButton) {
                mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_WEEKLY;
            } else {
                mWizardData.RepeatType = AlarmProcessor.REPEAT_TYPE_DAILY;
            }
            updateDisplay();
        };
        mHourlyRadioButton.setOnCheckedChangeListener(repeatTypeListener);
        mDailyRadioButton.setOnCheckedChangeListener(repeatTypeListener);
        mWeeklyRadioButton.setOnCheckedChangeListener(repeatTypeListener);

        // Picks 1 to 24 hours. An unset interval of 0 opens the picker at 1.
        view.findViewById(R.id.schedule_backup_when_change_hourly_time_textView).setOnClickListener(v ->
                showDialogSafely(NumberPickerDialogFragment.newInstance(getString(R.string.select_hours),
                        1, 24, Math.max(1, mWizardData.RepeatInterval), null), TAG_SELECT_HOURS));
        // Picks 1 to 30 days. The hourly and daily pickers share RepeatInterval, so 6 hours
        // becomes every 6 days after a switch to daily.
        view.findViewById(R.id.schedule_backup_when_change_daily_days_textView).setOnClickListener(v ->
                showDialogSafely(NumberPickerDialogFragment.newInstance(getString(R.string.select_days),
                        1, 30, Math.max(1, mWizardData.RepeatInterval), null), TAG_SELECT_DAYS));
        // The range runs from Calendar.SUNDAY (1) to SATURDAY (7), labelled with the weekday
        // names. RepeatDay is passed as stored, without clamping.
        view.findViewById(R.id.schedule_backup_when_change_weekly_day_textView).setOnClickListener(v ->
                showDialogSafely(NumberPickerDialogFragment.newInstance(getString(R.string.select_a_day),
                        Calendar.SUNDAY, Calendar.SATURDAY, mWizardData.RepeatDay, getWeekdayNames()),
                        TAG_SELECT_DAY_OF_WEEK));
        // The daily and weekly time links share RepeatHour and RepeatMinute, so changing one
        // changes both.
        view.findViewById(R.id.schedule_backup_when_change_daily_time_textView).setOnClickListener(v -> showTimePicker());
        view.findViewById(R.id.schedule_backup_when_change_weekly_time_textView).setOnClickListener(v -> showTimePicker());

        mAdvancedOptionsTextView.setOnClickListener(v -> {
            // The toggle reads the current visibility; the expanded state is not stored in the
            // wizard data.
            boolean show = mOptionsLayout.getVisibility() != View.VISIBLE;
            mOptionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            mAdvancedOptionsTextView.setText(show ? R.string.hide_advanced_options : R.string.advanced_options);
        });

        // The switch writes DisableNotifications as is: checked stores true.
        mNotificationsSwitch.setOnCheckedChangeListener((button, checked) -> mWizardData.DisableNotifications = checked);

        return view;
    }

    @Override
    protected void initializeStep() {
        // This must happen before setChecked below, because those calls fire listeners that write
        // into mWizardData.
        mWizardData = (ScheduleBackupWizardData) getWizardData(WIZARD_DATA_KEY);

        // setChecked fires the switch listener, which writes the same value back and, when enabled
        // with no repeat type, sets daily.
        mScheduleSwitch.setChecked(mWizardData.ScheduleEnabled);
        mNotificationsSwitch.setChecked(mWizardData.DisableNotifications);
        updateRepeatTypeRadioButtons();
        updateDisplay();
        // Saving with the schedule switched off is a valid choice, so Next stays enabled.
        setNextState(true);
    }

    @Override
    public void onNumberPickerDialogValueSelected(String tag, int selectedValue) {
        // Hours and days both land in RepeatInterval; the repeat type decides how the value is
        // read.
        if (TAG_SELECT_HOURS.equals(tag) || TAG_SELECT_DAYS.equals(tag)) {
            mWizardData.RepeatInterval = selectedValue;
        } else if (TAG_SELECT_DAY_OF_WEEK.equals(tag)) {
            mWizardData.RepeatDay = selectedValue;
        }
        // The display is refreshed even for an unknown tag, which leaves the data unchanged.
        updateDisplay();
    }

    /**
     * The choices are written into the wizard data as they are made; only the switches are read
     * here, in case their listeners were not attached when the state was restored.
     */
    private void storeSelection() {
        // Does nothing before onCreateView has bound the views or before initializeStep has set
        // the data.
        if (mWizardData != null && mScheduleSwitch != null) {
            mWizardData.ScheduleEnabled = mScheduleSwitch.isChecked();
            mWizardData.DisableNotifications = mNotificationsSwitch.isChecked();
        }
    }

    private void updateRepeatTypeRadioButtons() {
        // With no repeat type, or an unknown one, the radios are left as they are.
        switch (mWizardData.RepeatType) {
            case AlarmProcessor.REPEAT_TYPE_HOURLY:
                mHourlyRadioButton.setChecked(true);
                break;
            case AlarmProcessor.REPEAT_TYPE_WEEKLY:
                mWeeklyRadioButton.setChecked(true);
                break;
            case AlarmProcessor.REPEAT_TYPE_DAILY:
                mDailyRadioButton.setChecked(true);
                break;
            default:
                break;
        }
    }

    private void updateDisplay() {
        Context context = requireContext();
        // The settings are hidden while scheduling is off, but the chosen values are kept.
        mSettingsLayout.setVisibility(mWizardData.ScheduleEnabled ? View.VISIBLE : View.GONE);

        int repeatType = mWizardData.RepeatType;
        mHourlyLayout.setVisibility(repeatType == AlarmProcessor.REPEAT_TYPE_HOURLY ? View.VISIBLE : View.GONE);
        mDailyLayout.setVisibility(repeatType == AlarmProcessor.REPEAT_TYPE_DAILY ? View.VISIBLE : View.GONE);
        mWeeklyLayout.setVisibility(repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY ? View.VISIBLE : View.GONE);

        // Shown as at least 1: an interval of 0 displays as 1, while 3 uses the plural text for 3.
        int interval = Math.max(1, mWizardData.RepeatInterval);
        mHourlyRepeatTextView.setText(getResources().getQuantityString(R.plurals.repeat_hours, interval, interval));
        mDailyRepeatTextView.setText(getResources().getQuantityString(R.plurals.repeat_days, interval, interval));

        // One time string serves both the daily and weekly rows.
        String time = getTimeForDisplay(context);
        mDailyTimeTextView.setText(getString(R.string.at_time, time));
        mWeeklyTimeTextView.setText(getString(R.string.at_time, time));

        String[] weekdays = getWeekdayNames();
        // RepeatDay 1 to 7 maps to index 0 to 6; for example, 4 (Calendar.WEDNESDAY) gives index
        // 3, Wednesday. Outside that range, the previous text stays.
        int dayIndex = mWizardData.RepeatDay - Calendar.SUNDAY;
        if (dayIndex >= 0 && dayIndex < weekdays.length) {
            mWeeklyDayTextView.setText(getString(R.string.every_day_name, weekdays[dayIndex]));
        }
    }

    private String getTimeForDisplay(Context context) {
        // Only the hour and minute are replaced on today's date. The result is formatted in the
        // user's 12- or 24-hour style.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mWizardData.RepeatHour);
        calendar.set(Calendar.MINUTE, mWizardData.RepeatMinute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    private void showTimePicker() {
        Context context = requireContext();
        // A plain dialog rather than a dialog fragment, so it is not recreated after a
        // configuration change.
        new TimePickerDialog(context, (picker, hourOfDay, minute) -> {
            mWizardData.RepeatHour = hourOfDay;
            mWizardData.RepeatMinute = minute;
            updateDisplay();
        }, mWizardData.RepeatHour, mWizardData.RepeatMinute, DateFormat.is24HourFormat(context)).show();
    }

    /**
     * Day names from Sunday to Saturday, matching the Calendar day numbers 1 to 7.
     */
    private static String[] getWeekdayNames() {
        // getWeekdays is indexed by the Calendar day constants and leaves index 0 unused.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // Copying from SUNDAY up to SATURDAY + 1 gives seven names, with Sunday at index 0.
        return Arrays.copyOfRange(weekdays, Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }
}
