/*
 * Runs a backup as a WorkManager job: it takes the backup type from the input data or the saved
 * preference, decides which call log and text message files to write, and hands them to the shared
 * BackupRestoreRunner. The worker also serves as the runner's IBackupRunnerCaller, so the runner
 * can raise its foreground notification through it. Order matters here: the in-progress check and
 * the archive checks return before any cleanup is set up. Once the runner's receiver is
 * registered, the try/finally always unregisters it, clears the in-progress flag, releases the
 * wake lock and logs an early stop. Every path returns success.
 */
package com.mirazo.SMSBackupRestore.workers

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.MainActivity
import com.mirazo.SMSBackupRestore.models.BackupFile
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner
import com.mirazo.SMSBackupRestore.utilities.IBackupRunnerCaller
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.SdkHelper
import com.mirazo.SMSBackupRestore.utilities.WakeLocker
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor

/**
 * Passed as `this` to prepareOperation, performBackup and processBackupResult, so the runner can
 * call back into showNotification and hideNotification.
 */
class BackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params), IBackupRunnerCaller {
    companion object {
        /**
         * Key for an Int backup type in the input data; when a request leaves it out, doWork falls
         * back to the backup_type preference.
         */
        const val BACKUP_TYPE_INPUT_NAME = "backup_worker_backup_type"
    }

    override suspend fun doWork(): Result {
        LogHelper.logInfo("Worker for creating backup starting...")

        // The worker always reports success
        val returnStatus = Result.success()

        // If some other operation is in progress, stop
        if (BackupRestoreRunner.isOperationInProgress()) {
            LogHelper.logWarn(
                applicationContext,
                "Skipping scheduled backup as there is a backup/restore operation in progress."
            )
            return returnStatus
        }

        // Example: with no input value and no stored preference the type is 1, so the new-file
        // branch below runs. Type 2 takes the archive branch, and any value other than 1, 2 or 3
        // leaves both files null.
        val backupType = inputData.getInt(
            BACKUP_TYPE_INPUT_NAME,
            PreferenceHelper.getIntPreference(applicationContext, "backup_type", 1)
        )

        // A null file means that kind of data is not backed up; each one is set only when its
        // backup_call_logs or backup_text_messages preference is on.
        var callLogsFileToCreate: BackupFile? = null
        var textMessagesFileToCreate: BackupFile? = null
        if (backupType == 2) {
            // Archive mode: add to the existing archive backup
            val backupFileHelper = BackupFileHelper.Instance()

            if (PreferenceHelper.getBooleanPreference(
                    applicationContext,
                    "backup_call_logs"
                )
            ) {
                // In archive mode the folder comes from the search for an existing archive and the
                // name from getBackupArchiveFileName, so the file points at where a calls archive
                // would already be.
                val existingBackupFolderForCallLogs =
                    backupFileHelper.findFolderWithExistingArchiveBackup(
                        applicationContext,
                        "calls"
                    )

                callLogsFileToCreate = BackupFile(
                    existingBackupFolderForCallLogs,
                    BackupFileHelper.getBackupArchiveFileName(
                        applicationContext,
                        "calls"
                    )
                )

                // A file that already exists but that BackupProcessor has not recorded as written
                // in archive mode stops the whole run: neither kind is backed up, and the text
                // message check is never reached.
                if (backupFileHelper.backupExists(applicationContext, callLogsFileToCreate) &&
                    !BackupProcessor.haveBackedUpInArchiveModeBefore(
                        applicationContext,
                        "calls"
                    )
                ) {
                    // An archive file exists that was not created in archive mode
                    BackupRestoreRunner.showArchiveModeErrorNotification(applicationContext)
                    return returnStatus
                }
            }

            if (PreferenceHelper.getBooleanPreference(
                    applicationContext,
                    "backup_text_messages"
                )
            ) {
                val existingBackupFolderForTextMessages =
                    backupFileHelper.findFolderWithExistingArchiveBackup(
                        applicationContext,
                        "sms"
                    )

                textMessagesFileToCreate = BackupFile(
                    existingBackupFolderForTextMessages,
                    BackupFileHelper.getBackupArchiveFileName(
                        applicationContext,
                        "sms"
                    )
                )

                // The same guard for text messages. The call log file may already be set at this
                // point, but the return drops it as well.
                if (backupFileHelper.backupExists(applicationContext, textMessagesFileToCreate) &&
                    !BackupProcessor.haveBackedUpInArchiveModeBefore(
                        applicationContext,
                        "sms"
                    )
                ) {
                    // An archive file exists that was not created in archive mode
                    BackupRestoreRunner.showArchiveModeErrorNotification(applicationContext)
                    return returnStatus
                }
            }
        } else if (backupType == 1 ||
            backupType == 3
        ) {
            // Both kinds share this one folder, and unlike archive mode each file gets a fresh
            // name from getNewBackupFileName.
            var folderForBackup = BackupFileHelper.Instance()
                .getFolderForCreatingBackup(applicationContext)

            if (PreferenceHelper.getBooleanPreference(
                    applicationContext,
                    "backup_call_logs"
                )
            ) {
                callLogsFileToCreate = BackupFile(
                    folderForBackup,
                    BackupFileHelper.getNewBackupFileName(
                        applicationContext,
                        "calls", false
                    )
                )
            }

            if (PreferenceHelper.getBooleanPreference(
                    applicationContext,
                    "backup_text_messages"
                )
            ) {
                textMessagesFileToCreate = BackupFile(
                    folderForBackup,
                    BackupFileHelper.getNewBackupFileName(
                        applicationContext,
                        "sms", false
                    )
                )
            }
        }

        // Register broadcast listener
        BackupRestoreRunner.Instance().prepareOperation(
            "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup", this
        )

        // Everything after the receiver is registered sits in this try, so the finally runs even
        // if the backup throws or the coroutine is cancelled partway through.
        try {
            WakeLocker.acquireLock(applicationContext)

            // Called before the long-running backup so that the foreground notification is in
            // place for the whole operation.
            showNotification("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup")

            // Mark the scheduled backup as running
            PreferenceHelper.setBooleanPreference(
                applicationContext,
                "scheduled_backup_started", true
            )

            // Perform Backup
            val backupResult = BackupRestoreRunner.Instance().performBackup(
                callLogsFileToCreate,
                textMessagesFileToCreate,
                backupType,
                false,
                null,
                null,
                false,
                true,
                "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup",
                this,
                true
            )

            // Cleared as soon as performBackup returns and before the result is processed.
            PreferenceHelper.setBooleanPreference(
                applicationContext,
                "scheduled_backup_started", false
            )

            // The result goes back with the same files that were requested, either of which may be
            // null, along with the MainActivity name that showNotification also uses for its
            // pending intent.
            BackupRestoreRunner.Instance().processBackupResult(
                backupResult,
                callLogsFileToCreate, textMessagesFileToCreate,
                this, true, MainActivity::class.java.name
            )
        } finally {
            // Unregister broadcast listener
            BackupRestoreRunner.Instance().unregisterBroadcastReceiver()

            // Reset this flag
            BackupRestoreRunner.setOperationInProgress(false)

            // Released after the flag is reset; the finally runs these steps on success and on
            // failure alike.
            WakeLocker.releaseLock()

            // Runs last so that any early stop is logged after cleanup; nothing is logged when the
            // backup ran to the end.
            logIfStopped()
        }

        return returnStatus
    }

