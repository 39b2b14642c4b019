/*
 * Scans for duplicate messages using options given to newInstance, inside the shared fragment's
 * background step. run stores the result in scanResult. On any exception it logs the error, stores
 * a message in errorMessage and returns null. Callers read these properties after the task ends.
 * Both stay null when no options were set.
 */
package com.mirazo.SMSBackupRestore.tasks

import android.content.Context
import com.mirazo.SMSBackupRestore.models.DeleteDuplicatesOptions
import com.mirazo.SMSBackupRestore.models.DuplicateScanResult
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.duplicates.DuplicateMessageFinder

class DuplicateScanTask : DuplicateTaskFragment() {
    private var mOptions: DeleteDuplicatesOptions? = null

    var scanResult: DuplicateScanResult? = null
        private set

    var errorMessage: String? = null
        private set

    override fun hasWork(): Boolean {
        return mOptions != null
    }

    override fun run(
        finder: DuplicateMessageFinder, context: Context, progress: IProgressUpdater,
        isActive: () -> Boolean
    ): DuplicateScanResult? {
        val options = this.mOptions ?: return null

        try {
            scanResult = finder.findDuplicates(options, progress, isActive)
            return scanResult
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not scan for duplicate messages", e)
            // Falls back to the exception's class name when it has no message, so errorMessage is
            // never null after a failure.
            errorMessage = if (e.message != null) e.message else e.javaClass.simpleName
            return null
        }
    }

    companion object {
        const val TAG: String = "delete_duplicates_scan_task"

        @JvmStatic
        fun newInstance(options: DeleteDuplicatesOptions): DuplicateScanTask {
            val duplicateScanTask = DuplicateScanTask()
            duplicateScanTask.mOptions = options
            return duplicateScanTask
        }
    }
}
