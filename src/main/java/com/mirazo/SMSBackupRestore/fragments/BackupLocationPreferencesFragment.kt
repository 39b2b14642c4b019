/*
 * Builds the settings screen that picks where backups go: a local folder and uploads to email,
 * Dropbox, Google Drive, OneDrive or WebDAV. Turning on a cloud switch starts that service's setup
 * activity through startCloudActivity. The result comes back to onActivityResult, which keeps the
 * switch on only when setup returned RESULT_OK. Every switch change except email passes through
 * updatePrimaryBackupLocation, which keeps the "primary_backup_location" string preference
 * pointing at an enabled location. Local folder choice goes through
 * BackupLocationSelectionDialogFragment, whose activity results are forwarded from here. Between
 * onResume and onPause the fragment listens to shared preferences so the folder summary follows
 * outside changes.
 */
package com.mirazo.SMSBackupRestore.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.AutomaticCleanupActivity
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity
import com.mirazo.SMSBackupRestore.activities.PrimaryBackupLocationActivity
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.ProductHelper
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker

class BackupLocationPreferencesFragment : BasePreferenceFragment(), BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These lateinit fields are bound in onCreatePreferences, so they must not be read before
     * preferences are created; onResume and the listeners rely on that order.
     */
    private lateinit var mKeepBackupsLocally: SwitchPreference
    private lateinit var mKeepBackupsLocallySetting: Preference
    private lateinit var mPrimaryBackupLocationPreference: Preference

    private lateinit var mSendBackupToDrive: SwitchPreference
    private lateinit var mSendBackupToDropbox: SwitchPreference
    private lateinit var mSendBackupToEmail: SwitchPreference
    private lateinit var mSendBackupToOneDrive: SwitchPreference
    private lateinit var mSendBackupToWebDav: SwitchPreference
    private lateinit var mStorageSizePreference: Preference

    /**
     * Reference to the local folder dialog; kept so onActivityResult can forward results it
     * started, and reattached in onCreate after recreation.
     */
    private var mBackupLocationSelectionDialogFragment: BackupLocationSelectionDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The tag must match the one used in startFolderSelection, or a recreated dialog would
        // stop receiving forwarded activity results.
        val dialogFragment = childFragmentManager.findFragmentByTag(
            "backup_location_selection_dialog_fragment")
        if (dialogFragment != null) {
            mBackupLocationSelectionDialogFragment = dialogFragment as BackupLocationSelectionDialogFragment?
        }
    }

    /**
     * Each change listener has already set its switch on before setup starts, so a still-checked
     * switch means a setup run came back. Example: the user turns Dropbox on, then cancels setup;
     * resultCode is RESULT_CANCELED, so the switch goes off and "Dropbox" is dropped as primary. A
     * settings click on an already-enabled service that returns without RESULT_OK also turns the
     * switch off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EMAIL_CONNECTOR -> {
                if (mSendBackupToEmail.isChecked) {
                    // Email never takes part in the primary location, so only the switch is
                    // updated here.
                    mSendBackupToEmail.isChecked = resultCode == Activity.RESULT_OK
                }
            }
            DROPBOX_CONNECTOR -> {
                if (mSendBackupToDropbox.isChecked) {
                    mSendBackupToDropbox.isChecked = resultCode == Activity.RESULT_OK
                    updatePrimaryBackupLocation("Dropbox",
                        resultCode == Activity.RESULT_OK)
                }
            }
            DRIVE_CONNECTOR -> {
                if (mSendBackupToDrive.isChecked) {
                    mSendBackupToDrive.isChecked = resultCode == Activity.RESULT_OK
                    updatePrimaryBackupLocation("GoogleDrive",
                        resultCode == Activity.RESULT_OK)
                }
            }
            ONE_DRIVE_CONNECTOR -> {
                if (mSendBackupToOneDrive.isChecked) {
                    mSendBackupToOneDrive.isChecked = resultCode == Activity.RESULT_OK
                    updatePrimaryBackupLocation("OneDrive",
                        resultCode == Activity.RESULT_OK)
                }
            }
            WEB_DAV_CONNECTOR -> {
                if (mSendBackupToWebDav.isChecked) {
                    mSendBackupToWebDav.isChecked = resultCode == Activity.RESULT_OK
                    updatePrimaryBackupLocation("WebDAV",
                        resultCode == Activity.RESULT_OK)
                }
            }
            else -> {
                // Codes not listed above belong to the folder dialog; when no dialog exists the
                // result is dropped.
                mBackupLocationSelectionDialogFragment?.processActivityResult(
                    requestCode, resultCode, data, activity)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The arguments are ignored; the folder is re-read from storage so the summary shows the new
     * choice.
     */
    override fun onBackupLocationSelected(tag: String?, location: String?,
                                          selectedPrimaryBackupLocation: Boolean) {
        updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)
    }

    /**
     * The non-null assertions mean backup_location_preferences must define every one of these
     * keys, otherwise creation throws.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.backup_location_preferences)

        mSendBackupToEmail = findPreference("send_backup_email")!!
        mSendBackupToDropbox = findPreference("send_backup_dropbox")!!
        mSendBackupToDrive = findPreference("send_backup_drive")!!
        mSendBackupToOneDrive = findPreference("send_backup_one_drive")!!
        mSendBackupToWebDav = findPreference("send_backup_web_dav")!!
        mKeepBackupsLocally = findPreference("keep_backups_locally")!!
        mPrimaryBackupLocationPreference = findPreference(PRIMARY_BACKUP_LOCATION_PREFERENCE)!!

        // The host activity must be a CustomActionBarActivity; startCloudActivity takes that type.
        val customActivity = activity as CustomActionBarActivity
        mPrimaryBackupLocationPreference.intent = Intent(
            customActivity, PrimaryBackupLocationActivity::class.java)

        // The settings row opens setup with the switch's current state, so setup knows whether
        // uploading is already on.
        findPreference<Preference>(EMAIL_SETTINGS_PREFERENCE_KEY)?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                EMAIL_CONNECTOR, mSendBackupToEmail.isChecked)
            true
        }

        // Returning true lets the switch save the new value; turning email off needs no cleanup
        // because email is never primary.
        mSendBackupToEmail.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    EMAIL_CONNECTOR, true)
            }

            true
        }

        findPreference<Preference>(DROPBOX_SETTINGS_PREFERENCE_KEY)?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                startCloudActivity(customActivity,
                    this@BackupLocationPreferencesFragment,
                    DROPBOX_CONNECTOR, mSendBackupToDropbox.isChecked)
                true
            }

        // Turning a cloud switch off clears it as primary right away; turning it on waits for the
        // setup result in onActivityResult.
        mSendBackupToDropbox.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    DROPBOX_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("Dropbox", false)
            }

            true
        }

        findPreference<Preference>(DRIVE_SETTINGS_PREFERENCE_KEY)?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    DRIVE_CONNECTOR, mSendBackupToDrive.isChecked)
                true
            }

        mSendBackupToDrive.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    DRIVE_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("GoogleDrive", false)
            }

            true
        }

        findPreference<Preference>(ONEDRIVE_SETTINGS_PREFERENCE_KEY)?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    ONE_DRIVE_CONNECTOR, mSendBackupToOneDrive.isChecked)
                true
            }

        mSendBackupToOneDrive.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean) {
                startCloudActivity(customActivity, this@BackupLocationPreferencesFragment,
                    ONE_DRIVE_CONNECTOR, true)
            } else {
                updatePrimaryBackupLocation("OneDrive", false)
            }

            true
        }

        // The WebDAV title, click handler and switch listener are wired only when the WebDAV
        // settings row is in the hierarchy.
        val webDavPreference = findPreference<Preference>(WEBDAV_SETTINGS_PREFERENCE_KEY)
        if (webDavPreference != null) {
            webDavPreference.title = getString(R.string.something_settings,
                getString(R.string.web_dav))
            mSendBackupToWebDav.title = getString(R.string.upload_to,
                getString(R.string.web_dav))
            webDavPreference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    startCloudActivity(customActivity,
                        this@BackupLocationPreferencesFragment,
                        WEB_DAV_CONNECTOR, mSendBackupToWebDav.isChecked)
                    true
                }

            mSendBackupToWebDav.setOnPreferenceChangeListener { _, newValue ->
                if (newValue as Boolean) {
                    startCloudActivity(customActivity,
                        this@BackupLocationPreferencesFragment, WEB_DAV_CONNECTOR, true)
                } else {
                    updatePrimaryBackupLocation("WebDAV", false)
                }

                true
            }
        }

        findPreference<Preference>(LOCAL_COPY_LEARN_MORE)?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                Common.openLocalBackupsForCloudFaq(customActivity)
                true
            }

        mKeepBackupsLocallySetting = findPreference(KEEP_BACKUPS_LOCALLY_SETTING)!!
        updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)
        mKeepBackupsLocallySetting.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            startFolderSelection()
            true
        }

        // Enabling local backups opens the folder picker and claims primary at once if none is
        // set, without waiting for a folder to be chosen.
        mKeepBackupsLocally.setOnPreferenceChangeListener { _, newValue ->
            val boolValue = newValue as Boolean
            if (boolValue) {
                startFolderSelection()
            }

            updatePrimaryBackupLocation("Local", boolValue)
            true
        }

        mStorageSizePreference = findPreference(PHONE_STORAGE_SIZE_PREFERENCE)!!
        mStorageSizePreference.intent = Intent(customActivity, AutomaticCleanupActivity::class.java)

        val uploadWifiOnlyPreference = findPreference<SwitchPreference>("upload_wifi_only")
        if (uploadWifiOnlyPreference != null) {
            // The switch shows the value from checkAndMergeWifiUploadSettings rather than only its
            // own stored value.
            uploadWifiOnlyPreference.isChecked = Common.checkAndMergeWifiUploadSettings(customActivity)
            uploadWifiOnlyPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val switchValue = newValue as Boolean
                // The value is stored explicitly before the listener returns, so the worker called
                // below already sees the new setting.
                PreferenceHelper.setBooleanPreference(
                    customActivity, "upload_wifi_only", switchValue)
                // Only relaxing the limit can let waiting uploads run now, so only the off case
                // asks the worker to check conditions.
                if (!switchValue) {
                    LogHelper.logDebug("Upload on wifi preference changed. Allowed to upload over data.")
                    PendingUploadWorker.checkConditionsAndStartUpload(customActivity)
                }

                true
            }
        }

        val uploadChargingOnlyPreference = findPreference<Preference>("upload_charging_only")
        if (uploadChargingOnlyPreference != null) {
            uploadChargingOnlyPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val switchValue = newValue as Boolean
                // Only the off case is written ahead and triggers the worker; turning it on is
                // left to the preference's own save.
                if (!switchValue) {
                    PreferenceHelper.setBooleanPreference(activity, "upload_charging_only", false)
                    LogHelper.logDebug("Upload on charging preference changed. Allowed to upload while not charging.")
                    PendingUploadWorker.checkConditionsAndStartUpload(activity)
                }

                true
            }
        }
    }

    /**
     * Unregistering in onPause pairs with registering in onResume, so changes are only handled
     * while the screen is visible.
     */
    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Summaries are rebuilt on every resume because the cleanup, primary location and folder
        // screens can change these values elsewhere.
        mStorageSizePreference.summary = getString(R.string.automatic_cleanup_summary)
        updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)
        updatePrimaryLocationSummary()
    }

    /**
     * Only the folder path and the local switch affect the folder summary; all other keys are
     * ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("backup_folder" == key ||
            "keep_backups_locally" == key) {

            // May have updated backup folder. Update preference text.
            updateBackupFolderSettingText(mKeepBackupsLocally.isChecked)
        }
    }

    /**
     * An empty or null stored value shows "not set"; otherwise the stored name is turned into a
     * display name by Common.
     */
    private fun updatePrimaryLocationSummary() {
        val primarySetting = PreferenceHelper.getStringPreference(
            context, "primary_backup_location")

        if (primarySetting.isNullOrEmpty()) {
            mPrimaryBackupLocationPreference.summary = getString(
                R.string.primary_backup_location_summary,
                getString(R.string.not_set))
        } else {
            mPrimaryBackupLocationPreference.summary = getString(
                R.string.primary_backup_location_summary,
                getString(R.string.set_to, Common.getBackupLocationNameForDisplay(
                    context, primarySetting)))
        }
    }

    private fun updateBackupFolderSettingText(keepBackupsLocally: Boolean) {
        var backupfolder: String? = null
        if (keepBackupsLocally) {
            backupfolder = BackupFileHelper.Instance().getBackupFolder(context)
            if (backupfolder.isNullOrEmpty()) {
                // Normalising empty to null leaves a single fallback check below.
                backupfolder = null
            } else if (backupfolder.contains("content://")) {
                backupfolder = BackupFileHelper
                    .Instance().getFolderDisplayName(context, backupfolder)
            }
        }

        if (backupfolder.isNullOrEmpty()) {
            backupfolder = getString(R.string.pref_backup_folder_summary)
        }

        mKeepBackupsLocallySetting.summary = backupfolder
    }

    /**
     * Keeps one enabled location as primary. Cases: none set and this one enabled sets it; another
     * is primary, whether this one is enabled or disabled, leaves it unchanged; this one is
     * primary and enabled leaves it unchanged; this one is primary and disabled picks a
     * replacement.
     */
    private fun updatePrimaryBackupLocation(currentSetting: String, settingChecked: Boolean) {
        val primarySetting = PreferenceHelper
            .getStringPreference(activity, "primary_backup_location")

        if (TextUtils.isEmpty(primarySetting) || primarySetting != currentSetting) {
            if (!TextUtils.isEmpty(primarySetting) && settingChecked) {
                // Nothing to do since the primary location is set to other location and a
                // new location has just been added.
            } else if (TextUtils.isEmpty(primarySetting) && settingChecked) {
                // Nothing is primary yet, so the currently enabled setting is primary
                PreferenceHelper.setStringPreference(activity,
                    "primary_backup_location", currentSetting)
            }
        } else {  // primarySetting == currentSetting
            // Checks run in order and each match overwrites the last, so Google Drive wins over
            // Dropbox, then OneDrive, WebDAV, and local last. Example: primary is "Dropbox" and is
            // turned off while local and OneDrive are on; "Local" is picked, then replaced by
            // "OneDrive", which is stored.
            if (!settingChecked) {
                // The primary location has been removed. Need to set a new one.
                // Later checks win: Google Drive, then Dropbox, OneDrive, WebDAV, local.

                var nextPrimarySetting: String? = null
                // The location being removed is skipped by name because, when called from a change
                // listener, its switch has not saved the new value yet and still reads as checked.
                if ("Local" != currentSetting &&
                    mKeepBackupsLocally.isChecked) {
                    nextPrimarySetting = "Local"
                }

                if ("WebDAV" != currentSetting &&
                    mSendBackupToWebDav.isChecked) {
                    nextPrimarySetting = "WebDAV"
                }

                if ("OneDrive" != currentSetting &&
                    mSendBackupToOneDrive.isChecked) {
                    nextPrimarySetting = "OneDrive"
                }

                if ("Dropbox" != currentSetting &&
                    mSendBackupToDropbox.isChecked) {
                    nextPrimarySetting = "Dropbox"
                }

                if ("GoogleDrive" != currentSetting &&
                    mSendBackupToDrive.isChecked) {
                    nextPrimarySetting = "GoogleDrive"
                }

                if (TextUtils.isEmpty(nextPrimarySetting)) {
                    LogHelper.logDebug("Un-setting primary backup location")
                } else {
                    LogHelper.logDebug("Setting primary backup location to $nextPrimarySetting")
                }

                // With no enabled location left this stores null, and the summary then shows "not
                // set".
                PreferenceHelper.setStringPreference(activity,
                    "primary_backup_location", nextPrimarySetting)
            }
        }

        // Runs on every path, including the no-change cases, so the summary always matches the
        // stored value.
        updatePrimaryLocationSummary()
    }

    /**
     * A new dialog replaces the stored reference each time, so later activity results go to the
     * dialog currently shown.
     */
    private fun startFolderSelection() {
        mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment
            .createLocalBackupOptionsDialog(false)
        showDialogSafely(mBackupLocationSelectionDialogFragment!!,
            "backup_location_selection_dialog_fragment")
    }

    /**
     * Cancelling changes nothing, so the summary is left as it is.
     */
    override fun onBackupLocationSelectionDialogCancelled(tag: String?) { }

    /**
     * The request codes 6010 to 6014 are unique and are matched in onActivityResult to tell which
     * setup returned.
     */
    companion object {
        const val DRIVE_CONNECTOR = 6011
        const val DROPBOX_CONNECTOR = 6012
        const val EMAIL_CONNECTOR = 6010
        const val LOCAL_COPY_LEARN_MORE = "local_copy_learn_more"
        const val LOCAL_COPY_NOTE = "local_copy_note"
        const val ONE_DRIVE_CONNECTOR = 6013
        const val WEB_DAV_CONNECTOR = 6014

        private const val DRIVE_SETTINGS_PREFERENCE_KEY = "send_backup_drive_settings"
        private const val DROPBOX_SETTINGS_PREFERENCE_KEY = "send_backup_dropbox_settings"
        private const val EMAIL_SETTINGS_PREFERENCE_KEY = "send_backup_email_settings"
        private const val KEEP_BACKUPS_LOCALLY_SETTING = "keep_backups_locally_setting"
        private const val ONEDRIVE_SETTINGS_PREFERENCE_KEY = "send_backup_one_drive_settings"
        private const val PHONE_STORAGE_SIZE_PREFERENCE = "phone_storage_size_preference"
        private const val PRIMARY_BACKUP_LOCATION_PREFERENCE = "primary_backup_location_preference"
        private const val WEBDAV_SETTINGS_PREFERENCE_KEY = "send_backup_web_dav_settings"

        /**
         * Maps a connector code to its setup intent; an unknown code gives no intent and nothing
         * starts. When the network add-on is installed, checkAndUninstallAddOn is called and setup
         * is not started. When a fragment is passed, it starts the activity so the result reaches
         * that fragment's onActivityResult; otherwise the activity receives it.
         */
        @JvmStatic
        fun startCloudActivity(callingActivity: CustomActionBarActivity,
                               callingFragment: Fragment?, connectorType: Int,
                               uploadEnabled: Boolean) {
            var connectorActivity: Intent? = null
            when (connectorType) {
                EMAIL_CONNECTOR -> connectorActivity = Intent(
                    callingActivity, EmailSetupActivity::class.java)
                DRIVE_CONNECTOR -> connectorActivity = Intent(
                    callingActivity, DriveSetupActivity::class.java)
                DROPBOX_CONNECTOR -> connectorActivity = Intent(
                    callingActivity, DropboxSetupActivity::class.java)
                ONE_DRIVE_CONNECTOR -> connectorActivity = Intent(
                    callingActivity, OneDriveSetupActivity::class.java)
                WEB_DAV_CONNECTOR -> connectorActivity = ProductHelper.getWebDavActivityIntent(
                    callingActivity)
            }

            if (connectorActivity != null) {
                if (AddOnHelper.isSmsNetworkAddonInstalled(callingActivity)) {
                    AddOnHelper.checkAndUninstallAddOn(callingActivity)
                } else {
                    // The setup activity reads "upload_enabled" to know whether the switch was on
                    // when it was opened.
                    connectorActivity.putExtra("upload_enabled", uploadEnabled)
                    if (callingFragment == null) {
                        callingActivity.startActivityForResult(connectorActivity, connectorType)
                    } else {
                        callingFragment.startActivityForResult(connectorActivity, connectorType)
                    }
                }
            }
        }
    }
}