    // Logs why the worker was stopped, if it was stopped before finishing.
    private fun logIfStopped() {
        // isStopped is true once WorkManager has asked this worker to stop. The reason text comes
        // from WorkerStopReason.of.
        if (isStopped) {
            LogHelper.logWarn(
                applicationContext,
                "Backup worker was stopped before it finished - ${WorkerStopReason.of(this)}"
            )
        }
    }

    /**
     * Builds a notification whose tap opens MainActivity with the given action and whose text
     * comes from getOperationForDisplay, then asks WorkManager to run the worker in the foreground
     * with it.
     */
    override fun showNotification(action: String?) {
        // Create notification
        val notification: Notification = NotificationHelper.buildNotification(
            applicationContext, BackupRestoreRunner.createPendingIntent(
                applicationContext, MainActivity::class.java.name,
                action
            ),
            R.drawable.notification, applicationContext.getString(
                R.string.operation_in_progress,
                BackupRestoreRunner.getOperationForDisplay(applicationContext, action)
            ), true
        )

        try {
            // Set as foreground task
            if (SdkHelper.hasAndroid14()) {
                setForegroundAsync(
                    ForegroundInfo(
                        5,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                )
            } else {
                setForegroundAsync(
                    ForegroundInfo(
                        5,
                        notification
                    )
                )
            }
        } catch (ex: IllegalStateException) {
            // If setForegroundAsync throws IllegalStateException, the error is only logged and the
            // backup continues without foreground status.
            LogHelper.logError(
                applicationContext, "Could not set Backup Worker to foreground",
                ex
            )
        }
    }

    override fun hideNotification() {
        // Nothing to do here
    }
}
