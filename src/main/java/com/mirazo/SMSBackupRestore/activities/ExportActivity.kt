/*
 * Lets the user export one backup file's messages or calls as CSV, HTML or a print job, optionally
 * narrowed to one conversation and a date range. onCreate reads the backup file and any
 * preselected conversation from the intent or saved state, then wires radio buttons, the images
 * switch and two date pickers; their listeners call updatePrintWarning and
 * updateExportButtonState, which recompute the warning, the date error, the hint and whether the
 * export button is enabled. Pressing export either runs startPrint at once or opens the system
 * document creator, whose result in onActivityResult hands the chosen Uri to exportToCsv or
 * exportToHtml. Each of these three runs through executeAsyncTask on a main-dispatcher scope: it
 * shows mProgressDialog first, does the work in its background step, and a post step dismisses the
 * dialog and shows the outcome. Conversation choices come back from separate activities through
 * onActivityResult and are stored in mMessagesConversation or mCallsConversation.
 */
package com.mirazo.SMSBackupRestore.activities

import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.ExportActivityBinding
import com.mirazo.SMSBackupRestore.models.BackupFile
import com.mirazo.SMSBackupRestore.models.CallContactNumbers
import com.mirazo.SMSBackupRestore.models.FileOperation
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers
import com.mirazo.SMSBackupRestore.services.DownloadService
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.PrintHelper
import com.mirazo.SMSBackupRestore.utilities.executeAsyncTask
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.NumberFormat
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The export options live in the views of mBinding; the fields below hold the rest of the state
 * that the listeners and the background export steps read.
 */
class ExportActivity : CustomActionBarActivity() {

	/**
	 * Source backup for every export. onCreate finishes the activity when it is null, so later
	 * code dereferences it with !!. It is the only field written to the saved instance state.
	 */
	private var mBackupFile: BackupFile? = null
	/**
	 * When true, onDestroy asks DownloadService to delete the backup file, but only if the
	 * activity is finishing.
	 */
	private var mDeleteFileOnDestroy: Boolean = false
	/**
	 * Conversation chosen for a messages backup. Every export path passes it to
	 * BackupContentHelper as the conversation filter, and updateExportButtonState counts it as a
	 * selection.
	 */
	private var mMessagesConversation: MessageContactNumbers? = null
	/**
	 * Calls counterpart of mMessagesConversation, used when the backup has no messages.
	 */
	private var mCallsConversation: CallContactNumbers? = null
	/**
	 * Range bounds; a timeInMillis of 0 or less means unset in every check in this class. The end
	 * bound is moved to the last millisecond of its picked day by the picker callback.
	 */
	private val mStartDateCalendar: GregorianCalendar = GregorianCalendar()
	private val mEndDateCalendar: GregorianCalendar = GregorianCalendar()
	/**
	 * Shared by all three export paths: each onPreExecute replaces it, and the post step dismisses
	 * whichever instance it holds at that moment.
	 */
	private var mProgressDialog: ProgressDialogFragment? = null
	/**
	 * Last date picker created; showDatePickerDialog checks it to replace a picker that is still
	 * showing.
	 */
	private var mDatePickerDialog: DatePickerDialog? = null
	/**
	 * Assigned in onCreate only after the backup file check passes, so nothing may read it on the
	 * early-finish path.
	 */
	private lateinit var mBinding: ExportActivityBinding

