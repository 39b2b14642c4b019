/*
 * Lets the user send either a fresh backup of the phone's current calls and messages, or the
 * newest existing backup files, to another phone over Wi-Fi Direct. onAttach takes the
 * WifiDirectHelper from the holder, and onCreate registers its receiver and starts
 * FindBackupFilesTask, whose result enables the "most recent" radio button and switches. A
 * transfer click either calls startTransfer directly or first asks to become the default SMS app,
 * resuming in onActivityResult. For the current-state choice a backup service runs, and
 * handleBackupRestoreComplete passes the new files to transferBackupFiles, which sends them on a
 * background thread. mDoNotFinishOnCancel links markTransferFailed to the cancel handling, so a
 * failure does not close the activity.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class TransferFileSelectionFragment extends TransferFragment implements
		AsyncTaskFragment.IAsyncTaskCallBacks {
	/**
	 * getFileSelection returns one of these four values, and the TransferFileSelection annotation
	 * below checks this at source level.
	 */
	public static final String CURRENT_STATE = "current_state";
	public static final String MOST_RECENT_MESSAGES_CALLS = "most_recent_messages_calls";
	public static final String MOST_RECENT_MESSAGES = "most_recent_messages";
	public static final String MOST_RECENT_CALLS = "most_recent_calls";

	/**
	 * These tags identify the search task fragment and the dialogs, and the callbacks below branch
	 * on them.
	 */
	private static final String TAG_FIND_BACKUP_FILES_TASK = "find_backup_files";
	private static final String TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT = "transfer_send_progress_dialog_fragment";
	private static final String TAG_TRANSFER_COMPLETE = "transfer_complete";

	private RadioButton mCurrentStateRadioButton;
	private RadioButton mMostRecentRadioButton;
	private Switch mMessagesSwitch;
	private Switch mCallsSwitch;

	/**
	 * markTransferFailed sets this before broadcasting a cancel. The cancelled result that then
	 * reaches handleBackupRestoreComplete dismisses the progress dialog but does not finish the
	 * activity, so the failure stays on screen.
	 */
	private boolean mDoNotFinishOnCancel;

	/**
	 * Stays null until FindBackupFilesTask delivers its result. While it is null, the most-recent
	 * radio button is disabled and updateMostRecentBackupSwitches does nothing.
	 */
	private BackupFileListResult mMostRecentBackupFiles;
	private WifiDirectHelper mWifiDirectHelper;

	@Retention(RetentionPolicy.SOURCE)
	@StringDef({ CURRENT_STATE, MOST_RECENT_CALLS, MOST_RECENT_MESSAGES, MOST_RECENT_MESSAGES_CALLS })
	@interface TransferFileSelection {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The helper is fetched only while this field is null, so a later attach keeps the helper
		// already held.
		if (mWifiDirectHelper == null) {
			mWifiDirectHelper = getTransferFragmentHolder().getWifiDirectHelper();
			if (mWifiDirectHelper == null) { // May have killed resources
				LogHelper.logError(context,
						"TransferFragmentHolder doesn't have a reference to WifiDirectHelper. System must have killed resources. Marking process as failed");
				markTransferFailed(context.getString(R.string.unexpected_error_try_again_later), null);
				return;
			}
			// Points the helper's callbacks at this fragment.
			mWifiDirectHelper.updateConsumer(this, getContext());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If onAttach could not get the helper, no receiver is registered and the backup-file
		// search never starts.
		if (mWifiDirectHelper != null) {
			mWifiDirectHelper.registerReceiver();
			initializeStep();
		} else {
			LogHelper.logError(getContext(),
					"Reference to WifiDirectHelper is null. Should've been assigned in onAttach. System must have killed resources. Not proceeding.");
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup,
			@Nullable Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.transfer_file_selection, viewGroup, false);

		// Current state
		mCurrentStateRadioButton = view.findViewById(R.id.transfer_file_selection_current_state_radioButton);
		if (mCurrentStateRadioButton != null) {
			mCurrentStateRadioButton.setChecked(true);
		}

		// Most recent backups radio button
		mMostRecentRadioButton = view.findViewById(R.id.transfer_file_selection_most_recent_radioButton);
		if (mMostRecentRadioButton != null) {
			// Checking "most recent" shows the switch layout and turns both switches on. The
			// switch listeners can then move the choice back to current state.
			mMostRecentRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
				View layout = view.findViewById(R.id.transfer_file_selection_most_recent_layout);
				if (layout != null) {
					layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
				if (isChecked) {
					mCallsSwitch.setChecked(true);
					mMessagesSwitch.setChecked(true);
				}
			});
			// Enabled later by onAsyncTaskPostExecute. The check also covers a view that is
			// rebuilt after the search has already finished.
			if (mMostRecentBackupFiles == null) {
				mMostRecentRadioButton.setEnabled(false);
			}
		}
		mMessagesSwitch = view.findViewById(R.id.transfer_file_selection_messages_switch);
		mCallsSwitch = view.findViewById(R.id.transfer_file_selection_calls_switch);
		// This runs here as well, so a rebuilt view gets its switch states and timestamps back. It
		// is a no-op before the search result exists.
		updateMostRecentBackupSwitches(view);
		// Turning one switch off while the other is already off selects current state, so "most
		// recent" does not stay chosen with nothing to send.
		mMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isChecked) {
				toggleLayoutVisibility(false, mCallsSwitch.isChecked());
			}
		});
		mCallsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (!isChecked) {
				toggleLayoutVisibility(mMessagesSwitch.isChecked(), false);
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWifiDirectHelper != null) {
			// Connections are closed whenever the fragment is destroyed, whatever state the
			// transfer is in.
			mWifiDirectHelper.closeConnections(true);
		}
	}

	@Override
	public void onDialogCancel(String tag, DialogInterface dialog) {
		// Cancelling the send progress dialog stops the backup service through a broadcast and
		// drops the connection, instead of the default cancel handling.
		if (TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT.equals(tag)) {
			sendCancelBroadcast();
			mWifiDirectHelper.closeConnections(true);
		} else {
			super.onDialogCancel(tag, dialog);
		}
	}

	@Override
	public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
		if (TAG_TRANSFER_COMPLETE.equals(tag)) {
			// OK on the completion dialog closes the activity.
			getActivity().finish();
		} else if ("change_sms_app".equals(tag)) {
			DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(null, this);
		} else {
			super.onDialogPositiveClick(tag, dialog, which);
		}
	}

	@Override
	public void markTransferFailed(String reason, Intent resultIntent) {
		// Only the current-state path has a running backup service to stop. The flag keeps that
		// service's cancelled result from finishing the activity.
		if (CURRENT_STATE.equals(getFileSelection())) {
			mDoNotFinishOnCancel = true;
			sendCancelBroadcast();
		}
		super.markTransferFailed(reason, resultIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the request to change the default SMS app
		if (requestCode == 5000) {
			if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(getContext(), resultCode)) {
				// Posting to the main looper runs the transfer after this callback returns.
				// isAdded skips it if the fragment was detached in the meantime.
				new Handler(Looper.getMainLooper()).post(() -> {
					// Instance may not be valid
					if (isAdded()) {
						startTransfer();
					}
				});
			} else {
				// If the user declines the default SMS app, an alert is shown and no transfer
				// starts.
				new Handler(Looper.getMainLooper()).post(() -> showDialogSafely(AlertDialogFragment.newInstance(
						getString(R.string.backup_cancelled_default_sms_app_declined)), null));
			}
		}
	}

	@Override
	public void onAsyncTaskPreExecute(String tag) {
		// Disables the radio button while the search runs, so it cannot be picked before results
		// exist.
		if (TAG_FIND_BACKUP_FILES_TASK.equals(tag)) {
			if (mMostRecentRadioButton != null) {
				mMostRecentRadioButton.setEnabled(false);
			}
		} else {
			super.onAsyncTaskPreExecute(tag);
		}
	}

	@Override
	public void onAsyncTaskPostExecute(String tag, Object result) {
		if (TAG_FIND_BACKUP_FILES_TASK.equals(tag)) { // Find backup files task
			mMostRecentBackupFiles = (BackupFileListResult) result;
			// A result with only a calls file, for example, disables the messages switch, checks
			// the calls switch and then enables the radio button. If neither switch is enabled,
			// the radio button stays disabled.
			updateMostRecentBackupSwitches(getView());
			if (mCallsSwitch.isEnabled() || mMessagesSwitch.isEnabled()) {
				mMostRecentRadioButton.setEnabled(true);
			}
		} else {
			super.onAsyncTaskPostExecute(tag, result);
		}
	}

	public void onTransferButtonClicked() {
		// Making a fresh backup may first require becoming the default SMS app.
		// checkAndChangeToDefaultApp prompts for this, and the flow continues in onActivityResult
		// or through the change_sms_app dialog.
		if (CURRENT_STATE.equals(getFileSelection())
				&& DefaultSmsAppHelper.shouldPromptToTransferAsDefaultSmsApp(getContext())) {
			DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.back_up_lowercase),
					getString(R.string.backup_lowercase));
			// Will be handled via the onActivityResult() callback
		} else {
			startTransfer();
		}
	}

	private void startTransfer() {
		String fileSelection = getFileSelection();
		// The progress dialog is shown before either path, so both report into it, and its cancel
		// button leads to onDialogCancel.
		showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(getContext()).setShowCancelButton(true)
				.build(), TAG_TRANSFER_SEND_PROGRESS_DIALOG_FRAGMENT);

		if (CURRENT_STATE.equals(fileSelection)) {
			createNewBackupForTransfer();
		} else {
			// Maps the selection to files. For example, MOST_RECENT_MESSAGES passes a null calls
			// file and the newest messages file, so only one file is sent.
			transferBackupFiles(
					MOST_RECENT_CALLS.equals(fileSelection) || MOST_RECENT_MESSAGES_CALLS.equals(fileSelection)
							? mMostRecentBackupFiles.getCallsBackupFile()
							: null,
					MOST_RECENT_MESSAGES.equals(fileSelection) || MOST_RECENT_MESSAGES_CALLS.equals(fileSelection)
							? mMostRecentBackupFiles.getMessagesBackupFile()
							: null,
					PreferenceHelper.getBooleanPreference(getContext(), "enable_media_backup"));
		}
	}

	@Override
	protected void handleBackupRestoreComplete(OperationResult operationResult, BackupFile callsBackupFile,
			BackupFile smsBackupFile) {
		// A null result is treated as an unexpected failure.
		if (operationResult != null) {
			if (operationResult.isCancelled()) {
				dismissTransferProgressDialogFragment();
				// A cancel made by the user closes the activity, while a cancel raised by
				// markTransferFailed keeps it open.
				if (!mDoNotFinishOnCancel) {
					getActivity().finish();
				}
			} else {
				String exceptionMessage = operationResult.getExceptionMessage();
				if (exceptionMessage != null) {
					markTransferFailed(exceptionMessage, null);
				} else {
					// Transfer the backup files (this will be a background thread)
					transferBackupFiles(callsBackupFile, smsBackupFile, true);
				}
			}
		} else { // operationResult may be null
			markTransferFailed(getString(R.string.unexpected_error_try_again_later), null);
		}
	}

	@Override
	protected void initializeStep() {
		// Search the backup directory for existing backup files in order to find the most recent
		// files for calls and messages
		addFragmentSafely(new FindBackupFilesTask(), TAG_FIND_BACKUP_FILES_TASK);
	}

	private void createNewBackupForTransfer() {
		Context context = getContext();
		// Both new backup files go to the storage location with the most free space.
		String externalDrive = StorageHelper.findLocationWithMostSpace(context);

		BackupFile callsBackupFile = new BackupFile(externalDrive, BackupFileHelper.getNewBackupFileName(context,
				"calls", true));
		BackupFile messagesBackupFile = new BackupFile(externalDrive, BackupFileHelper.getNewBackupFileName(context,
				"sms", true));

		// If another backup or restore is already running, the transfer fails and the connection
		// is closed instead of starting a second operation.
		if (BackupRestoreRunner.isOperationInProgress()) {
			markTransferFailed(getString(R.string.backup_restore_in_progress_try_later), null);
			mWifiDirectHelper.closeConnections(true);
		} else {
			// Registering before the service starts ensures its completion broadcast reaches
			// handleBackupRestoreComplete.
			registerForBackupRestoreBroadcastUpdates();

			BackupRestoreService.startBackupForTransfer(getContext(), callsBackupFile, messagesBackupFile,
					getTransferFragmentHolder().getTransferSetId(), mWifiDirectHelper.getRemoteDeviceName());
		}
	}

	@TransferFileSelection
	private String getFileSelection() {
		// Switch states count only when a view exists and current state is unchecked. For example,
		// messages on and calls off gives MOST_RECENT_MESSAGES. Both off, or no view, falls back
		// to CURRENT_STATE.
		if (mCurrentStateRadioButton != null && mCurrentStateRadioButton.isChecked()) {
			return CURRENT_STATE;
		} else if (getView() != null) {
			if (mMessagesSwitch.isChecked() && mCallsSwitch.isChecked()) {
				return MOST_RECENT_MESSAGES_CALLS;
			} else if (mMessagesSwitch.isChecked() && !mCallsSwitch.isChecked()) {
				return MOST_RECENT_MESSAGES;
			} else if (!mMessagesSwitch.isChecked() && mCallsSwitch.isChecked()) {
				return MOST_RECENT_CALLS;
			}
		}
		return CURRENT_STATE;
	}

	private void toggleLayoutVisibility(boolean messagesChecked, boolean callsChecked) {
		// Acts only when both switches are off.
		if (!(messagesChecked || callsChecked)) {
			mCurrentStateRadioButton.setChecked(true);
		}
	}

	private void transferBackupFiles(BackupFile callsBackupFile, BackupFile smsBackupFile, boolean purgeCloudBackups) {
		List<BackupFile> backupFiles = new ArrayList<>();
		if (callsBackupFile != null) {
			backupFiles.add(callsBackupFile);
		}
		if (smsBackupFile != null) {
			backupFiles.add(smsBackupFile);
		}

		// The application context is captured because the thread may outlive the fragment.
		Context context = requireContext().getApplicationContext();
		new Thread(() -> {
			// Blocks this worker thread until the files are sent, reporting progress into the
			// dialog fragment.
			boolean success = mWifiDirectHelper.transferFiles(backupFiles, getTransferProgressDialogFragment());
			// This runs whether the transfer succeeded or not, unless the keep_backups_locally
			// preference is on.
			if (!PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
				BackupProcessor.clearUploadedCloudOnlyBackups(context);
			}

			// Only success posts a dialog from here.
			if (success) {
				postRunnableToUiThread(() -> {
					dismissTransferProgressDialogFragment();
					// An empty file list shows the could-not-find-records message instead of the
					// completion message.
					showDialogSafely(backupFiles.isEmpty() ? AlertDialogFragment.newInstance(
							getString(R.string.could_not_find_records))
							: AlertDialogFragment.newInstance(
									String.format(getString(R.string.operation_completed),
											getString(R.string.transfer)),
									getString(R.string.check_receiving_phone)),
							TAG_TRANSFER_COMPLETE);
				});
			}
		}).start();
	}

	private void updateMostRecentBackupSwitches(View innerView) {
		// Does nothing until a search result exists. Found files get their switch checked and
		// their backup date shown, and a missing file disables its switch.
		if (mMostRecentBackupFiles != null) {
			Context context = getContext();
			BackupFile messagesBackupFile = mMostRecentBackupFiles.getMessagesBackupFile();
			BackupFile callsBackupFile = mMostRecentBackupFiles.getCallsBackupFile();
			if (messagesBackupFile != null) {
				mMessagesSwitch.setChecked(true);
				TextView textView = innerView.findViewById(R.id.transfer_file_selection_messages_timestamp_textView);
				textView.setText(Common.getDateTimeFormattedForDisplay(context, messagesBackupFile.getBackupDate()));
			} else {
				LogHelper.logDebug("Disabling messages switch since we didn't find a messages file");
				mMessagesSwitch.setEnabled(false);
			}
			if (callsBackupFile != null) {
				mCallsSwitch.setChecked(true);
				TextView textView = innerView.findViewById(R.id.transfer_file_selection_calls_timestamp_textView);
				textView.setText(Common.getDateTimeFormattedForDisplay(context, callsBackupFile.getBackupDate()));
			} else {
				LogHelper.logDebug("Disabling calls switch since we didn't find a calls file");
				mCallsSwitch.setEnabled(false);
			}
		}
	}

	/**
	 * Runs as a task fragment under TAG_FIND_BACKUP_FILES_TASK, and its return value reaches
	 * onAsyncTaskPostExecute.
	 */
	public static class FindBackupFilesTask extends AsyncTaskFragment {
		@Override
		protected BackupFileListResult doInBackground(Object... objects) {
			LogHelper.logDebug("Starting search for backup files...");
			BackupFileListResult fileListResult = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(
					getContext(), false);
			BackupFile mostRecentCallsFile = null, mostRecentMessagesFile = null;
			// Keeps the newest file of each type by backup date. For example, calls files dated
			// 100 and 200 leave the 200 one. Because of the else-if, a file that has both calls
			// and messages counts only as a calls file.
			if (fileListResult.HasFiles) {
				for (BackupFile backupFile : fileListResult.Files) {
					if (backupFile.hasCalls()) {
						if (mostRecentCallsFile == null
								|| mostRecentCallsFile.getBackupDate() < backupFile.getBackupDate()) {
							mostRecentCallsFile = backupFile;
						}
					} else if (backupFile.hasMessages()) {
						if (mostRecentMessagesFile == null
								|| mostRecentMessagesFile.getBackupDate() < backupFile.getBackupDate()) {
							mostRecentMessagesFile = backupFile;
						}
					}
				}
				// A stored size of 0 is re-read from storage. If the size is still 0 or less, the
				// file is dropped so an empty backup is not offered.
				if (mostRecentCallsFile != null && mostRecentCallsFile.getSizeBytes() == 0) {
					mostRecentCallsFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(getContext(),
							mostRecentCallsFile.getFullPath()));
					if (mostRecentCallsFile.getSizeBytes() <= 0) {
						LogHelper.logWarn("Not setting calls backup file as the size is 0");
						mostRecentCallsFile = null;
					}
				}

				// Applies the same size re-read and drop rule to the messages file.
				if (mostRecentMessagesFile != null && mostRecentMessagesFile.getSizeBytes() == 0) {
					mostRecentMessagesFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(getContext(),
							mostRecentMessagesFile.getFullPath()));
					if (mostRecentMessagesFile.getSizeBytes() <= 0) {
						LogHelper.logWarn("Not setting messages backup file as the size is 0");
						mostRecentMessagesFile = null;
					}
				}
			}

			// Cleanse this list for only calls and messages
			BackupFileListResult backupFileListResult = new BackupFileListResult();
			List<BackupFile> backupFiles = new ArrayList<>();
			if (mostRecentCallsFile != null) {
				backupFiles.add(mostRecentCallsFile);
			}
			if (mostRecentMessagesFile != null) {
				backupFiles.add(mostRecentMessagesFile);
			}
			backupFileListResult.Files = backupFiles;
			// HasFiles is true when at least one of the two newest files survived the size checks,
			// and the list holds at most two files.
			backupFileListResult.HasFiles = !backupFiles.isEmpty();
			backupFileListResult.setBackupFilesFromList();
			return backupFileListResult;
		}
	}
}
