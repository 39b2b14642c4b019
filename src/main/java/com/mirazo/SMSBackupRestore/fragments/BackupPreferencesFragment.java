/*
 * Builds the backup settings screen from R.xml.backup_preferences and connects each entry to its
 * editor. Some entries open sub-activities through intents. Others open a date picker or a number
 * picker in place and write the chosen value straight into preferences. Summaries for values
 * edited in other activities are refreshed in onResume, while titles edited here are reset as soon
 * as a value is chosen. Dates are stored as epoch milliseconds, with 0 meaning unset, and the
 * last-days count arrives through the NumberPickerDialogFragment callback, matched by dialog tag.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupTypeActivity;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.FileNameDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.ReadableDateFormatSelectionActivity;
import com.mirazo.SMSBackupRestore.controls.NumberPickerDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupDateFilterHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.util.Calendar;

public class BackupPreferencesFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        NumberPickerDialogFragment.INumberPickerDialogValueSelectedHandler {
    /**
     * Keys of entries declared in the XML resource; findPreference returns null when an entry is
     * missing, so each lookup below is null-checked before use.
     */
    private static final String BACKUP_TYPE_SELECTION_PREFERENCE = "backup_type_selection";
    private static final String COMPRESSION_PREFERENCE = "compression_preference";
    private static final String START_DATE_PREFERENCE_KEY = "start_date_preference";
    private static final String END_DATE_PREFERENCE_KEY = "end_date_preference";
    private static final String LAST_DAYS_PREFERENCE_KEY = "last_days_preference";
    private static final String SELECT_CONVERSATIONS_PREFERENCE_KEY = "select_conversations";
    /**
     * Tag given to the last-days number picker; onNumberPickerDialogValueSelected ignores results
     * that carry any other tag.
     */
    private static final String SELECT_LAST_DAYS_DIALOG_TAG = "select_last_days";
    /**
     * Kept so that a second click while a picker is open can read its current date and dismiss it
     * before a new one opens.
     */
    private DatePickerDialog mDatePickerDialog;
    private Preference mReadableDateFormatPreference;
    /**
     * Held so the picker callback can rebuild its title after a new day count is saved.
     */
    private Preference mLastDaysPreference;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Preferences must be inflated before any findPreference call below, otherwise every
        // lookup returns null.
        addPreferencesFromResource(R.xml.backup_preferences);

        // The host is assumed to be a CustomActionBarActivity, and the cast throws
        // ClassCastException otherwise; the click lambdas below capture it to read and write
        // preferences.
        final CustomActionBarActivity activity = (CustomActionBarActivity) getActivity();

        // When Common's device check returns false, these two entries stay in the XML but are
        // hidden.
        if (!Common.isSamsungDevice()) {
            Preference samsungFilter = findPreference("disable_samsung_filter");

            if (samsungFilter != null) {
                samsungFilter.setVisible(false);
            }

            Preference rcsBackup = findPreference("enable_rcs_backup");

            if (rcsBackup != null) {
                rcsBackup.setVisible(false);
            }
        }

        // Hidden unless SdkHelper.hasAndroid16() returns true.
        if (!SdkHelper.hasAndroid16()) {
            Preference backupAsDefaultSms = findPreference("backup_as_default_sms_app");

            if (backupAsDefaultSms != null) {
                backupAsDefaultSms.setVisible(false);
            }
        }

        // Setup a common intent for select conversation preferences
        final Preference selectConversationsPreference = findPreference(SELECT_CONVERSATIONS_PREFERENCE_KEY);
        if (selectConversationsPreference != null) {
            selectConversationsPreference.setIntent(new Intent(getActivity(), ConversationListActivity.class));
        }

        final SwitchPreference selectedConversationPreference =
                (SwitchPreference) findPreference("backup_selected_conversations_only");
        if (selectedConversationPreference != null) {
            // Turning the switch on opens the conversation list right away so conversations can be
            // picked, while turning it off only saves; returning true lets the new value persist.
            selectedConversationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean isAllMessages = (Boolean) newValue;

                if (isAllMessages && selectConversationsPreference != null) {
                    startActivity(selectConversationsPreference.getIntent());
                }

                return true;
            });
        }

        // Setup compression support for settings MMS features only if pro features are available
        final Preference compressMedia = findPreference(COMPRESSION_PREFERENCE);
        if (compressMedia != null) {
            Intent compressionPreferenceIntent = ProductHelper.getCompressionActivityIntent(getActivity());
            // A null intent means compression is unavailable, so the entry stays visible but
            // disabled, with the pro-only notice added after a blank line in its summary.
            if (compressionPreferenceIntent == null) {
                compressMedia.setEnabled(false);
                compressMedia.setSummary(getString(R.string.compression_summary) + "\n\n" +
                        getString(R.string.feature_only_available_on_pro));
            } else {
                compressMedia.setVisible(true);
                compressMedia.setIntent(compressionPreferenceIntent);
            }
        }

        // Stored in a field because onResume rewrites its summary every time the user returns from
        // BackupTypeActivity.
        mBackupTypePreference = findPreference(BACKUP_TYPE_SELECTION_PREFERENCE);
        if (mBackupTypePreference != null) {
            mBackupTypePreference.setIntent(new Intent(activity, BackupTypeActivity.class));
        }

        mFileNameDateFormatPreference = findPreference("filename_date_format");
        if (mFileNameDateFormatPreference != null) {
            mFileNameDateFormatPreference.setIntent(new Intent(activity, FileNameDateFormatSelectionActivity.class));
        }

        mReadableDateFormatPreference = findPreference("readable_date_format");
        if (mReadableDateFormatPreference != null) {
            mReadableDateFormatPreference.setIntent(new Intent(activity, ReadableDateFormatSelectionActivity.class));
        }

        Preference startDatePreference = findPreference(START_DATE_PREFERENCE_KEY);
        if (startDatePreference != null) {
            // The title shows the stored start millis, or the not-set text when the value is 0 or
            // below.
            startDatePreference.setTitle(formatDateForDisplay(
                    activity,
                    PreferenceHelper.getLongPreference(activity,
                            "backup_date_filter_start"),
                    R.string.from_colon_something));
            // Each click rereads the stored value, so the picker opens on the last saved day
            // rather than the one from when the screen was built.
            startDatePreference.setOnPreferenceClickListener(preference -> {
                showDatePickerDialog(
                        PreferenceHelper.getLongPreference(activity,
                                "backup_date_filter_start"),
                        preference, R.string.from_colon_something,
                        "backup_date_filter_start", false);
                return true;
            });
        }

        Preference endDatePreference = findPreference(END_DATE_PREFERENCE_KEY);
        if (endDatePreference != null) {
            endDatePreference.setTitle(formatDateForDisplay(
                    activity,
                    PreferenceHelper.getLongPreference(activity,
                            "backup_date_filter_end"),
                    R.string.to_colon_something));
            // Works like the start date, except isEndDate=true makes the picker store the last
            // millisecond of the chosen day, so the range covers that whole day.
            endDatePreference.setOnPreferenceClickListener(preference -> {
                showDatePickerDialog(
                        PreferenceHelper.getLongPreference(activity,
                                "backup_date_filter_end"),
                        preference, R.string.to_colon_something,
                        "backup_date_filter_end", true);
                return true;
            });
        }

        mLastDaysPreference = findPreference(LAST_DAYS_PREFERENCE_KEY);
        if (mLastDaysPreference != null) {
            mLastDaysPreference.setTitle(formatLastDaysForDisplay(activity));
            mLastDaysPreference.setOnPreferenceClickListener(preference -> {
                // The day count defaults to 30 and is clamped before it seeds the picker, whose
                // range is 1 to 999; the chosen value arrives later in
                // onNumberPickerDialogValueSelected.
                int value = PreferenceHelper.getIntPreference(activity,
                        "backup_last_days", 30);
                value = BackupDateFilterHelper.clampDays(value);

                showDialogSafely(
                        NumberPickerDialogFragment.newInstance(getString(R.string.select_days), 1, 999, value, null, true),
                        SELECT_LAST_DAYS_DIALOG_TAG);
                return true;
            });
        }

        SwitchPreference dateFilterPreference =
                (SwitchPreference) findPreference("backup_date_filter_enabled");
        SwitchPreference lastDaysPreference =
                (SwitchPreference) findPreference("backup_last_days_enabled");

        if (dateFilterPreference != null && lastDaysPreference != null) {
            // Turning either filter on turns the other off, so user changes never leave both date
            // range and last days on; turning one off leaves the other unchanged.
            dateFilterPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    lastDaysPreference.setChecked(false);
                }
                return true;
            });

            lastDaysPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    dateFilterPreference.setChecked(false);
                }
                return true;
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listener is attached only while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        final FragmentActivity activity = getActivity();
        if (mBackupTypePreference != null) {
            // The backup type defaults to 1 when unset; the summary is refreshed here because
            // BackupTypeActivity changes it while this fragment is paused.
            int backupType = PreferenceHelper.getIntPreference(activity,
                    "backup_type", 1);
            mBackupTypePreference.setSummary(Common.getBackupTypeForDisplay(activity, backupType));
        }

        if (mFileNameDateFormatPreference != null) {
            String dateFormatPreference = PreferenceHelper.getStringPreference(activity,
                    "filename_date_format");

            // An empty stored format falls back to the default date-format string for display
            // only; nothing is written back.
            if (TextUtils.isEmpty(dateFormatPreference)) {
                dateFormatPreference = getString(R.string.default_date_format);
            }

            mFileNameDateFormatPreference.setSummary(dateFormatPreference);
        }

        if (mReadableDateFormatPreference != null) {
            String readableFormat = PreferenceHelper.getStringPreference(activity,
                    "readable_date_format");

            if (TextUtils.isEmpty(readableFormat)) {
                // The readable format uses the same display-only fallback, with the literal text
                // Default.
                readableFormat = "Default";
            }

            mReadableDateFormatPreference.setSummary(readableFormat);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Nothing to do
    }

    /**
     * Assigned in onCreatePreferences and read in onResume; each is null when the XML lacks the
     * entry, and both places check for that.
     */
    private Preference mFileNameDateFormatPreference;
    private Preference mBackupTypePreference;

    @Override
    public void onNumberPickerDialogValueSelected(String tag, int selectedValue) {
        if (SELECT_LAST_DAYS_DIALOG_TAG.equals(tag)) {
            FragmentActivity activity = getActivity();
            // When the fragment is detached, the picked value is dropped and nothing is saved.
            if (activity != null && mLastDaysPreference != null) {
                // The value is clamped again before saving, so an out-of-range pick is never
                // stored; the title is then rebuilt from the stored value.
                PreferenceHelper.setIntPreference(activity,
                        "backup_last_days",
                        BackupDateFilterHelper.clampDays(selectedValue));
                mLastDaysPreference.setTitle(formatLastDaysForDisplay(activity));
            }
        }
    }

    /**
     * Reads, defaults to 30 and clamps the same way as the click handler, then picks the plural
     * form for the count, so 1 gets the singular string and 30 the plural, with the number filled
     * in.
     */
    private CharSequence formatLastDaysForDisplay(Context context) {
        int days = PreferenceHelper.getIntPreference(context,
                "backup_last_days", 30);
        days = BackupDateFilterHelper.clampDays(days);
        return getResources().getQuantityString(R.plurals.backup_last_x_days, days, days);
    }

    /**
     * A positive millis value is formatted with the app's chosen date format and inserted into the
     * label string; zero or a negative value inserts the not-set string instead.
     */
    private CharSequence formatDateForDisplay(Context context, long date, @StringRes int labelId) {
        if (date > 0) {
            return getString(labelId, Common.getDateFormatToUse(context).format(date));
        } else {
            return getString(labelId, getString(R.string.not_set));
        }
    }

    /**
     * Opens a date picker for one date preference. Picking a day saves epoch millis under
     * preferenceKey and updates the title, and the neutral Clear button saves 0.
     */
    private void showDatePickerDialog(long initialValue, final Preference datePreference,
                                      @StringRes final int labelId, final String preferenceKey,
                                      final boolean isEndDate) {
        try {
            final Context context;

            if (Common.isBrokenSamsungDevice()) {
                // Force the dialog to use the right theme - Holo Light.
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            } else {
                context = getActivity();
            }

            // Defaults to the current time, so an unset date opens the picker on today.
            final Calendar calendar = Calendar.getInstance();

            // A picker already on screen takes priority over the stored value: its current
            // selection carries over to the new dialog and the old one is dismissed, so two
            // pickers never stack.
            if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
                final DatePicker picker = mDatePickerDialog.getDatePicker();
                calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                mDatePickerDialog.dismiss();
            } else if (initialValue > 0) {
                calendar.setTimeInMillis(initialValue);
            }

            mDatePickerDialog = new DatePickerDialog(context, (datePicker, year, month, day) -> {
                // clear() resets all fields, so after set() the time of day is 00:00:00.000 and a
                // start date is stored as local midnight of the picked day.
                calendar.clear();
                calendar.set(year, month, day);
                if (isEndDate) {
                    // For an end date, adding one day and then subtracting 1 ms gives 23:59:59.999
                    // of the picked day, so anything sent late that day still falls inside the
                    // range.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MILLISECOND, -1);
                }
                final long msec = calendar.getTimeInMillis();
                datePreference.setTitle(formatDateForDisplay(context, msec, labelId));
                PreferenceHelper.setLongPreference(context, preferenceKey, msec);
            }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            mDatePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.clear),
                    (dialog, which) -> {
                        // Clear the date picker
                        calendar.clear();
                        datePreference.setTitle(formatDateForDisplay(context, 0, labelId));
                        // Writes 0, the unset marker that formatDateForDisplay shows as not set.
                        PreferenceHelper.setLongPreference(context, preferenceKey, 0);
                    });

            mDatePickerDialog.show();
        } catch (Exception ex) {
            LogHelper.logError(getActivity(), "Could not updateDate in picker", ex);
            // Dropping the reference stops the next call from reading a dialog that failed to
            // open.
            mDatePickerDialog = null;
        }
    }
}