	/**
	 * Resolves the inputs first and finishes without a backup file, then builds the view and
	 * attaches listeners. A passed-in conversation is applied only after the listeners exist, so
	 * checking the selected-conversation radio runs its listener and refreshes the warning and
	 * button state.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setGoBackOnUp(true)
		title = getString(R.string.export)

		// These locals hold the intent values until the views exist; the conversations are copied
		// into fields near the end of onCreate.
		val printType: Boolean
		val messagesConversation: MessageContactNumbers?
		val callsConversation: CallContactNumbers?

		if (savedInstanceState != null) {
			// Called from savedInstanceState
			if (savedInstanceState.containsKey("CurrentBackupFile")) {
				// BundleCompat gives a typed read that works across platform versions of
				// getSerializable.
				mBackupFile = BundleCompat.getSerializable(
					savedInstanceState,
					"CurrentBackupFile",
					BackupFile::class.java
				)
			}
			// After recreation only the backup file is read back from the bundle. The selected
			// conversation, the date range and the print preselection start again from their
			// defaults, and the delete-on-destroy flag is read again from the launching intent.
			mDeleteFileOnDestroy = intent?.getBooleanExtra(
				"delete_after_processing_finished", false
			) == true
			messagesConversation = null
			callsConversation = null
			printType = false
		} else {
			// Called from Intent
			if (intent != null) {
				if (intent.hasExtra("CurrentBackupFile")) {
					mBackupFile = IntentCompat.getSerializableExtra(
						intent,
						"CurrentBackupFile",
						BackupFile::class.java
					)
				}

				mDeleteFileOnDestroy = intent.getBooleanExtra(
					"delete_after_processing_finished", false
				)

				// Defaults to Export when the extra is missing, so only an explicit Print value
				// preselects printing.
				val fileOperation = intent.getIntExtra(
					"FileOperation",
					FileOperation.Export
				)

				// Preselect the print format when the caller asked for a print
				printType = fileOperation == FileOperation.Print
				// Both extras are read; if both are present, the messages conversation wins in the
				// display step near the end of onCreate and the calls one is ignored.
				messagesConversation = IntentCompat.getSerializableExtra(
					intent,
					"MessageContactNumbers",
					MessageContactNumbers::class.java
				)
				callsConversation = IntentCompat.getSerializableExtra(
					intent,
					"CallContactNumbers",
					CallContactNumbers::class.java
				)
			} else {
				messagesConversation = null
				callsConversation = null
				printType = false
			}
		}

		// Either branch can leave the file null (missing extra, missing bundle key, or no intent),
		// and nothing below can run without it.
		if (mBackupFile == null) {
			LogHelper.logError(this, "No backup file available for ExportActivity")
			Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show()
			finish()
			return
		}

		mBinding = ExportActivityBinding.inflate(layoutInflater)
		setContentView(mBinding.root)

		// Initialize sort order from preference, falling back to the message sort
		// preference on first export
		if (!PreferenceHelper.preferenceExists(this, "export_sort_ascending")) {
			// Copied once so the first export follows the sort order already chosen for messages;
			// after that the two preferences are stored separately.
			val backupSortAscending = PreferenceHelper.getBooleanPreference(
				this, "sort_message_ascending"
			)
			PreferenceHelper.setBooleanPreference(
				this, "export_sort_ascending", backupSortAscending
			)
		}
		val sortAscending = PreferenceHelper.getBooleanPreference(
			this, "export_sort_ascending"
		)
		mBinding.exportSortOldestRadioButton.isChecked = sortAscending
		mBinding.exportSortNewestRadioButton.isChecked = !sortAscending

		// Only this button's listener persists the choice, storing its own checked state as the
		// ascending flag.
		mBinding.exportSortOldestRadioButton.setOnCheckedChangeListener { _, isChecked ->
			PreferenceHelper.setBooleanPreference(
				this, "export_sort_ascending", isChecked
			)
		}

		// Select the Print format when a print was requested.
		if (printType) {
			// This runs before the format listeners are attached further down, so the switch and
			// the warning are set here by hand instead of by the print listener.
			mBinding.exportFormatPrintRadioButton.isChecked = true
			mBinding.exportIncludeImagesSwitch.isChecked = false
			updatePrintWarning()
		}

		// Print goes straight to the background job. CSV and HTML first ask the user for a
		// destination, and the picked Uri arrives in onActivityResult under
		// CREATE_FILE_REQUEST_CODE.
		mBinding.exportButton.setOnClickListener {
			if (mBinding.exportFormatPrintRadioButton.isChecked) {
				startPrint()
			} else {
				val saveFileIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
					addCategory(Intent.CATEGORY_OPENABLE)
					// The suggested name is the backup name without its extension plus the
					// format's extension; with no format checked neither branch sets a type, and
					// updateExportButtonState keeps the button disabled in that state.
					when {
						mBinding.exportFormatCsvRadioButton.isChecked -> {
							type = "text/csv"
							putExtra(Intent.EXTRA_TITLE, "${mBackupFile!!.getFileNameWithoutExtension()}.csv")
						}
						mBinding.exportFormatHtmlRadioButton.isChecked -> {
							type = "text/html"
							putExtra(Intent.EXTRA_TITLE, "${mBackupFile!!.getFileNameWithoutExtension()}.html")
						}
					}
				}

				startActivityForResult(saveFileIntent, CREATE_FILE_REQUEST_CODE)
			}
		}

		// Show file name
		mBinding.exportFileNameTextView.text = mBackupFile!!.getFileName()

		// Show file contents summary
		mBinding.exportFileContentsTextView.text = mBackupFile!!.getRecordsCountForDisplay()

		// Show contents summary with calls related text if necessary
		if (mBackupFile!!.hasCalls()) {
			// A calls backup relabels both "all" radios with the all-calls text.
			val allCallsText = getString(R.string.backup_all_calls)
			mBinding.exportAllConversationsRadioButton.text = allCallsText
			mBinding.exportDateAllRadioButton.text = allCallsText
		}

		// Setup all checked and the format/range change listeners
		mBinding.exportAllConversationsRadioButton.setOnCheckedChangeListener { _, _ ->
			updatePrintWarning()
			// The other listeners below also end with these two refresh calls, so any change of
			// option keeps the warning and button in step.
			updateExportButtonState()
		}

		// While checked, the select prompt is shown; the chosen name and count rows appear only
		// once a conversation has been stored.
		mBinding.exportSelectedConversationRadioButton
			.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					mBinding.exportSelectConversationTextView.visibility = View.VISIBLE

					if (mCallsConversation != null || mMessagesConversation != null) {
						// Show these only if a conversation/call has been selected. Otherwise the prompt
						// to select a conversation is sufficient
						mBinding.exportSelectedConversationTextView.visibility =
							View.VISIBLE
						mBinding.exportConversationContentsTextView.visibility =
							View.VISIBLE
					}
				} else {
					mBinding.exportSelectConversationTextView.visibility = View.GONE

					// Always hide these until a selection is made
					mBinding.exportSelectedConversationTextView.visibility =
						View.GONE
					mBinding.exportConversationContentsTextView.visibility =
						View.GONE
				}
				updatePrintWarning()
				updateExportButtonState()
			}

		// CSV carries no images, so the switch is forced off and locked, and a helper note says
		// why.
		mBinding.exportFormatCsvRadioButton
			.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					mBinding.exportIncludeImagesSwitch.isChecked = false
					mBinding.exportIncludeImagesSwitch.isEnabled = false
					mBinding.exportImagesHelperTextView.visibility = View.VISIBLE
				}
				updatePrintWarning()
				updateExportButtonState()
			}

		// HTML turns images on by default and unlocks the switch. Unchecking any format only runs
		// the refresh calls; the format that becomes checked sets the switch.
		mBinding.exportFormatHtmlRadioButton
			.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					mBinding.exportIncludeImagesSwitch.isChecked = true
					mBinding.exportIncludeImagesSwitch.isEnabled = true
					mBinding.exportImagesHelperTextView.visibility = View.GONE
				}
				updatePrintWarning()
				updateExportButtonState()
			}

		// Print starts with images off but lets the user turn them on.
		mBinding.exportFormatPrintRadioButton
			.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					mBinding.exportIncludeImagesSwitch.isChecked = false
					mBinding.exportIncludeImagesSwitch.isEnabled = true
					mBinding.exportImagesHelperTextView.visibility = View.GONE
				}
				updatePrintWarning()
				updateExportButtonState()
			}

		// Date range listeners
		mBinding.exportDateAllRadioButton.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				// Hiding the fields does not clear the stored dates; while All dates is checked
				// the exports pass 0 for both bounds and buildDateRangeSubtitle returns null.
				mBinding.exportDateFieldsLayout.visibility = View.GONE
			}
			updatePrintWarning()
			updateExportButtonState()
		}

		mBinding.exportDateRangeRadioButton.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				mBinding.exportDateFieldsLayout.visibility = View.VISIBLE
			}
			updatePrintWarning()
			updateExportButtonState()
		}

		// Wire up date pickers
		mBinding.exportStartDateTextView.setOnClickListener {
			// The end picker passes true so that the stored end covers the whole picked day.
			showDatePickerDialog(
				mStartDateCalendar,
				mBinding.exportStartDateTextView,
				R.string.from_colon_something,
				false
			)
		}

		mBinding.exportEndDateTextView.setOnClickListener {
			showDatePickerDialog(
				mEndDateCalendar,
				mBinding.exportEndDateTextView,
				R.string.to_colon_something,
				true
			)
		}

		// Initialise date range to unset; formatDateForDisplay shows the "not set" text
		mStartDateCalendar.timeInMillis = 0
		// Both bounds start at 0, the value every date check treats as unset.
		mEndDateCalendar.timeInMillis = 0
		mBinding.exportStartDateTextView.text = formatDateForDisplay(
			mStartDateCalendar.timeInMillis, R.string.from_colon_something
		)
		mBinding.exportEndDateTextView.text = formatDateForDisplay(
			mEndDateCalendar.timeInMillis, R.string.to_colon_something
		)

		// Set the click listener for conversation selection
		mBinding.exportSelectConversationTextView.setOnClickListener {
			// A backup with messages opens the messages conversation picker; any other backup
			// opens the calls list.
			if (mBackupFile!!.hasMessages()) {
				selectMessagesConversation()
			} else {
				selectCallsConversation()
			}
		}

		// Sets the initial enabled state and hint before any passed-in conversation is applied.
		updateExportButtonState()

		// If a MessageContactNumber instance was passed to this intent, display it on form
		if (messagesConversation != null) {
			mMessagesConversation = messagesConversation
			mBinding.exportSelectedConversationTextView.text = messagesConversation.getNameOrNumberForDisplay(this)
			mBinding.exportConversationContentsTextView.text = resources.getQuantityString(
				R.plurals.number_of_messages,
				messagesConversation.getCount(),
				messagesConversation.getCount()
			)
			mBinding.exportSelectConversationTextView.text = getString(R.string.change)
			// Checking the radio fires its listener, which runs the warning and button refresh
			// with the field already stored.
			mBinding.exportSelectedConversationRadioButton.isChecked = true
			mBinding.exportSelectedConversationTextView.visibility = View.VISIBLE
			mBinding.exportConversationContentsTextView.visibility = View.VISIBLE
		} else {
			// Considered only when no messages conversation was passed in.
			if (callsConversation != null) {
				mCallsConversation = callsConversation
				mBinding.exportSelectedConversationTextView.text = callsConversation.getNameOrNumberForDisplay(this)
				mBinding.exportConversationContentsTextView.text = resources.getQuantityString(
					R.plurals.number_of_calls,
					callsConversation.getCount(),
					callsConversation.getCount()
				)
				mBinding.exportSelectConversationTextView.text = getString(R.string.change)
				mBinding.exportSelectedConversationRadioButton.isChecked = true
				mBinding.exportSelectedConversationTextView.visibility = View.VISIBLE
				mBinding.exportConversationContentsTextView.visibility = View.VISIBLE
			}
		}

		// If a print was executed just before the recreation, display a message
		if (PreferenceHelper.getBooleanPreference(this, "print_started", false)) {
			// startPrint sets print_started and onResume clears it, so it can still be true here
			// when the activity is created again after a print began, before any onResume.
			AlertDialogHelper.DisplayMessage(this, getString(R.string.printing_large_conversation))
			PreferenceHelper.setBooleanPreference(this, "print_started", false)
		}
	}

	/**
	 * Only the backup file is saved; the restore branch in onCreate shows which options fall back
	 * to their defaults.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		mBackupFile?.let { outState.putSerializable("CurrentBackupFile", it) }
	}

	override fun onResume() {
		super.onResume()

		// Reset the flag in case the user comes back after the print dialog
		PreferenceHelper.setBooleanPreference(this, "print_started", false)
	}

	/**
	 * isFinishing separates leaving the screen from a configuration change, so the file survives
	 * recreation and is removed only on a real exit.
	 */
	override fun onDestroy() {
		super.onDestroy()

		// If required, delete the file after leaving view
		if (isFinishing && mDeleteFileOnDestroy && mBackupFile != null) {
			DownloadService.deleteViewedFile(this, mBackupFile!!)
		}
	}

