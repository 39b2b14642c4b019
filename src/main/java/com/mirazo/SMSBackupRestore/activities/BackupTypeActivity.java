/*
 * Lets the user choose a full, archive or incremental backup mode and that mode's options, loading
 * them from preferences and writing them back on save. onCreate reads the two day intervals, then
 * setupView inflates the layout and attaches the listeners, and only then are the saved check
 * states applied, so those programmatic checks also run the listeners that show or hide each
 * option panel. The save button runs saveChanges. For archive mode, if an archive file name
 * already stored differs from the edited one, it opens a dialog and leaves the save to the dialog
 * callbacks. Day intervals picked in the number picker live only in fields until a save writes
 * them.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.NumberPickerDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Receives both number-picker and alert-dialog results, and uses the dialog tag constants below to
 * tell which dialog a callback came from.
 */
public class BackupTypeActivity extends ProtectedActivity implements NumberPickerDialogFragment.INumberPickerDialogValueSelectedHandler, DialogFragmentCommon.IAlertDialogClickHandler {
    /**
     * Days between archive splits, initialised from preferences with a default of 7 and changed by
     * the picker; it is persisted only by saveArchiveModeSettings.
     */
    private int mArchiveSplitDaysInterval;
    /**
     * Days for the incremental daily option, default 7; it is persisted only when incremental mode
     * is saved.
     */
    private int mIncrementalSplitDaysInterval;
    private ViewGroup mFullBackupLayout;
    private RadioButton mFullBackupRadioButton;
    private CheckBox mFullOnlyWhenNewCheckBox;
    private ViewGroup mArchiveModeLayout;
    private RadioButton mArchiveModeRadioButton;
    private RadioButton mArchiveNoSplitRadioButton;
    private RadioButton mArchiveDailySplitRadioButton;
    private RadioButton mArchiveMonthlySplitRadioButton;
    private TextView mArchiveDailySplitFrequencyTextView;
    private EditText mArchiveMessagesEditText;
    private EditText mArchiveCallsEditText;
    private CheckBox mArchiveSplitNextBackupCheckBox;
    private RadioButton mIncrementalRadioButton;
    private ViewGroup mIncrementalLayout;
    private RadioButton mIncrementalDailySplitRadioButton;
    private RadioButton mIncrementalMonthlySplitRadioButton;
    private TextView mIncrementalDailySplitFrequencyTextView;
    private CheckBox mIncrementalForceNewFullBackupCheckBox;
    /**
     * The three tags route dialog callbacks; a callback carrying any other tag is ignored.
     */
    private static final String SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG = "select_incremental_split_days_dialog_tag";
    private static final String SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG = "select_archive_split_days_dialog_tag";
    private static final String CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG = "create_new_or_rename_archive_dialog_tag";
    /**
     * Upper bound of the 1..MAX_DAYS range offered by both day pickers.
     */
    private static final int MAX_DAYS = 180;

