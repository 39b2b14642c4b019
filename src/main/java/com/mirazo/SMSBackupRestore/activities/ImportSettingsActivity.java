/*
 * Runs a settings import after the user confirms it, then shows what still needs setting up by
 * hand. The Yes button shows a progress dialog and adds an ImportSettingsTask fragment.
 * onAsyncTaskPostExecute dismisses the dialog, stores the SettingsTransferResult and swaps the
 * initial layout for the result layout, showing one configure button for each cloud account or
 * folder the result flags. Each button starts an activity with its own request code, or opens a
 * folder dialog. onActivityResult and onBackupLocationSelected hide the matching button on
 * success, then call updateImportStatus, which reports success only once no configure button is
 * still visible.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationPreferencesFragment;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.SettingsTransferResult;
import com.mirazo.SMSBackupRestore.utilities.ImportSettingsTask;

public class ImportSettingsActivity extends CustomActionBarActivity implements
        AsyncTaskFragment.IAsyncTaskCallBacks, BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    /**
     * The same tag adds the task fragment and is matched in onAsyncTaskPostExecute, so both uses
     * must stay identical.
     */
    private static final String IMPORT_SETTINGS_TASK_TAG = "import_settings";
    /**
     * The dialog is shown under this tag and looked up by it in onCreate, so a recreated activity
     * can still dismiss it.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    private ProgressDialogFragment mProgressDialog;
    /**
     * Kept so onActivityResult can forward request codes it does not handle itself;
     * startFolderSelection sets it, or onCreate restores it.
     */
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;

    /**
     * Stays null until the task finishes, and updateImportStatus does nothing while it is null.
     */
    private SettingsTransferResult mTransferResult;

    private LinearLayout mInitialLayout;
    private LinearLayout mResultLayout;
    private TextView mResultTextView;
    private Button mConfigureDropboxButton;
    private Button mConfigureGmailButton;
    private Button mConfigureGoogleDriveButton;
    private Button mConfigureOneDriveButton;
    private Button mConfigureFolderButton;

    @Override
    public void onAsyncTaskPreExecute(String taskTag) {
        // Do nothing
    }

    @Override
    public void onAsyncTaskProgressUpdate(String taskTag, Integer... values) {
        // Do nothing
    }

    @Override
    public void onAsyncTaskPostExecute(String taskTag, Object result) {
        // Callbacks carrying any other tag are ignored.
        if (IMPORT_SETTINGS_TASK_TAG.equals(taskTag)) {
            // Hide the progress dialog
            if (mProgressDialog != null && stillExists()) {
                dismissDialogSafely(mProgressDialog);
            }

            // The cast relies on the task passing a SettingsTransferResult as its result.
            mTransferResult = (SettingsTransferResult) result;

            // Update the UI
            mInitialLayout.setVisibility(View.GONE);
            mResultLayout.setVisibility(View.VISIBLE);
            // All five configure buttons are hidden first, so only the ones this result flags
            // become visible below.
            mConfigureFolderButton.setVisibility(View.GONE);
            mConfigureGmailButton.setVisibility(View.GONE);
            mConfigureOneDriveButton.setVisibility(View.GONE);
            mConfigureGoogleDriveButton.setVisibility(View.GONE);
            mConfigureDropboxButton.setVisibility(View.GONE);

            // For example, a successful result with NeedsGmail and NeedsFolderSelection set shows
            // the Gmail and folder buttons plus the manual-configuration text. If nothing is
            // flagged, the text view keeps its current text.
            if (mTransferResult.IsSuccessful) {
                boolean showManualConfiguration = false;

                // Check if cloud accounts need configuring
                if (mTransferResult.NeedsDropbox) {
                    mConfigureDropboxButton.setVisibility(View.VISIBLE);
                    showManualConfiguration = true;
                }

                if (mTransferResult.NeedsGmail) {
                    mConfigureGmailButton.setVisibility(View.VISIBLE);
                    showManualConfiguration = true;
                }
                if (mTransferResult.NeedsGoogleDrive) {
                    mConfigureGoogleDriveButton.setVisibility(View.VISIBLE);
                    showManualConfiguration = true;
                }
                if (mTransferResult.NeedsOneDrive) {
                    mConfigureOneDriveButton.setVisibility(View.VISIBLE);
                    showManualConfiguration = true;
                }

                // Check if Folder selection is needed
                if (mTransferResult.NeedsFolderSelection) {
                    mConfigureFolderButton.setVisibility(View.VISIBLE);
                    showManualConfiguration = true;
                }

                if (showManualConfiguration) {
                    mResultTextView.setText(R.string.settings_import_needs_manual_configuration);
                }
            } else {
                // On failure the result's message is shown and every configure button stays
                // hidden.
                mResultTextView.setText(mTransferResult.Message);
            }
        }
    }

    @Override
    public void onAsyncTaskCancelled(String taskTag, Object result) {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before anything below, or later callbacks would touch unassigned
        // fields.
        setupView();

        // Reference fragments if they already exist
        BackupLocationSelectionDialogFragment dialog = (BackupLocationSelectionDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("backup_location_selection_dialog_fragment");
        if (dialog != null) {
            mBackupLocationSelectionDialogFragment = dialog;
        }
        // This is null when no progress dialog was showing.
        mProgressDialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_DIALOG_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle activities launched by this activity
        switch (requestCode) {
            // These codes match the ones setupView passes to startCloudActivity: 6012 Dropbox,
            // 6010 Gmail, 6011 Google Drive, 6013 OneDrive. Only RESULT_OK hides a button, so
            // after a cancelled or failed setup the button stays visible for a retry.
            case 6012:
                if (resultCode == Activity.RESULT_OK) {
                    if (mConfigureDropboxButton != null) {
                        mConfigureDropboxButton.setVisibility(View.GONE);
                    }
                }
                break;
            case 6010:
                if (resultCode == Activity.RESULT_OK) {
                    if (mConfigureGmailButton != null) {
                        mConfigureGmailButton.setVisibility(View.GONE);
                    }
                }
                break;

            case 6011:
                if (resultCode == Activity.RESULT_OK) {
                    if (mConfigureGoogleDriveButton != null) {
                        mConfigureGoogleDriveButton.setVisibility(View.GONE);
                    }
                }
                break;

            case 6013:
                if (resultCode == Activity.RESULT_OK) {
                    if (mConfigureOneDriveButton != null) {
                        mConfigureOneDriveButton.setVisibility(View.GONE);
                    }
                }
                break;

            // Every other code goes to the folder dialog fragment, which is given this activity as
            // its handler.
            default:
                // Forward activity results to fragments
                if (mBackupLocationSelectionDialogFragment != null) {
                    mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, data,
                            this);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Runs after every result, whatever the request code, so the success text appears as soon
        // as the last required button is hidden.
        updateImportStatus();
    }

    /**
     * Cancelling leaves the folder button visible, so the import status does not change.
     */
    @Override
    public void onBackupLocationSelectionDialogCancelled(String requestContext) {
    }

    @Override
    public void onBackupLocationSelected(String clientRequestContext, String path, boolean replaceExistingFiles) {
        if (mConfigureFolderButton != null) {
            mConfigureFolderButton.setVisibility(View.GONE);
        }
        updateImportStatus();
    }

    private void setupView() {
        // Set the main view
        setContentView(R.layout.import_settings_activity);

        // Get the layout views
        mInitialLayout = findViewById(R.id.import_settings_initial_layout);
        mResultLayout = findViewById(R.id.import_settings_result_layout);
        mResultTextView = findViewById(R.id.import_settings_result_textView);

        mConfigureDropboxButton = findViewById(R.id.import_settings_dropbox_button);
        mConfigureGmailButton = findViewById(R.id.import_settings_gmail_button);
        mConfigureOneDriveButton = findViewById(R.id.import_settings_one_drive_button);
        mConfigureGoogleDriveButton = findViewById(R.id.import_settings_google_drive_button);
        mConfigureFolderButton = findViewById(R.id.import_settings_folder_button);
        // These are locals despite their prefix, because they are used only while setting up the
        // view.
        final TextView mConfirmationTextView = findViewById(R.id.import_settings_confirmation_textView);
        final Button mYesButton = findViewById(R.id.import_settings_yes_button);

        mConfirmationTextView.setText(getString(R.string.confirm_settings_import,
                getString(R.string.free_app_name)));
        // The dialog is stored in mProgressDialog before the task is added, so the post-execute
        // callback has a reference to dismiss.
        mYesButton.setOnClickListener(v -> {
            // Show the progress dialog
            mProgressDialog = new ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.please_wait))
                    .build();

            showDialogSafely(mProgressDialog, PROGRESS_DIALOG_TAG);

            // Start the import settings task
            addFragmentSafely(new ImportSettingsTask(), IMPORT_SETTINGS_TASK_TAG);
        });

        // one_space_two joins two strings with a space, giving the configure label followed by the
        // service name. The same pattern is repeated for each cloud button.
        mConfigureDropboxButton.setText(getString(R.string.one_space_two, getString(R.string.button_configure), getString(R.string.dropbox)));
        // Each cloud button passes a distinct request code, which onActivityResult uses to know
        // which button to hide.
        mConfigureDropboxButton.setOnClickListener(v -> BackupLocationPreferencesFragment.startCloudActivity(
                ImportSettingsActivity.this,
                null,
                6012,
                true));

        mConfigureGoogleDriveButton.setText(getString(R.string.one_space_two, getString(R.string.button_configure), getString(R.string.google_drive)));
        mConfigureGoogleDriveButton.setOnClickListener(v -> BackupLocationPreferencesFragment.startCloudActivity(ImportSettingsActivity.this,
                null,
                6011,
                true));

        mConfigureOneDriveButton.setText(getString(R.string.one_space_two, getString(R.string.button_configure), getString(R.string.one_drive)));
        mConfigureOneDriveButton.setOnClickListener(v -> BackupLocationPreferencesFragment.startCloudActivity(
                ImportSettingsActivity.this,
                null,
                6013,
                true));

        mConfigureGmailButton.setText(getString(R.string.one_space_two, getString(R.string.button_configure), getString(R.string.gmail)));
        mConfigureGmailButton.setOnClickListener(v -> BackupLocationPreferencesFragment.startCloudActivity(
                ImportSettingsActivity.this,
                null,
                6010,
                true));

        // Initialize the folder selection button
        mConfigureFolderButton.setText(R.string.change_backup_folder);
        // The folder button opens the local backup options dialog instead of starting an activity.
        mConfigureFolderButton.setOnClickListener(v -> startFolderSelection());

        // Show the correct view
        mInitialLayout.setVisibility(View.VISIBLE);
        mResultLayout.setVisibility(View.GONE);
    }

    private void startFolderSelection() {
        // Stored in the field so later activity results can be forwarded to this dialog.
        mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment
                .createLocalBackupOptionsDialog(false);

        showDialogSafely(mBackupLocationSelectionDialogFragment, "backup_location_selection_dialog_fragment");
    }

    /**
     * Sets the success text only when a result exists and none of the five buttons is visible. For
     * example, if Gmail and folder were flagged, returning RESULT_OK from code 6010 hides Gmail,
     * but the folder check still returns early. Selecting a folder then hides the last button, and
     * the success text appears.
     */
    private void updateImportStatus() {
        if (mTransferResult == null) {
            return;
        }
        if ((mConfigureFolderButton != null) && (mConfigureFolderButton.getVisibility() == View.VISIBLE)) {
            return;
        }
        if ((mConfigureGmailButton != null) && (mConfigureGmailButton.getVisibility() == View.VISIBLE)) {
            return;
        }
        if ((mConfigureOneDriveButton != null) && (mConfigureOneDriveButton.getVisibility() == View.VISIBLE)) {
            return;
        }
        if ((mConfigureGoogleDriveButton != null) && (mConfigureGoogleDriveButton.getVisibility() == View.VISIBLE)) {
            return;
        }
        if ((mConfigureDropboxButton != null) && (mConfigureDropboxButton.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Reached only when every configure button is null or not visible.
        mResultTextView.setText(R.string.settings_import_successful);
    }
}
