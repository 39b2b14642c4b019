/*
 * Activity screen that starts an archive-mode backup of calls and messages, driven almost entirely
 * by dialog callbacks that are matched by tag. The run button checks that a backup location is
 * set, then asks whether to keep any old archive. Keeping it leads to prepareArchiveModeBackup;
 * declining offers overwrite (delete the old files) or new file names, where the calls name and
 * then the messages name are entered and saved as preferences. prepareArchiveModeBackup refuses
 * while another operation runs, may first ask to become the default SMS app (answered through
 * onActivityResult), and then hands off to Common and returns to MainActivity.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Both onDialogPositiveClick overloads arrive here: the int form from button dialogs and the
 * String form from the file name input dialogs, each routed by the tag the dialog was shown with.
 */
public class ArchiveBackupActivity extends ProtectedActivity implements
		DialogFragmentCommon.IEditTextDialogOnClickHandler {

	/**
	 * Intent extra key read in onCreate; when the caller sets it true, the overwrite or new file
	 * prompt opens at once.
	 */
	public static final String OLD_ARCHIVE_BACKUP_FOUND = "old_archive_backup_found";
	/**
	 * Each tag constant names one dialog so that the shared callbacks can tell which prompt the
	 * user answered.
	 */
	private static final String TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION = "old_archive_backup_file_found";
	private static final String TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME = "archive_backup_calls_file_name";
	private static final String TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME = "archive_backup_messages_file_name";
	private static final String TAG_TURN_OFF_ARCHIVE_BACKUP = "turn_off_archive_backup";
	private static final String TAG_SELECT_BACKUP_LOCATION_DIALOG = "select_backup_location_dialog";
	private static final String TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION = "continue_using_existing_archive";

	@Override
	public void onDialogPositiveClick(String tag, DialogInterface dialog,
                                      int which) {

		// The int positive callback ignores a dialog shown without a tag; the negative callback
		// has no such check.
		if (tag == null) {
			return;
		}

		switch (tag) {
            case TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION:
                LogHelper.logDebug("User tapped OVERWRITE old Archive Files");

                // User wants to overwrite old Archive Files.

                if (BackupRestoreRunner.isOperationInProgress()) {
                    // Breaking here leaves the old archive files in place, because deleting them
                    // is skipped while a backup or restore is running.
                    AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_restore_in_progress_try_later));
                    break;
                }

                // First, delete the old Archive Files.
                BackupFileHelper.Instance().deleteOldArchiveFiles(this);

                // The old files are deleted only when no operation is running.
                prepareArchiveModeBackup();
                break;
            case TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION:
                LogHelper.logDebug("User selected to continue using old Archive Files");
                prepareArchiveModeBackup();
                break;
            case TAG_TURN_OFF_ARCHIVE_BACKUP:
                // Stores 1 under "backup_type" before opening CreateBackupActivity; finish() drops
                // this screen so back navigation does not return to archive mode.
                PreferenceHelper.setIntPreference(this,
                        "backup_type",
                        1);
                Intent nextActivity = new Intent(this,
                        CreateBackupActivity.class);
                startActivity(nextActivity);
                finish();
                break;
            case TAG_SELECT_BACKUP_LOCATION_DIALOG:
                // Reached from the location warning shown by the run button, so the user can set a
                // location and tap run again.
                startActivity(new Intent(this, BackupLocationPreferencesActivity.class));
                break;
            // This literal tag matches none of this class's constants and no dialog in this class
            // shows it; its positive button is handed to DefaultSmsAppHelper with a null second
            // argument.
            case "change_sms_app":
                DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
                break;
        }
	}

	@Override
	public void onDialogPositiveClick(String tag, DialogInterface dialog,
                                      String enteredText) {

		BackupFileHelper helper = BackupFileHelper.Instance();

		// On empty text the method returns before dialog.dismiss(), so the input dialog stays open
		// for another try.
		if (TextUtils.isEmpty(enteredText)) {
			Toast.makeText(this, R.string.please_fill_the_field,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The duplicate check builds the name the same way as the stored preference, with a
		// "calls" or "sms" prefix plus getFileNameSuffix().
		if (helper.backupExists(
				this,
				new BackupFile(helper.getBackupFolder(this), helper
						.fixFileName(this, enteredText,
								(TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME.equals(tag) ? "calls" : "sms")
										+ BackupFileHelper.getFileNameSuffix(this)))))
			{
			// A name that already exists in the backup folder also leaves the dialog open, e.g.
			// entering a name that fixFileName turns into an existing calls file shows this toast
			// and nothing is saved.
			Toast.makeText(this, R.string.backup_file_already_exists,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Dismiss input field dialog.
		dialog.dismiss();

		switch (tag) {
            case TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME:

			// The calls name is always asked first; the messages prompt below is only chained when
			// an old messages archive also exists.
			LogHelper.logDebug("New Archive File name :" + enteredText);

            // Create Calls Archive File Name.
            PreferenceHelper.setStringPreference(this, "calls_archive_filename",
                    helper.fixFileName(this, enteredText,
                            "calls" + BackupFileHelper.getFileNameSuffix(this)));

            // Now, check for Messages Archive File.
            if (helper.oldArchiveBackupFileFound(this,
                    "sms")) {
                showDialogSafely(
                        EditTextDialogFragment
                                .newInstance(
                                        null,
                                        getString(R.string.messages_archive_filename),
                                        getString(R.string.button_ok),
                                        getString(R.string.button_cancel))
                                .setPrePopulatedText(
                                        helper.getNewArchiveBackupFileName(
                                                this,
                                                "sms")),
                        TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME);
            } else {
                // With no old messages archive the saved calls name is enough and the backup
                // proceeds straight away.
                prepareArchiveModeBackup();
            }
            break;
            case TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME:
                // Last step of the naming chain, whether it was reached after the calls prompt or
                // directly from the negative callback.
                LogHelper.logDebug("New Archive File name :" + enteredText);

                // Set Messages Archive File.
                PreferenceHelper.setStringPreference(this, "archive_messages_filename",
                        helper.fixFileName(this, enteredText,
                                "sms" + BackupFileHelper.getFileNameSuffix(this)));

                prepareArchiveModeBackup();
                break;
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
            // Only request code 5000 is handled; a result that DefaultSmsAppHelper accepts starts
            // the backup, any other result shows a cancellation message and no backup runs.
            case 5000:
                if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                    startArchiveModeBackup();
                } else {
                    AlertDialogHelper.DisplayMessage(
                            this,
                            getString(R.string.backup_cancelled_default_sms_app_declined));
                }
                break;
        }
	}

	@Override
	public void onDialogNegativeClick(String tag, DialogInterface dialog,
                                      int which) {

		// Choosing "No" on the keep-existing prompt does not cancel; it opens the overwrite or new
		// file prompt.
		switch (tag) {
            case TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION:
                askReplaceArchive();
                break;
            case TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION:

                LogHelper.logDebug("User tapped NEW FILE for Archive File names");

                // User has opted to use a new File Name(s) for Archive so we
                // prompt for Calls File Name.
                BackupFileHelper helper = BackupFileHelper.Instance();
                // The new file path asks for the calls name when an old calls archive exists,
                // otherwise for the messages name; if neither old file is found, no dialog is
                // shown and nothing further happens.
                if (helper.oldArchiveBackupFileFound(this,
                        "calls")) {
                    showDialogSafely(
                            EditTextDialogFragment
                                    .newInstance(
                                            null,
                                            getString(R.string.calls_archive_filename_new),
                                            getString(R.string.button_ok),
                                            getString(R.string.button_cancel))
                                    .setPrePopulatedText(
                                            helper.getNewArchiveBackupFileName(
                                                    this,
                                                    "calls")),
                            TAG_ARCHIVE_BACKUP_CALLS_FILE_NAME);
                } else if (helper.oldArchiveBackupFileFound(this,
                        "sms")) {
                    showDialogSafely(
                            EditTextDialogFragment
                                    .newInstance(
                                            null,
                                            getString(R.string.messages_archive_filename),
                                            getString(R.string.button_ok),
                                            getString(R.string.button_cancel))
                                    .setPrePopulatedText(
                                            helper.getNewArchiveBackupFileName(
                                                    this,
                                                    "sms")),
                            TAG_ARCHIVE_BACKUP_MESSAGES_FILE_NAME);
                }
                break;
        }
	}

	@Override
	public void onDialogNeutralClick(String tag, DialogInterface dialog,
                                     int which) {
		// Nothing to do
	}

	@Override
	public void onDialogDismiss(String tag, DialogInterface dialog) {
		// Do nothing
	}

	@Override
	public void onDialogCancel(String tag, DialogInterface dialog) {
		// Do nothing
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();

		// Enable the Navigation Drawer.
        setDrawerEnabled(true);

		// Select the current menu item.
        setDrawerMenuItem(R.id.drawer_backup_menu);

		// The check runs only on first creation, so a recreated activity, such as after rotation,
		// does not show the overwrite prompt a second time.
		if (savedInstanceState == null) {
			Intent inboundIntent = getIntent();
			if (inboundIntent != null) {
				boolean oldArchiveBackupFound = inboundIntent.getBooleanExtra(
						OLD_ARCHIVE_BACKUP_FOUND, false);
				if (oldArchiveBackupFound) {
					// Inform user of the Old Archive Backup File found and let
					// them either overwrite it or choose a new Archive File
					// Name and keep the old Archive File.
					showDialogSafely(
							AlertDialogFragment.newInstance(null,
                                    getString(R.string.delete_old_archive_or_overwrite),
                                    getString(R.string.button_overwrite),
                                    getString(R.string.button_new_file),
                                    getString(R.string.button_cancel)),
							TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION);
				}
			}
		}
	}

	/**
	 * Shows the same three-button prompt and tag as onCreate, so both entries share the handling
	 * in the positive and negative callbacks.
	 */
	private void askReplaceArchive() {
		showDialogSafely(
				AlertDialogFragment.newInstance(null,
                        getString(R.string.delete_old_archive_or_overwrite),
                        getString(R.string.button_overwrite),
                        getString(R.string.button_new_file),
                        getString(R.string.button_cancel)),
				TAG_CONFIRM_REPLACE_OLD_ARCHIVE_ACTION);
	}

	private void checkExistingBackups() {
		boolean callsBackupFound = BackupFileHelper.Instance()
				.oldArchiveBackupFileFound(this, "calls");
		// When an old calls archive is found the messages lookup is skipped through
		// short-circuiting and this flag is true as well; either flag being true brings up the
		// keep-existing prompt.
		boolean messagesBackupFound = callsBackupFound || BackupFileHelper.Instance()
				.oldArchiveBackupFileFound(this,
						"sms");

		if (callsBackupFound || messagesBackupFound) {
			// Ask user if he wants to continue using the existing Old Archive.
			showDialogSafely(
					AlertDialogFragment.newInstance(
                            null,
                            getString(R.string.existing_archive_found),
                            getString(R.string.button_yes),
                            getString(R.string.button_no),
                            getString(R.string.button_cancel)),
					TAG_CONTINUE_USING_EXISTING_ARCHIVE_ACTION);

		} else {
			// No existing Archive, start Backup procedure.
			prepareArchiveModeBackup();
		}
	}

	/**
	 * Every path that leads to a backup passes through here, so the in-progress check below guards
	 * the keep, overwrite and new name routes alike.
	 */
	private void prepareArchiveModeBackup() {
		if (BackupRestoreRunner.isOperationInProgress()) {
			AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_restore_in_progress_try_later));
			return;
		}

		// Start the Backup operation.

		// First, check if user has opted to promote to Default SMS app
		// during a backup.
		if (DefaultSmsAppHelper.shouldPromptToBackupAsDefaultSmsApp(this)) {
			// Switch to be the Default SMS app during the backup duration.
			// onActivityResult() will process the user response.
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this,
                    getString(R.string.back_up_lowercase),
                    getString(R.string.backup_lowercase));
		} else {
			// Just perform a backup.
			startArchiveModeBackup();
		}
	}

	/**
	 * Common starts the backup, then this screen hands over to MainActivity and closes.
	 */
	private void startArchiveModeBackup() {
		Common.startArchiveModeBackup(this);

		startMainActivity();
	}

	private void setupView() {
		setContentView(R.layout.archive_backup_activity);

		((Button) findViewById(R.id.archive_backup_run_button)).setOnClickListener(v -> {

            // Without a backup location no archive check or backup starts; the user only gets the
            // OK dialog leading to the location settings.
            if (!Common.isBackupLocationSet(ArchiveBackupActivity.this)) {
                // Set Backup Location.
                showDialogSafely(
                        AlertDialogFragment.newInstance(null,
                                getString(R.string.select_backup_location_before_backup),
                                getString(R.string.button_ok)),
                        TAG_SELECT_BACKUP_LOCATION_DIALOG);
            } else {
                checkExistingBackups();
            }
        });

		((Button) findViewById(R.id.archive_backup_turn_off_button))
				.setOnClickListener(v -> {

                    // Turn off Archive Backup.
                    showDialogSafely(
                            AlertDialogFragment.newInstance(
                                    null,
                                    getString(R.string.turn_off_archive_mode_warning),
                                    getString(R.string.button_yes),
                                    getString(R.string.button_no)),
                            TAG_TURN_OFF_ARCHIVE_BACKUP);
                });
	}

	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity in the task to the front
	 * instead of stacking a new one, and finish() removes this screen.
	 */
	private void startMainActivity() {
		Intent nextActivity = new Intent(this, MainActivity.class);
		nextActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(nextActivity);
		finish();
	}

}