    /**
     * Shared by all three main radio buttons; it ignores which button fired and recomputes every
     * panel from the current check states, so each panel is visible exactly when its own button is
     * checked.
     */
    private final CompoundButton.OnCheckedChangeListener mMainRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mFullBackupRadioButton.isChecked())
                mFullBackupLayout.setVisibility(View.VISIBLE);
            else
                mFullBackupLayout.setVisibility(View.GONE);

            if (mArchiveModeRadioButton.isChecked())
                mArchiveModeLayout.setVisibility(View.VISIBLE);
            else
                mArchiveModeLayout.setVisibility(View.GONE);

            if (mIncrementalRadioButton.isChecked())
                mIncrementalLayout.setVisibility(View.VISIBLE);
            else
                mIncrementalLayout.setVisibility(View.GONE);
        }
    };

    // Keeps the archive split options mutually exclusive.
    private final CompoundButton.OnCheckedChangeListener mArchiveSplitRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // The setChecked(false) calls below fire this same listener again with isChecked false,
        // and this early return stops that re-entry from doing any work.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked)
                return;

            // Example: checking monthly unchecks daily and hides its frequency text, then unchecks
            // no-split, leaving only monthly checked.
            if (buttonView.equals(mArchiveDailySplitRadioButton))
                mArchiveDailySplitFrequencyTextView.setVisibility(View.VISIBLE);
            else {
                mArchiveDailySplitRadioButton.setChecked(false);
                mArchiveDailySplitFrequencyTextView.setVisibility(View.GONE);
            }

            if (!buttonView.equals(mArchiveMonthlySplitRadioButton))
                mArchiveMonthlySplitRadioButton.setChecked(false);

            if (!buttonView.equals(mArchiveNoSplitRadioButton))
                mArchiveNoSplitRadioButton.setChecked(false);
        }
    };

    // Keeps the incremental split options mutually exclusive.
    private final CompoundButton.OnCheckedChangeListener mIncrementalSplitRadioButtonsCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        // Only two options exist here, so checking one unchecks the other; the early return again
        // absorbs the resulting unchecked callback.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked)
                return;

            if (buttonView.equals(mIncrementalDailySplitRadioButton)) {
                mIncrementalMonthlySplitRadioButton.setChecked(false);
                mIncrementalDailySplitFrequencyTextView.setVisibility(View.VISIBLE);
            } else {
                mIncrementalDailySplitRadioButton.setChecked(false);
                mIncrementalDailySplitFrequencyTextView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The intervals must be read before setupView, which uses them to build the daily radio
     * labels. Listeners must be attached before the setChecked calls so that those calls update
     * panel visibility.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArchiveSplitDaysInterval = PreferenceHelper.getIntPreference(this, "archive_split_after_days", 7);
        mIncrementalSplitDaysInterval = PreferenceHelper.getIntPreference(this, "incremental_full_after_days", 7);
        setupView();

        // Stored split type 1 selects daily and 2 selects monthly; any other value falls back to
        // no split.
        int archiveSplitMode = PreferenceHelper.getIntPreference(this, "archive_split_type");
        if (archiveSplitMode == 1)
            mArchiveDailySplitRadioButton.setChecked(true);
        else if (archiveSplitMode == 2)
            mArchiveMonthlySplitRadioButton.setChecked(true);
        else
            mArchiveNoSplitRadioButton.setChecked(true);
        mArchiveSplitNextBackupCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, "archive_force_split_on_next"));

        // A stored value of 1 selects daily; every other value selects monthly, so one of the two
        // is always checked.
        int forceNewFullBackupType = PreferenceHelper.getIntPreference(this, "incremental_force_full_type");
        if (forceNewFullBackupType == 1)
            mIncrementalDailySplitRadioButton.setChecked(true);
        else
            mIncrementalMonthlySplitRadioButton.setChecked(true);
        mIncrementalForceNewFullBackupCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, "incremental_force_full_on_next"));

        mFullOnlyWhenNewCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, "full_backup_only_when_new_records"));

        // A stored value of 2 selects archive and 3 selects incremental. Any other value,
        // including the default of 1, selects full backup. This check fires
        // mMainRadioButtonsCheckChangeListener, which sets the initial panel visibility.
        int backupType = PreferenceHelper.getIntPreference(this, "backup_type", 1);
        switch (backupType) {
            case 2:
                mArchiveModeRadioButton.setChecked(true);
                break;
            case 3:
                mIncrementalRadioButton.setChecked(true);
                break;
            default:
                mFullBackupRadioButton.setChecked(true);
                break;
        }
    }

    /**
     * Writes the settings of the selected mode only; options of modes not selected keep whatever
     * values are already stored.
     */
    private void saveChanges() {
        // Stored whatever mode is chosen, because this checkbox is not tied to the archive or
        // incremental branches.
        PreferenceHelper.setBooleanPreference(this, "full_backup_only_when_new_records", mFullOnlyWhenNewCheckBox.isChecked());

        // Mode codes match the mapping in onCreate: 1 full, 2 archive, 3 incremental. Incremental
        // is tested first, and full is the fallback when neither other button is checked.
        int backupType = 1;
        if (mIncrementalRadioButton.isChecked())
            backupType = 3;
        else if (mArchiveModeRadioButton.isChecked())
            backupType = 2;

        // The archive branch returns before the shared backup_type write below;
        // saveArchiveModeSettings writes backup_type 2 itself.
        if (backupType == 2) {
            // These names are built the same way as in saveArchiveModeSettings, so the comparison
            // below matches what would be saved.
            String fileNameSuffix = BackupFileHelper.getFileNameSuffix(this);
            String messagesFileName = BackupFileHelper.Instance().fixFileName(this, mArchiveMessagesEditText.getText().toString(), "sms" + fileNameSuffix);
            String callsFileName = BackupFileHelper.Instance().fixFileName(this, mArchiveCallsEditText.getText().toString(), "calls" + fileNameSuffix);

            String currentCallsFileName = PreferenceHelper.getStringPreference(this, "calls_archive_filename");
            String currentMessagesFileName = PreferenceHelper.getStringPreference(this, "archive_messages_filename");

            // Asks only when a stored name exists and differs from the new one. On a first setup,
            // with both stored names empty, it saves directly.
            if ((!TextUtils.isEmpty(currentCallsFileName) && !currentCallsFileName.equals(callsFileName))
                    || (!TextUtils.isEmpty(currentMessagesFileName) && !currentMessagesFileName.equals(messagesFileName))) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.create_new_or_rename_archive),
                        getString(R.string.rename), getString(R.string.create_new), getString(R.string.button_cancel)
                );
                this.showDialogSafely(dialog, CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG);
                // Returning here leaves the activity open with nothing saved; the dialog callbacks
                // decide whether to save.
                return;
            }
            this.saveArchiveModeSettings();
            return;
        } else if (backupType == 3) {
            // Monthly is stored as 2 and daily as 1, the inverse of the read in onCreate.
            PreferenceHelper.setIntPreference(this, "incremental_force_full_type", mIncrementalMonthlySplitRadioButton.isChecked() ? 2 : 1);
            PreferenceHelper.setIntPreference(this, "incremental_full_after_days", mIncrementalSplitDaysInterval);
            PreferenceHelper.setBooleanPreference(this, "incremental_force_full_on_next", mIncrementalForceNewFullBackupCheckBox.isChecked());
        }

        PreferenceHelper.setIntPreference(this, "backup_type", backupType);
        this.finish();
    }

    /**
     * Persists the archive file names, split type, split interval and force-split flag, then
     * selects archive mode and closes the screen.
     */
    private void saveArchiveModeSettings() {
        String fileNameSuffix = BackupFileHelper.getFileNameSuffix(this);
        String messagesFileName = BackupFileHelper.Instance().fixFileName(this, mArchiveMessagesEditText.getText().toString(), "sms" + fileNameSuffix);
        String callsFileName = BackupFileHelper.Instance().fixFileName(this, mArchiveCallsEditText.getText().toString(), "calls" + fileNameSuffix);

        PreferenceHelper.setStringPreference(this, "calls_archive_filename", callsFileName);
        PreferenceHelper.setStringPreference(this, "archive_messages_filename", messagesFileName);

        // Split codes mirror onCreate: 0 no split, 1 daily, 2 monthly.
        int splitType = 0;
        if (mArchiveMonthlySplitRadioButton.isChecked())
            splitType = 2;
        else if (mArchiveDailySplitRadioButton.isChecked())
            splitType = 1;

        PreferenceHelper.setIntPreference(this, "archive_split_after_days", mArchiveSplitDaysInterval);
        PreferenceHelper.setIntPreference(this, "archive_split_type", splitType);
        PreferenceHelper.setBooleanPreference(this, "archive_force_split_on_next", mArchiveSplitNextBackupCheckBox.isChecked());

        // Written here rather than in saveChanges because that method returns early on its archive
        // path.
        PreferenceHelper.setIntPreference(this, "backup_type", 2);
        this.finish();
    }

    /**
     * Saves the new names directly, without recording the old ones as previous names.
     */
    public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int which) {
        if (CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG.equals(dialogTag))
            this.saveArchiveModeSettings();
    }

    /**
     * Cancel, neutral and dismiss do nothing, so the screen stays open with the user's edits still
     * unsaved.
     */
    public void onDialogCancel(String dialogTag, DialogInterface dialog) {
    }

    public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int which) {
    }

    /**
     * Records the currently stored archive names as previous names, then saves the new ones.
     */
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int which) {
        if (CREATE_NEW_OR_RENAME_ARCHIVE_DIALOG_TAG.equals(dialogTag)) {
            // The previous names are written only if absent, so after several renames the earliest
            // recorded name is kept. They must be read before saveArchiveModeSettings overwrites
            // the current names.
            if (!PreferenceHelper.preferenceExists(this, "archive_previous_calls_filename"))
                PreferenceHelper.setStringPreference(this, "archive_previous_calls_filename", PreferenceHelper.getStringPreference(this, "calls_archive_filename"));
            if (!PreferenceHelper.preferenceExists(this, "archive_previous_messages_filename"))
                PreferenceHelper.setStringPreference(this, "archive_previous_messages_filename", PreferenceHelper.getStringPreference(this, "archive_messages_filename"));
            this.saveArchiveModeSettings();
        }
    }

    public void onDialogDismiss(String dialogTag, DialogInterface dialog) {
    }

    /**
     * Inflates the layout, looks up every view, sets initial texts and attaches all listeners. It
     * relies on the two interval fields having been set beforehand.
     */
    private void setupView() {
        this.setContentView(R.layout.backup_type_activity);

        mFullBackupLayout = (ViewGroup) this.findViewById(R.id.backup_type_full_linearLayout);
        mFullOnlyWhenNewCheckBox = (CheckBox) this.findViewById(R.id.backup_type_full_only_when_new_checkBox);
        mArchiveModeLayout = (ViewGroup) this.findViewById(R.id.backup_type_archive_relativeLayout);
        mIncrementalLayout = (ViewGroup) this.findViewById(R.id.backup_type_incremental_linearLayout);

        mFullBackupRadioButton = (RadioButton) this.findViewById(R.id.backup_type_full_radioButton);
        mArchiveModeRadioButton = (RadioButton) this.findViewById(R.id.backup_type_archive_radioButton);
        mIncrementalRadioButton = (RadioButton) this.findViewById(R.id.backup_type_incremental_radioButton);

        mArchiveNoSplitRadioButton = (RadioButton) this.findViewById(R.id.backup_type_archive_no_split_radioButton);
        mArchiveDailySplitRadioButton = (RadioButton) this.findViewById(R.id.backup_type_archive_split_daily_radioButton);
        mArchiveMonthlySplitRadioButton = (RadioButton) this.findViewById(R.id.backup_type_archive_split_monthly_radioButton);
        mArchiveDailySplitFrequencyTextView = (TextView) this.findViewById(R.id.backup_type_archive_split_daily_textView);
        mArchiveMessagesEditText = (EditText) this.findViewById(R.id.backup_type_archive_messages_editText);
        mArchiveCallsEditText = (EditText) this.findViewById(R.id.backup_type_archive_calls_editText);
        // The picker is built at click time from the current field value, so a second opening
        // starts at the last picked number. Its result returns through
        // onNumberPickerDialogValueSelected.
        mArchiveDailySplitFrequencyTextView.setOnClickListener((View v) -> {
            BackupTypeActivity.this.showDialogSafely(
                    NumberPickerDialogFragment.newInstance(
                            BackupTypeActivity.this.getString(R.string.select_days),
                            1,
                            MAX_DAYS,
                            BackupTypeActivity.this.mArchiveSplitDaysInterval,
                            null, true),
                    SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG);
        });
        // The file-name fields start from BackupFileHelper's current archive names; saveChanges
        // compares its edited results against the stored names.
        mArchiveMessagesEditText.setText(BackupFileHelper.getBackupArchiveFileName(this, "sms"));
        mArchiveCallsEditText.setText(BackupFileHelper.getBackupArchiveFileName(this, "calls"));

        mIncrementalDailySplitRadioButton = (RadioButton) this.findViewById(R.id.backup_type_incremental_split_daily_radioButton);
        mIncrementalMonthlySplitRadioButton = (RadioButton) this.findViewById(R.id.backup_type_incremental_split_monthly_radioButton);
        mIncrementalDailySplitFrequencyTextView = (TextView) this.findViewById(R.id.backup_type_incremental_split_daily_textView);
        mIncrementalForceNewFullBackupCheckBox = (CheckBox) this.findViewById(R.id.backup_type_incremental_force_full_checkBox);
        mArchiveSplitNextBackupCheckBox = (CheckBox) this.findViewById(R.id.backup_type_archive_force_split_checkBox);
        mIncrementalDailySplitFrequencyTextView.setOnClickListener((View v) -> {
            BackupTypeActivity.this.showDialogSafely(
                    NumberPickerDialogFragment.newInstance(
                            BackupTypeActivity.this.getString(R.string.select_days),
                            1,
                            MAX_DAYS,
                            BackupTypeActivity.this.mIncrementalSplitDaysInterval,
                            null, true),
                    SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG);
        });

        // One listener instance serves all three buttons, because it recomputes every panel
        // regardless of which button changed.
        mFullBackupRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);
        mArchiveModeRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);
        mIncrementalRadioButton.setOnCheckedChangeListener(mMainRadioButtonsCheckChangeListener);

        mArchiveNoSplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);
        mArchiveDailySplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);
        mArchiveMonthlySplitRadioButton.setOnCheckedChangeListener(mArchiveSplitRadioButtonsCheckChangeListener);

        mIncrementalDailySplitRadioButton.setOnCheckedChangeListener(mIncrementalSplitRadioButtonsCheckChangeListener);
        mIncrementalMonthlySplitRadioButton.setOnCheckedChangeListener(mIncrementalSplitRadioButtonsCheckChangeListener);

        Resources resources = this.getResources();
        // getQuantityString chooses the plural form from the interval. For example, 1 and 7 can
        // produce different wordings, and the same number fills the text.
        mArchiveDailySplitRadioButton.setText(resources.getQuantityString(R.plurals.after_every_x_days, mArchiveSplitDaysInterval, mArchiveSplitDaysInterval));
        mIncrementalDailySplitRadioButton.setText(resources.getQuantityString(R.plurals.after_every_x_days, mIncrementalSplitDaysInterval, mIncrementalSplitDaysInterval));

        // Cancel finishes without writing anything, which discards picked intervals and edited
        // names.
        this.findViewById(R.id.backup_type_cancel_button).setOnClickListener((View v) -> BackupTypeActivity.this.finish());
        this.findViewById(R.id.backup_type_save_button).setOnClickListener((View v) -> BackupTypeActivity.this.saveChanges());
    }

    /**
     * Updates the in-memory interval and its radio label for the matching tag; nothing is
     * persisted until save. For example, picking 30 in the archive picker sets
     * mArchiveSplitDaysInterval to 30 and relabels the daily archive option with 30.
     */
    public void onNumberPickerDialogValueSelected(String tag, int number) {
        switch (tag) {
            case SELECT_INCREMENTAL_SPLIT_DAYS_DIALOG_TAG:
                mIncrementalSplitDaysInterval = number;
                mIncrementalDailySplitRadioButton.setText(this.getResources().getQuantityString(R.plurals.after_every_x_days, number, number));
                break;
            case SELECT_ARCHIVE_SPLIT_DAYS_DIALOG_TAG:
                mArchiveSplitDaysInterval = number;
                mArchiveDailySplitRadioButton.setText(this.getResources().getQuantityString(R.plurals.after_every_x_days, number, number));
                break;
        }
    }
}
