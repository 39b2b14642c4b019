/*
 * Lets the user sign in to or out of Google Drive, choose a destination folder, run a test upload
 * and save the folder choice. Sign-in starts from the authenticate link, goes through a Google
 * accounts permission request when needed, and reports back through onRequestAuthResult,
 * onTokenFetched and onActivityResult. Each of these refreshes the status views from the
 * "drive_authenticated" preference. The chosen folder name and id stay in fields until saveData
 * writes them to preferences, and logging out clears them. mUploadEnabled decides whether leaving
 * while signed out counts as valid and whether logout asks for confirmation.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.CloudSetupCardHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

public class DriveSetupActivity extends CustomActionBarActivity implements
        GoogleAuthTokenFetcher.IGoogleTokenConsumer, DialogFragmentCommon.IAlertDialogClickHandler
{
    /**
     * Request code for SelectFileActivity; onActivityResult hands every other request code to the
     * Drive helper as an authentication result.
     */
    private static final int FOLDER_REQUEST_CODE = 100;
    /**
     * Tag given to showDialogSafely for the dialog shown when logout is blocked by a running
     * backup or restore; the dialog click callbacks below do nothing with it.
     */
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";
    /**
     * Request code that onRequestPermissionsResult checks before parsing a permission result.
     */
    private static final int PERMISSION_REQUEST_GOOGLE_ACCOUNTS = 28;

    private GoogleDriveHelper mGoogleDriveHelper;
    private PermissionManager mPermissionManager;
    private TextView mAuthenticationStatusTextView;
    private TextView mAuthenticateTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mAccessLevelTextView;
    private TextView mFolderTextView;

    /**
     * Folder name and id chosen in this screen. Only saveData persists them; the back callback
     * never writes them.
     */
    private String mSelectedFolder;
    private String mSelectedFolderId;
    /**
     * True when Drive uploads are switched on. It makes validateSettings fail while signed out and
     * makes logout ask for confirmation first.
     */
    private boolean mUploadEnabled;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_setup_activity);

        // On back, RESULT_OK is set only when the settings validate. Passing false means no dialog
        // is shown, and the folder is not saved on this path.
        addCommitOnBackCallback(() ->
        {
            if (validateSettings(false))
            {
                setResult(RESULT_OK);
            }
        });

        mAuthenticationStatusTextView = (TextView) findViewById(R.id.drive_authentication_status_textView);
        mAuthenticatedUserTextView = (TextView) findViewById(R.id.drive_user_textView);
        mAccessLevelTextView = (TextView) findViewById(R.id.drive_access_textView);
        mAuthenticateTextView = (TextView) findViewById(R.id.drive_authenticate_textView);
        // The link toggles: when signed in it logs out; otherwise it checks Play Services and then
        // the Google accounts permission before starting authentication.
        mAuthenticateTextView.setOnClickListener(view ->
        {
            if (PreferenceHelper.getBooleanPreference(this, "drive_authenticated"))
            {
                handleLogOut();
            }
            else
            {
                // Without Play Services the handler returns early, so the status refresh at the
                // end is skipped.
                if (!mGoogleDriveHelper.checkGooglePlayServices(this))
                {
                    return;
                }

                if (PermissionManager.checkPermissionsForGoogleAccounts(this))
                {
                    mGoogleDriveHelper.startAuthentication(this, null);
                }
                else
                {
                    LogHelper.logDebug("Permissions for Google accounts not granted");
                    // Created lazily, only when a permission request is about to be made;
                    // onRequestPermissionsResult drops results while it is still null.
                    if (mPermissionManager == null)
                    {
                        mPermissionManager = new PermissionManager(this);
                    }

                    AlertDialogHelper.DisplayMessage(this, getString(R.string.permission_info_google_accounts),
                            R.string.button_ok, (dialog, which) ->
                                    mPermissionManager.requestGoogleAccountsPermissions(PERMISSION_REQUEST_GOOGLE_ACCOUNTS));
                }
            }

            // A logout done at once by performLogOut shows up here, while authentication reports
            // later through the callbacks.
            updateAuthenticationStatus();
        });

        findViewById(R.id.drive_save_button).setOnClickListener(view -> saveData());

        CloudSetupCardHelper.bindAutomaticCleanupCard(this, "drive");
        findViewById(R.id.drive_test_button).setOnClickListener(view ->
        {
            if (!PreferenceHelper.getBooleanPreference(this, "drive_authenticated"))
            {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
            }
            else
            {
                // Uses the folder fields rather than preferences, so an unsaved folder choice is
                // what gets tested.
                new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolder)).execute();
            }
        });
        CloudSetupCardHelper.bindUploadHistoryCard(this,
                PreferenceHelper.getStringPreference(this, "drive_history"));

        // Gets the shared helper and initializes it only once. A VerifyError, meaning a class
        // failed verification on this device, or any other exception shows the unsupported-device
        // message and finishes the screen when it is dismissed. Returning early skips the folder
        // setup below, so mFolderTextView stays unset.
        try
        {
            if (mGoogleDriveHelper == null)
            {
                GoogleDriveHelper helper = GoogleDriveHelper.getInstance();
                if (!helper.isInitialized())
                {
                    helper.initialize(this);
                }
                mGoogleDriveHelper = helper;
            }
        }
        catch (VerifyError e)
        {
            LogHelper.logInfo("Could not initialize Drive Helper");
            AlertDialogHelper.DisplayMessage(this, getString(R.string.device_not_supported_drive),
                    (dialog, which) -> finish());
            return;
        }
        catch (Exception e)
        {
            LogHelper.logError(this, "Could not initialize Drive Helper", e);
            AlertDialogHelper.DisplayMessage(this, getString(R.string.device_not_supported_drive),
                    (dialog, which) -> finish());
            return;
        }

        mFolderTextView = (TextView) findViewById(R.id.drive_folder_textView);
        ((TextView) findViewById(R.id.drive_change_folder_textView)).setOnClickListener(view ->
                startSelectFileActivityToSelectFolder());
        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "drive_folder_id");
        mSelectedFolder = PreferenceHelper.getStringPreference(this, "drive_folder");
        // An empty folder name forces an empty id, so a leftover id is never kept without a name.
        if (TextUtils.isEmpty(mSelectedFolder))
        {
            mSelectedFolderId = "";
        }

        mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));

        // An "upload_enabled" extra from the caller takes precedence over the stored
        // "send_backup_drive" preference.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upload_enabled"))
        {
            mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
        }
        else
        {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_drive");
        }

        setGoBackOnUp(true);
    }

    @Override
    public void onRequestAuthResult(boolean success)
    {
        if (success)
        {
            Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        }

        updateAuthenticationStatus();
    }

    /**
     * Without the manager created in the click handler there is nothing to parse the result with,
     * so it is logged and dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mPermissionManager == null)
        {
            LogHelper.logWarn("Permission result received but permission manager instance not initialized!");
            return;
        }

        if (requestCode == PERMISSION_REQUEST_GOOGLE_ACCOUNTS)
        {
            PermissionManager.PermissionRequestResult result =
                    mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);
            if (result.wereAllPermissionsGranted())
            {
                mGoogleDriveHelper.startAuthentication(this, null);
            }
            else
            {
                // A non-empty rationale offers a retry of the same request. Otherwise the dialog
                // offers the app settings screen instead of a retry.
                String rationale = result.getRequestDenialRationale();
                if (!TextUtils.isEmpty(rationale))
                {
                    AlertDialogHelper.DisplayMessage(this, rationale, R.string.retry,
                            (dialog, which) -> mPermissionManager.requestGoogleAccountsPermissions(
                                    PERMISSION_REQUEST_GOOGLE_ACCOUNTS), R.string.button_cancel, null);
                }
                else
                {
                    AlertDialogHelper.DisplayMessage(this,
                            getString(R.string.permission_denied_google_accounts),
                            R.string.go_to_settings,
                            (dialog, which) -> startActivity(Common.createSettingsIntent(this)),
                            R.string.go_back, null);
                }
            }
        }
    }

    @Override
    public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult tokenResult)
    {
        // When the fetch reports that user consent is needed, the recoverable exception's intent
        // is launched. Its result arrives in onActivityResult with code 31, which is not
        // FOLDER_REQUEST_CODE, so processAuthenticatedIntent handles it.
        if (tokenResult != null && tokenResult.getResultCode().equals("result_need_auth"))
        {
            startActivityForResult(tokenResult.getUserRecoverableAuthException().getIntent(), 31);
        }
        else
        {
            updateAuthenticationStatus();
        }
    }

    /**
     * Reads everything from preferences, so it reflects whatever the helper stored. The account
     * name and access level are shown only when signed in; "drive_own_files_access_only" picks the
     * limited or full access text.
     */
    public void updateAuthenticationStatus()
    {
        boolean authenticated = PreferenceHelper.getBooleanPreference(this, "drive_authenticated");
        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status),
                authenticated ? getString(R.string.authenticated) : getString(R.string.not_authenticated)));
        mAuthenticateTextView.setText(authenticated ? getString(R.string.log_out) : getString(R.string.log_in));

        if (authenticated)
        {
            mAuthenticatedUserTextView.setText(PreferenceHelper.getStringPreference(
                    this, "drive_account"));
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);

            boolean ownFileAccessOnly = PreferenceHelper.getBooleanPreference(this,
                    "drive_own_files_access_only");
            mAccessLevelTextView.setText(ownFileAccessOnly ?
                    R.string.limited_access : R.string.full_access);
            mAccessLevelTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mAuthenticatedUserTextView.setVisibility(View.GONE);
            mAccessLevelTextView.setVisibility(View.GONE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A folder result changes only the fields and the label. A cancelled picker or a null
        // folder keeps the previous choice.
        if (requestCode == FOLDER_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                BackupFolder selectedFolder = (BackupFolder) data.getSerializableExtra(
                        "BackupFolder");

                if (selectedFolder != null)
                {
                    mSelectedFolder = selectedFolder.getName();
                    mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));
                    mSelectedFolderId = selectedFolder.getId();
                }
            }
        }
        else
        {
            mGoogleDriveHelper.processAuthenticatedIntent(this, requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Status and cleanup summary are read again from preferences each time the screen returns to
     * the foreground.
     */
    protected void onResume()
    {
        super.onResume();
        updateAuthenticationStatus();
        updateCleanupSummary();
    }

    /**
     * Passes the three cleanup preference keys for Drive to the shared card helper.
     */
    private void updateCleanupSummary()
    {
        CloudSetupCardHelper.refreshAutomaticCleanupCard(
                this,
                "drive_cleanup_mode",
                "drive_delete_old_files",
                "drive_cleanup_count");
    }

    /**
     * Three cases. A running backup or restore blocks logout with a dialog. Queued Drive files
     * need confirmation, because confirming removes Drive from the queue. Otherwise confirmation
     * is asked only when uploads are enabled.
     */
    private void handleLogOut()
    {
        if (BackupRestoreRunner.isOperationInProgress())
        {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(null,
                    getString(R.string.cancel_cloud_logout,
                            getString(R.string.google_drive)));
            showDialogSafely(dialog, TAG_CANCEL_LOGOUT);
        }
        else
        {
            // For example, with 3 queued files and local copies not kept, the deleting-files
            // warning builds its count text from the number_of_files plural with quantity 3.
            int filesInQueue = PendingUploadWorker.getFileCountInQueue(this,
                    "GoogleDrive");
            if (filesInQueue > 0)
            {
                // Shared confirm action: turn uploads off, log out, remove Drive from the pending
                // queue, then close the screen.
                DialogInterface.OnClickListener yesButtonListener = (dialog, which) ->
                {
                    PreferenceHelper.setBooleanPreference(this, "send_backup_drive", false);
                    performLogOut();
                    PendingUploadWorker.removeCloudFromQueue(this,
                            "GoogleDrive");
                    finish();
                };

                // Whether backups are kept locally picks the wording; only the cloud-only message
                // includes the queued file count.
                if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"))
                {
                    AlertDialogHelper.DisplayMessage(this, R.string.pending_files_warning,
                            getString(R.string.confirm_cloud_removal,
                                    getString(R.string.google_drive)), R.string.button_continue,
                            yesButtonListener, R.string.button_cancel, null);
                }
                else
                {
                    AlertDialogHelper.DisplayMessage(this, R.string.deleting_files_warning,
                            getString(R.string.confirm_cloud_only_removal,
                                    getString(R.string.google_drive),
                                    getResources().getQuantityString(R.plurals.number_of_files,
                                            filesInQueue, filesInQueue)), R.string.button_yes,
                            yesButtonListener, R.string.button_no, null);
                }
            }
            else
            {
                if (mUploadEnabled)
                {
                    // "No" is passed first with no action, and "Yes" second with the action that
                    // turns uploads off, logs out and closes the screen.
                    AlertDialogHelper.DisplayMessage(this, getString(R.string.confirm_cloud_logout,
                                    getString(R.string.google_drive)), R.string.button_no, null,
                            R.string.button_yes,
                            (dialog, which) ->
                            {
                                PreferenceHelper.setBooleanPreference(this, "send_backup_drive", false);
                                performLogOut();
                                finish();
                            });
                }
                else
                {
                    // With uploads off, logout happens at once without a dialog. The screen stays
                    // open, and the click handler's refresh then shows the signed-out state.
                    performLogOut();
                }
            }
        }
    }

    /**
     * Clears the folder fields so the label, and any later save, show no folder.
     */
    private void performLogOut()
    {
        mGoogleDriveHelper.logOut(this);
        mSelectedFolder = "";
        mSelectedFolderId = "";
        mFolderTextView.setText(mGoogleDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));
    }

    private void saveData()
    {
        // The folder is written before validation, so it is stored even when validation fails and
        // the screen stays open.
        PreferenceHelper.setStringPreference(this, "drive_folder", mSelectedFolder);
        PreferenceHelper.setStringPreference(this, "drive_folder_id", mSelectedFolderId);

        if (validateSettings(true))
        {
            if (PreferenceHelper.getBooleanPreference(this,
                    "drive_authenticated"))
            {
                // Queued Drive files that failed because of settings are retried only while signed
                // in.
                PendingUploadWorker.retryQueuedFilesWithSettingsFailure(this,
                        "GoogleDrive");
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    private void startSelectFileActivityToSelectFolder()
    {
        // Choosing a folder needs a sign-in. The current choice is the picker's starting folder,
        // and its result comes back in onActivityResult under FOLDER_REQUEST_CODE.
        if (!PreferenceHelper.getBooleanPreference(this, "drive_authenticated"))
        {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
        }
        else
        {
            Intent intent = new Intent(this, SelectFileActivity.class);
            intent.putExtra("FileOperation", FileOperation.SelectFolder).
                    putExtra("InitialFolder",
                            new BackupFolder(mSelectedFolderId, mSelectedFolder)).
                    putExtra("FolderSelectionBackupLocation", "GoogleDrive");
            startActivityForResult(intent, FOLDER_REQUEST_CODE);
        }
    }

    /**
     * Verifies that the specified settings are valid
     *
     * @param userAction true if this method is called because of user's action in the activity
     * @return true if the settings are valid
     */
    private boolean validateSettings(boolean userAction)
    {
        // While signed out the result is the inverse of mUploadEnabled: true gives false, false
        // gives true. On a user action with uploads on, a dialog also asks whether to leave
        // anyway, and "Yes" finishes without calling setResult here. While signed in the settings
        // are always valid, whatever the folder.
        if (!PreferenceHelper.getBooleanPreference(this, "drive_authenticated"))
        {
            if (mUploadEnabled && userAction)
            {
                AlertDialogHelper.DisplayMessage(this,
                        String.format(getString(R.string.cloud_settings_incomplete),
                                getString(R.string.google_drive)), R.string.button_no, null,
                        R.string.button_yes, (dialog2, which) -> finish());
            }

            return !mUploadEnabled;
        }
        else
        {
            return true;
        }
    }

    @Override
    public CustomActionBarActivity getConsumerActivity()
    {
        // Gives the token fetcher this activity as its host.
        return this;
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which)
    {
        // No action needed
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which)
    {
        // No action needed
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which)
    {
        // No action needed
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog)
    {
        // No action needed
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog)
    {
        // No action needed
    }

    /**
     * Runs testFileUpload off the main thread and turns the outcome into one message string. A
     * progress dialog is shown before the upload and a result dialog after it.
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String>
    {
        private final BackupFolder mFolder;
        private ProgressDialogFragment mProgressDialog;

        private TestUploaderTask(BackupFolder folder)
        {
            mFolder = folder;
        }

        @Override
        protected String doInBackground(Boolean... args)
        {
            try
            {
                mGoogleDriveHelper.testFileUpload(DriveSetupActivity.this, mFolder);
            }
            catch (UserRecoverableAuthIOException authError)
            {
                // On a recoverable auth error the helper logs out, so the status refresh in
                // onPostExecute shows the signed-out state next to the ask-to-authenticate-again
                // message.
                mGoogleDriveHelper.logOut(DriveSetupActivity.this);
                return getString(R.string.drive_authenticate_again);
            }
            catch (Exception e)
            {
                // Any other failure puts the exception message into the unsuccessful-test text.
                return String.format(getString(R.string.upload_test_unsuccessful), e.getMessage());
            }

            return getString(R.string.upload_test_successful);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The result dialog is shown only if the progress dialog was created, and errors while
            // swapping the dialogs are swallowed.
            if (mProgressDialog != null)
            {
                try
                {
                    dismissDialogSafely(mProgressDialog);
                    AlertDialogHelper.DisplayMessage(DriveSetupActivity.this, result);
                }
                catch (Exception e)
                {
                    // Errors while showing the result are ignored
                }
            }

            // Runs whatever the outcome, since doInBackground may have logged out.
            updateAuthenticationStatus();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            // Not cancelable and without a cancel button, so it stays up until onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialogFragment.Builder(DriveSetupActivity.this).
                    setMessage(getString(R.string.upload_testing)).
                    setCancelable(false).
                    setShowCancelButton(false).
                    build();
            showDialogSafely(mProgressDialog, null);
            super.onPreExecute();
        }
    }
}
