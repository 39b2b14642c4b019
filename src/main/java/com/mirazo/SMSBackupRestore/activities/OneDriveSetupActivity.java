/*
 * Settings screen for OneDrive uploads: the user signs in or out, picks a destination folder,
 * tests an upload and saves. The folder name and id live in fields until saveData writes them to
 * preferences, while sign-in state is read from the "one_drive_authenticated" preference each time
 * and shown through updateAuthenticationStatus on resume and after each authentication callback.
 * mUploadEnabled, taken from the launching intent or the upload preference, decides whether
 * leaving without sign-in counts as an error and whether logging out asks for confirmation.
 * Logging out runs off the main thread and may first warn about files still queued for upload,
 * removing them from the queue if the user goes on.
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

import com.microsoft.graph.core.ClientException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.CloudSetupCardHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

/**
 * Implements the dialog click handler with empty callbacks and receives the sign-in result from
 * OneDriveHelper.
 */
public class OneDriveSetupActivity extends CustomActionBarActivity implements DialogFragmentCommon.IAlertDialogClickHandler,
        OneDriveHelper.IOneDriveAuthenticationCallback {

    /**
     * Tag of the dialog that asks the user to cancel a running backup or restore before logging
     * out.
     */
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";
    /**
     * Identifies the folder picker's result in onActivityResult.
     */
    private static final int FOLDER_REQUEST_CODE = 100;

    private TextView mAuthenticationStatusTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mAuthenticateTextView;
    private TextView mFolderTextView;
    private TextView mAccessLevelTextView;

    private OneDriveHelper mOneDriveHelper;

    /**
     * Folder name and id are edited only in memory and reach preferences only through saveData; an
     * empty name forces an empty id.
     */
    private String mSelectedFolder;
    private String mSelectedFolderId;

    /**
     * Whether uploads to this service are wanted; with it false, the screen may be left without
     * signing in.
     */
    private boolean mUploadEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_drive_setup_activity);

        // Going back sets RESULT_OK only when validation passes without showing errors; this path
        // does not save the folder choice.
        addCommitOnBackCallback(() -> {
            // validate settings before user navigates back
            if (validateSettings(false)) {
                setResult(RESULT_OK);
            }
        });

        mAuthenticationStatusTextView = findViewById(R.id.one_drive_authentication_status_textView);
        mAuthenticatedUserTextView = findViewById(R.id.one_drive_user_textView);
        mAccessLevelTextView = findViewById(R.id.one_drive_access_textView);

        // initialize UI elements and event handlers
        mAuthenticateTextView = findViewById(R.id.one_drive_authenticate_textView);
        // Chooses by the stored flag each tap: when signed in it runs the logout flow with its
        // confirmations, otherwise it starts sign-in through the helper.
        mAuthenticateTextView.setOnClickListener(ignored -> {
            if (PreferenceHelper.getBooleanPreference(OneDriveSetupActivity.this, "one_drive_authenticated")) {
                // token exists, so log out on confirmation
                handleLogOut();
            }
            else {
                // no token exists, so start authentication
                mOneDriveHelper.startAuthentication(OneDriveSetupActivity.this, null);
            }
        });

        findViewById(R.id.one_drive_save_button).setOnClickListener(ignored -> saveData());

        CloudSetupCardHelper.bindAutomaticCleanupCard(this, "one_drive");

        // initialize upload button
        View uploadButton = findViewById(R.id.one_drive_test_button);
        // The test needs sign-in and uses the folder currently on screen, even if it has not been
        // saved yet.
        uploadButton.setOnClickListener(ignored -> {
            // authentication is required for the upload test
            if (!PreferenceHelper.getBooleanPreference(OneDriveSetupActivity.this, "one_drive_authenticated")) {
                AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, getString(R.string.login_required));
                return;
            }

            try {
                TestUploaderTask testUploaderTask = new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolder));
                testUploaderTask.execute();
            } catch (Exception e) {
                LogHelper.logError(getApplicationContext(), "Upload test failed", e);
            }
        });

        CloudSetupCardHelper.bindUploadHistoryCard(this, PreferenceHelper.getStringPreference(this, "one_drive_history"));

        // Reuses the shared helper instance and initializes it only when it has not been
        // initialized yet.
        if (mOneDriveHelper == null) {
            OneDriveHelper instance = OneDriveHelper.getInstance();

            if (!instance.isInitialized()) {
                instance.initialize(this);
            }

            mOneDriveHelper = instance;
        }

        TextView changeFolderTextView = findViewById(R.id.one_drive_change_folder_textView);
        changeFolderTextView.setOnClickListener(ignored -> startSelectFileActivityToSelectFolder());

        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "one_drive_folder_id");
        mSelectedFolder = PreferenceHelper.getStringPreference(this, "one_drive_folder");

        // Clears the stored id when no folder name is stored, so an old id is not kept without a
        // folder.
        if (TextUtils.isEmpty(mSelectedFolder)) {
            // no folder set; reset the folder id
            mSelectedFolderId = "";
        }

        mFolderTextView = findViewById(R.id.one_drive_folder_textView);
        mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));

        // In case this setup needs to be completed before backups can be run
        Intent intent = getIntent();
        // An explicit extra, even false, wins over the stored preference; hasExtra tells an absent
        // extra from a false one.
        if ((intent != null) && (intent.hasExtra("upload_enabled"))) {
            mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
        }
        else {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive");
        }

        setGoBackOnUp(true);
    }

    @Override
    public void onOneDriveAuthenticationComplete(boolean isSuccessful, String message) {
        // Success shows a fixed toast, a failure with no text a generic one, and any other failure
        // shows the helper's own message.
        if (isSuccessful) {
            Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
        }
        else {
            //short toast here
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        // refresh the authentication status
        updateAuthenticationStatus();
    }

    /**
     * Rebuilds every status view from preferences; the account name and access level appear only
     * when signed in and an account name is stored.
     */
    public void updateAuthenticationStatus() {
        boolean authenticated = PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated");

        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status),
                getString(authenticated ? R.string.authenticated : R.string.not_authenticated)));

        // update the login/logout button text
        mAuthenticateTextView.setText(getString(authenticated ? R.string.log_out : R.string.log_in));

        String user = PreferenceHelper.getStringPreference(this, "one_drive_account");

        if (authenticated && !TextUtils.isEmpty(user)) {
            // set authenticated user
            mAuthenticatedUserTextView.setText(user);
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);

            boolean folderAccessOnly = PreferenceHelper.getBooleanPreference(this,
                    "one_drive_folder_access_only");

            // The folder_access_only flag picks between the limited-access and full-access labels.
            mAccessLevelTextView.setText(folderAccessOnly ? R.string.limited_access : R.string.full_access);
            mAccessLevelTextView.setVisibility(View.VISIBLE);
        }
        else {
            mAuthenticatedUserTextView.setVisibility(View.GONE);
            mAccessLevelTextView.setVisibility(View.GONE);
        }

        // The folder label is refreshed here too, because logging out clears mSelectedFolder.
        mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume keeps the status, button text and cleanup card in line with
        // the stored preferences.
        updateAuthenticationStatus();

        CloudSetupCardHelper.refreshAutomaticCleanupCard(this,
                "one_drive_cleanup_mode",
                "one_drive_delete_old_files",
                "one_drive_cleanup_count");
    }

    /**
     * Handle result from Folder Select activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with a non-null BackupFolder replaces both name and id; a
        // cancelled pick keeps the previous selection.
        if ((requestCode == FOLDER_REQUEST_CODE) && (resultCode == RESULT_OK)) {
            BackupFolder folder = (BackupFolder) data.getSerializableExtra("BackupFolder");
            if (folder != null) {
                mSelectedFolder = folder.getName();
                mFolderTextView.setText(mOneDriveHelper.getFolderForDisplay(this, mSelectedFolder, null));
                mSelectedFolderId = folder.getId();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The helper's logOut runs on a new thread, and the field resets and view updates go back to
     * the UI thread, the only thread allowed to touch views; callers pass false when they close
     * the screen right after.
     */
    private void performLogOut(boolean updateAuthenticationStatus) {
        new Thread(() -> {
            mOneDriveHelper.logOut(OneDriveSetupActivity.this);

            // run update on main thread
            runOnUiThread(() -> {
                mSelectedFolderId = "";

                // clear local variables
                mSelectedFolder = "";

                // reflect user's choice in service settings page
                if (updateAuthenticationStatus) {
                    updateAuthenticationStatus();
                }
            });
        }).start();
    }

    /**
     * Requires sign-in, then opens the picker at the current folder; the choice comes back to
     * onActivityResult under FOLDER_REQUEST_CODE.
     */
    private void startSelectFileActivityToSelectFolder() {
        // make sure user has authenticated before opening the activity
        if (!PreferenceHelper.getBooleanPreference(OneDriveSetupActivity.this, "one_drive_authenticated")) {
            AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, getString(R.string.login_required));
            return;
        }

        Intent intent = new Intent(this, SelectFileActivity.class);

        intent.putExtra("FileOperation", FileOperation.SelectFolder)
              .putExtra("InitialFolder", new BackupFolder(mSelectedFolderId, mSelectedFolder))
              .putExtra("FolderSelectionBackupLocation", "OneDrive");

        startActivityForResult(intent, FOLDER_REQUEST_CODE);
    }

    private void handleLogOut() {
        // Three cases: a running backup or restore shows a dialog asking to cancel it; files
        // queued for OneDrive bring a warning; with nothing queued, confirmation is asked only
        // when uploads are enabled.
        if (BackupRestoreRunner.isOperationInProgress()) {
            // alert user to cancel backup and log out
            showDialogSafely(AlertDialogFragment.newInstance(null,
                    getString(R.string.cancel_cloud_logout, getString(R.string.one_drive))), TAG_CANCEL_LOGOUT);
        }
        else {
            // get pending items in queue
            int queuedCount = PendingUploadWorker.getFileCountInQueue(this, "OneDrive");

            if (queuedCount > 0) {
                // On continue, uploads are turned off, the user is logged out, the queued files
                // leave the queue and the screen closes.
                DialogInterface.OnClickListener positiveButtonHandler = (di, which) -> {
                    PreferenceHelper.setBooleanPreference(OneDriveSetupActivity.this, "send_backup_one_drive", false);

                    // log out
                    performLogOut(false /* updateAuthenticationStatus */);

                    PendingUploadWorker.removeCloudFromQueue(OneDriveSetupActivity.this, "OneDrive");

                    finish();
                };

                // The warning depends on keep_backups_locally; only the second form includes the
                // queued count, formatted with the number_of_files plurals, for example 3 queued
                // giving the plural form for 3.
                if (PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")) {
                    AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this,
                            R.string.pending_files_warning,
                            getString(R.string.confirm_cloud_removal, getString(R.string.one_drive)),
                            R.string.button_continue,
                            positiveButtonHandler,
                            R.string.button_cancel,
                            null);
                }
                else {
                    AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this,
                            R.string.deleting_files_warning,
                            getString(R.string.confirm_cloud_only_removal, getString(R.string.one_drive),
                                    getResources().getQuantityString(R.plurals.number_of_files, queuedCount, queuedCount)),
                            R.string.button_yes,
                            positiveButtonHandler,
                            R.string.button_no,
                            null);
                }
            }
            else {
                if (mUploadEnabled) {
                    // Here the no label fills the first button slot with no handler, and the yes
                    // label carries the action that turns off uploads, logs out and closes.
                    AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, getString(R.string.confirm_cloud_logout, getString(R.string.one_drive)),
                            R.string.button_no,
                            null,
                            R.string.button_yes,
                            (di, which) -> {
                                // disable uploads in preferences
                                PreferenceHelper.setBooleanPreference(OneDriveSetupActivity.this, "send_backup_one_drive", false);

                                // log out
                                performLogOut(false /* updateAuthenticationStatus */);

                                finish();
                            });
                }
                else {
                    // Uploads are off and nothing is queued, so logout happens without asking and
                    // the screen stays open with its status refreshed.
                    performLogOut(true /* updateAuthenticationStatus */);
                }
            }
        }
    }

    private void saveData() {
        // update the user preferences
        PreferenceHelper.setStringPreference(this, "one_drive_folder", mSelectedFolder);
        PreferenceHelper.setStringPreference(this, "one_drive_folder_id", mSelectedFolderId);

        // validate settings
        if (validateSettings(true /* showErrors */)) {
            // Files that failed because of settings are retried only when signed in; then the
            // screen closes with RESULT_OK.
            if (PreferenceHelper.getBooleanPreference(OneDriveSetupActivity.this, "one_drive_authenticated")) {
                // retry items queued due to settings failure
                PendingUploadWorker.retryQueuedFilesWithSettingsFailure(this, "OneDrive");
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Fails only when not signed in while uploads are enabled; with showErrors it also shows a
     * dialog whose yes button closes the screen.
     */
    private boolean validateSettings(boolean showErrors) {
        // check if user has provided authentication
        if (PreferenceHelper.getBooleanPreference(this, "one_drive_authenticated")) {
            // nothing more to check
            return true;
        }

        if (mUploadEnabled) {
            if (showErrors) {
                // show error and exit activity
                AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, String.format(getString(R.string.cloud_settings_incomplete),
                        getString(R.string.one_drive)), R.string.button_no, null, R.string.button_yes, (di, which) -> finish());
            }

            return false;
        }

        return true;
    }

    /**
     * The dialog callbacks take no action, so closing or confirming the cancel-logout dialog
     * changes nothing here.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
    }

    /**
     * onPreExecute shows a progress dialog that cannot be cancelled, doInBackground tries the
     * upload and returns the text to show, and onPostExecute dismisses the dialog and shows that
     * text.
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String> {

        private ProgressDialogFragment mProgressDialog;
        private final BackupFolder mFolder;

        private TestUploaderTask(BackupFolder folder) {
            mFolder = folder;
        }

        @Override
        protected String doInBackground(Boolean... ignored) {
            String result;

            try {
                mOneDriveHelper.testFileUpload(OneDriveSetupActivity.this, mFolder);
                result = getString(R.string.upload_test_successful);
            } catch (ClientException ce) {
                // A ClientException caused by an IllegalArgumentException whose message mentions
                // "Unknown pattern character" is reported as the device not being supported; any
                // other failure becomes the unsuccessful text with the exception message.
                Throwable t = ce.getCause();
                if (t instanceof IllegalArgumentException) {
                    String message = t.getMessage();
                    if ((message != null) && (message.contains("Unknown pattern character"))) {
                        // date pattern not supported on this device
                        result = getString(R.string.device_not_supported_one_drive);
                        return result;
                    }
                }

                result = String.format(getString(R.string.upload_test_unsuccessful), ce.getMessage());
            } catch (Exception e) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", e);
                result = String.format(getString(R.string.upload_test_unsuccessful), e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is shown only when the progress dialog exists, and any exception from
            // dismissing or showing is swallowed.
            if (mProgressDialog != null) {
                try {
                    dismissDialogSafely(mProgressDialog);

                    AlertDialogHelper.DisplayMessage(OneDriveSetupActivity.this, result);
                } catch (Exception e) {
                    // ignore
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialogFragment.Builder(OneDriveSetupActivity.this)
                    .setMessage(OneDriveSetupActivity.this.getString(R.string.upload_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();

            // Shown with no tag.
            showDialogSafely(mProgressDialog, null /* tag */);

            super.onPreExecute();
        }
    }
}
