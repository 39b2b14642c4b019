/*
 * Collects the outcome of one file operation and turns it into the rows of a result dialog. The
 * constructor picks RestoreResult for restores and plain BackupRestoreOperationResult otherwise
 * for the calls and messages categories. Callers then fill in counts, flags, the exception text
 * and an optional cloud upload result through the setters. generateOperationResultDialogView
 * branches on mFileOperation to choose which rows to show. getErrors, hasErrors, hasFailed and the
 * total counts combine the two category results, this object's own base-class counts and the
 * upload result.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Locale;

public class OperationResult extends BaseOperationResult {
	private static final long serialVersionUID = 4899387310213277356L;
	/**
	 * Per-category results; the Restore branch of the dialog casts these to RestoreResult, so the
	 * constructor's choice of type must match the operation.
	 */
	private final BackupRestoreOperationResult mCallsResult;
	private final BackupRestoreOperationResult mMessagesResult;
	private boolean mCancelled;
	private int mFilesDeleted;
	private boolean mRestoreNeedsDefaultSmsApp;
	private boolean mShowBackupFolderSettingsButton;
	private boolean mShowSendLogButton;
	private boolean mHasDateFilter;
	private int mLastDaysFilter;
	private boolean mSkippedUnchangedBackup;
	private int mBackupType;
	private int mFilesPending;
	private UploadBackupTaskResult mUploadBackupTaskResult;
	private int mFileOperation;
	private int mSmsDuplicatesDeleted;
	private int mMmsDuplicatesDeleted;
	private String mExceptionMessage;
	/**
	 * Creation time in epoch milliseconds, set once in the constructor.
	 */
	private final long mDate;

	public OperationResult(final int fileOperation) {
		// The send-log button starts shown and the folder-settings button starts hidden; callers
		// override these through the setters.
		mShowSendLogButton = true;
		mShowBackupFolderSettingsButton = false;
		mRestoreNeedsDefaultSmsApp = false;

		// Restore operations keep detailed per-category results
		if (fileOperation == FileOperation.Restore) {
			mCallsResult = new RestoreResult("calls");
			mMessagesResult = new RestoreResult("sms");
		} else {
			mCallsResult = new BackupRestoreOperationResult("calls");
			mMessagesResult = new BackupRestoreOperationResult("sms");
		}

		mCancelled = false;
		mFilesDeleted = 0;
		mFileOperation = fileOperation;
		mDate = System.currentTimeMillis();
	}

	public View generateOperationResultDialogView(final Context context) {
		return generateOperationResultDialogView(context, null);
	}

	/**
	 * Inflates a new layout on every call, so the result is a fresh view each time. Rows already
	 * exist in the layout and are revealed by number; headerText is used only for restores.
	 */
	public View generateOperationResultDialogView(final Context context, @Nullable String headerText) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.operation_result_dialog, null);

		int rowNumber;
		boolean localCallLogsEnabled;
		boolean localMessagesEnabled;

		if ((mFileOperation == FileOperation.Backup) ||
				(mFileOperation == FileOperation.Transfer) ||
				(mFileOperation == FileOperation.DeleteRecords)) {
			// rowNumber counts the rows shown so far, so each shown row takes the next free slot:
			// with calls disabled and messages enabled, messages takes row 1.
			rowNumber = 0;

			localCallLogsEnabled = mCallsResult.isEnabled();
			localMessagesEnabled = mMessagesResult.isEnabled();

			if (localCallLogsEnabled) {
				++rowNumber;

				final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
				final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
				operationResultCategoryText.setText(R.string.calls);

				final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
				operationResultCategoryValue.setText(mCallsResult.getResultForDisplay(context));

			}

			if (localMessagesEnabled) {
				++rowNumber;

				final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
				final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
				operationResultCategoryText.setText(R.string.messages);

				final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
				operationResultCategoryValue.setText(mMessagesResult.getResultForDisplay(context));
			}

			// The files-deleted row appears only for backups, and only when the count is positive.
			if (mFileOperation == FileOperation.Backup) {
				if (mFilesDeleted > 0) {
					++rowNumber;

					final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
					final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
					operationResultCategoryText.setText(R.string.files_deleted);

					final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
					operationResultCategoryValue.setText(String.format(Locale.getDefault(), "%d", getFilesDeleted()));
				}

				// Cloud rows need an attached upload result, and each destination also needs its
				// own boolean preference; with only email and Drive on, they take the two slots
				// after the local rows.
				if (mUploadBackupTaskResult != null) {
					if (PreferenceHelper.getBooleanPreference(context, "send_backup_email")) {
						++rowNumber;
						final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
						final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
						operationResultCategoryText.setText(R.string.email);

						final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
						operationResultCategoryValue.setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "Email"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")) {
						++rowNumber;
						final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
						final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
						operationResultCategoryText.setText(R.string.dropbox);

						final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
						operationResultCategoryValue.setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "Dropbox"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive")) {
						++rowNumber;
						final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
						final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
						operationResultCategoryText.setText(R.string.google_drive);

						final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
						operationResultCategoryValue.setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "GoogleDrive"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")) {
						++rowNumber;
						final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
						final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
						operationResultCategoryText.setText(R.string.one_drive);

						final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
						operationResultCategoryValue.setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "OneDrive"));
					}

					if (PreferenceHelper.getBooleanPreference(context, "send_backup_web_dav")) {
						++rowNumber;
						final View operationResultRow = getOperationResultRow(context, layout, rowNumber);
						final TextView operationResultCategoryText = operationResultRow.findViewById(R.id.operation_result_row_category_text);
						operationResultCategoryText.setText(R.string.web_dav);

						final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
						operationResultCategoryValue.setText(mUploadBackupTaskResult.getCloudBackupResultForDisplay(context, "WebDAV"));
					}
				}
			}

			if (mFileOperation == FileOperation.Transfer) {
				final TextView messageTextView = layout.findViewById(R.id.operation_result_message_textView);
				messageTextView.setText(R.string.check_receiving_phone);
				messageTextView.setVisibility(View.VISIBLE);
			}
		} else if (mFileOperation == FileOperation.Restore) {
			final TableLayout operationResultTable = layout.findViewById(R.id.operation_result_tableLayout);
			final TextView operationResultHeaderView = operationResultTable.findViewById(R.id.operation_result_header_textView);
			// Clearing the table also removes the header, which was looked up beforehand so it can
			// be put back at index 0; without headerText the restore table has no header.
			operationResultTable.removeAllViews();

			if (headerText != null) {
				operationResultHeaderView.setText(headerText);
				operationResultHeaderView.setVisibility(View.VISIBLE);
				operationResultTable.addView(operationResultHeaderView, 0);
			}

			localCallLogsEnabled = mCallsResult.isEnabled();
			localMessagesEnabled = mMessagesResult.isEnabled();

			// These casts hold only when the object was constructed with FileOperation.Restore.
			if (localCallLogsEnabled) {
				((RestoreResult) mCallsResult).addResultToTable(context, operationResultTable, context.getString(R.string.call_logs));
			}

			if (localMessagesEnabled) {
				((RestoreResult) mMessagesResult).addResultToTable(context, operationResultTable, context.getString(R.string.messages));
			}
		} else if (mFileOperation == FileOperation.DeleteDuplicates) {
			// Duplicate deletion always fills rows 1 and 2 with the SMS and MMS counts, even when
			// they are zero.
			final View operationResultRow1 = getOperationResultRow(context, layout, 1);
			final TextView operationResultCategoryText1 = operationResultRow1.findViewById(R.id.operation_result_row_category_text);
			operationResultCategoryText1.setText(R.string.sms_messages);

			final TextView operationResultCategoryValue1 = operationResultRow1.findViewById(R.id.operation_result_row_category_value);
			operationResultCategoryValue1.setText(String.format(Locale.getDefault(), "%d", mSmsDuplicatesDeleted));

			final View operationResultRow2 = getOperationResultRow(context, layout, 2);
			final TextView operationResultCategoryText2 = operationResultRow2.findViewById(R.id.operation_result_row_category_text);
			operationResultCategoryText2.setText(R.string.mms_messages);

			final TextView operationResultCategoryValue2 = operationResultRow2.findViewById(R.id.operation_result_row_category_value);
			operationResultCategoryValue2.setText(String.format(Locale.getDefault(), "%d", mMmsDuplicatesDeleted));
		} else {
			// Any other operation shows this object's own base-class successful count, and adds an
			// invalid row only when some items were invalid.
			final View operationResultRow1 = getOperationResultRow(context, layout, 1);
			final TextView operationResultCategoryText1 = operationResultRow1.findViewById(R.id.operation_result_row_category_text);
			operationResultCategoryText1.setText(R.string.successful);

			final TextView operationResultCategoryValue1 = operationResultRow1.findViewById(R.id.operation_result_row_category_value);
			operationResultCategoryValue1.setText(String.format(Locale.getDefault(), "%d", getSuccessfulCount()));

			if (getInvalidCount() > 0) {
				final View operationResultRow2 = getOperationResultRow(context, layout, 2);
				final TextView operationResultCategoryText2 = operationResultRow2.findViewById(R.id.operation_result_row_category_text);
				operationResultCategoryText2.setText(R.string.invalid);

				final TextView operationResultCategoryValue2 = operationResultRow2.findViewById(R.id.operation_result_row_category_value);
				operationResultCategoryValue2.setText(String.format(Locale.getDefault(), "%d", getInvalidCount()));
			}
		}

		return layout;
	}

	@NonNull
	private View getOperationResultRow(final Context context, final View layout, final int rowNumber) {
		// The row id is looked up by name at runtime, so the layout must define
		// operation_result_row_N for every N the dialog can reach. Otherwise findViewById returns
		// null and the next line throws.
		final View operationResultRow = layout.findViewById(context.getResources().getIdentifier("operation_result_row_" + rowNumber, "id", context.getPackageName()));
		operationResultRow.setVisibility(View.VISIBLE);

		final TextView operationResultCategoryValue = operationResultRow.findViewById(R.id.operation_result_row_category_value);
		// Makes links in the value text respond to taps.
		operationResultCategoryValue.setLinksClickable(true);
		operationResultCategoryValue.setMovementMethod(LinkMovementMethod.getInstance());
		return operationResultRow;
	}

	public int getBackupType() {
		return mBackupType;
	}

	public BackupRestoreOperationResult getCallsResult() {
		return mCallsResult;
	}

	public long getDate() {
		return mDate;
	}

	/**
	 * Builds a newline-separated list of error texts and returns an empty string when there are
	 * none. A category counts only if it is enabled and failed. The messages error is skipped when
	 * it equals the calls error, so a shared failure is listed once. Cloud errors come last.
	 */
	public String getErrors() {
		final StringBuilder errors = new StringBuilder();

		String callLogsErrorMessage = null;
		String messagesErrorMessage = null;

		if ((mCallsResult.isEnabled()) && (mCallsResult.isFailed())) {
			callLogsErrorMessage = mCallsResult.getMessage();
		}

		if ((mMessagesResult.isEnabled()) && (mMessagesResult.isFailed())) {
			messagesErrorMessage = mMessagesResult.getMessage();
		}

		if (!TextUtils.isEmpty(callLogsErrorMessage)) {
			errors.append(callLogsErrorMessage);
			errors.append(System.lineSeparator());
		}

		if ((!TextUtils.isEmpty(messagesErrorMessage)) &&
				(!messagesErrorMessage.equals(callLogsErrorMessage))) {
			errors.append(messagesErrorMessage);
			errors.append(System.lineSeparator());
		}

		if (mUploadBackupTaskResult != null) {
			final String cloudErrors = mUploadBackupTaskResult.getErrors();
			if (!TextUtils.isEmpty(cloudErrors)) {
				errors.append(cloudErrors);
				errors.append(System.lineSeparator());
			}
		}

		return errors.toString();
	}

	public String getExceptionMessage() {
		return mExceptionMessage;
	}

	public int getFileOperation() {
		return mFileOperation;
	}

	public int getFilesDeleted() {
		return mFilesDeleted;
	}

	public int getFilesPending() {
		return mFilesPending;
	}

	public BackupRestoreOperationResult getMessagesResult() {
		return mMessagesResult;
	}

	/**
	 * Maps the mode keys used in the constructor to the two category results; any other key gives
	 * null.
	 */
	public BackupRestoreOperationResult getResultForBackupMode(final String backupMode) {
		if ("calls".equals(backupMode)) {
			return mCallsResult;
		}

		if ("sms".equals(backupMode)) {
			return mMessagesResult;
		}

		return null;
	}

	@Override
	public int getTotalCount() {
		// Adds both categories' totals to this object's own base-class successful and invalid
		// counts. With calls 10, messages 20, own successful 3 and own invalid 1, the result is
		// 34.
		return mCallsResult.getTotalCount() + mMessagesResult.getTotalCount() + getSuccessfulCount() + getInvalidCount();
	}

	public int getTotalFailedCount() {
		return mCallsResult.getInvalidCount() + mMessagesResult.getInvalidCount() + getInvalidCount();
	}

	public int getTotalSuccessfulCount() {
		return mCallsResult.getSuccessfulCount() + mMessagesResult.getSuccessfulCount() + getSuccessfulCount();
	}

	public UploadBackupTaskResult getUploadBackupTaskResult() {
		return mUploadBackupTaskResult;
	}

	/**
	 * Cancellation suppresses errors here, unlike hasFailed. Cloud problems are tested with
	 * hasErrors, while hasFailed uses wereAllCloudBackupsSuccessful.
	 */
	public boolean hasErrors() {
		return ((!wasLocalSuccessful() || hasCloudErrors()) && !mCancelled);
	}

	public boolean hasFailed() {
		return ((!wasLocalSuccessful()) || (mUploadBackupTaskResult != null && !mUploadBackupTaskResult.wereAllCloudBackupsSuccessful()));
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public boolean hasDateFilter() {
		return mHasDateFilter;
	}

	public boolean skippedUnchangedBackup() {
		return mSkippedUnchangedBackup;
	}

	public void setSkippedUnchangedBackup(final boolean skippedUnchangedBackup) {
		mSkippedUnchangedBackup = skippedUnchangedBackup;
	}

	public boolean restoreNeedsDefaultSmsApp() {
		return mRestoreNeedsDefaultSmsApp;
	}

	public void setBackupType(final int backupType) {
		mBackupType = backupType;
	}

	public void setCancelled(final boolean cancelled) {
		mCancelled = cancelled;
	}

	public int getSmsDuplicatesDeleted() {
		return mSmsDuplicatesDeleted;
	}

	public int getMmsDuplicatesDeleted() {
		return mMmsDuplicatesDeleted;
	}

	/**
	 * Also enables the messages result and sets its successful count to the sum, so 3 SMS and 2
	 * MMS give 5 and the totals include them.
	 */
	public void setDuplicatesDeleted(final int smsDuplicatesDeleted, final int mmsDuplicatesDeleted) {
		mSmsDuplicatesDeleted = smsDuplicatesDeleted;
		mMmsDuplicatesDeleted = mmsDuplicatesDeleted;

		mMessagesResult.setEnabled(true);
		mMessagesResult.setSuccessfulCount(smsDuplicatesDeleted + mmsDuplicatesDeleted);
	}

	public void setExceptionMessage(final Exception exception) {
		// Keeps only the message text; a null exception clears it.
		mExceptionMessage = (exception == null) ? null : exception.getMessage();
	}

	public void setFileOperation(final int fileOperation) {
		mFileOperation = fileOperation;
	}

	public void setFilesDeleted(final int filesDeleted) {
		mFilesDeleted = filesDeleted;
	}

	public void setFilesPending(final int filesPending) {
		mFilesPending = filesPending;
	}

	public void setHasDateFilter(final boolean hasDateFilter) {
		mHasDateFilter = hasDateFilter;
	}

	public int getLastDaysFilter() {
		return mLastDaysFilter;
	}

	public void setLastDaysFilter(final int lastDaysFilter) {
		mLastDaysFilter = lastDaysFilter;
	}

	public void setRestoreNeedsDefaultSmsApp(final boolean restoreNeedsDefaultSmsApp) {
		mRestoreNeedsDefaultSmsApp = restoreNeedsDefaultSmsApp;
	}

	public void setShowBackupFolderSettingsButton(final boolean showBackupFolderSettingsButton) {
		mShowBackupFolderSettingsButton = showBackupFolderSettingsButton;
	}

	public void setShowSendLogButton(final boolean showSendLogButton) {
		mShowSendLogButton = showSendLogButton;
	}

	public void setUploadBackupTaskResult(final UploadBackupTaskResult result) {
		mUploadBackupTaskResult = result;
	}

	public boolean showBackupFolderSettingsButton() {
		return mShowBackupFolderSettingsButton;
	}

	public boolean showSendLogButton() {
		return mShowSendLogButton;
	}

	/**
	 * Local success requires that this object's own base result and both category results are not
	 * failed.
	 */
	public boolean wasLocalSuccessful() {
		return ((!isFailed()) && (!mCallsResult.isFailed()) && (!mMessagesResult.isFailed()));
	}

	private boolean hasCloudErrors() {
		return (mUploadBackupTaskResult != null && mUploadBackupTaskResult.hasErrors());
	}
}
