package com.mirazo.SMSBackupRestore.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.controls.SelectedFileView;
import com.mirazo.SMSBackupRestore.databinding.RestoreActivityBinding;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.tasks.ProcessIntentDataUriTask;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The restore screen: one SelectedFileView for call logs and one for messages, each holding the
 * file or files to restore (the most recent backups to start with; the switches and "change" pick
 * others through SelectFileActivity), plus the media, duplicate check, restore-since-date and RCS
 * group options. Restore runs in BackupRestoreService, and RestoreServiceHelper shows its progress
 * and result.
 * <p>
 * It also restores one conversation for the message and call views (startConversationRestore),
 * and takes a backup file that another app opens or sends (ACTION_VIEW, ACTION_SEND), asking
 * whether to view or restore it.
 */
public class RestoreActivity extends ProtectedActivity implements SelectedFileView.IRestoreSelectionHandler,
        IBackupRestoreServiceClient, DialogFragmentCommon.IAlertDialogClickHandler,
        ProcessIntentDataUriTask.ITaskHolder {

    private static final int SELECT_CALLS_FILES_REQUEST_CODE = 211;
    private static final int SELECT_MESSAGES_FILES_REQUEST_CODE = 212;
    private static final String STATE_PENDING_CALLS_FILES = "pending_calls_files";
    private static final String STATE_PENDING_MESSAGES_FILES = "pending_messages_files";
    private static final String STATE_RESTORE_SINCE_DATE = "restore_since_date";
    private static final String STATE_INTENT_FILE_HANDLED = "intent_file_handled";
    private static final String TAG_ASK_FILE_ACTION = "ask_file_action";
    private static final String TAG_OPERATION_IN_PROGRESS = "operation_in_progress";
    private static final String TAG_PROGRESS_DIALOG = "restore_activity_progress";

    private RestoreActivityBinding mBinding;
    private RestoreServiceHelper mRestoreServiceHelper;
    private ProgressDialogFragment mProgressDialog;

    /**
     * What the last restore was started with, kept so it can run again once this app is the
     * default SMS app.
     */
    private RestoreOptions mPendingRestoreOptions;
    private BackupFileListResult mPendingCallsFiles;
    private BackupFileListResult mPendingMessagesFiles;

    /**
     * The file opened from another app, and whether it is a temporary copy.
     */
    private BackupFile mIntentFile;
    private boolean mIntentFileIsTemporary;
    private boolean mIntentFileHandled;

    private long mRestoreSinceDate;

    /**
     * Opens this screen to restore a single conversation of the file right away.
     */
    public static void startConversationRestore(Context context, BackupFile backupFile, RestoreOptions restoreOptions) {
        Intent intent = new Intent(context, RestoreActivity.class);
        intent.putExtra("CurrentBackupFile", backupFile);
        intent.putExtra(RestoreOptions.DEFAULT_INSTANCE_TAG, restoreOptions);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = RestoreActivityBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setTitle(R.string.restore);
        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_restore_menu);

        mRestoreServiceHelper = new RestoreServiceHelper(this, this);
        mRestoreServiceHelper.reattachToRestoreInProgress(savedInstanceState);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mRestoreSinceDate = calendar.getTimeInMillis();

        if (savedInstanceState != null) {
            mPendingRestoreOptions = (RestoreOptions) savedInstanceState.getSerializable(RestoreOptions.DEFAULT_INSTANCE_TAG);
            mPendingCallsFiles = (BackupFileListResult) savedInstanceState.getSerializable(STATE_PENDING_CALLS_FILES);
            mPendingMessagesFiles = (BackupFileListResult) savedInstanceState.getSerializable(STATE_PENDING_MESSAGES_FILES);
            mRestoreSinceDate = savedInstanceState.getLong(STATE_RESTORE_SINCE_DATE, mRestoreSinceDate);
            mIntentFileHandled = savedInstanceState.getBoolean(STATE_INTENT_FILE_HANDLED, false);
        }

        setupView();

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            if (!mIntentFileHandled) {
                processIntentData(intent);
            }
        } else if (savedInstanceState == null && intent.hasExtra(RestoreOptions.DEFAULT_INSTANCE_TAG)) {
            restoreConversation(intent);
        } else if (savedInstanceState == null) {
            loadMostRecentBackups();
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (DefaultSmsAppHelper.CHANGE_SMS_APP_DIALOG_TAG.equals(tag)) {
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
        } else if (TAG_ASK_FILE_ACTION.equals(tag)) {
            viewIntentFile();
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        if (DefaultSmsAppHelper.CHANGE_SMS_APP_DIALOG_TAG.equals(tag)) {
            clearPendingRestore();
        } else if (TAG_ASK_FILE_ACTION.equals(tag)) {
            selectIntentFileForRestore();
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        if (DefaultSmsAppHelper.CHANGE_SMS_APP_DIALOG_TAG.equals(tag)) {
            clearPendingRestore();
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    /**
     * Returning false holds back the result while the restore still needs this app as the default
     * SMS app; the restore runs again once the role is granted.
     */
    @Override
    public boolean performActionsBeforeShowingResult(OperationResult result) {
        if (result.restoreNeedsDefaultSmsApp() && mPendingRestoreOptions != null) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore_lowercase));
            return false;
        }

        clearPendingRestore();
        return true;
    }

    @Override
    public void performActionsOnResultClose(OperationResult result) {
        if (result.getFileOperation() == FileOperation.Restore) {
            RestoreProcessor.performUiOperationsAfterRestoreCompletion(this, result, null);
        }
    }

    @Override
    public void startFileSelection(String backupMode, List<BackupFile> previousFiles) {
        BackupFileListResult selectedFiles = new BackupFileListResult();
        if (previousFiles != null) {
            selectedFiles.Files.addAll(previousFiles);
            selectedFiles.HasFiles = previousFiles.size() > 0;
        }

        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("FileOperation", FileOperation.RestoreSelect);
        intent.putExtra(FileListActivityBase.BACKUP_MODE_EXTRA_NAME, backupMode);
        intent.putExtra(FileListActivityBase.SELECTED_FILES_EXTRA_NAME, selectedFiles);
        startActivityForResult(intent, "calls".equals(backupMode)
                ? SELECT_CALLS_FILES_REQUEST_CODE : SELECT_MESSAGES_FILES_REQUEST_CODE);
    }

    @Override
    public void handleSelectionChange(String backupMode, boolean isChecked) {
        updateOptionsState();
    }

    @Override
    public Context getHolderContext() {
        return this;
    }

    @Override
    public void onPreProcessIntentDataUriTaskExecute() {
        showProgressDialog(getString(R.string.please_wait));
    }

    @Override
    public void onDataIntentUriProcessed(BackupFile file) {
        dismissDialogSafely(mProgressDialog);
        mIntentFileHandled = true;

        if (file == null) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.invalid_backup_file));
            return;
        }

        // The record types decide which view and which restore the file belongs to.
        BackupFileHelper.Instance().setFileDetails(this, file, BackupFileHelper.getEncryptionPassword(this));
        if (!file.hasCalls() && !file.hasMessages()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.invalid_backup_file));
            return;
        }

        mIntentFile = file;
        showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.ask_file_action),
                getString(R.string.button_view), getString(R.string.button_restore)), TAG_ASK_FILE_ACTION);
    }

    @Override
    public void setTemporaryFileDownloaded() {
        mIntentFileIsTemporary = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DefaultSmsAppHelper.CHANGE_SMS_APP_REQUEST_CODE) {
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode) && mPendingRestoreOptions != null) {
                startRestore(mPendingCallsFiles, mPendingMessagesFiles, mPendingRestoreOptions);
            } else {
                clearPendingRestore();
            }
        } else if (requestCode == SELECT_CALLS_FILES_REQUEST_CODE || requestCode == SELECT_MESSAGES_FILES_REQUEST_CODE) {
            SelectedFileView selectedFileView = requestCode == SELECT_CALLS_FILES_REQUEST_CODE
                    ? mBinding.restoreCallsView : mBinding.restoreMessagesView;
            BackupFileListResult selectedFiles = (resultCode == RESULT_OK && data != null)
                    ? (BackupFileListResult) data.getSerializableExtra("files_to_restore") : null;

            if (selectedFiles != null && selectedFiles.Files.size() > 0) {
                selectedFileView.setFiles(selectedFiles.Files);
            } else if (!selectedFileView.hasFiles()) {
                // Nothing was picked, so the switch that asked for files goes off again.
                selectedFileView.clearBackupFile();
            }
            updateOptionsState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRestoreServiceHelper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mRestoreServiceHelper.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRestoreServiceHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRestoreServiceHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mRestoreServiceHelper.onInstanceStateSaved();
        mRestoreServiceHelper.onSaveInstanceState(outState);
        if (mPendingRestoreOptions != null) {
            outState.putSerializable(RestoreOptions.DEFAULT_INSTANCE_TAG, mPendingRestoreOptions);
            outState.putSerializable(STATE_PENDING_CALLS_FILES, mPendingCallsFiles);
            outState.putSerializable(STATE_PENDING_MESSAGES_FILES, mPendingMessagesFiles);
        }
        outState.putLong(STATE_RESTORE_SINCE_DATE, mRestoreSinceDate);
        outState.putBoolean(STATE_INTENT_FILE_HANDLED, mIntentFileHandled);
    }

    private void setupView() {
        mBinding.restoreCallsView.initialize("calls");
        mBinding.restoreMessagesView.initialize("sms");

        mBinding.restoreNoFilesScrollView.setVisibility(View.GONE);
        mBinding.restoreFirstTimeScrollView.setVisibility(View.GONE);
        mBinding.restoreOptionsScrollView.setVisibility(View.VISIBLE);

        mBinding.restoreMediaSwitch.setChecked(true);
        mBinding.restoreDisableDuplicateSwitch.setChecked(false);
        mBinding.restoreConvertRcsGroupsSwitch.setChecked(false);
        mBinding.restoreRestoreAllRadioButton.setChecked(true);

        // The advanced options start hidden and are toggled by their heading.
        mBinding.restoreAdvancedOptionsLayout.setVisibility(View.GONE);
        mBinding.restoreOptionsTextView.setText(R.string.advanced_options);
        mBinding.restoreOptionsTextView.setOnClickListener(view -> {
            boolean show = mBinding.restoreAdvancedOptionsLayout.getVisibility() != View.VISIBLE;
            mBinding.restoreAdvancedOptionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            mBinding.restoreOptionsTextView.setText(show ? R.string.hide_advanced_options : R.string.advanced_options);
        });

        mBinding.restoreOptionsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> updateRestoreSinceDate());
        mBinding.restoreDateTextView.setOnClickListener(view -> showDatePicker());
        updateRestoreSinceDate();

        mBinding.restoreRestoreTextView.setOnClickListener(view -> onRestoreClick());

        setupFirstTimeView();
        setupCloudButtons(mBinding.getRoot());
        updateOptionsState();
    }

    /**
     * The first visit explains where backups can be restored from. Any of its choices leaves it
     * for the restore options.
     */
    private void setupFirstTimeView() {
        if (PreferenceHelper.getBooleanPreference(this, "restore_first_time_shown")) {
            return;
        }

        mBinding.restoreFirstTimeScrollView.setVisibility(View.VISIBLE);
        mBinding.restoreOptionsScrollView.setVisibility(View.GONE);

        View localButton = findViewById(R.id.restore_first_time_local_backup_location_button);
        if (localButton != null) {
            localButton.setOnClickListener(view -> leaveFirstTimeView());
        }
    }

    private void leaveFirstTimeView() {
        PreferenceHelper.setBooleanPreference(this, "restore_first_time_shown", true);
        mBinding.restoreFirstTimeScrollView.setVisibility(View.GONE);
        mBinding.restoreOptionsScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * The log-in buttons of the first-visit and no-files views open the cloud's setup screen.
     */
    private void setupCloudButtons(View root) {
        setupCloudButton(root, R.id.restore_first_time_login_to_google_drive_button, DriveSetupActivity.class);
        setupCloudButton(root, R.id.restore_first_time_login_to_dropbox_button, DropboxSetupActivity.class);
        setupCloudButton(root, R.id.restore_first_time_login_to_one_drive_button, OneDriveSetupActivity.class);
        setupCloudButton(root, R.id.restore_first_time_login_to_web_dav_button, WebDavSetupActivity.class);
        setupCloudButton(root, R.id.restore_file_list_empty_login_to_google_drive_button, DriveSetupActivity.class);
        setupCloudButton(root, R.id.restore_file_list_empty_login_to_dropbox_button, DropboxSetupActivity.class);
        setupCloudButton(root, R.id.restore_file_list_empty_login_to_one_drive_button, OneDriveSetupActivity.class);
        setupCloudButton(root, R.id.restore_file_list_empty_login_to_web_dav_button, WebDavSetupActivity.class);
    }

    private void setupCloudButton(View root, int buttonId, final Class<?> setupActivityClass) {
        View button = root.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(view -> {
                if (mBinding.restoreFirstTimeScrollView.getVisibility() == View.VISIBLE) {
                    leaveFirstTimeView();
                }
                startActivity(new Intent(this, setupActivityClass));
            });
        }
    }

    private void updateOptionsState() {
        boolean messagesChecked = mBinding.restoreMessagesView.isChecked();
        mBinding.restoreMediaSwitch.setEnabled(messagesChecked);
        mBinding.restoreConvertRcsGroupsSwitch.setEnabled(messagesChecked);
        mBinding.restoreConvertRcsGroupsDescriptionTextView.setEnabled(messagesChecked);
    }

    private void updateRestoreSinceDate() {
        boolean restoreSince = mBinding.restoreRestoreSinceRadioButton.isChecked();
        mBinding.restoreDateTextView.setVisibility(restoreSince ? View.VISIBLE : View.GONE);
        mBinding.restoreDateTextView.setText(Common.getDateFormatToUse(this).format(mRestoreSinceDate));
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mRestoreSinceDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                selected.clear();
                selected.set(year, month, dayOfMonth);
                mRestoreSinceDate = selected.getTimeInMillis();
                updateRestoreSinceDate();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Starts with the most recent calls and messages backups of the backup folder, or of the
     * first folder found that holds backups.
     */
    private void loadMostRecentBackups() {
        mProgressDialog = runInBackground(getString(R.string.searching_for_backup_files), TAG_PROGRESS_DIALOG,
                new BackgroundLoad() {
                    private BackupFileListResult mBackupFiles;

                    @Override
                    public void load() {
                        try {
                            mBackupFiles = BackupFileHelper.Instance()
                                    .getBackupFilesInDefaultFolder(RestoreActivity.this, false);
                            if (!mBackupFiles.HasFiles) {
                                mBackupFiles = BackupFileHelper.Instance().findBackupFiles(RestoreActivity.this);
                            }
                            mBackupFiles.setBackupFilesFromList();
                        } catch (Exception e) {
                            LogHelper.logError(RestoreActivity.this, "Could not find backup files", e);
                        }
                    }

                    @Override
                    public void onLoaded() {
                        showMostRecentBackups(mBackupFiles);
                    }
                });
    }

    private void showMostRecentBackups(BackupFileListResult backupFiles) {
        BackupFile callsFile = backupFiles != null ? backupFiles.getCallsBackupFile() : null;
        BackupFile messagesFile = backupFiles != null ? backupFiles.getMessagesBackupFile() : null;

        if (callsFile != null) {
            mBinding.restoreCallsView.setFile(callsFile);
        } else {
            mBinding.restoreCallsView.setNoFilesFound();
        }

        if (messagesFile != null) {
            mBinding.restoreMessagesView.setFile(messagesFile);
        } else {
            mBinding.restoreMessagesView.setNoFilesFound();
        }

        // Without local backups the files can still be picked from a cloud through the switches.
        mBinding.restoreNoFilesScrollView.setVisibility(callsFile == null && messagesFile == null
                && mBinding.restoreFirstTimeScrollView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        updateOptionsState();
    }

    private void onRestoreClick() {
        List<BackupFile> callsFiles = mBinding.restoreCallsView.getFilesIfChecked();
        List<BackupFile> messagesFiles = mBinding.restoreMessagesView.getFilesIfChecked();

        if (mBinding.restoreCallsView.isChecked() && callsFiles.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_call_logs_file_to_restore));
            return;
        }

        if (mBinding.restoreMessagesView.isChecked() && messagesFiles.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_messages_file_to_restore));
            return;
        }

        if (callsFiles.isEmpty() && messagesFiles.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_at_least_one_file));
            return;
        }

        RestoreOptions restoreOptions = new RestoreOptions();
        restoreOptions.CallLogs = !callsFiles.isEmpty();
        restoreOptions.Sms = !messagesFiles.isEmpty();
        restoreOptions.Media = mBinding.restoreMediaSwitch.isChecked();
        restoreOptions.CheckDuplicates = !mBinding.restoreDisableDuplicateSwitch.isChecked();
        restoreOptions.ConvertRcsGroups = mBinding.restoreConvertRcsGroupsSwitch.isChecked();
        if (mBinding.restoreRestoreSinceRadioButton.isChecked()) {
            restoreOptions.MinimumDate = mRestoreSinceDate;
        }

        downloadCloudFilesAndRestore(callsFiles, messagesFiles, restoreOptions);
    }

    /**
     * Files picked from a cloud are downloaded first, and the local copies are restored and then
     * deleted.
     */
    private void downloadCloudFilesAndRestore(final List<BackupFile> callsFiles, final List<BackupFile> messagesFiles,
                                              final RestoreOptions restoreOptions) {
        if (!hasCloudFiles(callsFiles) && !hasCloudFiles(messagesFiles)) {
            startRestore(toFileListResult(callsFiles), toFileListResult(messagesFiles), restoreOptions);
            return;
        }

        final ProgressDialogFragment progressDialog = new ProgressDialogFragment.Builder(this)
                .setMessage(getString(R.string.downloading_files))
                .setIndeterminate(true)
                .build();
        mProgressDialog = runInBackground(progressDialog, TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            private List<BackupFile> mLocalCallsFiles;
            private List<BackupFile> mLocalMessagesFiles;
            private String mErrorMessage;

            @Override
            public void load() {
                try {
                    mLocalCallsFiles = downloadCloudFiles(callsFiles, progressDialog);
                    mLocalMessagesFiles = downloadCloudFiles(messagesFiles, progressDialog);
                } catch (CustomException e) {
                    LogHelper.logError(RestoreActivity.this, "Could not download files to restore", e);
                    mErrorMessage = e.getMessage();
                }
            }

            @Override
            public void onLoaded() {
                if (mErrorMessage != null) {
                    AlertDialogHelper.DisplayMessage(RestoreActivity.this,
                            getString(R.string.error_downloading, mErrorMessage));
                    return;
                }

                restoreOptions.DeleteFilesAfterRestore = true;
                startRestore(toFileListResult(mLocalCallsFiles), toFileListResult(mLocalMessagesFiles), restoreOptions);
            }
        });
    }

    private static boolean hasCloudFiles(List<BackupFile> files) {
        for (BackupFile file : files) {
            if (SelectFileActivity.getCloudHelper(file.getBackupLocation()) != null) {
                return true;
            }
        }

        return false;
    }

    private List<BackupFile> downloadCloudFiles(List<BackupFile> files, IProgressUpdater progressUpdater)
            throws CustomException {
        List<BackupFile> localFiles = new ArrayList<>();
        for (BackupFile file : files) {
            ICloudHelper cloudHelper = SelectFileActivity.getCloudHelper(file.getBackupLocation());
            if (cloudHelper == null) {
                localFiles.add(file);
                continue;
            }

            BackupFile localFile = DownloadService.downloadFile(this, cloudHelper, file, null, progressUpdater);
            if (localFile == null) {
                throw new CustomException(getString(R.string.download_failed));
            }
            BackupFileHelper.Instance().setFileDetails(this, localFile, BackupFileHelper.getEncryptionPassword(this));
            localFiles.add(localFile);
        }

        return localFiles;
    }

    /**
     * Restores the conversation given with startConversationRestore, from that one file.
     */
    private void restoreConversation(Intent intent) {
        BackupFile backupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
        RestoreOptions restoreOptions = (RestoreOptions) intent.getSerializableExtra(RestoreOptions.DEFAULT_INSTANCE_TAG);
        if (backupFile == null || restoreOptions == null) {
            loadMostRecentBackups();
            return;
        }

        List<BackupFile> files = new ArrayList<>();
        files.add(backupFile);
        if (restoreOptions.CallLogs) {
            mBinding.restoreCallsView.setFile(backupFile);
            startRestore(toFileListResult(files), null, restoreOptions);
        } else {
            mBinding.restoreMessagesView.setFile(backupFile);
            startRestore(null, toFileListResult(files), restoreOptions);
        }
    }

    private void startRestore(BackupFileListResult callsFiles, BackupFileListResult messagesFiles,
                              RestoreOptions restoreOptions) {
        // The second argument is true only for an unfiltered restore, meaning no single
        // conversation and no minimum date.
        if (mRestoreServiceHelper.prepareRestoreStart(getString(R.string.restoring),
                restoreOptions.ConversationToRestore == null && restoreOptions.MinimumDate <= 0)) {
            mPendingRestoreOptions = restoreOptions;
            mPendingCallsFiles = callsFiles;
            mPendingMessagesFiles = messagesFiles;

            BackupRestoreService.startRestore(this, callsFiles, messagesFiles, restoreOptions);
        } else {
            showDialogSafely(AlertDialogFragment.newInstance(null,
                    getString(R.string.backup_restore_in_progress_try_later)), TAG_OPERATION_IN_PROGRESS);
        }
    }

    private void clearPendingRestore() {
        mPendingRestoreOptions = null;
        mPendingCallsFiles = null;
        mPendingMessagesFiles = null;
    }

    private void processIntentData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (uri == null) {
            mIntentFileHandled = true;
            AlertDialogHelper.DisplayMessage(this, getString(R.string.invalid_backup_file));
            return;
        }

        new ProcessIntentDataUriTask(this).execute(uri);
    }

    private void viewIntentFile() {
        if (mIntentFile == null) {
            return;
        }

        Intent intent = new Intent(this, mIntentFile.hasMessages() ? ContactListActivity.class : CallsSummaryActivity.class);
        intent.putExtra("CurrentBackupFile", mIntentFile);
        intent.putExtra("FileOperation", FileOperation.View);
        intent.putExtra("delete_after_processing_finished", mIntentFileIsTemporary);
        startActivity(intent);
        finish();
    }

    private void selectIntentFileForRestore() {
        if (mIntentFile == null) {
            return;
        }

        ((AnalyticsApplication) getApplication()).sendEvent("UserAction", "Restore from Email pressed");
        if (mIntentFile.hasCalls()) {
            mBinding.restoreCallsView.setFile(mIntentFile);
            mBinding.restoreMessagesView.setNoFilesFound();
        } else {
            mBinding.restoreMessagesView.setFile(mIntentFile);
            mBinding.restoreCallsView.setNoFilesFound();
        }

        if (mBinding.restoreFirstTimeScrollView.getVisibility() == View.VISIBLE) {
            leaveFirstTimeView();
        }
        updateOptionsState();
    }

    private void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialogFragment.Builder(this)
                .setMessage(message)
                .setIndeterminate(true)
                .build();
        showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
    }

    private static BackupFileListResult toFileListResult(List<BackupFile> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        BackupFileListResult result = new BackupFileListResult();
        result.Files.addAll(files);
        result.HasFiles = true;
        return result;
    }
}
