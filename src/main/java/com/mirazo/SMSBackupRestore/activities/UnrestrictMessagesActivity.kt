/*
 * Clears the restricted flag on MMS rows, but only while the app is the default SMS app.
 * performUnrestrict first checks default-app status and, if that check fails, stops.
 * onActivityResult retries when request code 5000 returns and DefaultSmsAppHelper allows
 * operations. The work goes through executeAsyncTask in three stages: show a cancellable progress
 * dialog, run unrestrictAllMessages, then dismiss the progress and show a result dialog. mJob and
 * mProgressDialog are shared between the running task and onDialogCancel, which cancels the job.
 * The update loop checks the job before each row, so it stops early.
 */
package com.mirazo.SMSBackupRestore.activities

import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.UnrestrictMessagesActivityBinding
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.executeAsyncTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Clears the restricted flag (restricted = 1) on all restricted MMS messages.
 */
class UnrestrictMessagesActivity : ProtectedActivity(), DialogFragmentCommon.IAlertDialogClickHandler {
    /**
     * onDialogCancel compares these tags to recognise the progress dialog, and showDialogSafely
     * receives them when showing each dialog.
     */
    companion object {
        const val PROGRESS_DIALOG_TAG = "unrestrict_progress_dialog"
        const val RESULT_DIALOG_TAG = "unrestrict_result_dialog"
    }

    private lateinit var mBinding: UnrestrictMessagesActivityBinding
    private var mProgressDialog: ProgressDialogFragment? = null
    /**
     * Assigned from executeAsyncTask in performUnrestrict. It is read by the update loop to detect
     * cancellation and cancelled from onDialogCancel.
     */
    private var mJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = UnrestrictMessagesActivityBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.unrestrictMessagesButton.setOnClickListener { performUnrestrict() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the request code 5000 result counts, and only when DefaultSmsAppHelper reports that
        // operations are allowed for that result code.
        if (requestCode == 5000 &&
            DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
            performUnrestrict()
        }
    }

    private fun performUnrestrict() {
        // A false result means no task starts and mJob keeps its earlier value.
        if (!DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.unrestrict_lowercase))) {
            return
        }

        mJob = CoroutineScope(Dispatchers.Main).executeAsyncTask(
            {
                val progressDialog = ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.unrestricting_messages))
                    .setShowCancelButton(true)
                    .setIndeterminate(false)
                    .build()
                // Kept in a field so unrestrictAllMessages can set its maximum and progress, and
                // so the finish stage and onDialogCancel can dismiss it.
                mProgressDialog = progressDialog

                showDialogSafely(progressDialog, PROGRESS_DIALOG_TAG)
            },
            { unrestrictAllMessages() },
            {
                dismissDialogSafely(mProgressDialog)

                showDialogSafely(
                    AlertDialogFragment.newInstance(getString(R.string.operation_completed, getString(R.string.unrestrict_messages)))
                        .setOperationResult(it),
                    RESULT_DIALOG_TAG
                )
            }
        )
    }

    private fun unrestrictAllMessages(): OperationResult {
        // Find all restricted messages
        val idsToUnrestrict = mutableListOf<Long>()

        // Only IDs are read first. A null cursor leaves the list empty, so the loop does no
        // updates and the result reports zero.
        contentResolver.query(
            BackupRestoreConstants.MMS_CONTENT_URI,
            arrayOf("_id"),
            "restricted = ?",
            arrayOf("1"),
            null
        )?.use { cursor ->
            val idColumnIndex = cursor.getColumnIndexOrThrow("_id")

            while (cursor.moveToNext()) {
                idsToUnrestrict.add(cursor.getLong(idColumnIndex))
            }
        }

        LogHelper.logInfo("Unrestrict Messages: loaded ${idsToUnrestrict.size} restricted message(s)")
        // coerceAtLeast keeps the maximum at 1 or more. With 0 IDs the maximum is 1, not 0.
        mProgressDialog?.setMaxProgressValue(idsToUnrestrict.size.coerceAtLeast(1))

        var unrestrictedCount = 0
        var index = 0

        for (id in idsToUnrestrict) {
            // Incremented before the cancel check, so progress is a 1-based count. For example,
            // the third ID of 10 sets progress to 3.
            index++
            if (mJob?.isActive != true) {
                LogHelper.logInfo("Unrestrict Messages: cancelled after $unrestrictedCount of ${idsToUnrestrict.size} message(s)")
                break
            }

            val values = ContentValues().apply { put("restricted", 0) }
            // update returns the number of rows changed, so the count can be lower than the ID
            // count if a row was removed or did not match.
            unrestrictedCount += contentResolver.update(
                ContentUris.withAppendedId(BackupRestoreConstants.MMS_CONTENT_URI, id),
                values,
                null,
                null
            )

            mProgressDialog?.setProgressValue(index)

            LogHelper.logDebug("Unrestrict Messages: updated message $id ($index/${idsToUnrestrict.size})")
        }

        // When zero rows changed, observers are not notified.
        if (unrestrictedCount > 0) {
            // Notify observers of the MMS content that messages have changed
            contentResolver.notifyChange(BackupRestoreConstants.MMS_CONTENT_URI, null)
        }

        // The result carries only the count of rows actually updated, which the result dialog
        // receives through setOperationResult.
        val operationResult = OperationResult(17)
        operationResult.setSuccessfulCount(unrestrictedCount)

        return operationResult
    }

    override fun onDialogPositiveClick(tag: String?, dialog: DialogInterface?, which: Int) {
        // Only the dialog tagged "change_sms_app" reacts to its positive button; other tags are
        // ignored.
        if ("change_sms_app" == tag) {
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null)
        }
    }

    override fun onDialogNegativeClick(tag: String?, dialog: DialogInterface?, which: Int) {}

    override fun onDialogNeutralClick(tag: String?, dialog: DialogInterface?, which: Int) {}

    override fun onDialogDismiss(tag: String?, dialog: DialogInterface?) {}

    /**
     * Cancelling the progress dialog cancels mJob. The loop then sees the inactive job before its
     * next row and breaks, keeping the rows already updated.
     */
    override fun onDialogCancel(tag: String?, dialog: DialogInterface?) {
        if (PROGRESS_DIALOG_TAG == tag) {
            mJob?.cancel()
            dismissDialogSafely(mProgressDialog)
        }
    }
}