	/**
	 * Cancelled or empty results return early, leaving the previous selection and views unchanged.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode != RESULT_OK || data == null) {
			return
		}
		when (requestCode) {
			CREATE_FILE_REQUEST_CODE -> {
				// The format is read again from the radios when the result arrives, not when the
				// document creator was opened.
				val selectedUri = data.data ?: return
				when {
					mBinding.exportFormatCsvRadioButton.isChecked -> exportToCsv(selectedUri)
					mBinding.exportFormatHtmlRadioButton.isChecked -> exportToHtml(selectedUri)
				}
			}
			SELECT_MESSAGES_CONVERSATION_REQUEST_CODE -> {
				// Stores the returned conversation and fills the same rows that onCreate fills for
				// a preselected one; no radio is changed here.
				mMessagesConversation = IntentCompat.getSerializableExtra(
					data,
					"MessageContactNumbers",
					MessageContactNumbers::class.java
				)!!
				mBinding.exportSelectedConversationTextView.text =
					mMessagesConversation!!.getNameOrNumberForDisplay(this)
				mBinding.exportConversationContentsTextView.text =
					resources.getQuantityString(
						R.plurals.number_of_messages,
						mMessagesConversation!!.getCount(),
						mMessagesConversation!!.getCount()
					)
				mBinding.exportSelectConversationTextView.text = getString(R.string.change)
				mBinding.exportSelectedConversationTextView.visibility = View.VISIBLE
				mBinding.exportConversationContentsTextView.visibility = View.VISIBLE
				updatePrintWarning()
				updateExportButtonState()
			}
			// Same handling as the messages case, for a conversation returned by the calls list.
			SELECT_CALLS_CONVERSATION_REQUEST_CODE -> {
				mCallsConversation = IntentCompat.getSerializableExtra(
					data,
					"CallContactNumbers",
					CallContactNumbers::class.java
				)!!
				mBinding.exportSelectedConversationTextView.text =
					mCallsConversation!!.getNameOrNumberForDisplay(this)
				mBinding.exportConversationContentsTextView.text =
					resources.getQuantityString(
						R.plurals.number_of_calls,
						mCallsConversation!!.getCount(),
						mCallsConversation!!.getCount()
					)
				mBinding.exportSelectConversationTextView.text = getString(R.string.change)
				mBinding.exportSelectedConversationTextView.visibility = View.VISIBLE
				mBinding.exportConversationContentsTextView.visibility = View.VISIBLE
				updatePrintWarning()
				updateExportButtonState()
			}
		}
	}

	/**
	 * Opens a picker for one range bound, writing the picked date into calendar and its label into
	 * textView. If the previous picker is still open, its current date seeds the new one and the
	 * old one is dismissed; otherwise an unset bound is seeded with today. Any failure is logged
	 * and the dialog reference dropped.
	 */
	private fun showDatePickerDialog(
		calendar: GregorianCalendar,
		textView: TextView,
		@StringRes textResourceId: Int,
		setToEndOfDay: Boolean
	) {
		try {
			// Accommodate the Samsung fix
			val themeWrapper: Context = if (Common.isBrokenSamsungDevice()) {
				ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
			} else {
				this
			}

			// Check if we already have a dialog for same toggle
			val currentCalendar: Calendar
			val datePickerDialog = mDatePickerDialog

			if (datePickerDialog != null && datePickerDialog.isShowing) {
				// Same toggle button and dialog is in display mode - so re-take date, hide and
				// open this same dialog for user convenience
				val datePicker = datePickerDialog.datePicker
				currentCalendar = Calendar.getInstance()
				// Calendar's indexed set(year, month, day); the time of day stays as when
				// getInstance was called.
				currentCalendar[datePicker.year, datePicker.month] = datePicker.dayOfMonth
				updateExportButtonState()
				datePickerDialog.dismiss()
			} else {
				// Use the current date when no date is set
				currentCalendar = if (calendar.timeInMillis <= 0) Calendar.getInstance() else calendar
			}

			val dialog =
				DatePickerDialog(
					themeWrapper,
					{ _, year, monthOfYear, dayOfMonth ->
						calendar.clear()
						calendar[year, monthOfYear] = dayOfMonth
						if (setToEndOfDay) {
							// We are selecting end date. Its is inclusive, so we will add
							// one day and reduce one millisecond. So, end-date will be the
							// last millisecond of the day
							calendar.add(Calendar.DAY_OF_MONTH, 1)
							// Example: picking 10 March gives 11 March 00:00:00.000 after the
							// first add and 10 March 23:59:59.999 after this one.
							calendar.add(Calendar.MILLISECOND, -1)
						}
						textView.text = formatDateForDisplay(calendar.timeInMillis, textResourceId)
						updateExportButtonState()
					},
					currentCalendar[Calendar.YEAR],
					currentCalendar[Calendar.MONTH],
					currentCalendar[Calendar.DAY_OF_MONTH]
				)
			// Stored before show so that a second tap on either date field finds it still showing.
			mDatePickerDialog = dialog
			// The neutral Clear button resets the bound to 0, the unset value, and relabels the
			// field with the not-set text.
			dialog.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.clear)
			) { _, _ ->
				calendar.timeInMillis = 0
				textView.text = formatDateForDisplay(calendar.timeInMillis, textResourceId)
				updateExportButtonState()
			}
			mDatePickerDialog!!.show()
		} catch (e: Exception) {
			// Failures while building or showing drop the reference, so the next tap starts fresh.
			LogHelper.logError(this, "Could not updateDate in picker", e)
			mDatePickerDialog = null
		}
	}

	/**
	 * Builds one header line for the HTML and print output from whichever bounds are set: only a
	 * start gives just the From part, both give From and To joined by an en dash, and no bounds or
	 * All dates gives null.
	 */
	private fun buildDateRangeSubtitle(): String? {
		if (mBinding.exportDateAllRadioButton.isChecked) {
			return null
		}
		val df = Common.getDateFormatToUse(this)
		val parts = mutableListOf<String>()
		if (mStartDateCalendar.timeInMillis > 0) {
			parts.add(getString(R.string.from_colon_something, df.format(mStartDateCalendar.timeInMillis)))
		}
		if (mEndDateCalendar.timeInMillis > 0) {
			parts.add(getString(R.string.to_colon_something, df.format(mEndDateCalendar.timeInMillis)))
		}
		return if (parts.isEmpty()) {
			null
		} else {
			parts.joinToString(" \u2013 ")
		}
	}

	// Returns the label with the formatted date when set, or with the "not set" text when unset.
	private fun formatDateForDisplay(dateInMillis: Long, @StringRes labelResId: Int): CharSequence {
		// Example: a bound of 0 gives the label filled with the not-set text; a set bound gives
		// the label filled with the date in the app's chosen format.
		return if (dateInMillis <= 0L) {
			getString(labelResId, getString(R.string.not_set))
		} else {
			getString(labelResId, Common.getDateFormatToUse(this).format(dateInMillis))
		}
	}

	/**
	 * Warns before printing more than 5000 records when no date range is chosen. With a selected
	 * conversation the count falls back from the messages conversation to the calls conversation
	 * to the whole file's recordCount; otherwise the file's count is used. A checked date range
	 * hides the warning whatever the count.
	 */
	private fun updatePrintWarning() {
		val isPrint = mBinding.exportFormatPrintRadioButton.isChecked
		val messageCount = when {
			mBinding.exportSelectedConversationRadioButton.isChecked ->
				mMessagesConversation?.count ?: mCallsConversation?.count ?: mBackupFile?.recordCount ?: 0
			else -> mBackupFile?.recordCount ?: 0
		}
		val showWarning = isPrint &&
			messageCount > 5000 &&
			!mBinding.exportDateRangeRadioButton.isChecked

		if (showWarning) {
			// Formatted with the locale's grouping, for example 12000 shown as 12,000 in an
			// English locale.
			val countStr = NumberFormat.getNumberInstance().format(messageCount)
			// The record word depends on the file's content, not on which conversation field is
			// set.
			val recordType = if (mBackupFile?.hasMessages() == true)
				getString(R.string.messages).lowercase()
			else
				getString(R.string.calls).lowercase()
			mBinding.exportPrintWarningTextView.text =
				getString(R.string.export_print_too_many_records, countStr, recordType)
			mBinding.exportPrintWarningTextView.visibility = View.VISIBLE
		} else {
			mBinding.exportPrintWarningTextView.visibility = View.GONE
		}
	}

	// Validates the selected date range. Returns true when dates are valid (or when the user
	// is on "All dates" mode, where there are no dates to validate). Shows/hides the error
	// TextView as a side effect of each call.
	private fun validateDates(): Boolean {
		// Example: start 10 March 00:00 and end 9 March 23:59:59.999 is an error. An unset bound
		// never errors, so a range with only a start or only an end is valid.
		val isError = mBinding.exportDateRangeRadioButton.isChecked &&
			mStartDateCalendar.timeInMillis > 0 &&
			mEndDateCalendar.timeInMillis > 0 &&
			mEndDateCalendar.timeInMillis < mStartDateCalendar.timeInMillis

		mBinding.exportDateErrorTextView.visibility = if (isError) View.VISIBLE else View.GONE
		return !isError
	}

	// Calls validateDates() unconditionally so the error TextView stays visible even when the
	// button is also disabled for an unrelated reason.
	private fun updateExportButtonState() {
		val datesValid = validateDates()

		// Used only to choose the hint; it does not take part in the enable test.
		val conversationNotSelected = mBinding.exportSelectedConversationRadioButton.isChecked &&
			mCallsConversation == null && mMessagesConversation == null

		val dateRangeNotSet = mBinding.exportDateRangeRadioButton.isChecked &&
			mStartDateCalendar.timeInMillis <= 0 && mEndDateCalendar.timeInMillis <= 0

		// Satisfied by All dates or by either bound being set, so a range with only a start or
		// only an end still enables export.
		val hasFormatOrDates = mBinding.exportDateAllRadioButton.isChecked ||
			mStartDateCalendar.timeInMillis > 0 || mEndDateCalendar.timeInMillis > 0

		val hasFormatType = mBinding.exportFormatCsvRadioButton.isChecked ||
			mBinding.exportFormatPrintRadioButton.isChecked ||
			mBinding.exportFormatHtmlRadioButton.isChecked

		val hasConversationSelection = mBinding.exportAllConversationsRadioButton.isChecked ||
			mCallsConversation != null || mMessagesConversation != null

		// Example: range mode with no bounds and a conversation chosen leaves hasFormatOrDates
		// false, so the button is disabled and the set-dates hint is shown.
		val shouldEnable = hasFormatOrDates && hasFormatType && hasConversationSelection && datesValid

		mBinding.exportButton.isEnabled = shouldEnable

		// Priority: conversation selection gap takes precedence over date range gap.
		val hint = when {
			shouldEnable -> null
			conversationNotSelected -> getString(R.string.export_disabled_select_conversation)
			// When the dates are in the wrong order the date error text is already showing, so no
			// extra hint is added.
			datesValid && dateRangeNotSet -> getString(R.string.export_disabled_set_dates)
			else -> null
		}

		hint?.let {
			mBinding.exportDisabledHintTextView.text = it
			mBinding.exportDisabledHintTextView.visibility = View.VISIBLE
		} ?: run {
			mBinding.exportDisabledHintTextView.visibility = View.GONE
		}
	}

	/**
	 * Writes the HTML export to the Uri returned by the document creator. Both bounds are passed
	 * as 0 when All dates is checked, the same value the pickers use for unset. The background
	 * step returns a pair whose second item is the Uri on success and null on failure, which
	 * displayResult uses to pick its alert.
	 */
	private fun exportToHtml(uri: Uri) {
		val scope = CoroutineScope(Dispatchers.Main)
		scope.executeAsyncTask(
			/* onPreExecute   */ {
				mProgressDialog = ProgressDialogFragment.Builder(this)
					.setMessage(getString(R.string.analysing_file))
					.setCancelable(false).setShowCancelButton(false).build()
				showDialogSafely(mProgressDialog, null)
			},
			/* doInBackground */ {
				try {
					val startDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mStartDateCalendar.timeInMillis
					val endDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mEndDateCalendar.timeInMillis

					val helper = BackupContentHelper.instance()
					val outputStream: OutputStream? = contentResolver.openOutputStream(uri)
					if (outputStream != null) {
						val writer = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))
						val dateRangeSubtitle = buildDateRangeSubtitle()

						// Messages are written by writeMessagesAsHtmlHybrid straight into the
						// writer; calls are first loaded as a list and then written.
						if (mBackupFile!!.hasMessages()) {
							val includeImages = mBinding.exportIncludeImagesSwitch.isChecked
							// The title names the selected conversation when one is stored and
							// otherwise uses the all-messages text.
							val conversationTitle = mMessagesConversation?.let {
								getString(R.string.conversation_with, it.nameOrNumber)
							} ?: getString(R.string.all_messages)
							helper.writeMessagesAsHtmlHybrid(
								this, writer, mBackupFile!!, mMessagesConversation, startDate,
								endDate, conversationTitle, dateRangeSubtitle, includeImages
							)
						} else {
							val callsList = helper.getCallList(
								this, mBackupFile!!, mCallsConversation, startDate, endDate
							)
							val callsTitle = mCallsConversation?.let {
								getString(R.string.conversation_with, it.nameOrNumber)
							} ?: getString(R.string.backup_all_calls)
							helper.writeCallsAsHtml(this, writer, callsList, callsTitle, dateRangeSubtitle)
						}
						// Flushing before close pushes the buffered text into the document stream.
						writer.flush()
						writer.close()
					} else {
						LogHelper.logError(this, "Unable to get an OutputStream for the given URI")
					}

					sendAnalytics("HTML")
					// A non-null Uri marks success, so displayResult offers to open the new
					// document.
					Pair(getString(R.string.export_successful), uri)
				} catch (e: Exception) {
					LogHelper.logError(applicationContext, "Could not process export", e)

					// A null second item marks failure; the exception message goes on its own line
					// in the alert.
					val message = getString(R.string.failed_to_export, "\n" + e.message)
					Pair(message, null)
				}
			},
			/* onPostExecute  */ { displayResult(it, "text/html") }
		)
	}

	/**
	 * Builds printable content in the background and hands it to PrintHelper on the UI thread.
	 * Messages are written to a timestamped HTML file in cacheDir and printed from that file;
	 * calls are turned into print content by getCallListToPrint. The step returns null on success
	 * and an error message on failure, and the post step shows that message after dismissing the
	 * progress dialog.
	 */
	private fun startPrint() {
		val scope = CoroutineScope(Dispatchers.Main)
		scope.executeAsyncTask(
			/* onPreExecute   */ {
				mProgressDialog = ProgressDialogFragment.Builder(this)
					.setMessage(getString(R.string.analysing_file))
					.setCancelable(false).setShowCancelButton(false).build()
				showDialogSafely(mProgressDialog, null)
			},
			/* doInBackground */ {
				var tempFile: File? = null
				try {
					// Set before any work, so onCreate of a recreated activity can tell a print
					// was under way; onResume clears it.
					PreferenceHelper.setBooleanPreference(this, "print_started", true)
					// This print's own file is not deleted on success; cleanup happens here on a
					// later print, once files are past the age cutoff.
					deleteStalePrintFiles()
					val startDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mStartDateCalendar.timeInMillis
					val endDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mEndDateCalendar.timeInMillis

					val dateRangeSubtitle = buildDateRangeSubtitle()
					val helper = BackupContentHelper.instance()
					if (mBackupFile!!.hasMessages()) {
						val includeImages = mBinding.exportIncludeImagesSwitch.isChecked
						val printTitle = mMessagesConversation?.let {
							getString(R.string.conversation_with, it.nameOrNumber)
						} ?: getString(R.string.all_messages)
						// The timestamp keeps names distinct between prints and fits the print_
						// prefix and .html suffix that deleteStalePrintFiles matches.
						val tempFile2 = File(cacheDir, "print_" + System.currentTimeMillis() + ".html")
						tempFile = tempFile2
						// use closes the writer, so the file is complete before it is handed to
						// the printer.
						BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile2), Charsets.UTF_8)).use { writer ->
							helper.writeMessagesAsHtmlHybrid(
								this, writer, mBackupFile!!, mMessagesConversation, startDate,
								endDate, printTitle, dateRangeSubtitle, includeImages
							)
						}
						// runOnUiThread posts the print call, so this background step may return
						// before printing starts.
						runOnUiThread {
							PrintHelper.printFile(contextForPrinting, tempFile2, mBackupFile!!.getFileNameWithoutExtension())
						}
					} else {
						val callsList = helper.getCallList(
							this, mBackupFile!!, mCallsConversation, startDate, endDate
						)
						val callsPrintTitle = mCallsConversation?.let {
							getString(R.string.conversation_with, it.nameOrNumber)
						} ?: getString(R.string.backup_all_calls)
						val printResult = BackupContentHelper.instance().getCallListToPrint(
							this, callsList, callsPrintTitle, dateRangeSubtitle
						)
						runOnUiThread {
							PrintHelper.print(contextForPrinting, printResult, mBackupFile!!.getFileNameWithoutExtension())
						}
					}
					sendAnalytics("Print")
					null  // printing is asynchronous — null signals no immediate result to onPostExecute
				} catch (e: Exception) {
					LogHelper.logError(applicationContext, "Could not process export", e)
					// Only a created file is removed; the calls branch never sets tempFile.
					tempFile?.delete()
					getString(R.string.failed_to_export, "\n" + e.message)  // non-null triggers onPostExecute alert
				}
			},
			/* onPostExecute  */ { result ->
				mProgressDialog?.let {
					try { dismissDialogSafely(it) } catch (e: Exception) { /* ignored */ }
				}
				if (result != null) {
					AlertDialogHelper.DisplayMessage(this, result)
				}
			}
		)
	}

	// Removes print_*.html files in the cache dir that are older than 1 hour.
	private fun deleteStalePrintFiles() {
		// Called from startPrint's background step. listFiles returns null when the cache dir
		// cannot be listed, and then nothing is deleted.
		val cutoff = System.currentTimeMillis() - 3_600_000L  // 1 hour
		cacheDir.listFiles()?.forEach { file ->
			if (file.name.startsWith("print_") &&
				file.name.endsWith(".html") &&
				file.lastModified() < cutoff
			) {
				val deleted = file.delete()
				LogHelper.logDebug("Print: deleted stale temp file ${file.name} (success=$deleted)")
			}
		}
	}

	/**
	 * Same flow and result pair as exportToHtml, but messages are first fetched as a list with
	 * getMessageListForExport and written by writeMessagesAsCsv, and no date subtitle is built.
	 */
	private fun exportToCsv(uri: Uri) {
		val scope = CoroutineScope(Dispatchers.Main)
		scope.executeAsyncTask(
			/* onPreExecute   */ {
				mProgressDialog = ProgressDialogFragment.Builder(this)
					.setMessage(getString(R.string.analysing_file))
					.setCancelable(false).setShowCancelButton(false).build()
				showDialogSafely(mProgressDialog, null)
			},
			/* doInBackground */ {
				try {
					val startDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mStartDateCalendar.timeInMillis
					val endDate = if (mBinding.exportDateAllRadioButton.isChecked) 0L else mEndDateCalendar.timeInMillis

					val helper = BackupContentHelper.instance()
					val outputStream: OutputStream? = contentResolver.openOutputStream(uri)
					if (outputStream != null) {
						val writer = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8))
						// The content type follows the file: a backup with messages exports
						// messages, and any other backup exports its calls.
						if (mBackupFile!!.hasMessages()) {
							val list = helper.getMessageListForExport(
								this, mBackupFile!!, mMessagesConversation, startDate, endDate, false
							)
							helper.writeMessagesAsCsv(this, writer, list)
						} else {
							val callsList = helper.getCallList(
								this, mBackupFile!!, mCallsConversation, startDate, endDate
							)
							helper.writeCallsAsCsv(this, writer, callsList)
						}
						writer.flush()
						writer.close()
					} else {
						LogHelper.logError(this, "Unable to get an OutputStream for the given URI")
					}

					// The analytics event is sent after writing and before the success pair is
					// returned.
					sendAnalytics("CSV")
					Pair(getString(R.string.export_successful), uri)
				} catch (e: Exception) {
					LogHelper.logError(applicationContext, "Could not process export", e)

					val message = getString(R.string.failed_to_export, "\n" + e.message)
					Pair(message, null)
				}
			},
			/* onPostExecute  */ { displayResult(it, "text/csv") }
		)
	}

	/**
	 * Runs in the post step. All of its work happens only when a progress dialog exists: failure
	 * shows a plain alert, and success shows an alert whose Open button starts a viewer for the
	 * Uri, with a toast when no app can open it.
	 */
	private fun displayResult(result: Pair<String, Uri?>, contentType: String) {
		mProgressDialog?.let {
			try {
				dismissDialogSafely(it)
				if (result.second == null) {
					// Failure
					AlertDialogHelper.DisplayMessage(this, result.first)
				} else {
					// Success
					AlertDialogHelper.DisplayMessage(
						this,
						result.first,
						R.string.open,
						{ _, _ ->
							try {
								val intent =
									Intent(Intent.ACTION_VIEW).apply {
										setDataAndType(
											result.second,
											contentType
										)
										// Grants the viewer temporary read access to the document
										// Uri.
										addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
									}
								startActivity(intent)
							} catch (e1: ActivityNotFoundException) {
								// Error processing
								LogHelper.logError(
									this,
									"Could not open file ${result.second}",
									e1
								)

								Toast.makeText(
									this,
									getString(
										R.string.app_to_open_not_installed,
										result.second
									),
									Toast.LENGTH_SHORT
								).show()
							}
						},
						R.string.button_ok,
						null
					)
				}
			} catch (e: Exception) {
				// Any error while dismissing or showing the alert is logged rather than thrown.
				LogHelper.logError(this, "Could not display result", e)
			}
		}
	}

	// Values for requestCode in startActivityForResult(). These arrive back in onActivityResult().
	companion object {
		/**
		 * Distinct request codes let onActivityResult tell apart results from the document creator
		 * and the two conversation pickers.
		 */
		const val SELECT_MESSAGES_CONVERSATION_REQUEST_CODE = 299
		const val SELECT_CALLS_CONVERSATION_REQUEST_CODE = 399
		const val CREATE_FILE_REQUEST_CODE = 199
		const val ACTION_SET_CONVERSATION_RESULT = "ACTION_SET_CONVERSATION_RESULT"
	}

	/**
	 * Opens the contact list for the same backup, with FileOperation.Export and the delete flag
	 * false; the chosen conversation comes back under SELECT_MESSAGES_CONVERSATION_REQUEST_CODE.
	 * Launch errors are logged and the screen stays as it is.
	 */
	private fun selectMessagesConversation() {
		// Ensure we can launch the ContactListActivity
		try {
			val intent = Intent(this, ContactListActivity::class.java).apply {
				putExtra("CurrentBackupFile", mBackupFile)
				putExtra("delete_after_processing_finished", false)
				putExtra("FileOperation", FileOperation.Export)
			}

			startActivityForResult(intent, SELECT_MESSAGES_CONVERSATION_REQUEST_CODE)
		} catch (e: Exception) {
			LogHelper.logError(this, "Could not open ContactListActivity", e)
		}
	}

	/**
	 * Calls counterpart of selectMessagesConversation; the result comes back under
	 * SELECT_CALLS_CONVERSATION_REQUEST_CODE.
	 */
	private fun selectCallsConversation() {
		try {
			val intent = Intent(this, CallsSummaryActivity::class.java).apply {
				putExtra("CurrentBackupFile", mBackupFile)
				putExtra("delete_after_processing_finished", false)
				putExtra("FileOperation", FileOperation.Export)
			}

			startActivityForResult(intent, SELECT_CALLS_CONVERSATION_REQUEST_CODE)
		} catch (e: Exception) {
			LogHelper.logError(this, "Could not open CallsSummaryActivity", e)
		}
	}

	/**
	 * Each export's background step calls this with its format name. The cast requires the
	 * application to be an AnalyticsApplication and throws otherwise, which lands in that step's
	 * catch block.
	 */
	private fun sendAnalytics(exportType: String) {
		(application as AnalyticsApplication).sendEvent(
			"Export", exportType
		)
	}
}
