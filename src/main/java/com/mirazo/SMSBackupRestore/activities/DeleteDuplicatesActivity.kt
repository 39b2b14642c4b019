/*
 * Lets the user choose SMS and/or MMS, an optional date range and an optional single conversation,
 * then scans for duplicate messages, asks for confirmation, and deletes them. A Find click builds
 * a DeleteDuplicatesOptions. The default-SMS-app check and the permission check can each detour
 * through onActivityResult or onRequestPermissionsResult before startScan runs. Scan and delete
 * work run in task fragments registered under fixed tags, and their results come back through
 * onAsyncTaskPostExecute. mOptions, mScanResult, the selected thread and both date calendars are
 * shared across these steps. After the activity is recreated, reattachToRunningWork rebinds the
 * task fragments and decides which progress or confirmation dialogs survive.
 */
package com.mirazo.SMSBackupRestore.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.DeleteDuplicatesActivityBinding
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment
import com.mirazo.SMSBackupRestore.models.DeleteDuplicatesOptions
import com.mirazo.SMSBackupRestore.models.DuplicateScanResult
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.tasks.DuplicateDeleteTask
import com.mirazo.SMSBackupRestore.tasks.DuplicateScanTask
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PermissionManager
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Also acts as the dialog click handler, so the tags passed to showDialogSafely decide which
 * branch of the onDialog* callbacks runs.
 */
