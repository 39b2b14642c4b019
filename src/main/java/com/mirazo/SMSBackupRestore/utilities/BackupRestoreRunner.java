/*
 * Runs call-log and message backups and restores for a calling service, and reports their progress
 * and results. A caller calls initialize once, then prepareOperation, which registers a local
 * broadcast receiver for client registration and cancel commands. After that it runs either
 * performBackup followed by processBackupResult, or performRestore. The backup and restore
 * processors report progress through the IProgressUpdater methods, which keep the latest values in
 * fields and rebroadcast them, so a client that becomes visible mid-operation can get a
 * current_status snapshot. Results are broadcast and saved to preferences, and they become a
 * notification when no visible client is registered.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ArchiveBackupActivity;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BaseOperationResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.CallsRestoreProcessor;
import com.mirazo.SMSBackupRestore.utilities.restore.MessagesRestoreProcessor;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * All operation state lives in one shared instance. Each new operation overwrites the action, the
 * progress fields and the client count, so only one operation is tracked at a time.
 */
public class BackupRestoreRunner implements IProgressUpdater {
	public static BackupRestoreRunner Instance() {
		return sInstance;
	}

	/**
	 * Created eagerly when the class loads, so Instance() never returns null. The instance is
	 * still unusable until initialize has supplied a context.
	 */
	private static final BackupRestoreRunner sInstance = new BackupRestoreRunner();

	/**
	 * Set only by initialize. Every preference read, string lookup and broadcast goes through this
	 * context or the manager below.
	 */
	private Context mApplicationContext;
	/**
	 * Built once, on the first prepareOperation call, and reused for later registrations.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * The service action of the running operation. It selects the display label, the
	 * file-operation code and the cancel route, and it gates cloud-only cleanup in
	 * processBackupResult.
	 */
	private String mCurrentAction;
	/**
	 * True while the ongoing-progress notification is shown. updateNotificationWithResult shows a
	 * result notification only when this is set, and then clears it.
	 */
	private boolean mOngoingNotificationVisible;
	/**
	 * Net count of visible clients: +1 for each register_client with client_visible true, -1 for
	 * each with false. It is reset to 0 by prepareOperation. A result notification is shown only
	 * while it is 0 or less.
	 */
	private int mClientProgressUpdaterCount = 0;
	/**
	 * Static, so it can be read without the instance. prepareOperation sets it and broadcastResult
	 * clears it.
	 */
	private static boolean sOperationInProgress = false;
	private int mCurrentProgressValue;
	private CharSequence mCurrentProgressMessage = "";
	/**
	 * -1 marks indeterminate progress (see setIndeterminateProgress). Otherwise it holds the
	 * maximum passed to resetProgress or setMaxProgressValue.
	 */
	private int mCurrentProgressMaxValue = 0;

