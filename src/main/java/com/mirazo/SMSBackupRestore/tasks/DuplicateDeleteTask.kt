/*
 * Deletes the duplicates listed in a scan result, which newInstance must supply. Without one,
 * hasWork is false and run returns null. Otherwise the work goes through the background step of
 * DuplicateTaskFragment.
 */
package com.mirazo.SMSBackupRestore.tasks

import android.content.Context
import com.mirazo.SMSBackupRestore.models.DuplicateScanResult
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater
import com.mirazo.SMSBackupRestore.utilities.duplicates.DuplicateMessageFinder

class DuplicateDeleteTask : DuplicateTaskFragment() {
    private var mScanResult: DuplicateScanResult? = null

    override fun hasWork(): Boolean {
        return mScanResult != null
    }

    override fun run(
        finder: DuplicateMessageFinder, context: Context,
        progress: IProgressUpdater, isActive: () -> Boolean
    ): OperationResult? {
        // Reads the mutable field once into a local, so the null check and the delete call see the
        // same value.
        val scanResult = this.mScanResult
        return if (scanResult == null) null else finder.deleteDuplicates(scanResult, progress, isActive)
    }

    companion object {
        const val TAG: String = "delete_duplicates_delete_task"

        @JvmStatic
        fun newInstance(scanResult: DuplicateScanResult): DuplicateDeleteTask {
            val duplicateDeleteTask = DuplicateDeleteTask()
            duplicateDeleteTask.mScanResult = scanResult
            return duplicateDeleteTask
        }
    }
}