class DeleteDuplicatesActivity :
    ProtectedActivity(),
    AsyncTaskFragment.IAsyncTaskCallBacks,
    DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Created lazily by getPermissionManager; while it is still null, onRequestPermissionsResult
     * ignores every result.
     */
    private var mPermissionManager: PermissionManager? = null
    /**
     * Only one picker is kept; showDatePickerDialog replaces a showing one, and onDestroy
     * dismisses it.
     */
    private var mDatePickerDialog: DatePickerDialog? = null
    private lateinit var mBinding: DeleteDuplicatesActivityBinding
    private var mProgressDialog: ProgressDialogFragment? = null
    private var mScanTask: DuplicateScanTask? = null
    private var mDeleteTask: DuplicateDeleteTask? = null
    /**
     * Non-null only while a scan found duplicates and the user has not yet confirmed or declined;
     * startDelete does nothing without it, and onActivityResult uses it to choose between deleting
     * and scanning.
     */
    private var mScanResult: DuplicateScanResult? = null
    /**
     * Options of the last Find click, null until then; when restored from saved state they take
     * precedence over the stored checkbox preferences.
     */
    private var mOptions: DeleteDuplicatesOptions? = null
    /**
     * -1 means no conversation has been picked; the Find button, the hint and
     * showSelectedConversation all test for it.
     */
    private var mSelectedThreadId = -1L
    private var mSelectedConversationName: String? = null
    /**
     * A timeInMillis of 0 means "not set" throughout; the end calendar holds the last millisecond
     * of its chosen day.
     */
    private val mStartDateCalendar = GregorianCalendar()
    private val mEndDateCalendar = GregorianCalendar()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = DeleteDuplicatesActivityBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // onSaveInstanceState writes this key on every save, even when mOptions is null, so the
        // thread id and name are restored after any recreation.
        if (savedInstanceState?.containsKey(OPTIONS_BUNDLE_NAME) == true) {
            mOptions = BundleCompat.getSerializable(savedInstanceState, OPTIONS_BUNDLE_NAME, DeleteDuplicatesOptions::class.java)
            mSelectedThreadId = savedInstanceState.getLong(SELECTED_THREAD_BUNDLE_NAME, -1L)
            mSelectedConversationName = savedInstanceState.getString(SELECTED_CONVERSATION_NAME_BUNDLE_NAME)
        }

        // Checkboxes are set before their listeners are attached below, so these assignments do
        // not call updateFindButtonState while other views are still unset.
        if (mOptions != null) {
            mBinding.deleteDuplicatesSmsCheckbox.isChecked = mOptions!!.sms
            mBinding.deleteDuplicatesMmsCheckbox.isChecked = mOptions!!.mms
        } else {
            mBinding.deleteDuplicatesSmsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this, "delete_duplicates_sms_checked", true)
            mBinding.deleteDuplicatesMmsCheckbox.isChecked = PreferenceHelper.getBooleanPreference(this, "delete_duplicates_mms_checked", true)
        }

        // Unchecking both boxes disables Find through updateFindButtonState.
        mBinding.deleteDuplicatesSmsCheckbox.setOnCheckedChangeListener { _, _ -> updateFindButtonState() }
        mBinding.deleteDuplicatesMmsCheckbox.setOnCheckedChangeListener { _, _ -> updateFindButtonState() }

        // The "select" link only shows in single-conversation mode, and the chosen name only once
        // a thread id exists.
        mBinding.deleteDuplicatesSelectedConversationRadioButton.setOnCheckedChangeListener { _, isChecked ->
            mBinding.deleteDuplicatesSelectConversationTextView.visibility =
                if (isChecked) View.VISIBLE else View.GONE
            // The chosen name is shown only when a thread has actually been picked, so a -1 thread
            // id keeps it hidden.
            mBinding.deleteDuplicatesSelectedConversationTextView.visibility =
                if (isChecked && mSelectedThreadId != -1L) View.VISIBLE else View.GONE
            updateFindButtonState()
        }

        mBinding.deleteDuplicatesSelectConversationTextView.setOnClickListener { selectConversation() }

        // The date fields are hidden only when "all" becomes checked, and shown only when "range"
        // becomes checked; the unchecked event of the other button changes nothing.
        mBinding.deleteDuplicatesDateAllRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mBinding.deleteDuplicatesDateFieldsLayout.visibility = View.GONE
            }
            updateFindButtonState()
        }
        mBinding.deleteDuplicatesDateRangeRadioButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mBinding.deleteDuplicatesDateFieldsLayout.visibility = View.VISIBLE
            }
            updateFindButtonState()
        }

        // The start picker keeps the chosen day's first millisecond; the end picker passes
        // adjustToMax so the whole end day is included.
        mBinding.deleteDuplicatesStartDateTextView.setOnClickListener {
            showDatePickerDialog(mStartDateCalendar, mBinding.deleteDuplicatesStartDateTextView, R.string.from_colon_something, false)
        }
        mBinding.deleteDuplicatesEndDateTextView.setOnClickListener {
            showDatePickerDialog(mEndDateCalendar, mBinding.deleteDuplicatesEndDateTextView, R.string.to_colon_something, true)
        }

        mBinding.deleteDuplicatesFindButton.setOnClickListener { onFindDuplicatesClicked() }

        // Calendars are restored before the radio buttons below are checked, because checking them
        // fires listeners that validate these dates; with no saved state both become 0, meaning
        // "not set".
        mStartDateCalendar.timeInMillis = savedInstanceState?.getLong(START_DATE_BUNDLE_NAME, 0L) ?: 0L
        mEndDateCalendar.timeInMillis = savedInstanceState?.getLong(END_DATE_BUNDLE_NAME, 0L) ?: 0L

        if (mOptions != null) {
            // Range mode is inferred when either bound was set, since an open-ended range with a
            // single bound is allowed.
            if (mOptions!!.startDate > 0 || mOptions!!.endDate > 0) {
                mBinding.deleteDuplicatesDateRangeRadioButton.isChecked = true
            }
            if (mOptions!!.hasThreadFilter()) {
                mBinding.deleteDuplicatesSelectedConversationRadioButton.isChecked = true
            }
        }

        // Labels are built after the restore so a saved date shows instead of "not set".
        mBinding.deleteDuplicatesStartDateTextView.text = formatDateForDisplay(mStartDateCalendar.timeInMillis, R.string.from_colon_something)
        mBinding.deleteDuplicatesEndDateTextView.text = formatDateForDisplay(mEndDateCalendar.timeInMillis, R.string.to_colon_something)

        showSelectedConversation()
        updateFindButtonState()

        // Runs last so that any restored progress or confirmation dialog sits over fully
        // initialised views.
        reattachToRunningWork()
    }

    private fun reattachToRunningWork() {
        val fragmentManager = supportFragmentManager

        // A task fragment left behind without pending work is treated as absent.
        mScanTask = fragmentManager.findFragmentByTag(TASK_DUPLICATE_SCAN) as? DuplicateScanTask
        if (mScanTask != null && !mScanTask!!.hasWork()) {
            mScanTask = null
        }

        mDeleteTask = fragmentManager.findFragmentByTag(TASK_DUPLICATE_DELETE) as? DuplicateDeleteTask
        if (mDeleteTask != null && !mDeleteTask!!.hasWork()) {
            mDeleteTask = null
        }

        // The scan result is recovered from the reattached task because onSaveInstanceState does
        // not store it; this keeps a pending confirmation usable.
        mScanResult = mScanTask?.scanResult

        val scanProgressDialog = fragmentManager.findFragmentByTag(SCAN_PROGRESS_DIALOG_TAG) as? ProgressDialogFragment
        val deleteProgressDialog = fragmentManager.findFragmentByTag(DELETE_PROGRESS_DIALOG_TAG) as? ProgressDialogFragment
        val confirmationDialog = fragmentManager.findFragmentByTag(CONFIRM_DELETE_DIALOG_TAG)

        // The delete dialog wins when a delete is running; the scan dialog is kept only while the
        // scan is still running, with no result and no error yet.
        if (mDeleteTask != null) {
            mProgressDialog = deleteProgressDialog
        } else if (mScanTask != null && mScanResult == null && mScanTask!!.errorMessage == null) {
            mProgressDialog = scanProgressDialog
        }

        // Window flags belong to the new window, so keep-screen-on is applied again for the
        // surviving progress dialog.
        if (mProgressDialog != null) {
            applyKeepScreenAwakeFlag()
        }

        // Progress dialogs that no longer match running work are closed so they cannot stay up
        // forever.
        if (scanProgressDialog != null && scanProgressDialog != mProgressDialog) {
            dismissDialogSafely(scanProgressDialog)
        }
        if (deleteProgressDialog != null && deleteProgressDialog != mProgressDialog) {
            dismissDialogSafely(deleteProgressDialog)
        }
        // Without a scan result a Yes click would reach startDelete and do nothing, so the stale
        // confirmation is dismissed.
        if (confirmationDialog is DialogFragment && mScanResult == null) {
            dismissDialogSafely(confirmationDialog)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The scan result is not saved; reattachToRunningWork gets it back from the scan task
        // fragment.
        outState.putSerializable(OPTIONS_BUNDLE_NAME, mOptions)
        outState.putLong(SELECTED_THREAD_BUNDLE_NAME, mSelectedThreadId)
        outState.putString(SELECTED_CONVERSATION_NAME_BUNDLE_NAME, mSelectedConversationName)
        outState.putLong(START_DATE_BUNDLE_NAME, mStartDateCalendar.timeInMillis)
        outState.putLong(END_DATE_BUNDLE_NAME, mEndDateCalendar.timeInMillis)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the picker window does not outlive the activity.
        mDatePickerDialog?.dismiss()
        mDatePickerDialog = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Return from the default SMS app switch: the same request serves a pending scan and a
        // pending delete.
        if (requestCode == CHANGE_SMS_APP_REQUEST_CODE) {
            // The flow is abandoned if no options exist or the switch was refused; clearing the
            // options and scan task prevents a later resume.
            if (mOptions == null || !DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                mOptions = null
                removeScanTask()
                return
            }
            // A stored scan result means the switch was requested from startDelete, so the delete
            // resumes without a second role check; otherwise it came from the Find click.
            if (mScanResult != null) {
                startDelete(roleVerified = true)
            } else {
                startScan()
            }
        } else if (requestCode == SELECT_CONVERSATION_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns the thread id and display name as extras; a missing id falls back
            // to -1, which keeps Find disabled in conversation mode.
            mSelectedThreadId = data.getLongExtra("thread_id", -1L)
            mSelectedConversationName = data.getStringExtra("display_name")
            showSelectedConversation()
            updateFindButtonState()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (mPermissionManager != null) {
            val permissionResult = mPermissionManager!!.parsePermissionResult(permissions, grantResults, requestCode)
            // A null parse result is ignored.
            if (permissionResult == null) {
                return
            }
            // When some permission is denied without a rationale, the dialog's positive button
            // opens Settings through SETTINGS_DIALOG_TAG.
            if (!permissionResult.wereAllPermissionsGranted()) {
                val denialRationale = permissionResult.requestDenialRationale
                if (TextUtils.isEmpty(denialRationale)) {
                    showDialogSafely(AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.permission_required_operation, getString(R.string.app_name)),
                        getString(R.string.settings),
                        getString(R.string.button_cancel)),
                        SETTINGS_DIALOG_TAG
                    )
                } else {
                    showDialogSafely(AlertDialogFragment.newInstance(denialRationale), null)
                }
                return
            }
            // On a full grant, only the scan request code resumes work, picking up where startScan
            // stopped.
            if (requestCode == PERMISSION_REQUEST_SCAN) {
                startScan()
            }
        }
    }

    private fun onFindDuplicatesClicked() {
        // Repeats the button's own enable rule, in case the click arrives while no type is
        // checked.
        if (!mBinding.deleteDuplicatesSmsCheckbox.isChecked && !mBinding.deleteDuplicatesMmsCheckbox.isChecked) {
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.delete_duplicates_selection_invalid)), null)
            return
        }
        // Checkbox choices are stored as soon as at least one type is checked, even if a later
        // check below stops the click.
        PreferenceHelper.setBooleanPreference(this, "delete_duplicates_sms_checked", mBinding.deleteDuplicatesSmsCheckbox.isChecked)
        PreferenceHelper.setBooleanPreference(this, "delete_duplicates_mms_checked", mBinding.deleteDuplicatesMmsCheckbox.isChecked)

        val options = DeleteDuplicatesOptions()
        options.sms = mBinding.deleteDuplicatesSmsCheckbox.isChecked
        options.mms = mBinding.deleteDuplicatesMmsCheckbox.isChecked

        if (mBinding.deleteDuplicatesDateRangeRadioButton.isChecked) {
            // Range mode needs at least one bound; either one alone is allowed and leaves 0 for
            // the open side (start set, end unset gives endDate 0).
            if (mStartDateCalendar.timeInMillis == 0L && mEndDateCalendar.timeInMillis == 0L) {
                return
            }
            if (!validateDates()) {
                return
            }
            options.startDate = mStartDateCalendar.timeInMillis
            options.endDate = mEndDateCalendar.timeInMillis
        }

        // Without a picked thread, conversation mode stops here without a message, since the hint
        // already explains it.
        if (mBinding.deleteDuplicatesSelectedConversationRadioButton.isChecked) {
            if (mSelectedThreadId == -1L) {
                return
            }
            options.threadId = mSelectedThreadId
            options.conversationName = mSelectedConversationName
        }

        // Any earlier scan and its result are discarded before the new options take effect.
        mOptions = options
        removeScanTask()

        // When the switch has to be requested, this returns without scanning, and the
        // CHANGE_SMS_APP_REQUEST_CODE branch of onActivityResult starts the scan afterwards.
        if (DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.delete_lowercase))) {
            startScan()
        }
    }

    private fun validateDates(): Boolean {
        val startDate = mStartDateCalendar.timeInMillis
        val endDate = mEndDateCalendar.timeInMillis
        // Invalid only in range mode with both bounds set and end before start; for example, start
        // on the 10th and end on the 5th shows the error, while picking the same day for both is
        // valid because the end is the last millisecond of that day.
        val isValid = !(mBinding.deleteDuplicatesDateRangeRadioButton.isChecked &&
            startDate > 0 && endDate > 0 && endDate < startDate)
        // Has the side effect of showing or hiding the date-order error, so callers refresh it
        // just by validating.
        mBinding.deleteDuplicatesDateErrorTextView.visibility = if (isValid) View.GONE else View.VISIBLE
        return isValid
    }

    private fun updateFindButtonState() {
        // Validated first so the error view is refreshed on every state change.
        val datesValid = validateDates()

        val isInvalidSelection = !(mBinding.deleteDuplicatesSmsCheckbox.isChecked ||
            mBinding.deleteDuplicatesMmsCheckbox.isChecked)
        val isSelectedConversationInvalid = mBinding.deleteDuplicatesSelectedConversationRadioButton.isChecked &&
            mSelectedThreadId == -1L
        val isSetDateInvalid = mBinding.deleteDuplicatesDateRangeRadioButton.isChecked &&
            mStartDateCalendar.timeInMillis <= 0 && mEndDateCalendar.timeInMillis <= 0

        val isEnabled = !isInvalidSelection &&
            !isSelectedConversationInvalid &&
            !isSetDateInvalid &&
            datesValid

        mBinding.deleteDuplicatesFindButton.isEnabled = isEnabled

        // One hint is shown, in priority order; a date-order error gets no hint because its own
        // error text view is already visible.
        val disabledHint = when {
            isEnabled -> null
            isInvalidSelection -> getString(R.string.delete_duplicates_selection_invalid)
            isSelectedConversationInvalid -> getString(R.string.export_disabled_select_conversation)
            datesValid && isSetDateInvalid -> getString(R.string.export_disabled_set_dates)
            else -> null
        }

        if (disabledHint != null) {
            mBinding.deleteDuplicatesDisabledHintTextView.text = disabledHint
            mBinding.deleteDuplicatesDisabledHintTextView.visibility = View.VISIBLE
        } else {
            mBinding.deleteDuplicatesDisabledHintTextView.visibility = View.GONE
        }
    }

    private fun selectConversation() {
        val intent = Intent(this, ConversationListActivity::class.java)
        // Asks the conversation list for a single pick; the choice comes back through
        // onActivityResult with SELECT_CONVERSATION_REQUEST_CODE.
        intent.putExtra("pick_single", true)
        startActivityForResult(intent, SELECT_CONVERSATION_REQUEST_CODE)
    }

    private fun showSelectedConversation() {
        if (mSelectedThreadId != -1L) {
            // A picked thread with no display name shows the "unknown" text.
            mBinding.deleteDuplicatesSelectedConversationTextView.text = mSelectedConversationName ?: getString(R.string.unknown)
            mBinding.deleteDuplicatesSelectConversationTextView.text = getString(R.string.change)
            if (mBinding.deleteDuplicatesSelectedConversationRadioButton.isChecked) {
                mBinding.deleteDuplicatesSelectedConversationTextView.visibility = View.VISIBLE
            }
        } else {
            mBinding.deleteDuplicatesSelectConversationTextView.text = getString(R.string.select_a_conversation)
            mBinding.deleteDuplicatesSelectedConversationTextView.visibility = View.GONE
        }
    }

    private fun startScan() {
        // Scanning requires options from a Find click; without them the call does nothing.
        val options = mOptions ?: return
        // Missing permissions are requested with PERMISSION_REQUEST_SCAN, and
        // onRequestPermissionsResult calls startScan again after a full grant.
        if (!PermissionManager.checkPermissionsForConversationList(this)) {
            getPermissionManager().requestConversationListPermissions(PERMISSION_REQUEST_SCAN)
            return
        }
        // The old scan fragment is removed first so only one fragment sits under the scan tag.
        removeScanTask()
        mScanTask = DuplicateScanTask.newInstance(options)
        addFragmentSafely(mScanTask, TASK_DUPLICATE_SCAN)
    }

    private fun onScanFinished(scanResult: DuplicateScanResult?) {
        clearKeepScreenAwakeFlag()
        dismissProgressDialog()
        // The error is read before removeScanTask clears mScanTask, which would lose it.
        val errorMessage = mScanTask?.errorMessage
        if (scanResult == null) {
            removeScanTask()
            if (errorMessage != null && !isFinishing) {
                showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.error_details, errorMessage)), null)
            }
            return
        }
        // A cancelled scan, or one finishing while the activity closes, ends silently.
        if (isFinishing || scanResult.cancelled) {
            removeScanTask()
            return
        }
        if (!scanResult.hasDuplicates()) {
            removeScanTask()
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.no_duplicates_found)), null)
            return
        }
        // The result is kept, with its task fragment still attached, so the confirmation survives
        // recreation until Yes or No.
        mScanResult = scanResult
        showDialogSafely(
            AlertDialogFragment.newInstance(
                null,
                buildConfirmationMessage(scanResult),
                getString(R.string.button_yes),
                getString(R.string.button_no)
            ),
            CONFIRM_DELETE_DIALOG_TAG
        )
    }

    private fun buildConfirmationMessage(scanResult: DuplicateScanResult): String {
        val builder = StringBuilder()
        // The message is built from the duplicate counts, then the last backup time (or a
        // no-backup note when the stored date is 0 or less), then the cannot-be-undone warning,
        // with blank lines between them.
        builder.append(getString(R.string.duplicates_found_confirmation, scanResult.totalDuplicateCount, scanResult.smsDuplicateCount, scanResult.mmsDuplicateCount))
        builder.append("\n\n")
        val lastBackupDate = PreferenceHelper.getLongPreference(this, "last_backup_date")
        if (lastBackupDate > 0) {
            builder.append(getString(R.string.delete_duplicates_last_backup, Common.getDateTimeFormatToUse(this).format(lastBackupDate)))
        } else {
            builder.append(getString(R.string.delete_duplicates_no_backup))
        }
        builder.append("\n\n")
        builder.append(getString(R.string.delete_duplicates_cannot_be_undone))
        return builder.toString()
    }

    private fun startDelete(roleVerified: Boolean = false) {
        val scanResult = mScanResult ?: return
        // roleVerified skips the check after onActivityResult already confirmed the switch;
        // otherwise, if this app is not the default and the switch cannot happen now, the method
        // returns with mScanResult kept so onActivityResult can resume.
        if (!roleVerified && !DefaultSmsAppHelper.isDefaultSmsApp(this) &&
            !DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.delete_lowercase))
        ) {
            return
        }
        mDeleteTask = DuplicateDeleteTask.newInstance(scanResult)
        addFragmentSafely(mDeleteTask, TASK_DUPLICATE_DELETE)
    }

    private fun onDeleteFinished(result: OperationResult?) {
        clearKeepScreenAwakeFlag()
        dismissProgressDialog()
        // Both tasks are removed, so a new search starts from scratch.
        removeDeleteTask()
        removeScanTask()
        if (result != null && !isFinishing) {
            // The result dialog reports cancelled or completed and carries the OperationResult for
            // its details.
            showDialogSafely(AlertDialogFragment.newInstance(getString(if (result.isCancelled) R.string.operation_cancelled else R.string.operation_completed, getString(R.string.delete_duplicate_messages))).setOperationResult(result), RESULT_DIALOG_TAG)
        }
    }

    override fun onAsyncTaskPreExecute(fragmentTag: String) {
        if (TASK_DUPLICATE_SCAN == fragmentTag) {
            // A progress dialog is shown only if this activity still holds the task, not for a
            // fragment it has already dropped.
            if (mScanTask != null) {
                showProgressDialog(SCAN_PROGRESS_DIALOG_TAG, R.string.finding_duplicates)
            }
        } else if (TASK_DUPLICATE_DELETE == fragmentTag) {
            if (mDeleteTask != null) {
                showProgressDialog(DELETE_PROGRESS_DIALOG_TAG, R.string.deleting_duplicates)
            }
        }
    }

    override fun onAsyncTaskProgressUpdate(fragmentTag: String?, vararg values: Int?) {
        if (mProgressDialog != null) {
            // values[1] is the maximum and values[0] the current progress; the maximum is set
            // first so the progress falls within the new range.
            values.getOrNull(1)?.let { maxProgress ->
                mProgressDialog!!.setMaxProgressValue(maxProgress)
            }
            values.getOrNull(0)?.let { progress ->
                mProgressDialog!!.setProgressValue(progress)
            }
        }
    }

    override fun onAsyncTaskPostExecute(fragmentTag: String, result: Any?) {
        val isScanTask = TASK_DUPLICATE_SCAN == fragmentTag
        if (isScanTask) {
            // A result of an unexpected type becomes null and is handled as a failed scan.
            onScanFinished(result as? DuplicateScanResult)
        } else if (TASK_DUPLICATE_DELETE == fragmentTag) {
            onDeleteFinished(result as? OperationResult)
        }
    }

    override fun onAsyncTaskCancelled(fragmentTag: String, result: Any?) {
    }

    private fun showProgressDialog(tag: String, @StringRes titleResourceId: Int) {
        applyKeepScreenAwakeFlag()
        // The dialog's cancel button reaches onDialogCancel with the tag given here, which is how
        // a cancel maps to the right task.
        mProgressDialog = ProgressDialogFragment.Builder(this)
            .setMessage(getString(titleResourceId))
            .setShowCancelButton(true)
            .setIndeterminate(false)
            .setNumberFormat("")
            .build()
        // The dialog is tracked in mProgressDialog so progress updates and dismissProgressDialog
        // can reach it.
        showDialogSafely(mProgressDialog!!, tag)
    }

    private fun dismissProgressDialog() {
        if (mProgressDialog != null) {
            dismissDialogSafely(mProgressDialog!!)
        }
        // Cleared even when it was already null, so progress updates stop going to a closed
        // dialog.
        mProgressDialog = null
    }

    private fun removeScanTask() {
        mScanTask = null
        // Clearing the result means a later Yes on the confirmation can no longer start a delete.
        mScanResult = null
        val existingFragment = supportFragmentManager.findFragmentByTag(TASK_DUPLICATE_SCAN)
        if (existingFragment != null) {
            removeFragmentSafely(existingFragment)
        }
    }

    private fun removeDeleteTask() {
        mDeleteTask = null
        val existingFragment = supportFragmentManager.findFragmentByTag(TASK_DUPLICATE_DELETE)
        if (existingFragment != null) {
            removeFragmentSafely(existingFragment)
        }
    }

    override fun onDialogCancel(tag: String?, dialog: DialogInterface?) {
        if (SCAN_PROGRESS_DIALOG_TAG == tag) {
            if (mScanTask != null) {
                // Cancel is only requested here; the task still reports through
                // onAsyncTaskPostExecute, where the scan result's cancelled flag or the
                // OperationResult's isCancelled is handled.
                mScanTask!!.requestCancel()
            }
        } else if (DELETE_PROGRESS_DIALOG_TAG == tag) {
            if (mDeleteTask != null) {
                mDeleteTask!!.requestCancel()
            }
        }
    }

    override fun onDialogDismiss(tag: String?, dialog: DialogInterface?) {
    }

    override fun onDialogNeutralClick(tag: String?, dialog: DialogInterface?, which: Int) {
    }

    override fun onDialogNegativeClick(tag: String?, dialog: DialogInterface?, which: Int) {
        if (CONFIRM_DELETE_DIALOG_TAG == tag) {
            // Declining the confirmation drops the scan result, so nothing is deleted.
            removeScanTask()
        }
    }

    override fun onDialogPositiveClick(tag: String?, dialog: DialogInterface?, which: Int) {
        if (SETTINGS_DIALOG_TAG == tag) {
            this.startActivity(Common.createSettingsIntent(this))
        } else if ("change_sms_app" == tag) {
            // The positive button of the dialog tagged "change_sms_app" is passed on to
            // DefaultSmsAppHelper.
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null)
        } else if (CONFIRM_DELETE_DIALOG_TAG == tag) {
            // Called without roleVerified, so the default SMS app is checked again before
            // deleting.
            startDelete()
        }
    }

    private fun getPermissionManager(): PermissionManager {
        if (mPermissionManager == null) {
            mPermissionManager = PermissionManager(this)
        }
        return mPermissionManager!!
    }

    private fun applyKeepScreenAwakeFlag() {
        // The keep-screen-on flag is skipped when the disable_keep_screen_awake preference is set.
        if (!PreferenceHelper.getBooleanPreference(this, "disable_keep_screen_awake")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun clearKeepScreenAwakeFlag() {
        // Cleared whether or not it was set, since clearing an absent flag does nothing.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun showDatePickerDialog(calendar: GregorianCalendar, textView: TextView, @StringRes textResourceId: Int, adjustToMax: Boolean) {
        try {
            var context: Context = this
            // Some devices get the picker through a themed context wrapper instead of the
            // activity.
            if (Common.isBrokenSamsungDevice()) {
                context = ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
            }
            // Opening a picker while one is showing carries its currently dialled date to the new
            // picker and dismisses the old one; otherwise it starts from the calendar, or from
            // today when the calendar is unset.
            val temp = if (mDatePickerDialog != null && mDatePickerDialog!!.isShowing) {
                val datePicker = mDatePickerDialog!!.datePicker
                val newTemp = Calendar.getInstance()
                newTemp.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
                mDatePickerDialog!!.dismiss()
                newTemp
            } else {
                if (calendar.timeInMillis <= 0) {
                    Calendar.getInstance()
                } else {
                    calendar
                }
            }
            mDatePickerDialog = DatePickerDialog(
                context, { _, year, month, dayOfMonth ->
                    calendar.clear()
                    // clear() wipes the time fields, so the start bound is midnight; for example,
                    // picking the 5th gives 00:00:00.000 on the 5th, and with adjustToMax it
                    // becomes 23:59:59.999 on the 5th.
                    calendar.set(year, month, dayOfMonth)
                    if (adjustToMax) {
                        // Move to the last millisecond of the selected day
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        calendar.add(Calendar.MILLISECOND, -1)
                    }
                    textView.text = formatDateForDisplay(calendar.timeInMillis, textResourceId)
                    updateFindButtonState()
                }, temp!![Calendar.YEAR], temp[Calendar.MONTH], temp[Calendar.DAY_OF_MONTH])

            mDatePickerDialog!!.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.clear)
            ) { _, _ ->
                calendar.timeInMillis = 0
                textView.text = formatDateForDisplay(calendar.timeInMillis, textResourceId)
                updateFindButtonState()
            }
            mDatePickerDialog!!.show()
        } catch (ex: Exception) {
            LogHelper.logError(this, "Could not updateDate in picker", ex)
            // On any failure the error is logged and the reference is dropped so the next tap
            // builds a fresh picker.
            mDatePickerDialog = null
        }
    }

    private fun formatDateForDisplay(timeInMillis: Long, @StringRes textResourceId: Int): CharSequence {
        // Zero or negative times show the "not set" text inside the same label template.
        return if (timeInMillis <= 0)
            getString(textResourceId, getString(R.string.not_set))
        else
            getString(textResourceId, Common.getDateFormatToUse(this).format(timeInMillis))
    }

    companion object {
        /**
         * Request codes route the permission and activity results back to the matching branch.
         */
        private const val PERMISSION_REQUEST_SCAN = 61
        const val SCAN_PROGRESS_DIALOG_TAG = "delete_duplicates_scan_progress_dialog"
        const val DELETE_PROGRESS_DIALOG_TAG = "delete_duplicates_delete_progress_dialog"
        const val RESULT_DIALOG_TAG = "delete_duplicates_result_dialog"
        const val CONFIRM_DELETE_DIALOG_TAG = "delete_duplicates_confirm_dialog"
        const val SETTINGS_DIALOG_TAG = "delete_duplicates_settings_dialog"
        private const val SELECT_CONVERSATION_REQUEST_CODE = 63
        private const val CHANGE_SMS_APP_REQUEST_CODE = 5000
        /**
         * Tags are also the lookup keys used to find task fragments and dialogs again after
         * recreation.
         */
        private const val TASK_DUPLICATE_SCAN = "delete_duplicates_scan_task"
        private const val TASK_DUPLICATE_DELETE = "delete_duplicates_delete_task"
        /**
         * These keys are shared by onSaveInstanceState and onCreate.
         */
        private const val OPTIONS_BUNDLE_NAME = "delete_duplicates_options"
        private const val SELECTED_THREAD_BUNDLE_NAME = "delete_duplicates_selected_thread"
        private const val SELECTED_CONVERSATION_NAME_BUNDLE_NAME = "delete_duplicates_selected_conversation_name"
        private const val START_DATE_BUNDLE_NAME = "delete_duplicates_start_date"
        private const val END_DATE_BUNDLE_NAME = "delete_duplicates_end_date"
    }
}