	/**
	 * Must run before anything that broadcasts, registers the receiver or reads preferences,
	 * because those paths use the stored context and manager without null checks.
	 */
	public void initialize(Context context) {
		mApplicationContext = context;
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Builds the tap target for a result notification. It returns null when targetClassName is
	 * null or empty, and showResultNotification then shows nothing. CLEAR_TOP with SINGLE_TOP
	 * reuses an existing instance of the target rather than stacking a new one. The extra carries
	 * getFileOperation(action), so a null action yields 4.
	 */
	public static Intent createPendingIntent(Context context, String targetClassName, String action) {
		if (!TextUtils.isEmpty(targetClassName)) {
			Intent msgIntent = new Intent();
			msgIntent.setComponent(new ComponentName(context, targetClassName));
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			msgIntent.putExtra("NotificationIntentFileOperation", getFileOperation(action));
			return msgIntent;
		}
		return null;
	}

	@NonNull
	public static String getOperationForDisplay(Context context, String action) {
		switch (action) {
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_messages_conversation":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_calls_conversation":
				return context.getString(R.string.restore_conversation);
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore":
				return context.getString(R.string.restore);
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer":
				return context.getString(R.string.transfer);
			default:
				return context.getString(R.string.backup);
		}
	}

	/**
	 * Opens ArchiveBackupActivity with old_archive_backup_found set, and titles the notification
	 * as a failed backup. The constant 5 passed here is the same value that processBackupResult
	 * and performRestore pass to NotificationHelper.cancel at the end of each operation.
	 */
	public static void showArchiveModeErrorNotification(Context context) {
		final Intent intent = new Intent(context, ArchiveBackupActivity.class);
		intent.putExtra("old_archive_backup_found", true);
		NotificationHelper.showNotification(context, intent,
				context.getString(R.string.operation_failed,
						context.getString(R.string.backup)),
				context.getString(R.string.delete_old_archive_or_overwrite),
				5, true);
	}

	/**
	 * Static, so callers can test for a running operation without touching the instance. The flag
	 * stays true from prepareOperation until broadcastResult runs.
	 */
	public static boolean isOperationInProgress() {
		return sOperationInProgress;
	}

	public static void setOperationInProgress(boolean inProgress) {
		sOperationInProgress = inProgress;
	}

	/**
	 * The receiver is registered here, so clients can register and cancel only after this call.
	 * The visible clients are counted afresh: a client that hides after the last operation ended
	 * is no longer heard, and would otherwise keep suppressing the result notifications.
	 */
	public void prepareOperation(String action, IBackupRunnerCaller backupRestoreService) {
		// The action is stored before the receiver is registered, because a cancel broadcast
		// routes on it.
		mCurrentAction = action;
		sOperationInProgress = true;
		mClientProgressUpdaterCount = 0;
		registerBroadcastReceiver(backupRestoreService);
	}

	/**
	 * Returns the modes that produced records, in insertion order with calls before sms; cloud
	 * cleanup uses this set. For example, if calls total 0 and messages total 12, the result is
	 * {"sms"}. A null part result counts as no records, so both null gives an empty set.
	 */
	static Set<String> getModesBackedUp(OperationResult backupResult) {
		Set<String> modesBackedUp = new LinkedHashSet<>();
		if (backupResult.getCallsResult() != null && backupResult.getCallsResult().getTotalCount() > 0) {
			modesBackedUp.add("calls");
		}
		if (backupResult.getMessagesResult() != null && backupResult.getMessagesResult().getTotalCount() > 0) {
			modesBackedUp.add("sms");
		}
		return modesBackedUp;
	}

	@VisibleForTesting
	static void preInitializeOneDrive(final Context context, boolean localTransferBackup) {
		// Initialize OneDrive ahead of the backup when uploads to it are enabled
		if (!localTransferBackup && Common.isCloudUploadEnabled(context)
				&& PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")) {
			final OneDriveHelper helper = OneDriveHelper.getInstance();
			if (!helper.isInitialized()) {
				helper.initialize(context);
			}
		}
	}

	/**
	 * Runs the calls part and then the messages part into one OperationResult. When wanted, it
	 * then cleans old cloud files, moves or queues archive files, records preferences and runs
	 * local cleanup. If the local part did not succeed, the default folder was not forced and
	 * keep_backups_locally is off, the method calls itself once more with forceUseDefaultFolder
	 * true. Because of that true, the nested call cannot recurse again. Part failures are recorded
	 * in the result rather than thrown.
	 */
	public OperationResult performBackup(BackupFile callsBackupFile, BackupFile messagesBackupFile,
	                                     int backupType, boolean localTransferBackup,
	                                     String transferSetId, String remoteDeviceName,
	                                     boolean forceUseDefaultFolder, boolean sendAnalytics,
	                                     String action, IBackupRunnerCaller backupRestoreService, boolean alarmTriggered) {

		// Set again here because a retry, or a caller that skipped prepareOperation, still needs
		// the right action for progress labels and cancellation.
		mCurrentAction = action;

		// Transfer backups send no started broadcast and show no ongoing notification.
		// mOngoingNotificationVisible therefore stays false for them, unless a client registers,
		// and then updateNotificationWithResult shows no result notification.
		if (!localTransferBackup) {
			mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started"));
		}

		if (!localTransferBackup) {
			backupRestoreService.showNotification(action);
			mOngoingNotificationVisible = true;
		}

		// The result's own date becomes the backup date in the options, and later
		// last_backup_date, so both describe the same moment.
		final OperationResult backupResult = new OperationResult(FileOperation.Backup);
		backupResult.setBackupType(backupType);

		// Generate random Backup Set ID
		String backupSetId = UUID.randomUUID().toString();

		// Use current time for resolving the date filter
		final BackupDateFilterHelper.DateFilter dateFilter =
				BackupDateFilterHelper.resolveDateFilter(mApplicationContext, System.currentTimeMillis());

		// Transfer backups always include media and RCS and never restrict to selected
		// conversations, whatever the preferences say.
		boolean enableMediaBackup = localTransferBackup ||
				PreferenceHelper.getBooleanPreference(mApplicationContext, "enable_media_backup");
		boolean chooseConversations =
				!localTransferBackup && PreferenceHelper.getBooleanPreference(mApplicationContext,
						"backup_selected_conversations_only");
		boolean enableRcsBackup = localTransferBackup ||
				PreferenceHelper.getBooleanPreference(mApplicationContext, "enable_rcs_backup");
		// The builder is shared by both parts. The calls part sets its file and mode, and the
		// messages part then overrides the mode and adds its file, so every common setting only
		// has to be set here once.
		BackupOptions.BackupOptionsBuilder backupOptionsBuilder = new BackupOptions.BackupOptionsBuilder()
				.setBackupType(backupType)
				.setBackupDate(backupResult.getDate())
				.setBackupSetId(backupSetId)
				.setUploadToCloud(!localTransferBackup)
				.setBackUpMedia(enableMediaBackup)
				.setBackUpSelectedConversationsOnly(chooseConversations)
				.setUseWakeLock(false)
				.setRemoteDeviceName(remoteDeviceName)
				.setTrackAnalytics(sendAnalytics)
				.setBackUpMedia(enableMediaBackup)
				.setUseDateFilter(dateFilter.enabled)
				.setBackUpRcs(enableRcsBackup)
				.setStartDate(dateFilter.startDate)
				.setEndDate(dateFilter.endDate)
				.setScheduled(alarmTriggered);

		// The date-filter state is copied into the result so that reports can show it even when no
		// records fall inside the window.
		backupResult.setHasDateFilter(dateFilter.enabled);
		backupResult.setLastDaysFilter(dateFilter.lastDays);

		BackupOptions backupOptions = null;
		String folderToUse = null;

		try {
			// An empty upload result exists from the start, so the cleanup code below and
			// processBackupResult can read per-provider outcomes after the processor fills them
			// in.
			backupResult.setUploadBackupTaskResult(new UploadBackupTaskResult());
			preInitializeOneDrive(mApplicationContext, localTransferBackup);

			if (localTransferBackup) {
				backupOptionsBuilder.setTransferSetId(transferSetId);
			}

			// Archive backups may be created in a new folder, unless the default folder is forced
			if (backupType == 2) {
				// For backup type 2, which analytics labels "Archive", the helper may pick a
				// different folder for new files. With forceUseDefaultFolder the folder stays null
				// here and is replaced by the default folder just below.
				if (!forceUseDefaultFolder) {
					folderToUse = BackupFileHelper.Instance().getFolderForCreatingBackup(mApplicationContext);
				}
				backupOptionsBuilder.setFolderForNewFiles(folderToUse);
				LogHelper.logDebug("Archive mode using folder " + folderToUse + " for next backup");
			}

			// A forced retry writes to the default folder, and both permission checks below test
			// that folder.
			if (forceUseDefaultFolder) {
				folderToUse = BackupFileHelper.Instance().getDefaultBackupFolder(mApplicationContext);
			}

			// Whether an existing archive file has to be moved to the new archive folder
			boolean moveCallsBackup = false;
			boolean moveMessagesBackup = false;

			// Skipped entirely when there is no calls file, and then moveCallsBackup stays false.
			if (callsBackupFile != null) {
				try {
					callsBackupFile.setBackupSetId(backupSetId);
					backupOptions = backupOptionsBuilder
							.setCallsBackupFile(callsBackupFile)
							.setBackupMode("calls")
							.create();

					// Without an archive or forced folder, permissions are checked on the file's
					// own folder. This value is later stored as last_used_backup_folder.
					if (folderToUse == null) {
						folderToUse = callsBackupFile.getFolder();
					}

					// On a missing permission the calls part is marked enabled, failure type 4 is
					// recorded, and throwExceptionForPermissionFailure always throws. Whether the
					// catch below intercepts that exception depends on its type; otherwise it ends
					// the whole try block.
					if (!PermissionManager.checkPermissionsForLocalStorage(mApplicationContext, folderToUse)
							|| !PermissionManager.checkPermissionsForBackup(mApplicationContext, localTransferBackup, "calls")) {
						BackupRestoreOperationResult operationResult = backupResult.getCallsResult();
						if (operationResult != null) {
							operationResult.setEnabled(true);
						}
						LogHelper.logError(mApplicationContext, "App does not have all permissions for Backup.");
						backupResult.setFailureType(4);
						throwExceptionForPermissionFailure(operationResult);
					}

					BackupProcessor.createBackup(mApplicationContext,
							backupOptions, this, backupResult);

					// Set when an archive run added no new call records while a new folder was
					// chosen, so that the existing calls file can be moved there later. For
					// example, folderToUse "B", file folder "A" and 0 new calls gives true.
					moveCallsBackup = !backupResult.isCancelled() && backupType == 2
							&& backupResult.getCallsResult().getTotalCount() == 0 && !folderToUse.equals(callsBackupFile.getFolder());
				} catch (CustomException ce) {
					// The calls part is marked failed and a settings button is attached, but the
					// messages part still runs when backup_text_messages is on. Otherwise the
					// exception goes to the outer handlers.
					BaseOperationResult operationResult = backupResult.getCallsResult();
					operationResult.setFailed(true);
					operationResult.setMessage(ce.getLocalizedMessage());
					setSettingsIntentInResult(backupResult);

					// Continue with the messages backup only if text messages are to be backed up
					if (!PreferenceHelper.getBooleanPreference(mApplicationContext, "backup_text_messages")) {
						throw ce;
					}
				}
			}

			// A cancel during the calls part also skips the messages part.
			if (!backupResult.isCancelled() && messagesBackupFile != null) {
				messagesBackupFile.setBackupSetId(backupSetId);
				backupOptions = backupOptionsBuilder
						.setMessagesBackupFile(messagesBackupFile)
						.setBackupMode("sms")
						.create();

				if (folderToUse == null) {
					folderToUse = messagesBackupFile.getFolder();
				}

				// Unlike the calls part, a permission failure here does not throw. It marks the
				// messages part failed and records failure type 4, so cleanup and archive handling
				// below still run.
				if (PermissionManager.checkPermissionsForLocalStorage(mApplicationContext, folderToUse)
						&& PermissionManager.checkPermissionsForBackup(mApplicationContext, localTransferBackup, "sms")) {
					try {
						BackupProcessor.createBackup(mApplicationContext,
								backupOptions, this, backupResult);
					} catch (Exception e) {
						BackupRestoreOperationResult operationResult = backupResult.getMessagesResult();
						if (operationResult != null) {
							operationResult.setEnabled(true);
							operationResult.setFailed(true);
							operationResult.setMessage(e.getLocalizedMessage());
						}
						// Rethrown after the messages part is marked failed, so the outer handlers
						// also record the exception on the whole result.
						throw e;
					}
				} else {
					BackupRestoreOperationResult operationResult = backupResult.getMessagesResult();
					if (operationResult != null) {
						operationResult.setEnabled(true);
						operationResult.setFailed(true);
						setSettingsIntentInResult(operationResult);
						operationResult.setMessage(mApplicationContext.getString(R.string.permission_required_operation, mApplicationContext.getString(R.string.app_name)));
					}

					LogHelper.logError(mApplicationContext, "App does not have all permissions for Backup.");
					backupResult.setFailureType(4);
					setSettingsIntentInResult(backupResult);
				}

				// Same rule as for calls: archive type, zero new messages, and a chosen folder
				// that differs from the messages file's folder.
				moveMessagesBackup = backupType == 2 && backupResult.getMessagesResult().getTotalCount() == 0
						&& !folderToUse.equals(messagesBackupFile.getFolder());

			}

			// Runs whether or not the parts succeeded. The current files are passed so that their
			// own paths, if listed as orphaned, are kept.
			deleteOrphanedFiles(callsBackupFile, messagesBackupFile);

			// Cloud cleanup and analytics only follow a backup that wrote at least one record and
			// was not cancelled.
			if (!backupResult.isCancelled() && backupResult.getTotalCount() > 0) {
				try {
					sendBackupAnalyticsData(backupResult, enableMediaBackup, chooseConversations);
				} catch (RuntimeException ex) {
					LogHelper.logError(mApplicationContext, "couldn't send analytics", ex);
				}

				// Old cloud files are pruned only for types 1 and 3 (analytics labels 3
				// "Incremental" and everything else "Full"). Archive backups keep every cloud
				// file.
				if (backupType == 1 || backupType == 3) {
					UploadBackupTaskResult uploadBackupTaskResult = backupResult.getUploadBackupTaskResult();
					if (uploadBackupTaskResult != null) {
						int countDeletedCloud = 0;
						Set<String> modesBackedUp = getModesBackedUp(backupResult);
						CloudUploader cloudUploader = CloudUploader.getInstance();

						// Each provider is cleaned only if sending to it is on and this run's
						// upload to it succeeded, so a failed upload never removes the older
						// copies. The deleted counts of all providers add into one total.
						if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")) {
							if (uploadBackupTaskResult.wasCloudBackupSuccessful("GoogleDrive")) {
								setIndeterminateProgress(mApplicationContext.getString(R.string.deleting_old_files));
								// Only Google Drive reads a preference for permanent deletion; the
								// other providers always pass true.
								boolean deletePermanent = PreferenceHelper.getBooleanPreference(mApplicationContext, "drive_delete_old_files_permanently");
								countDeletedCloud += cloudUploader.cleanupCloud(GoogleDriveHelper.getInstance(), mApplicationContext,
										backupType,
										"drive_cleanup_mode",
										"drive_delete_old_files",
										"drive_cleanup_count",
										deletePermanent,
										"drive_history",
										modesBackedUp);
							}
						}
						if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")) {
							if (uploadBackupTaskResult.wasCloudBackupSuccessful("Dropbox")) {
								setIndeterminateProgress(mApplicationContext.getString(R.string.deleting_old_files));
								final boolean deletePermanent = true;
								countDeletedCloud += cloudUploader.cleanupCloud(DropboxHelper.getInstance(), mApplicationContext,
										backupType,
										"dropbox_cleanup_mode",
										"dropbox_delete_old_files",
										"dropbox_cleanup_count",
										deletePermanent,
										"dropbox_history", modesBackedUp);
							}
						}
						if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_one_drive")) {
							if (uploadBackupTaskResult.wasCloudBackupSuccessful("OneDrive")) {
								setIndeterminateProgress(mApplicationContext.getString(R.string.deleting_old_files));
								final boolean deletePermanent = true;
								countDeletedCloud += cloudUploader.cleanupCloud(OneDriveHelper.getInstance(), mApplicationContext,
										backupType,
										"one_drive_cleanup_mode",
										"one_drive_delete_old_files",
										"one_drive_cleanup_count",
										deletePermanent,
										"one_drive_history", modesBackedUp);
							}
						}
						if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_web_dav")) {
							if (uploadBackupTaskResult.wasCloudBackupSuccessful("WebDAV")) {
								setIndeterminateProgress(mApplicationContext.getString(R.string.deleting_old_files));
								final boolean deletePermanent = true;
								countDeletedCloud += cloudUploader.cleanupCloud(WebDavHelper.INSTANCE, mApplicationContext,
										backupType,
										"web_dav_cleanup_mode",
										"web_dav_delete_old_files",
										"web_dav_cleanup_count",
										deletePermanent,
										"web_dav_history", modesBackedUp);
							}
						}
						// Cloud deletions are added to any count the processor already recorded,
						// so the final figure covers this run.
						if (countDeletedCloud > 0) {
							backupResult.setFilesDeleted(backupResult.getFilesDeleted() + countDeletedCloud);
						}
					}
				} else {
					LogHelper.logDebug("Not deleting old files as current backup mode is not full or incremental.");
				}
			}

			// Archive post-processing. A clean run with no new records only gets a message. Any
			// other case may move or queue files for upload. The cloud target list is rebuilt from
			// preferences, not from upload results.
			if (!backupResult.isCancelled() && backupType == 2) {
				if (!backupResult.hasFailed() && backupResult.getTotalCount() <= 0) {
					backupResult.setMessage(mApplicationContext.getString(R.string.no_new_records_to_backup));
				} else {
					List<String> cloudTargets = new ArrayList<>();
					if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")) {
						cloudTargets.add("GoogleDrive");
					}
					if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")) {
						cloudTargets.add("Dropbox");
					}
					if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_one_drive")) {
						cloudTargets.add("OneDrive");
					}
					if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_web_dav")) {
						cloudTargets.add("WebDAV");
					}
					// backupOptions is null only when neither part built options, for example when
					// both files are null.
					if (backupOptions != null) {
						boolean addedToWorkQueue = false;
						String folderOfNewFiles = backupOptions.getFolderForNewFiles();
						// At most one move happens per run: the calls move wins, and the messages
						// move is considered only when the calls move was not wanted. After a
						// successful move the file is re-read at its new path and queued once per
						// enabled cloud target.
						if (moveCallsBackup) {
							LogHelper.logDebug("Moving existing call logs backup to new folder");
							try {
								boolean moveSucceeded = BackupFileHelper.moveFile(mApplicationContext,
										callsBackupFile, folderOfNewFiles);
								if (moveSucceeded && !cloudTargets.isEmpty()) {
									BackupFile fileWithNewFolder = new BackupFile(folderOfNewFiles, callsBackupFile.getFileName());
									BackupFileHelper.Instance().setFileDetails(mApplicationContext, fileWithNewFolder,
											BackupFileHelper.getEncryptionPassword(mApplicationContext));
									String filePathWithNewFolder = fileWithNewFolder.getFullPath();
									for (String cloudTarget : cloudTargets) {
										PendingUploadWorker.addToQueue(mApplicationContext, fileWithNewFolder,
												filePathWithNewFolder,
												cloudTarget,
												2,
												null,
												sendAnalytics);
										addedToWorkQueue = true;
									}
								}
							} catch (IOException ex) {
								LogHelper.logError(mApplicationContext, "Failed to move file", ex);
							}
						} else if (moveMessagesBackup) {
							LogHelper.logDebug("Moving existing messages backup to new folder");
							try {
								boolean succeeded = BackupFileHelper.moveFile(mApplicationContext,
										messagesBackupFile, folderOfNewFiles);
								if (succeeded && !cloudTargets.isEmpty()) {
									BackupFile fileWithNewFolder = new BackupFile(folderOfNewFiles, messagesBackupFile.getFileName());
									BackupFileHelper.Instance().setFileDetails(mApplicationContext, fileWithNewFolder,
											BackupFileHelper.getEncryptionPassword(mApplicationContext));
									String filePathWithNewFolder = fileWithNewFolder.getFullPath();
									for (String cloudTarget : cloudTargets) {
										PendingUploadWorker.addToQueue(mApplicationContext, fileWithNewFolder,
												filePathWithNewFolder,
												cloudTarget,
												2,
												null,
												sendAnalytics);
										addedToWorkQueue = true;
									}
								}
							} catch (IOException ex) {
								LogHelper.logError(mApplicationContext, "Failed to move file", ex);
							}
						}

						// Check enqueue files pref
						boolean shouldEnqueue = PreferenceHelper.getBooleanPreference(mApplicationContext,
								"enqueue_archive_files_on_next_backup");
						// The fallback queues an unchanged archive file only when nothing was
						// queued above, the enqueue preference is set and at least one target
						// exists. The calls file takes precedence over the messages file.
						if (!addedToWorkQueue && shouldEnqueue && !cloudTargets.isEmpty()) {
							// Upload call log file with no new records to cloud if it exists
							if (callsBackupFile != null && backupResult.getCallsResult().getTotalCount() == 0) {
								BackupFileHelper.Instance().setFileDetails(mApplicationContext, callsBackupFile, BackupFileHelper.getEncryptionPassword(mApplicationContext));
								for (String cloudTarget : cloudTargets) {
									PendingUploadWorker.addToQueue(mApplicationContext,
											callsBackupFile, callsBackupFile.getFullPath(),
											cloudTarget,
											2,
											null,
											sendAnalytics);
									addedToWorkQueue = true;
								}
							}
							// Otherwise upload SMS file with no new records to cloud if it exists
							else if (messagesBackupFile != null && backupResult.getMessagesResult().getTotalCount() == 0) {
								BackupFileHelper.Instance().setFileDetails(mApplicationContext, messagesBackupFile, BackupFileHelper.getEncryptionPassword(mApplicationContext));
								for (String cloudTarget : cloudTargets) {
									PendingUploadWorker.addToQueue(mApplicationContext,
											messagesBackupFile,
											messagesBackupFile.getFullPath(),
											cloudTarget,
											2,
											null,
											sendAnalytics);
									addedToWorkQueue = true;
								}
							}
						}

						// The worker is started once, after all files are queued, rather than once
						// per file.
						if (addedToWorkQueue) {
							PendingUploadWorker.checkConditionsAndStartUpload(mApplicationContext);
						}

						// The enqueue preference is a one-shot request: it is cleared even when
						// nothing could be queued.
						if (shouldEnqueue) {
							PreferenceHelper.setBooleanPreference(mApplicationContext, "enqueue_archive_files_on_next_backup", false);
						}
					}
				}
			}

			// Marks the result as a transfer so that broadcastResult attaches the produced files.
			if (localTransferBackup) {
				backupResult.setFileOperation(12);
			}
		} catch (LocalBackupFolderException ex) {
			LogHelper.logError(mApplicationContext, "Backup operation failed", ex);
			backupResult.setExceptionMessage(ex);
			backupResult.setShowSendLogButton(false);
			backupResult.setShowBackupFolderSettingsButton(true);
		} catch (BackupRestoreException ex) {
			LogHelper.logError(mApplicationContext, "Backup operation failed", ex);
			backupResult.setExceptionMessage(ex);
			backupResult.setShowSendLogButton(ex.allowSendLogs());
		} catch (Exception ex) {
			LogHelper.logError(mApplicationContext, "Backup operation failed", ex);
			backupResult.setExceptionMessage(ex);
			backupResult.setFailed(true);
		}

		// The retry condition, when met, records the current paths as orphaned so that a later
		// deleteOrphanedFiles call removes them, and it moves both files to the default folder.
		// The recursive result is returned directly, so the rest of this call is skipped.
		if (!backupResult.wasLocalSuccessful() && !forceUseDefaultFolder
				&& !PreferenceHelper.getBooleanPreference(mApplicationContext, "keep_backups_locally")) {
			// Retry backup on default folder
			LogHelper.logWarn("Backup failed with storage permissions error. We're trying mContext again on the default folder.");
			updateOrphanedFiles(callsBackupFile, messagesBackupFile);
			String defaultBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(mApplicationContext);
			if (callsBackupFile != null) {
				callsBackupFile.setFolder(defaultBackupFolder);
			}
			if (messagesBackupFile != null) {
				messagesBackupFile.setFolder(defaultBackupFolder);
			}
			return performBackup(callsBackupFile, messagesBackupFile,
					backupType, localTransferBackup, transferSetId,
					remoteDeviceName, true, sendAnalytics,
					action, backupRestoreService, alarmTriggered);

		}

		// The last backup date advances, and the force-full and force-split flags clear, only
		// after a non-cancelled run that saved at least one record.
		if (!backupResult.isCancelled() && backupOptions != null && backupResult.getTotalSuccessfulCount() != 0) {
			PreferenceHelper.setLongPreference(mApplicationContext, "last_backup_date", backupOptions.getBackupDate());
			PreferenceHelper.setBooleanPreference(mApplicationContext, "incremental_force_full_on_next", false);
			PreferenceHelper.setBooleanPreference(mApplicationContext, "archive_force_split_on_next", false);
		}

		// A type 1 backup records locations even with a failed part, while other types need a run
		// with no failure. Every type needs records and no cancel. The recorded locations come
		// from preferences, not from per-provider outcomes.
		if ((backupType == 1 || !backupResult.hasFailed()) &&
				backupResult.getTotalCount() > 0 && !backupResult.isCancelled()) {
			//get the locations where files were backed up to
			Set<String> lastBackupLocations = new LinkedHashSet<>();
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")) {
				lastBackupLocations.add("GoogleDrive");
			}
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")) {
				lastBackupLocations.add("Dropbox");
			}
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_one_drive")) {
				lastBackupLocations.add("OneDrive");
			}
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_web_dav")) {
				lastBackupLocations.add("WebDAV");
			}
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_email")) {
				lastBackupLocations.add("Email");
			}

			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "keep_backups_locally")) {
				lastBackupLocations.add("Local");
			}
			PreferenceHelper.setStringSet(mApplicationContext, "last_backup_locations", lastBackupLocations);

			// The reminder, local cleanup and last_used_backup_folder update happen only when the
			// local write succeeded.
			if (backupResult.wasLocalSuccessful()) {
				AlarmProcessor.addScheduledBackupReminder(mApplicationContext);
				setIndeterminateProgress(mApplicationContext.getString(R.string.calculating_storage));
				int countDeletedLocal = BackupCleanupHelper.performLocalCleanup(mApplicationContext, backupType);
				if (countDeletedLocal > 0) {
					backupResult.setFilesDeleted(backupResult.getFilesDeleted() + countDeletedLocal);
				}
				PreferenceHelper.setStringPreference(mApplicationContext, "last_used_backup_folder", folderToUse);
			}
		}

		// Delete the partially created files of a cancelled non-archive backup
		if (backupOptions != null && backupOptions.getBackupType() != 2 && backupResult.isCancelled()) {
			cleanUpAfterCancel(callsBackupFile, messagesBackupFile);
		}

		// Cleared at the end of each run, so a cancel from this run cannot stop the next one. On
		// the retry path the nested call performs this reset.
		BackupProcessor.resetCancelFlag();
		LogHelper.logDebug("Backup finished -\n" + LogHelper.formatOperationResult(backupResult));

		return backupResult;
	}

	/**
	 * Must follow performBackup. The order matters: broadcastResult saves the result and clears
	 * the in-progress flag first, then cloud-only backups are cleared and pending uploads retried,
	 * and finally the ongoing notification is replaced by the result notification.
	 */
	public void processBackupResult(OperationResult result, BackupFile callsFile, BackupFile messagesFile, IBackupRunnerCaller callingService,
	                                boolean fromUi, String className) {
		broadcastResult(result, callsFile, messagesFile);

		// Cloud-only local copies are cleared unless this is a transfer or local backups are kept.
		if (!"com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer".equals(mCurrentAction)
				&& !PreferenceHelper.getBooleanPreference(mApplicationContext, "keep_backups_locally")) {
			BackupProcessor.clearUploadedCloudOnlyBackups(mApplicationContext);
		}

		// A cloud upload that worked in this run is taken as the moment to retry earlier queued
		// uploads.
		if (result != null && !result.isCancelled()) {
			UploadBackupTaskResult uploadBackupTaskResult = result.getUploadBackupTaskResult();

			if (uploadBackupTaskResult != null && uploadBackupTaskResult.wasAnyCloudBackupSuccessful()) {
				// Retry any pending upload files on successful upload
				PendingUploadWorker.retryQueuedFilesAfterSuccessfulUpload(mApplicationContext, uploadBackupTaskResult);
			}
		}

		// Both the helper-posted notification under constant 5 and the caller's ongoing
		// notification are removed before the result notification is posted.
		NotificationHelper.cancel(mApplicationContext, 5);
		callingService.hideNotification();

		updateNotificationWithResult(result, fromUi, className);
	}

	/**
	 * Restores call logs and then messages into one OperationResult. Each part gets a fresh
	 * RestoreOptions that copies only the listed fields. The finally block always broadcasts the
	 * result, clears notifications and shows the result notification, even after an exception.
	 */
	public void performRestore(BackupFileListResult callLogFiles, BackupFileListResult smsFiles,
	                           RestoreOptions restoreOptions, String action,
	                           IBackupRunnerCaller callingService, String className) {
		mCurrentAction = action;
		OperationResult restoreResult = new OperationResult(FileOperation.Restore);
		try {
			// A part runs only when its option is on and at least one file is listed. Permissions
			// are checked against the folder of the first file alone.
			if (restoreOptions.CallLogs && callLogFiles != null && callLogFiles.Files.size() > 0) {
				RestoreOptions callLogsRestoreOptions = new RestoreOptions();
				callLogsRestoreOptions.CallLogs = true;
				callLogsRestoreOptions.CheckDuplicates = restoreOptions.CheckDuplicates;
				callLogsRestoreOptions.MinimumDate = restoreOptions.MinimumDate;
				callLogsRestoreOptions.ConversationToRestore = restoreOptions.ConversationToRestore;
				BackupFile fileToCheck = callLogFiles.Files.get(0);
				if (PermissionManager.checkPermissionsForRestore(mApplicationContext, true, false, fileToCheck.getFolder())) {
					RestoreProcessor restoreProcessor = new CallsRestoreProcessor();
					restoreProcessor.performRestore(mApplicationContext,
							callLogFiles.Files, callLogsRestoreOptions, this,
							restoreResult);
				} else {
					throwExceptionForPermissionFailure(restoreResult);
				}
			}

			// A cancel during the call-log restore skips the message restore.
			if (!restoreResult.isCancelled() && restoreOptions.Sms && smsFiles != null && smsFiles.Files.size() > 0) {
				RestoreOptions smsRestoreOptions = new RestoreOptions();
				smsRestoreOptions.Sms = true;
				smsRestoreOptions.Media = restoreOptions.Media;
				smsRestoreOptions.CheckDuplicates = restoreOptions.CheckDuplicates;
				smsRestoreOptions.MinimumDate = restoreOptions.MinimumDate;
				smsRestoreOptions.ConversationToRestore = restoreOptions.ConversationToRestore;
				smsRestoreOptions.RemapFromOtherBackup = restoreOptions.RemapFromOtherBackup;
				smsRestoreOptions.RemapTargetAddress = restoreOptions.RemapTargetAddress;
				smsRestoreOptions.ConvertRcsGroups = restoreOptions.ConvertRcsGroups;
				BackupFile fileToCheck = smsFiles.Files.get(0);
				if (PermissionManager.checkPermissionsForRestore(mApplicationContext, false, true, fileToCheck.getFolder())) {
					RestoreProcessor restoreProcessor = new MessagesRestoreProcessor();
					restoreProcessor.performRestore(mApplicationContext, smsFiles.Files, smsRestoreOptions, this, restoreResult);
				} else {
					throwExceptionForPermissionFailure(restoreResult);
				}
			}
		} catch (BackupRestoreException ex) {
			LogHelper.logError(mApplicationContext, "Restore operation failed", ex);
			restoreResult.setExceptionMessage(ex);
			restoreResult.setShowSendLogButton(ex.allowSendLogs());
		} catch (DefaultSmsAppException ex) {
			LogHelper.logError(mApplicationContext, "Restore operation failed", ex);
			restoreResult.setFailed(true);
			restoreResult.setRestoreNeedsDefaultSmsApp(true);
		} catch (Exception ex) {
			LogHelper.logError(mApplicationContext, "Restore operation failed", ex);
			restoreResult.setExceptionMessage(ex);
			restoreResult.setFailed(true);
		} finally {
			broadcastResult(restoreResult, null, null);
			NotificationHelper.cancel(mApplicationContext, 5);
			callingService.hideNotification();
			// Passes false as foreground, so with disable_notifications on a clean restore still
			// notifies when no client is visible.
			updateNotificationWithResult(restoreResult, false, className);
			// Downloaded files are kept when the restore stopped for lack of the default SMS app.
			// Otherwise they are deleted only if requested.
			if (!restoreResult.restoreNeedsDefaultSmsApp() && restoreOptions.DeleteFilesAfterRestore) {
				DownloadService.deleteDownloadedFiles(mApplicationContext);
			}
		}
	}

	/**
	 * Posts the result only if an ongoing notification was shown, and only once, because the flag
	 * is cleared afterwards. A visible client suppresses the notification. For example, with
	 * disable_notifications on, one clean foreground backup and no client, nothing is shown; the
	 * same run in the background is shown.
	 */
	private void updateNotificationWithResult(OperationResult result, boolean foreground, String className) {
		if (mOngoingNotificationVisible) {
			boolean preventNotification = PreferenceHelper.getBooleanPreference(mApplicationContext, "disable_notifications");

			// With notifications disabled, only unsuccessful foreground operations still show a notification
			if (mClientProgressUpdaterCount <= 0 && (!foreground
					|| !preventNotification || result.hasErrors() || result.hasFailed() || result.isCancelled())) {
				showResultNotification(mApplicationContext, className, mCurrentAction, result);
			}

			mOngoingNotificationVisible = false;
		}
	}

	// region IProgressUpdater implementation

	@Override
	public void incrementProgress() {
		// Each increment resends the message and maximum too, so a client that missed earlier
		// broadcasts can still draw the bar.
		mCurrentProgressValue++;
		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress")
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("value", mCurrentProgressValue));
	}

	@Override
	public void resetProgress(CharSequence progressMessage, int maxValue, String unit) {
		// Starts a new phase at 0 and carries the operation label and file-operation code, so a
		// client can retitle its progress view.
		mCurrentProgressValue = 0;
		mCurrentProgressMaxValue = maxValue;
		mCurrentProgressMessage = progressMessage;

		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress")
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("operation_name", getOperationForDisplay(mApplicationContext, mCurrentAction))
				.putExtra("unit", unit)
				.putExtra("FileOperation", getFileOperation(mCurrentAction)));
	}

	@Override
	public void setIndeterminateProgress(CharSequence progressMessage) {
		mCurrentProgressMessage = progressMessage;
		// -1 marks indeterminate progress, and later value broadcasts carry it until a new maximum
		// is set.
		mCurrentProgressMaxValue = -1;
		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate")
				.putExtra("message", mCurrentProgressMessage));
	}

	@Override
	public void setMaxProgressValue(int maxValue) {
		// Keeps the current value and message, and only rescales the bar.
		mCurrentProgressMaxValue = maxValue;
		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress")
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue));
	}

	@Override
	public void setProgressValue(int newValue) {
		mCurrentProgressValue = newValue;
		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress")
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("value", newValue)
				.putExtra("max_value", mCurrentProgressMaxValue));
	}

	// endregion

	public void showResultNotification(Context context,
	                                   String targetClassName,
	                                   String action,
	                                   OperationResult backupResult) {
		// Does nothing without a target class or a result. Success means neither failed nor
		// cancelled. For a failure, the exception message replaces the result message when one
		// exists.
		Intent intent = createPendingIntent(context, targetClassName, action);

		if (intent != null && backupResult != null) {

			boolean succeeded = !backupResult.hasFailed()
					&& !backupResult.isCancelled();
			String errorMsg = backupResult.getMessage();
			final String operationNamePast = getOperationForDisplay(context, action);
			final String title;

			if (succeeded) {
				title = context.getString(R.string.operation_completed, operationNamePast);
			} else {
				if (backupResult.isCancelled()) {
					title = context.getString(R.string.operation_cancelled, operationNamePast);
				} else {
					// If we have the error from the exception, use that, since it's more helpful
					String exMessage = backupResult.getExceptionMessage();
					if (exMessage != null) {
						errorMsg = exMessage;
					}
					title = context.getString(R.string.operation_failed, operationNamePast);
				}
			}

			intent.putExtra("NotificationTitle", title);
			// The message extra is added only when non-empty, so the target can tell a missing
			// message apart.
			if (!TextUtils.isEmpty(errorMsg)) {
				intent.putExtra("NotificationMessage", errorMsg);
			}

			intent.putExtra("NotificationIntentOperationResult", backupResult);
			// The full result travels in the intent, so the opened screen can show the details
			// without reading preferences.
			NotificationHelper.showNotification(context,
					title,
					intent,
					getFileOperation(action),
					backupResult,
					7);
		}
	}

	/**
	 * Maps an action to the code stored in results and intents. Null and unlisted actions give 4,
	 * the three restore actions give 2, and the transfer action gives 12.
	 */
	private static int getFileOperation(String action) {
		if (action == null) {
			return 4;
		}

		switch (action) {
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_messages_conversation":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_calls_conversation":
				return 2;
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer":
				return 12;
			default:
				return 4;
		}
	}

	/**
	 * The receiver is built only while the field is null, so it keeps the callingService from that
	 * first call; later calls only register it again. It handles register_client, which updates
	 * the visible-client count and reshows the ongoing notification, and cancel, which routes by
	 * the current action.
	 */
	private void registerBroadcastReceiver(IBackupRunnerCaller callingService) {
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					switch (action) {
						case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client":
							// A register_client without the client_visible extra is ignored. A
							// newly visible client immediately gets the current status, so its
							// view does not wait for the next progress step.
							if (intent.hasExtra("client_visible")) {
								boolean clientVisible = intent.getBooleanExtra("client_visible", false);
								if (clientVisible) {
									mClientProgressUpdaterCount++;
									broadcastCurrentStatus();
								} else {
									mClientProgressUpdaterCount--;
								}
								// Any registration, visible or not, restores the ongoing
								// notification if it was off. That also makes a later result
								// notification possible for transfer backups.
								if (!mOngoingNotificationVisible) {
									mOngoingNotificationVisible = true;
									callingService.showNotification(mCurrentAction);
								}
							}
							break;
						case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel":
							cancelCurrentOperation();
							break;
						default:
							LogHelper.logWarn("Broadcast with action " + action +
									" was received but not handled by BackupRestoreService");
							break;
					}
				}
			};
		}
		IntentFilter commandIntentFilter = new IntentFilter("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client");
		commandIntentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel");
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, commandIntentFilter);
	}

	/**
	 * Safe to call before any registration, since it checks the field first. The field is not
	 * cleared, so the same receiver is reused next time.
	 */
	public void unregisterBroadcastReceiver() {
		if (mBroadcastReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Snapshot for a newly visible client: label, file-operation code, message, maximum and
	 * current value, taken from the fields the progress methods keep.
	 */
	private void broadcastCurrentStatus() {
		mLocalBroadcastManager.sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status")
				.putExtra("message", mCurrentProgressMessage)
				.putExtra("max_value", mCurrentProgressMaxValue)
				.putExtra("operation_name", getOperationForDisplay(mApplicationContext, mCurrentAction))
				.putExtra("FileOperation", getFileOperation(mCurrentAction))
				.putExtra("value", mCurrentProgressValue));
	}

	/**
	 * result must not be null, because it is dereferenced at once. The JSON is produced before the
	 * message below is set, so the stored copies carry the message the result had on entry. The
	 * in-progress flag is cleared before the final set_result broadcast.
	 */
	private void broadcastResult(OperationResult result, BackupFile callLogBackupFile, BackupFile smsBackupFile) {
		Gson gson = new Gson();
		String resultSerialized = gson.toJson(result);

		if (result.hasFailed()) {
			PreferenceHelper.setStringPreference(mApplicationContext,
					"last_failed_operation_result", resultSerialized);
		}

		// Backup bookkeeping is skipped for cancelled runs, which leaves the previous
		// last_backup_result in place.
		if (result.getFileOperation() == FileOperation.Backup && !result.isCancelled()) {
			int messageCount = result.getTotalSuccessfulCount();
			// Update last backup message
			if (messageCount == 0 && !result.hasFailed()) {
				if (result.getBackupType() != 3
						&& !result.skippedUnchangedBackup()) {
					result.setMessage(mApplicationContext.getString(R.string.no_records_to_backup));
				} else {
					result.setMessage(mApplicationContext.getString(R.string.no_new_records_to_backup));
				}
			}

			if (messageCount > 0 || result.hasFailed()) {
				PreferenceHelper.setStringPreference(mApplicationContext, "last_backup_result", resultSerialized);
			}

			// The counter stops at Integer.MAX_VALUE, so the pre-increment can never overflow to a
			// negative value.
			if (messageCount > 0) {
				// Increment number of backups created
				int backupsCreatedCount = PreferenceHelper.getIntPreference(mApplicationContext, "backups_created_count", 0);
				if (backupsCreatedCount < Integer.MAX_VALUE) {
					PreferenceHelper.setIntPreference(mApplicationContext, "backups_created_count", ++backupsCreatedCount);
				}
			}

			PreferenceHelper.setBooleanPreference(mApplicationContext,
					"last_backup_had_errors", result.hasErrors());

			// Remember whether any files were left queued for upload after the backup
			boolean hasQueuedFiles = result.getUploadBackupTaskResult() != null &&
					result.getUploadBackupTaskResult().hasQueuedFiles();
			PreferenceHelper.setBooleanPreference(mApplicationContext,
					"last_backup_had_files_queued", hasQueuedFiles);
		}

		// A restore that saved more than 5000 records sets the ratings flag. Exactly 5000 does
		// not.
		if (result.getFileOperation() == FileOperation.Restore && !result.isCancelled()) {
			int totalRestored = result.getTotalSuccessfulCount();
			if (totalRestored > 5000) {
				PreferenceHelper.setBooleanPreference(mApplicationContext, "restored_enough_for_ratings", true);
			}
		}
		sOperationInProgress = false;
		Intent intent = new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result")
				.putExtra("result", result);

		// Transfer results carry only the files that hold at least one record.
		if (result.getFileOperation() == FileOperation.Transfer) {
			if (callLogBackupFile != null && callLogBackupFile.getRecordCount() > 0) {
				intent.putExtra("calls_file", callLogBackupFile);
			}
			if (smsBackupFile != null && smsBackupFile.getRecordCount() > 0) {
				intent.putExtra("messages_file", smsBackupFile);
			}
		}
		mLocalBroadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Restore actions cancel through RestoreProcessor and backup actions through BackupProcessor.
	 * Any other action only logs a warning.
	 */
	private void cancelCurrentOperation() {
		switch (mCurrentAction) {
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_calls_conversation":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_messages_conversation":
				LogHelper.logDebug("Cancelling restore...");
				RestoreProcessor.cancelOperation();
				break;
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup":
			case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer":
				LogHelper.logDebug("Cancelling backup");
				BackupProcessor.cancelOperation(mApplicationContext);
				break;
			default:
				LogHelper.logWarn("Current operation " + mCurrentAction + " does not support cancellation");
				break;
		}
	}

	/**
	 * Removes what a cancelled backup left behind. For each file this covers the local copy, the
	 * Google Drive copy when it has a Drive id, the Dropbox copy when it has a Dropbox id, and its
	 * pending-upload entry. Each delete catches its own exception, so one failure does not stop
	 * the remaining steps.
	 */
	private void cleanUpAfterCancel(BackupFile callLogBackupFile, BackupFile smsBackupFile) {
		setIndeterminateProgress(mApplicationContext.getString(R.string.cleaning_up));
		boolean cloudEnabled = Common.isCloudUploadEnabled(mApplicationContext);
		BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
		LogHelper.logWarn("Deleting backup files created since we cancelled");
		if (callLogBackupFile != null) {
			String callLogsPath = callLogBackupFile.getFullPath();
			// Delete call log file from local storage
			if (!TextUtils.isEmpty(callLogsPath) && backupFileHelper.backupExists(mApplicationContext, callLogBackupFile)) {
				try {
					LogHelper.logDebug("Attempting to delete calls backup file from local storage");
					if (backupFileHelper.deleteFile(mApplicationContext, callLogsPath)) {
						LogHelper.logDebug(String.format(Locale.US,
								"Successfully deleted %1$s from local storage", callLogsPath));
					} else {
						LogHelper.logWarn(String.format(Locale.US,
								"Could not delete %1$s from local storage", callLogsPath));
					}
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext,
							"Exception deleting calls backup file from local storage", ex);
				}
			}

			// Delete call log backup file from Drive
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")
					&& !TextUtils.isEmpty(callLogBackupFile.getDriveId())) {
				LogHelper.logDebug("Attempting to delete calls backup file from Drive");
				try {
					GoogleDriveHelper.getInstance().deleteFiles(mApplicationContext, Collections.singletonList(callLogBackupFile));
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext, "Exception deleting calls backup file from Drive", ex);
				}
			}

			// Delete call log backup file from Dropbox
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")
					&& !TextUtils.isEmpty(callLogBackupFile.getDropboxId())) {
				LogHelper.logDebug("Attempting to delete calls backup file from Dropbox");
				try {
					DropboxHelper.getInstance().deleteFiles(mApplicationContext,
							Collections.singletonList(callLogBackupFile));
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext, "Exception deleting calls backup file from Dropbox", ex);
				}
			}

			// Without this step the queue could later try to upload a file that was just deleted.
			if (cloudEnabled) {
				PendingUploadWorker.removeFromQueue(mApplicationContext, callLogsPath);
			}
		}

		if (smsBackupFile != null) {
			String messagesPath = smsBackupFile.getFullPath();

			// Delete SMS file from local storage
			if (!TextUtils.isEmpty(messagesPath) && backupFileHelper.backupExists(mApplicationContext, smsBackupFile)) {
				LogHelper.logDebug("Attempting to delete messages backup file from local storage");
				try {
					if (backupFileHelper.deleteFile(mApplicationContext, messagesPath)) {
						LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from local storage", messagesPath));
					} else {
						LogHelper.logWarn(String.format(Locale.US, "Could not delete %1$s from local storage", messagesPath));
					}
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext, "Exception deleting messages backup file from local storage",
							ex);
				}
			}

			// Delete SMS backup file from Drive
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")
					&& !TextUtils.isEmpty(smsBackupFile.getDriveId())) {
				LogHelper.logDebug("Attempting to delete messages backup file from Drive");
				try {
					GoogleDriveHelper.getInstance().deleteFiles(mApplicationContext,
							Collections.singletonList(smsBackupFile));
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext, "Exception deleting messages backup file from Drive", ex);
				}
			}

			// Delete SMS backup file from Dropbox
			if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")
					&& !TextUtils.isEmpty(smsBackupFile.getDropboxId())) {
				LogHelper.logDebug("Attempting to delete messages backup file from Dropbox");
				try {
					DropboxHelper.getInstance().deleteFiles(mApplicationContext,
							Collections.singletonList(smsBackupFile));
				} catch (Exception ex) {
					LogHelper.logError(mApplicationContext, "Exception deleting messages backup file from Dropbox",
							ex);
				}
			}

			if (cloudEnabled) {
				PendingUploadWorker.removeFromQueue(mApplicationContext, messagesPath);
			}
		}
	}

	@VisibleForTesting
	void deleteOrphanedFiles(BackupFile callLogBackupFile, BackupFile smsBackupFile) {
		Set<String> orphanedFiles = PreferenceHelper.getStringSet(mApplicationContext, "orphaned_files");

		if (orphanedFiles != null && !orphanedFiles.isEmpty()) {
			List<String> deletedFiles = new ArrayList<>();
			LogHelper.logDebug("Trying to delete orphaned files");
			setIndeterminateProgress(mApplicationContext.getString(R.string.deleting_old_files));
			for (String orphanedFilePath : orphanedFiles) {
				// Don't delete files that belong to the current backup
				if ((callLogBackupFile != null && orphanedFilePath.equals(callLogBackupFile.getFullPath())) ||
						(smsBackupFile != null && orphanedFilePath.equals(smsBackupFile.getFullPath()))) {
					LogHelper.logDebug(String.format(Locale.US, "Skipping orphaned file %s since it belongs to the current backup"
							, orphanedFilePath));
					continue;
				}
				try {
					// A false return and an IOException are treated alike: the path stays in the
					// set for the next run.
					if (BackupFileHelper.Instance().deleteFile(mApplicationContext, orphanedFilePath)) {
						deletedFiles.add(orphanedFilePath);
					} else {
						LogHelper.logDebug(String.format(Locale.US, "Could not delete %s. The file either doesn't exist or the SD card isn't accessible", orphanedFilePath));
					}
				} catch (IOException e) {
					LogHelper.logDebug(String.format(Locale.US, "Could not delete %s. The file either doesn't exist or the SD card isn't accessible", orphanedFilePath));
				}
			}
			// The set is written back only when something was deleted. For example, with 3 paths
			// and 1 deleted, 2 remain stored.
			if (!deletedFiles.isEmpty()) {
				// Remove only deleted files from list of orphaned files
				// Other files are tried again next time
				orphanedFiles.removeAll(deletedFiles);
				PreferenceHelper.setStringSet(mApplicationContext, "orphaned_files", orphanedFiles);
			}
		}
	}

	@SuppressLint("SwitchIntDef")
	private void sendBackupAnalyticsData(OperationResult backupResult,
	                                     boolean mediaBackupEnabled,
	                                     boolean chooseConversations) {
		BackupRestoreOperationResult callLogsResult = backupResult.getCallsResult();
		BackupRestoreOperationResult smsResult = backupResult.getMessagesResult();
		AnalyticsApplication analyticsApp = (AnalyticsApplication) mApplicationContext.getApplicationContext();

		boolean sendSms = smsResult.isEnabled();
		boolean sendCallLogs = callLogsResult.isEnabled();
		Bundle data = new Bundle();

		if (sendSms) {
			data.putBoolean("SMS", true);
		}
		if (mediaBackupEnabled) {
			data.putBoolean("MMS", true);
		}
		if (sendCallLogs) {
			data.putBoolean("CallLogs", true);
		}

		// Type 2 is labelled Archive, 3 Incremental, and every other value Full.
		int backupType = backupResult.getBackupType();
		String backupTypeStr;
		switch (backupType) {
			case 2:
				backupTypeStr = "Archive";
				break;
			case 3:
				backupTypeStr = "Incremental";
				break;
			default:
				backupTypeStr = "Full";
				break;
		}
		data.putString("Backup_Type", backupTypeStr);

		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "encryption_enabled")) {
			data.putBoolean("Encryption_Enabled", true);
		}
		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "compression_enabled")) {
			data.putBoolean("Compression_Enabled", true);
		}
		if (sendSms) {
			if (chooseConversations) {
				data.putBoolean("Selected_Conversations", true);
			}
			data.putLong("Messages_Size_KB", smsResult.getFileSizeKB());
			data.putInt("Messages_Count", smsResult.getSuccessfulCount());
		}

		if (sendCallLogs) {
			data.putLong("Calls_Size_KB", callLogsResult.getFileSizeKB());
			data.putInt("Calls_Count", callLogsResult.getSuccessfulCount());
		}

		boolean onlyLocal = true;

		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_drive")) {
			data.putBoolean("Google_Drive", true);
			onlyLocal = false;
		}
		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_dropbox")) {
			data.putBoolean("Dropbox", true);
			onlyLocal = false;
		}
		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_email")) {
			data.putBoolean("Email", true);
			onlyLocal = false;
		}
		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_one_drive")) {
			data.putBoolean("OneDrive", true);
			onlyLocal = false;
		}
		if (PreferenceHelper.getBooleanPreference(mApplicationContext, "send_backup_web_dav")) {
			data.putBoolean("WebDAV", true);
			onlyLocal = false;
		}
		if (onlyLocal) {
			data.putBoolean("Local_Backup_only", true);
		}

		analyticsApp.sendEvent("Backup", data);
	}


	/**
	 * Copies only the action and URI of the settings intent into the result, so the result can
	 * rebuild the intent later. The intent must carry data, since getData is dereferenced.
	 */
	private void setSettingsIntentInResult(BaseOperationResult backupResult) {
		Intent appInfoIntent = Common.createSettingsIntent(mApplicationContext);
		backupResult.setSettingsIntentAction(appInfoIntent.getAction());
		backupResult.setSettingsIntentUri(appInfoIntent.getData().toString());
		backupResult.setSettingsButtonText(mApplicationContext.getString(R.string.settings));
	}

	/**
	 * Always throws. The settings button is attached first when a result is given, so the failure
	 * screen can still link to the app's settings.
	 */
	private void throwExceptionForPermissionFailure(BaseOperationResult operationResult) throws BackupRestoreException {
		if (operationResult != null) {
			setSettingsIntentInResult(operationResult);
		}
		throw new BackupRestoreException(mApplicationContext.getString(R.string.permission_required_operation, mApplicationContext.getString(R.string.app_name)),
				false);
	}

	/**
	 * Adds the current non-empty backup paths to the stored orphaned set ahead of a retry, so
	 * deleteOrphanedFiles can remove the abandoned files later. Duplicate paths collapse in the
	 * set.
	 */
	private void updateOrphanedFiles(BackupFile callLogBackupFile, BackupFile messagesBackupFile) {
		Set<String> orphanedFiles = PreferenceHelper.getStringSet(mApplicationContext, "orphaned_files");
		if (orphanedFiles == null) {
			orphanedFiles = new HashSet<>();
		}
		if (callLogBackupFile != null) {
			String filePath = callLogBackupFile.getFullPath();
			if (!TextUtils.isEmpty(filePath)) {
				LogHelper.logDebug(String.format(Locale.US, "Adding %s to set of orphaned paths to delete", filePath));
				orphanedFiles.add(filePath);
			}
		}
		if (messagesBackupFile != null) {
			String filePath = messagesBackupFile.getFullPath();
			if (!TextUtils.isEmpty(filePath)) {
				LogHelper.logDebug(String.format(Locale.US, "Adding %s to set of orphaned paths to delete", filePath));
				orphanedFiles.add(filePath);
			}
		}
		// Nothing is written when both files are null or have empty paths and no set was stored
		// before.
		if (!orphanedFiles.isEmpty()) {
			PreferenceHelper.setStringSet(mApplicationContext, "orphaned_files",
					orphanedFiles);
		}
	}
}
