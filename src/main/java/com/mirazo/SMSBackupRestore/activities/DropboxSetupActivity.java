/*
 * Lets the user log in to or out of Dropbox, choose the upload folder, run a test upload and save
 * these settings. onCreate wires the views, loads the stored folder and works out whether upload
 * is enabled. Logging in hands off to the shared DropboxHelper and raises mAuthenticationStarted;
 * when the activity comes back through onResume or onNewIntent, the result is checked or processed
 * in a background task that refreshes the status and clears the flag. Folder picking goes through
 * SelectFileActivity and returns to onActivityResult, while saveData persists the folder and
 * validates before closing.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.tasks.DropboxProcessAuthenticationResultTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.CloudSetupCardHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

/**
 * Activity to setup Dropbox settings
 */
public class DropboxSetupActivity extends CustomActionBarActivity implements DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Request code used to start the folder picker; onActivityResult matches it to recognise that
     * picker's result.
     */
    private static final int FOLDER_REQUEST_CODE = 100;
    /**
     * Tag under which the dialog shown on a logout attempt during a running backup or restore is
     * displayed.
     */
    private static final String TAG_CANCEL_LOGOUT = "cancel_logout";

    private DropboxHelper mDropboxHelper;
    /**
     * Taken from the "upload_enabled" intent extra when present, otherwise from the
     * "send_backup_dropbox" preference; it decides whether unauthenticated settings still pass
     * validation and whether logout asks for confirmation.
     */
    private boolean mUploadEnabled;
    /**
     * Loaded from "dropbox_folder", replaced by the picker and blanked on logout; only saveData
     * writes it back to preferences.
     */
    private String mSelectedFolderId;
    private TextView mAuthenticateTextView;
    private TextView mAuthenticationStatusTextView;
    private TextView mAuthenticatedUserTextView;
    private TextView mFolderTextView;
    /**
     * Boxed flag that onCreate sets to false before anything reads it; it is true from a started
     * login until the authentication result callback runs.
     */
    private Boolean mAuthenticationStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuthenticationStarted = false;
        setContentView(R.layout.dropbox_setup_activity);

        // Calls validateSettings with false, so no prompt appears on back; RESULT_OK is set only
        // when the settings are valid, and the chosen folder is not saved on this path.
        addCommitOnBackCallback(() -> {
            if (validateSettings(false)) {
                setResult(RESULT_OK);
            }
        });

        mAuthenticationStatusTextView = findViewById(R.id.dropbox_authentication_status_textView);
        mAuthenticatedUserTextView = findViewById(R.id.dropbox_user_textView);
        mAuthenticateTextView = findViewById(R.id.dropbox_authenticate_textView);

        // The same "dropbox_authenticated" preference drives the label set in
        // updateAuthenticationStatus, so the link reads Log out exactly when this branch logs out.
        mAuthenticateTextView.setOnClickListener(view -> {
            if (PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {
                handleLogOut();
            } else {
                checkAndStartAuthentication();
            }
        });

        findViewById(R.id.dropbox_save_button).setOnClickListener(view -> saveData());

        CloudSetupCardHelper.bindAutomaticCleanupCard(this, "dropbox");

        findViewById(R.id.dropbox_test_button).setOnClickListener(view -> {

            if (!PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {

                AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, getString(R.string.login_required));

            } else {

                try {
                    // The folder ID serves as both id and name; upload errors are turned into
                    // messages inside the task, so this catch only logs failures in creating or
                    // starting it.
                    new TestUploaderTask(new BackupFolder(mSelectedFolderId, mSelectedFolderId)).execute();
                } catch (Exception ex) {
                    LogHelper.logError(getApplicationContext(), "Upload test failed", ex);
                }
            }
        });

        CloudSetupCardHelper.bindUploadHistoryCard(this,
                PreferenceHelper.getStringPreference(this, "dropbox_history"));

        // DropboxHelper is a shared instance, initialised once with this activity; it must be
        // ready before the folder text below is built from it.
        if (mDropboxHelper == null) {
            DropboxHelper helperInstance = DropboxHelper.getInstance();
            if (!helperInstance.isInitialized()) {
                helperInstance.initialize(this);
            }
            mDropboxHelper = helperInstance;
        }

        TextView selectFolderTextView = findViewById(R.id.dropbox_change_folder_textView);
        selectFolderTextView.setOnClickListener(view -> startSelectFileActivityToSelectFolder());

        mSelectedFolderId = PreferenceHelper.getStringPreference(this, "dropbox_folder");
        mFolderTextView = findViewById(R.id.dropbox_folder_textView);
        mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(this, mSelectedFolderId, null));

        Intent intent = getIntent();
        // An explicit extra takes precedence over the saved preference.
        if (intent != null && intent.hasExtra("upload_enabled")) {
            mUploadEnabled = intent.getBooleanExtra("upload_enabled", false);
        } else {
            mUploadEnabled = PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox");
        }

        setGoBackOnUp(true);
    }

    /**
     * Rebuilds the status text, the Log in or Log out label and the user name from preferences on
     * each call; the name is shown only when authenticated and non-empty, otherwise the view is
     * hidden.
     */
    public void updateAuthenticationStatus() {

        boolean authenticated = PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated");
        mAuthenticationStatusTextView.setText(String.format(getString(R.string.authentication_status),
                (authenticated ? getString(R.string.authenticated) : getString(R.string.not_authenticated))));

        mAuthenticateTextView.setText((authenticated ? getString(R.string.log_out) : getString(R.string.log_in)));

        String userName = PreferenceHelper.getStringPreference(this, "dropbox_account");

        if (authenticated && !TextUtils.isEmpty(userName)) {
            mAuthenticatedUserTextView.setText(userName);
            mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
        } else {
            mAuthenticatedUserTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FOLDER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                // Reached only for RESULT_OK, with data assumed non-null; the display text comes
                // from the folder name while the ID is kept for saving.
                BackupFolder backupFolder = (BackupFolder) data.getSerializableExtra("BackupFolder");
                if (backupFolder != null) {
                    String folderName = backupFolder.getName();
                    mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(this, folderName, null));
                    mSelectedFolderId = backupFolder.getId();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Handles the case where the login flow returns as a new intent to this running activity.
        if (mAuthenticationStarted) {
            processAuthenticationResult();
        }
        super.onNewIntent(newIntent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // If the helper already reports valid settings, only a success toast is shown; otherwise
        // the result is processed in the background, and that callback clears the flag.
        if (mAuthenticationStarted) {
            if (DropboxHelper.getInstance().areSettingsValid(this)) {

                Toast.makeText(DropboxSetupActivity.this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
            } else {
                processAuthenticationResult();
            }
        }

        // Runs on every resume, so the status reflects a logout or login made elsewhere.
        updateAuthenticationStatus();

        CloudSetupCardHelper.refreshAutomaticCleanupCard(
                this,
                "dropbox_cleanup_mode",
                "dropbox_delete_old_files",
                "dropbox_cleanup_count"
        );
    }

    private void checkAndStartAuthentication() {

        // Login starts only when an activity able to handle it exists; otherwise nothing happens
        // and the flag stays false.
        if (mDropboxHelper.validAuthActivityExists(this)) {
            mAuthenticationStarted = true;
            mDropboxHelper.startAuthentication(this, null);
        }
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        // Nothing to do here
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
        // Nothing to do here
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        // Nothing to do here
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
        // Nothing to do here
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        // Nothing to do here
    }

    /**
     * Three paths: during a backup or restore it only shows a dialog and does not log out; with
     * files queued for Dropbox it asks first, then disables sending, logs out, drops the queue and
     * closes; with none queued it confirms only when upload is enabled. For example, with 3 queued
     * files and no local copies kept, the warning includes the plural string for 3.
     */
    private void handleLogOut() {

        if (BackupRestoreRunner.isOperationInProgress()) {

            showDialogSafely(
                    AlertDialogFragment.newInstance(null, getString(R.string.cancel_cloud_logout, getString(R.string.dropbox))),
                    TAG_CANCEL_LOGOUT);

        } else {

            int totalPendingFilesOnDevice = PendingUploadWorker.getFileCountInQueue(DropboxSetupActivity.this, "Dropbox");

            if (totalPendingFilesOnDevice > 0) {

                DialogInterface.OnClickListener confirmWithPendingFiles = (dialog, which) -> {

                    PreferenceHelper.setBooleanPreference(DropboxSetupActivity.this, "send_backup_dropbox", false);

                    performLogOut();

                    // The queue is cleared only after logout, and only for the Dropbox entry.
                    PendingUploadWorker.removeCloudFromQueue(DropboxSetupActivity.this, "Dropbox");

                    finish();
                };

                // The warning text depends on whether backups are also kept on the device; the
                // other message spells out how many queued files are affected.
                if (PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "keep_backups_locally")) {

                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
                            R.string.pending_files_warning,
                            getString(R.string.confirm_cloud_removal, getString(R.string.dropbox)),
                            R.string.button_continue,
                            confirmWithPendingFiles,
                            R.string.button_cancel,
                            null);

                } else {

                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
                            R.string.deleting_files_warning,
                            getString(R.string.confirm_cloud_only_removal, getString(R.string.dropbox),
                                    getResources().getQuantityString(R.plurals.number_of_files, totalPendingFilesOnDevice, totalPendingFilesOnDevice)),
                            R.string.button_yes,
                            confirmWithPendingFiles,
                            R.string.button_no,
                            null);
                }
            } else {

                if (mUploadEnabled) {
                    // The No button has no listener and simply closes the dialog; Yes turns off
                    // Dropbox sending before logging out and closing the screen.
                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
                            getString(R.string.confirm_cloud_logout, getString(R.string.dropbox)),
                            R.string.button_no,
                            null,
                            R.string.button_yes,
                            (dialog, which) -> {

                                PreferenceHelper.setBooleanPreference(DropboxSetupActivity.this, "send_backup_dropbox", false);

                                performLogOut();

                                finish();
                            });
                } else {

                    // Upload was not enabled, so logout is immediate; the screen stays open and
                    // the labels are refreshed at once.
                    performLogOut();

                    updateAuthenticationStatus();
                }
            }
        }
    }

    /**
     * Clears the in-memory folder and shows the display text for an empty folder; this method
     * itself does not write "dropbox_folder", which changes only if saveData runs afterwards.
     */
    private void performLogOut() {

        mDropboxHelper.logOut(DropboxSetupActivity.this);
        mSelectedFolderId = "";
        mFolderTextView.setText(mDropboxHelper.getFolderForDisplay(DropboxSetupActivity.this, "", null));
    }

    /**
     * The holder gives the task a context and fragment manager; the callback toasts the outcome,
     * refreshes the labels and resets the flag so later resumes do not process again.
     */
    private void processAuthenticationResult() {

        new DropboxProcessAuthenticationResultTask(new DropboxProcessAuthenticationResultTask.ITaskHolder() {

            @Override
            public Context getContext() {
                return DropboxSetupActivity.this;
            }

            @Override
            public FragmentManager getFragmentManager() {
                return getSupportFragmentManager();
            }

            @Override
            public void onAuthenticationResultProcessed(boolean result) {

                if (result) {
                    Toast.makeText(DropboxSetupActivity.this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(DropboxSetupActivity.this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
                }

                updateAuthenticationStatus();

                mAuthenticationStarted = false;
            }
        }).execute();
    }

    private void saveData() {

        // The folder is written before validation, so it is stored even when validation fails and
        // the screen stays open.
        PreferenceHelper.setStringPreference(this, "dropbox_folder", mSelectedFolderId);

        if (validateSettings(true)) {

            if (PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this, "dropbox_authenticated")) {
                // Queued files that failed because of settings are retried only when logged in.
                PendingUploadWorker.retryQueuedFilesWithSettingsFailure(this, "Dropbox");
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Runs a test upload off the main thread between a non-cancelable progress dialog and a result
     * message. The catches go from the most specific Dropbox exceptions to DbxException and then
     * Exception, so an expired token reports an authentication failure, a network problem a
     * network error, other Dropbox errors a server error, and anything else the exception's own
     * message.
     */
    private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String> {

        private BackupFolder mFolder;
        private ProgressDialogFragment mProgressDialog;

        private TestUploaderTask(BackupFolder backupFolder) {
            super();
            mFolder = backupFolder;
        }

        @Override
        protected String doInBackground(Boolean... params) {

            try {
                mDropboxHelper.testFileUpload(DropboxSetupActivity.this, mFolder);
            } catch (InvalidAccessTokenException ex) {
                LogHelper.logError(getApplicationContext(), "Could not get file list", ex);
                return String.format(DropboxSetupActivity.this.getString(R.string.upload_test_unsuccessful),
                        DropboxSetupActivity.this.getString(R.string.authentication_failed));
            } catch (NetworkIOException ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                return String.format(DropboxSetupActivity.this.getString(R.string.upload_test_unsuccessful),
                        DropboxSetupActivity.this.getString(R.string.network_error));
            } catch (DbxException ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                return String.format(DropboxSetupActivity.this.getString(R.string.upload_test_unsuccessful),
                        DropboxSetupActivity.this.getString(R.string.server_error));
            } catch (Exception ex) {
                LogHelper.logError(getApplicationContext(), "Could not upload File", ex);
                return String.format(DropboxSetupActivity.this.getString(R.string.upload_test_unsuccessful),
                        ex.getMessage());
            }

            // Reached only when testFileUpload returned without throwing.
            return DropboxSetupActivity.this.getString(R.string.upload_test_successful);
        }

        @Override
        protected void onPostExecute(String result) {

            // The message is shown only if onPreExecute created the dialog; any error from
            // dismissing or showing it is swallowed.
            if (mProgressDialog != null) {

                try {

                    dismissDialogSafely(mProgressDialog);

                    AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this, result);

                } catch (Exception ignore) {
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            mProgressDialog = new ProgressDialogFragment.Builder(DropboxSetupActivity.this)
                    .setMessage(DropboxSetupActivity.this.getString(R.string.upload_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();

            // A null tag is passed, and onPostExecute dismisses the dialog through this field
            // reference.
            showDialogSafely(mProgressDialog, null);

            super.onPreExecute();
        }
    }

    /**
     * Requires login first; the current folder ID is passed as the initial folder and as its name,
     * and the picker's answer returns to onActivityResult under FOLDER_REQUEST_CODE.
     */
    private void startSelectFileActivityToSelectFolder() {
        if (!PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated")) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.login_required));
            return;
        }

        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.SelectFolder);
        intent.putExtra("InitialFolder", new BackupFolder(mSelectedFolderId, mSelectedFolderId));
        intent.putExtra("FolderSelectionBackupLocation", "Dropbox");
        startActivityForResult(intent, FOLDER_REQUEST_CODE);
    }

    /**
     * Authenticated settings always pass; otherwise they pass only when upload is disabled. For
     * example, when not logged in with upload enabled, the save button gets false plus a prompt
     * whose Yes closes the screen without RESULT_OK, while back gets false with no prompt.
     */
    private boolean validateSettings(boolean saveOnSuccess) {

        if (PreferenceHelper.getBooleanPreference(this, "dropbox_authenticated")) {
            // Authenticated. Validation passed successfully.
            return true;
        }

        if (mUploadEnabled && saveOnSuccess) {
            AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
                    String.format(getString(R.string.cloud_settings_incomplete), getString(R.string.dropbox)),
                    R.string.button_no,
                    null,
                    R.string.button_yes,
                    (dialog, which) -> finish());
        }

        return !mUploadEnabled;
    }
}
