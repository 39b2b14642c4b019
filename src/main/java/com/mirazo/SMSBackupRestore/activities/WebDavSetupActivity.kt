/*
 * Lets the user edit, test and save the WebDAV backup settings. onCreate fills the form from
 * stored preferences and wires the select-folder, test and save controls. The folder picker and
 * the connection test both load the unsaved form values into the shared WebDavHelper through
 * initializeHelperForTest. The test reports its result in a dialog. Saving validates the form,
 * writes the preferences, re-initializes the helper, retries uploads that failed on settings, and
 * finishes with RESULT_OK. Leaving with back sets RESULT_OK only when the helper reports valid
 * settings, and then resets the helper.
 */
package com.mirazo.SMSBackupRestore.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment
import com.mirazo.SMSBackupRestore.databinding.WebdavSetupActivityBinding
import com.mirazo.SMSBackupRestore.exceptions.WebDavException
import com.mirazo.SMSBackupRestore.models.BackupFolder
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper
import com.mirazo.SMSBackupRestore.utilities.CloudSetupCardHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper
import com.mirazo.SMSBackupRestore.utilities.executeAsyncTask
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class WebDavSetupActivity : CustomActionBarActivity() {
    /**
     * Set in onCreate from the upload_enabled intent extra when that extra is present, otherwise
     * from the send_backup_web_dav preference.
     */
    private var mUploadEnabled: Boolean = false

    private lateinit var binding: WebdavSetupActivityBinding

    /**
     * Holds the WebDavHelper object itself, so every call goes to one shared instance. Folder
     * selection and testing configure it with initializeForTest, saveData calls initialize(this),
     * and leaving with back calls reset.
     */
    private lateinit var mWebDavHelper: WebDavHelper
    
    private var mProgressDialog: ProgressDialogFragment? = null
    /**
     * Opened with ACTION_VIEW when the help menu item is chosen.
     */
    private val mHelpUrl = Uri.parse("https://docs.example/faqs/webdav-settings/")

    /**
     * Registered while the activity is being constructed, since registerForActivityResult must be
     * called before the activity is started. Only a RESULT_OK reply that carries a BackupFolder
     * extra changes the form: that folder's id replaces the folder field. Any other reply leaves
     * the field as it was.
     */
    private val mFolderSelectionResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data!!
                    val folder = IntentCompat.getSerializableExtra(data, "BackupFolder", BackupFolder::class.java)
                    if (folder != null) {
                        binding.webdavFolderEditText.setText(folder.id)
                    }
                }
            })

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.web_dav_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The help item is always consumed (returns true), even when no activity can open the page; in
     * that case the exception is only logged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_web_dav_help) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, mHelpUrl)
                startActivity(intent)
            } catch (e: Exception) {
                LogHelper.logError(this, "Could not open help", e)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = WebdavSetupActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = getString(R.string.something_setup, getString(R.string.web_dav))
        mWebDavHelper = WebDavHelper

        // Runs when the user leaves with back. RESULT_OK depends on the helper's own validity
        // check, not on whether Save was pressed. reset is called in both cases.
        addCommitOnBackCallback {
            if (mWebDavHelper.areSettingsValid(this)) {
                setResult(Activity.RESULT_OK)
            }
            mWebDavHelper.reset()
        }

        binding.webdavServerEditText.setText(PreferenceHelper.getStringPreference(this, "web_dav_url"))
        // "/webdav" is used only when the preference has never been stored, so a stored empty
        // folder stays empty.
        if (PreferenceHelper.preferenceExists(this, "web_dav_folder")) {
            binding.webdavFolderEditText.setText(
                PreferenceHelper.getStringPreference(this, "web_dav_folder"))
        } else {
            binding.webdavFolderEditText.setText("/webdav")
        }
        binding.webdavUsernameEditText.setText(
            PreferenceHelper.getStringPreference(this, "web_dav_user_name"))
        // Read through the secure accessor, which matches setSecureStringPreference in saveData.
        binding.webdavPasswordEditText.setText(
            PreferenceHelper.getSecureStringPreference(this, "web_dav_password"))

        CloudSetupCardHelper.bindUploadHistoryCard(
            this,
            PreferenceHelper.getStringPreference(this, "web_dav_history"))

        binding.webdavCertificateSwitch.isChecked =
            PreferenceHelper.getBooleanPreference(
                this,
                "web_dav_accept_self_signed_cert")

        binding.webdavNextcloudChunkingSwitch.isChecked =
            PreferenceHelper.getBooleanPreference(
                this,
                "web_dav_use_nextcloud_chunking")

        binding.webdavSelectFolderTextView.setOnClickListener {
            startSelectFileActivityToSelectFolder()
        }

        binding.webdavTestButton.setOnClickListener {
            testSettings()
        }

        binding.webdavSaveButton.setOnClickListener {
            saveSettings()
        }

        CloudSetupCardHelper.bindAutomaticCleanupCard(
            this,
            "web_dav")

        // An explicit extra takes precedence over the stored preference, so a caller can pass the
        // upload state before it is saved.
        mUploadEnabled = if ((intent != null) && intent.hasExtra(
                "upload_enabled")) {
            intent.getBooleanExtra("upload_enabled", false)
        } else {
            PreferenceHelper.getBooleanPreference(
                this,
                "send_backup_web_dav")!!
        }

        goBackOnUp = true
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only on creation, so the cleanup card is rebuilt from the
        // three cleanup preferences each time the screen returns to the foreground.
        CloudSetupCardHelper.refreshAutomaticCleanupCard(
            this,
            "web_dav_cleanup_mode",
            "web_dav_delete_old_files",
            "web_dav_cleanup_count")
    }

    private fun startSelectFileActivityToSelectFolder() {
        // The folder check is skipped because the folder is what is about to be chosen. Server,
        // user name and password must still pass.
        if (!validateSettings(false)) {
            return
        }

        val intent = Intent(this, SelectFileActivity::class.java)
        // The current folder text, possibly empty, is sent as both arguments of the initial
        // BackupFolder, so the browser opens there.
        val folder = binding.webdavFolderEditText.text.toString()

        // 9 selects a folder in SelectFileActivity
        intent.putExtra(
            "FileOperation",
            9
        )
            .putExtra(
                "InitialFolder",
                BackupFolder(folder, folder)
            )
            .putExtra("FolderSelectionBackupLocation", "WebDAV")
        // Loads the unsaved credentials into the shared helper before the browse screen starts.
        initializeHelperForTest()
        mFolderSelectionResultLauncher.launch(intent)
    }

    private fun testSettings() {
        // First lambda shows a non-cancellable progress dialog. The second returns the message
        // string to show. The trailing lambda receives that string.
        CoroutineScope(Dispatchers.Main).executeAsyncTask(
            {  // onPreExecute
                mProgressDialog = ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.upload_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false).build()
                showDialogSafely(mProgressDialog, null)
            },
            { // doInBackground
                try {
                    initializeHelperForTest()

                    // Success is signalled only by returning normally. Any failure arrives as an
                    // exception and becomes a failure message below.
                    mWebDavHelper.testFileUpload(this, null)
                    getString(R.string.upload_test_successful)
                } catch (e: WebDavException) {
                    LogHelper.logError(applicationContext, "Could not upload File to WebDAV", e)
                    val failureFormat = getString(R.string.upload_test_unsuccessful)
                    // Picks an explanation to insert into upload_test_unsuccessful. 401 adds the
                    // invalid username-or-password text. 403, 404 and 405 add the
                    // no-access-to-folder text. 507 (Insufficient Storage) adds the over-quota
                    // text. Any other code adds only the exception message. For example, a 404
                    // yields the format filled with a newline, the no-access text, a blank line
                    // and the message.
                    when (e.statusCode) {
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                            String.format(failureFormat, "\n" + getString(R.string.invalid_username_or_password) + "\n\n" + e.message)
                        HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD ->
                            String.format(failureFormat, "\n" + getString(R.string.no_access_to_folder) + "\n\n" + e.message)
                        507 ->
                            String.format(failureFormat, "\n" + getString(R.string.cloud_over_quota, getString(R.string.web_dav)) + "\n\n" + e.message)
                        else -> {
                            String.format(failureFormat, "\n" + e.message)
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions other than WebDavException carry no status code, so only their
                    // message is reported.
                    LogHelper.logError(applicationContext, "Could not upload File to WebDAV", e)
                    val failureFormat = getString(R.string.upload_test_unsuccessful)
                    String.format(failureFormat, "\n" + e.message)
                }
            }
        ) { result ->
            // onPostExecute
            val progressDialog = mProgressDialog
            // The result is shown only if the progress dialog was created. Errors while dismissing
            // it or showing the message are swallowed, so the test ends silently in that case.
            if (progressDialog != null) {
                try {
                    dismissDialogSafely(progressDialog)
                    AlertDialogHelper.DisplayMessage(this, result)
                } catch (e: Exception) {
                    // Do nothing
                }
            }
        }
    }

    private fun saveSettings() {
        // Nothing is written unless every check passes, folder included.
        if (!validateSettings()) {
            return
        }

        saveData()
    }

    private fun validateSettings(validateFolder: Boolean = true): Boolean {
        if (binding.webdavServerEditText.text.length < 10) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.smtp_please_enter_server))
            return false
        }

        if (binding.webdavUsernameEditText.text.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.smtp_please_enter_username))
            return false
        }

        if (binding.webdavPasswordEditText.text.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.smtp_please_enter_password))
            return false
        }

        if (validateFolder && binding.webdavFolderEditText.text.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.please_enter_valid_folder_name))
            return false
        }

        return true
    }

    private fun initializeHelperForTest() {
        val server = binding.webdavServerEditText.text.toString()
        val folder = binding.webdavFolderEditText.text.toString()
        val username = binding.webdavUsernameEditText.text.toString()
        val password = binding.webdavPasswordEditText.text.toString()
        val certificateValidation =
            binding.webdavCertificateSwitch.isChecked
        // The self-signed-certificate switch state is passed as the certificateValidation
        // argument.
        val useNextcloudChunking = binding.webdavNextcloudChunkingSwitch.isChecked
        mWebDavHelper.initializeForTest(
            server,
            folder,
            username,
            password,
            certificateValidation,
            useNextcloudChunking,
        )
    }

    /**
     * All six preferences are written before initialize(this) runs. After that, queued WebDAV
     * uploads that failed because of their settings are retried, and the screen closes with
     * RESULT_OK.
     */
    private fun saveData() {
        PreferenceHelper.setStringPreference(
            this,
            "web_dav_url",
            binding.webdavServerEditText.text.toString())
        PreferenceHelper.setStringPreference(
            this,
            "web_dav_folder",
            binding.webdavFolderEditText.text.toString())
        PreferenceHelper.setStringPreference(
            this,
            "web_dav_user_name",
            binding.webdavUsernameEditText.text.toString())
        PreferenceHelper.setSecureStringPreference(
            this,
            "web_dav_password",
            binding.webdavPasswordEditText.text.toString())

        PreferenceHelper.setBooleanPreference(
            this,
            "web_dav_accept_self_signed_cert",
            binding.webdavCertificateSwitch.isChecked)
        PreferenceHelper.setBooleanPreference(
            this,
            "web_dav_use_nextcloud_chunking",
            binding.webdavNextcloudChunkingSwitch.isChecked)

        mWebDavHelper.initialize(this)

        PendingUploadWorker.retryQueuedFilesWithSettingsFailure(this, "WebDAV")

        setResult(Activity.RESULT_OK)
        finish()
    }
}
