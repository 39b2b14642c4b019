/*
 * Exports the app's settings to a JSON file the user creates through the Storage Access Framework,
 * imports them back from a file the user picks, and imports them from the free app when a
 * compatible one is installed. Export and file import use executeAsyncTask on a Main-dispatcher
 * scope: a non-cancelable progress dialog appears before the background work and is dismissed
 * afterward. The free-app import instead adds a task fragment whose result arrives in
 * onAsyncTaskPostExecute. All three import paths end in showImportResult, which swaps the hub
 * layout for a result layout with one configure button per destination the imported settings still
 * lack. mTransferResult links the later steps: once a successful import sets it, each returning
 * activity result or folder selection can hide a button, and updateResultStatus rewrites the
 * message when none are left.
 */
package com.mirazo.SMSBackupRestore.activities

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.ImportExportSettingsActivityBinding
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment
import com.mirazo.SMSBackupRestore.fragments.BackupLocationPreferencesFragment
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment
import com.mirazo.SMSBackupRestore.models.SettingsTransferResult
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.ProductHelper
import com.mirazo.SMSBackupRestore.utilities.executeAsyncTask
import com.mirazo.SMSBackupRestore.utilities.preferences.SettingsPortability
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Suppress("DEPRECATION") // startActivityForResult / onActivityResult for the SAF calls.
class ImportExportSettingsActivity : CustomActionBarActivity(), AsyncTaskFragment.IAsyncTaskCallBacks,
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    companion object {
        private const val SETTINGS_FILE_MIME_TYPE = "application/json"
        /**
         * Request codes for the create and open document pickers. onActivityResult dispatches only
         * on requestCode, so these must differ from 6010–6013 and from any code that should fall
         * through to the location selection dialog.
         */
        private const val CREATE_FILE_REQUEST_CODE = 7010
        private const val OPEN_FILE_REQUEST_CODE = 7011
        private const val IMPORT_FROM_FREE_TASK_TAG = "import_from_free_task"
        /**
         * The same tag is used to show the dialog and, in dismissProgressDialog, to find it again
         * when mProgressDialog is null.
         */
        private const val PROGRESS_DIALOG_TAG = "progress_dialog"
    }

    private lateinit var mBinding: ImportExportSettingsActivityBinding
    /**
     * Each of the three flows overwrites this with a newly built dialog, and dismissProgressDialog
     * reads it first.
     */
    private var mProgressDialog: ProgressDialogFragment? = null
    /**
     * Found again in onCreate by tag, so a dialog that is still showing after the activity is
     * recreated keeps receiving forwarded activity results.
     */
    private var mBackupLocationSelectionDialogFragment: BackupLocationSelectionDialogFragment? = null
    /**
     * Set only by a successful import; while it is null, updateResultStatus returns without doing
     * anything.
     */
    private var mTransferResult: SettingsTransferResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.import_export_settings)

        mBinding = ImportExportSettingsActivityBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.importExportExportButton.setOnClickListener { startExport() }
        mBinding.importExportImportButton.setOnClickListener { startImport() }
        setupImportFromFreeCard()
        setupResultButtons()

        // Uses the same tag string as startFolderSelection. The result is null when no selection
        // dialog is showing, and unmatched activity results are then dropped.
        mBackupLocationSelectionDialogFragment = supportFragmentManager.findFragmentByTag(
                "backup_location_selection_dialog_fragment") as BackupLocationSelectionDialogFragment?
    }

    /**
     * Shows the "Import settings from the free app" card, with a button that launches the
     * settings-transfer flow when the compatible free app is installed.
     */
    private fun setupImportFromFreeCard() {
        mBinding.importFromFreeCard.visibility = View.VISIBLE
        val freeAppInstalled = ProductHelper.isSettingsTransferCompatibleFreeAppInstalled(this)
        if (freeAppInstalled) {
            mBinding.importFromFreeSummary.text =
                    getString(R.string.settings_import_from_free_summary)
            mBinding.importFromFreeButton.setOnClickListener { startFreeAppImport() }
        } else {
            // Explain which app is needed instead of enabling a button that would fail.
            mBinding.importFromFreeSummary.text =
                    ProductHelper.getImportCompatibleVersionText(this)
        }
        // The enabled state always follows freeAppInstalled, and the click listener is attached
        // only in the installed branch.
        mBinding.importFromFreeButton.isEnabled = freeAppInstalled
    }

    private fun startFreeAppImport() {
        AlertDialogHelper.DisplayMessage(this,
                getString(R.string.confirm_settings_import, getString(R.string.free_app_name)),
                R.string.button_yes,
                DialogInterface.OnClickListener { _, _ -> beginFreeAppImport() },
                R.string.button_no, null)
    }

    private fun beginFreeAppImport() {
        // When no task is available, the method returns before building the progress dialog, so no
        // dialog is left on screen without a task to dismiss it.
        val task = ProductHelper.createImportSettingsTask() ?: return
        mProgressDialog = ProgressDialogFragment.Builder(this)
                .setMessage(getString(R.string.please_wait))
                .setCancelable(false)
                .setShowCancelButton(false)
                .build()
        showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG)
        // The task fragment reports back through onAsyncTaskPostExecute with this tag, which
        // dismisses the dialog shown just above and then shows the result.
        addFragmentSafely(task, IMPORT_FROM_FREE_TASK_TAG)
    }

    private fun setupResultButtons() {
        mBinding.importResultFolderButton.setOnClickListener { startFolderSelection() }
        // Each cloud button label joins the "configure" text and the service name through the
        // one_space_two format.
        mBinding.importResultGoogleDriveButton.text = getString(
                R.string.one_space_two, getString(R.string.button_configure),
                getString(R.string.google_drive))
        mBinding.importResultGoogleDriveButton.setOnClickListener {
            // The request code passed here must match the branch in onActivityResult that hides
            // this button: 6011 for Google Drive, 6012 for Dropbox, 6013 for OneDrive and 6010 for
            // Gmail.
            BackupLocationPreferencesFragment.startCloudActivity(
                    this, null, 6011, true)
        }
        mBinding.importResultDropboxButton.text = getString(
                R.string.one_space_two, getString(R.string.button_configure),
                getString(R.string.dropbox))
        mBinding.importResultDropboxButton.setOnClickListener {
            BackupLocationPreferencesFragment.startCloudActivity(
                    this, null, 6012, true)
        }
        mBinding.importResultOneDriveButton.text = getString(
                R.string.one_space_two, getString(R.string.button_configure),
                getString(R.string.one_drive))
        mBinding.importResultOneDriveButton.setOnClickListener {
            BackupLocationPreferencesFragment.startCloudActivity(
                    this, null, 6013, true)
        }
        mBinding.importResultGmailButton.text = getString(
                R.string.one_space_two, getString(R.string.button_configure), getString(R.string.gmail))
        mBinding.importResultGmailButton.setOnClickListener {
            BackupLocationPreferencesFragment.startCloudActivity(
                    this, null, 6010, true)
        }
        mBinding.importResultDoneButton.setOnClickListener { finish() }
    }

    private fun startExport() {
        val intent =
                android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(android.content.Intent.CATEGORY_OPENABLE)
                    type = SETTINGS_FILE_MIME_TYPE
                    // Only a suggested name built by defaultExportFileName; the picker lets the
                    // user change it, and the chosen URI comes back in onActivityResult.
                    putExtra(android.content.Intent.EXTRA_TITLE, defaultExportFileName())
                }
        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE)
    }

    private fun startImport() {
        val intent =
                android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(android.content.Intent.CATEGORY_OPENABLE)
                    // Any MIME type is accepted, so a settings file is still selectable when its
                    // provider does not report it as JSON; the content is parsed only later, by
                    // applyFromJson.
                    type = "*/*"
                }
        startActivityForResult(intent, OPEN_FILE_REQUEST_CODE)
    }

    /**
     * A cancelled picker (resultCode not RESULT_OK, or no data URI) leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        when (requestCode) {
            CREATE_FILE_REQUEST_CODE -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) {
                    exportToUri(uri)
                }
            }
            OPEN_FILE_REQUEST_CODE -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) {
                    confirmImport(uri)
                }
            }
            6010 -> {
                if (resultCode == RESULT_OK) {
                    mBinding.importResultGmailButton.visibility = View.GONE
                }
            }
            6011 -> {
                if (resultCode == RESULT_OK) {
                    mBinding.importResultGoogleDriveButton.visibility = View.GONE
                }
            }
            6012 -> {
                if (resultCode == RESULT_OK) {
                    mBinding.importResultDropboxButton.visibility = View.GONE
                }
            }
            6013 -> {
                if (resultCode == RESULT_OK) {
                    mBinding.importResultOneDriveButton.visibility = View.GONE
                }
            }
            else -> {
                // Any other code is passed to the location selection dialog if one exists;
                // otherwise it is ignored.
                mBackupLocationSelectionDialogFragment?.processActivityResult(
                        requestCode, resultCode, data, this)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)

        // This runs after every request code, so hiding the last cloud button lets the result
        // message switch to the completed text.
        updateResultStatus()
    }

    private fun exportToUri(uri: Uri) {
        // The checkbox is read on the main thread before the background work starts, and the
        // lambda captures the value.
        val includeSecrets = mBinding.importExportIncludeSecretsCheckbox.isChecked
        CoroutineScope(Dispatchers.Main).executeAsyncTask(
                onPreExecute = {
                    mProgressDialog = ProgressDialogFragment.Builder(this)
                            .setMessage(getString(R.string.please_wait))
                            .setCancelable(false)
                            .setShowCancelButton(false)
                            .build()
                    showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG)
                },
                doInBackground = {
                    try {
                        val json = SettingsPortability.exportToJson(this, includeSecrets)
                        // The use call returns Unit once the write succeeds, so the elvis branch
                        // fires only when openOutputStream returns null; the IOException then goes
                        // to the catch below.
                        contentResolver.openOutputStream(uri)?.use { stream ->
                            stream.write(json.toByteArray(Charsets.UTF_8))
                            stream.flush()
                        } ?: throw IOException("Could not open output stream for $uri")
                        sendAnalytics("Settings exported to file")
                        // Both branches return a String, which onPostExecute shows as the message.
                        getString(R.string.settings_export_successful)
                    } catch (exception: Exception) {
                        LogHelper.logError(applicationContext, "Could not export settings", exception)
                        // The exception message goes on its own line: a message "Permission
                        // denied" becomes the argument "\nPermission denied" of the failure
                        // string.
                        getString(R.string.settings_export_failed, "\n${exception.message}")
                    }
                },
                onPostExecute = { message ->
                    dismissProgressDialog()
                    if (this.stillExists()) {
                        AlertDialogHelper.DisplayMessage(this, message)
                    }
                }
        )
    }

    private fun confirmImport(uri: Uri) {
        AlertDialogHelper.DisplayMessage(this,
                getString(R.string.confirm_import_settings_file),
                R.string.button_yes,
                DialogInterface.OnClickListener { _, _ -> importFromUri(uri) },
                R.string.button_no, null)
    }

    private fun importFromUri(uri: Uri) {
        CoroutineScope(Dispatchers.Main).executeAsyncTask(
                onPreExecute = {
                    mProgressDialog = ProgressDialogFragment.Builder(this)
                            .setMessage(getString(R.string.please_wait))
                            .setCancelable(false)
                            .setShowCancelButton(false)
                            .build()
                    showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG)
                },
                doInBackground = {
                    try {
                        // The whole file is read into memory as UTF-8 text before parsing.
                        val json = contentResolver.openInputStream(uri)?.use { stream ->
                            stream.bufferedReader(Charsets.UTF_8).readText()
                        } ?: throw IOException("Could not open input stream for $uri")
                        // The also call returns the same result after sending analytics, which
                        // happens only on success.
                        SettingsPortability.applyFromJson(this, json).also { result ->
                            if (result.IsSuccessful) {
                                sendAnalytics("Settings imported from file")
                            }
                        }
                    } catch (exception: Exception) {
                        LogHelper.logError(applicationContext, "Could not import settings", exception)
                        // Any failure becomes an unsuccessful result with no Message, so
                        // showImportResult falls back to the invalid_settings_file text.
                        SettingsTransferResult().apply { IsSuccessful = false }
                    }
                },
                onPostExecute = { result ->
                    dismissProgressDialog()
                    if (this.stillExists()) {
                        showImportResult(result)
                    }
                }
        )
    }

    /**
     * Shows the result hub: how many preferences were imported, plus a button per view that still
     * needs the user's cloud / folder configuration.
     */
    private fun showImportResult(result: SettingsTransferResult) {
        // On failure the hub layout stays in place and mTransferResult is not set, so the user can
        // try again.
        if (!result.IsSuccessful) {
            AlertDialogHelper.DisplayMessage(this,
                    result.Message ?: getString(R.string.invalid_settings_file))
            return
        }

        // Kept so that updateResultStatus can rebuild the message when later configuration steps
        // finish.
        mTransferResult = result
        mBinding.importExportHubLayout.visibility = View.GONE
        mBinding.importExportResultLayout.visibility = View.VISIBLE
        mBinding.importExportBottomBar.visibility = View.VISIBLE

        mBinding.importResultFolderButton.visibility =
                if (result.NeedsFolderSelection) View.VISIBLE else View.GONE
        mBinding.importResultGoogleDriveButton.visibility =
                if (result.NeedsGoogleDrive) View.VISIBLE else View.GONE
        mBinding.importResultDropboxButton.visibility =
                if (result.NeedsDropbox) View.VISIBLE else View.GONE
        mBinding.importResultOneDriveButton.visibility =
                if (result.NeedsOneDrive) View.VISIBLE else View.GONE
        mBinding.importResultGmailButton.visibility =
                if (result.NeedsGmail) View.VISIBLE else View.GONE

        // True if any of the five flags is set. For example, only NeedsDropbox set shows just the
        // Dropbox button and the manual-configuration text.
        val needsMoreConfig = result.NeedsFolderSelection || result.NeedsGoogleDrive ||
                result.NeedsDropbox || result.NeedsOneDrive || result.NeedsGmail

        mBinding.importResultTextView.text =
                buildResultMessage(result, needsMoreConfig)
    }

    /**
     * The parts are joined with a blank line. With AppliedCount 3 and nothing remaining, the
     * result is the count line, a blank line, then the success text; with AppliedCount 0 only the
     * status line appears.
     */
    private fun buildResultMessage(result: SettingsTransferResult, needsMoreConfig: Boolean): CharSequence {
        val parts = mutableListOf<String>()
        if (result.AppliedCount > 0) {
            parts.add(getString(R.string.settings_imported_count, result.AppliedCount))
        }
        parts.add(if (needsMoreConfig)
                getString(R.string.settings_import_needs_manual_configuration)
        else
                getString(R.string.settings_import_successful))
        return parts.joinToString("\n\n")
    }

    private fun startFolderSelection() {
        // A new dialog replaces the stored reference each time, under the tag onCreate looks up.
        mBackupLocationSelectionDialogFragment =
                BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false)
        showDialogSafely(mBackupLocationSelectionDialogFragment,
                "backup_location_selection_dialog_fragment")
    }

    private fun updateResultStatus() {
        val result = mTransferResult ?: return
        // Checks the buttons' current visibility rather than the result flags, because buttons are
        // hidden one by one as each setup completes.
        val remaining = mBinding.importResultFolderButton.visibility == View.VISIBLE ||
                mBinding.importResultGoogleDriveButton.visibility == View.VISIBLE ||
                mBinding.importResultDropboxButton.visibility == View.VISIBLE ||
                mBinding.importResultOneDriveButton.visibility == View.VISIBLE ||
                mBinding.importResultGmailButton.visibility == View.VISIBLE
        // The message is only ever changed to the completed text; it is never switched back here.
        if (!remaining) {
            mBinding.importResultTextView.text = buildResultMessage(result, needsMoreConfig = false)
        }
    }

    private fun dismissProgressDialog() {
        // Falls back to a tag lookup when mProgressDialog is null, for example after the activity
        // is recreated while a task is running.
        val progressDialog = mProgressDialog ?: supportFragmentManager.findFragmentByTag(
                PROGRESS_DIALOG_TAG) as? ProgressDialogFragment
        if (progressDialog != null && stillExists()) {
            try {
                // A failed dismissal is logged as a warning and not rethrown, so the result is
                // still shown afterward.
                dismissDialogSafely(progressDialog)
            } catch (exception: Exception) {
                LogHelper.logWarn("Could not dismiss progress dialog - ${exception.message}")
            }
        }
    }

    private fun defaultExportFileName(): String {
        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale is.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return "SMSBackupRestore-settings-$date.json"
    }

    /**
     * Called from background work in both file flows. In export, an exception here is caught and
     * turns the outcome into the failure message.
     */
    private fun sendAnalytics(action: String) {
        (this.application as AnalyticsApplication).sendEvent("Settings", action)
    }

    /**
     * Only the post-execute callback is used; the pre-execute, progress and cancel callbacks do
     * nothing.
     */
    override fun onAsyncTaskPreExecute(fragmentTag: String) {}

    override fun onAsyncTaskProgressUpdate(fragmentTag: String?, vararg values: Int?) {}

    override fun onAsyncTaskPostExecute(fragmentTag: String, result: Any?) {
        // Results from task fragments with other tags are ignored.
        if (IMPORT_FROM_FREE_TASK_TAG == fragmentTag) {
            dismissProgressDialog()
            // A result of any other type still dismisses the progress dialog but shows nothing.
            if (this.stillExists() && result is SettingsTransferResult) {
                if (result.IsSuccessful) {
                    sendAnalytics("Settings imported from free app")
                }
                showImportResult(result)
            }
        }
    }

    override fun onAsyncTaskCancelled(fragmentTag: String, result: Any?) {}

    override fun onBackupLocationSelected(tag: String?, location: String?,
                                          selectedPrimaryBackupLocation: Boolean) {
        // Any selection hides the folder button, whatever the tag or location; cancelling leaves
        // the button visible.
        mBinding.importResultFolderButton.visibility = View.GONE
        updateResultStatus()
    }

    override fun onBackupLocationSelectionDialogCancelled(tag: String?) {}
}
