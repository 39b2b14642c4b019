/*
 * Drives the app's home screen: it decides which status cards to show, starts backups and
 * restores, and responds to card buttons, dialog buttons and lifecycle events. onResume rebuilds
 * the card layout from preferences, BackupRestoreRunner and PendingUploadWorker state, and onPause
 * hides every card and unregisters the local broadcast receivers again. Backups branch on the
 * "backup_type" preference. Some may first need the app to become the default SMS app, in which
 * case the pending type is held in a field until onActivityResult resumes it. Completed operations
 * come back through onOperationComplete, which updates the cards and re-arms the receivers that
 * show the in-progress and pending-upload cards. Remote config values drive the update-available
 * and remote-message cards, and dismissals are remembered in preferences.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.AutomaticCleanupCardView;
import com.mirazo.SMSBackupRestore.controls.CustomCardView;
import com.mirazo.SMSBackupRestore.controls.DefaultSmsAppCardView;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ErrorCardView;
import com.mirazo.SMSBackupRestore.controls.InProgressCardView;
import com.mirazo.SMSBackupRestore.controls.MessagesMissingCardView;
import com.mirazo.SMSBackupRestore.controls.PendingUploadsCardView;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.controls.RemoteMessageCardView;
import com.mirazo.SMSBackupRestore.controls.ScheduledBackupCardView;
import com.mirazo.SMSBackupRestore.controls.SteadyStateCardView;
import com.mirazo.SMSBackupRestore.controls.StorageManagementCardView;
import com.mirazo.SMSBackupRestore.controls.UnsafeLocationCardView;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RemoteMessage;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.tasks.LoadFilesDetailsTask;
import com.mirazo.SMSBackupRestore.utilities.AdsHelper;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupCleanupHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;
import com.mirazo.SMSBackupRestore.utilities.IBackupRestoreServiceClient;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RestoreServiceHelper;
import com.mirazo.SMSBackupRestore.utilities.ScheduleBackupRecommender;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being the screen, the activity is the callback target for the card views, dialog
 * fragments, the backup location dialog, the file-verification task and the restore service
 * helper, so most public methods are invoked from those collaborators rather than from the
 * activity itself.
 */
public class MainActivity extends ProtectedActivity implements IRefreshView, IBackupRestoreServiceClient,
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler,
        DialogFragmentCommon.IAlertDialogClickHandler,
        DialogFragmentCommon.IEditTextDialogOnClickHandler,
        CustomCardView.ICardHolder, LoadFilesDetailsTask.ITaskHolder {
    /**
     * Intent extra; when true, performActionsOnResultClose finishes the activity after the
     * schedule recommendation callback runs.
     */
    public static final String CLOSE_ACTIVITY_ON_RESULT_CLOSE = "close_activity_on_result_close";
    private static final String INSTANCE_STATE_PENDING_DEFAULT_SMS_APP_BACKUP_TYPE =
            "pending_default_sms_app_backup_type";
    public static final String OPEN_ADD_ON_PLAY_STORE_KEY = "open_add_on_play_store";
    private static final String STARTUP_TASKS_PERFORMED_KEY = "startup_tasks_performed";
    /**
     * Sentinel for mPendingDefaultSmsAppBackupType meaning no backup is waiting on the
     * default-SMS-app prompt; any other value is the "backup_type" value to resume.
     */
    private static final int NO_PENDING_BACKUP_TYPE = -1;
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private static final String TAG_SELECT_BACKUP_LOCATION_DIALOG = "select_backup_location_dialog";
    private static final String TAG_SCHEDULED_BACKUP_NOT_FINISHED = "scheduled_backup_not_finished";
    private static final String TAG_RECOVERY_DIALOG = "recovery_dialog";
    private static final String TAG_STORAGE_POLICY_UPDATE = "storage_policy_update";
    private static final String TAG_OPERATION_IN_PROGRESS = "operation_in_progress";
    private static final String TAG_CONFIRM_CANCEL_UPLOAD_OPERATION = "confirm_cancel_upload_operation";
    private static final String TAG_CONFIRM_CANCEL_BACKUP_OPERATION = "confirm_cancel_backup_operation";
    private static final String TAG_PASSWORD_DIALOG = "PasswordDialogTag";
    private static final String TAG_UPDATE_BACKUP_LOCATION = "update_backup_location";
    public static final String START_BACKUP_KEY = "start_backup";
    private static final String REMOTE_CONFIG_APP_MESSAGE_KEY = "app_message";
    /**
     * Upper bound on stored dismissed remote message ids; recordDismissedRemoteMessageId drops the
     * oldest entries beyond this.
     */
    private static final int MAX_DISMISSED_REMOTE_MESSAGE_IDS = 5;
    /**
     * Read by performRestore and cleared after a restore starts; it is carried across recreation
     * through onSaveInstanceState and onCreate.
     */
    private BackupFileListResult mBackupFileListResult;
    private TextView mPrivacyTextView;
    private CustomCardView mPrivacyCardView;
    private CustomCardView mAutoRevokeCardView;
    private CustomCardView mRatingsCardView;
    private CustomCardView mUpdateAvailableCardView;
    private RemoteMessageCardView mRemoteMessageCardView;
    private ViewGroup mCardsLayout;
    /**
     * Non-null while a restore is being set up; refreshView clears it so later result dialogs are
     * not treated as restores, and onActivityResult uses it to resume a restore after the default
     * SMS app change.
     */
    private RestoreOptions mRestoreOptions;
    private ViewGroup mNoBackupsLayout;
    private TextView mNoBackupsCallsTextView;
    private TextView mNoBackupsMessagesTextView;
    private ViewGroup mMoreOptionsLayout;
    private ViewGroup mImportSettingsLayout;
    private RestoreServiceHelper mRestoreServiceHelper;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Set by showStorageUsageUpdate and consumed once by the next onResume, which shows the
     * storage policy dialog and clears it.
     */
    private boolean mShowStorageUsageUpdateOnResume;
    /**
     * Written only on the UI thread by refreshDefaultSmsAppCacheAsync after a background check;
     * until the first check finishes it is false, so the default SMS app card stays hidden.
     */
    private volatile boolean mIsDefaultSmsApp;
    private InProgressCardView mInProgressCardView;
    private SteadyStateCardView mSteadyStateCardView;
    private PendingUploadsCardView mPendingUploadsCardView;
    private BroadcastReceiver mPendingUploadsBroadcastReceiver;
    private ErrorCardView mErrorCardView;
    private MessagesMissingCardView mMessagesMissingCardView;
    private DefaultSmsAppCardView mDefaultSmsAppCardView;
    private ScheduledBackupCardView mScheduledBackupCardView;
    private StorageManagementCardView mStorageManagementCardView;
    private AutomaticCleanupCardView mAutomaticCleanupCardView;
    private UnsafeLocationCardView mUnsafeLocationCardView;
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBackupStartedReceiver;
    private AdsHelper mAdsHelper;
    /**
     * Survives recreation via instance state so the result of the default-SMS-app change can still
     * resume the right backup.
     */
    private int mPendingDefaultSmsAppBackupType = NO_PENDING_BACKUP_TYPE;
    private boolean mCloseActivityOnResultClose = false;
    /**
     * Cleared in onCreate when an "uninstall_add_on" dialog fragment already exists, which keeps
     * performStartupActions from calling AddOnHelper.checkAndUninstallAddOn again.
     */
    private boolean mAllowAddOnUninstallMessage = true;
    /**
     * Guards performStartupActions so startup work runs once per activity instance chain; the
     * value is saved and restored across configuration changes.
     */
    private boolean mPerformedStartupTasks = false;
    /**
     * Back callback whose enabled state follows the "password_enabled" preference; onResume
     * re-reads it because the setting can change on other screens.
     */
    private OnBackPressedCallback mLogOutOnBackCallback;

    @Override
    public void changeBackupLocation(boolean changeDropboxFolderOnly) {
        if (changeDropboxFolderOnly) {
            startActivity(new Intent(this, BackupLocationPreferencesActivity.class));
        } else {
            mBackupLocationSelectionDialogFragment =
                    BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);
            showDialogSafely(mBackupLocationSelectionDialogFragment, null);
        }
    }

    @Override
    public void dismissAutoRevokeCardView() {
        if (mAutoRevokeCardView != null) {
            mAutoRevokeCardView.setVisibility(View.GONE);
        }

        PreferenceHelper.setBooleanPreference(this, "show_auto_revoke_card", false);
    }

    @Override
    public void dismissMessagesMissingCardView() {
        if (mMessagesMissingCardView != null) {
            mMessagesMissingCardView.setVisibility(View.GONE);
        }

        PreferenceHelper.setBooleanPreference(this, "show_messages_missing_card", false);
    }

    @Override
    public void dismissDefaultSmsAppCardView() {
        if (mDefaultSmsAppCardView != null) {
            mDefaultSmsAppCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeDefaultSmsApp() {
        DefaultSmsAppHelper.openPreviousDefaultSmsApp(this);
    }

    @Override
    public void dismissPrivacyCardView() {
        if (mPrivacyCardView != null) {
            mPrivacyCardView.setVisibility(View.GONE);
        }
        PreferenceHelper.setBooleanPreference(this, "suppress_privacy_card", true);
    }

    @Override
    public void dismissRatingsCardView() {
        if (mRatingsCardView != null) {
            mRatingsCardView.setVisibility(View.GONE);
        }
        PreferenceHelper.setBooleanPreference(this, "suppress_ratings_card", true);
    }

    @Override
    public void dismissUpdateAvailableCard() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String latestVersion = remoteConfig.getString("latest_version");
        PreferenceHelper.setStringPreference(this, "dismissed_update_version", latestVersion);
        if (mUpdateAvailableCardView != null) {
            mUpdateAvailableCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void openPlayStoreForUpdate() {
        // Tries the store app's market scheme first and falls back to the web store page when no
        // activity can handle that scheme.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    @Override
    public void onRemoteMessageAction(RemoteMessage message, @Nullable String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                LogHelper.logError(this, "Could not open remote message URL: " + url, e);
            }
            return;
        }

        if (message != null) {
            recordDismissedRemoteMessageId(message.getId());
        }
        if (mRemoteMessageCardView != null) {
            mRemoteMessageCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void openAppRatings() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        } catch (Exception e) {
            LogHelper.logError(this, "Could not open app ratings", e);
        }

        dismissRatingsCardView();
    }

    @Override
    public void dismissAutomaticCleanupCard() {
        if (mAutomaticCleanupCardView != null) {
            mAutomaticCleanupCardView.setVisibility(View.GONE);
        }

        PreferenceHelper.setBooleanPreference(this, "cleanup_prompt_shown", true);
    }

    @Override
    public void dismissStorageManagementCard() {
        mStorageManagementCardView.setVisibility(View.GONE);
        PreferenceHelper.setBooleanPreference(this, "show_storage_management_card", false);
    }

    @Override
    public void dismissUnsafeLocationCard() {
        mUnsafeLocationCardView.setVisibility(View.GONE);
        PreferenceHelper.setBooleanPreference(this, "show_unsafe_location_card", false);
    }

    @Override
    public void getOldPasswordAndRetryArchiveModeBackup() {
        showDialogSafely(EditTextDialogFragment.newInstance(null,
                getString(R.string.please_enter_old_archive_password),
                getString(R.string.button_ok), getString(R.string.button_cancel)), TAG_PASSWORD_DIALOG);
    }

    @Override
    public void onBackupLocationSelected(@Nullable String exportTag, String path, boolean wasCreated) {
        if (TAG_UPDATE_BACKUP_LOCATION.equals(exportTag)) {
            showSteadyStateView();
            if (shouldShowUnsafeLocationCard()) {
                showUnsafeLocationView();
            } else {
                mUnsafeLocationCardView.setVisibility(View.GONE);
            }

        } else {
            startBackup();
        }
    }

    @Override
    public void onBackupLocationSelectionDialogCancelled(@Nullable String exportTag) {
    }

    @Override
    public void onCancelCurrentOperation(int operation) {
        String tag;
        switch (operation) {
            case FileOperation.Backup:
            case FileOperation.Transfer:
            case FileOperation.Restore:
                tag = TAG_CONFIRM_CANCEL_BACKUP_OPERATION;
                break;
            case FileOperation.Upload:
                tag = TAG_CONFIRM_CANCEL_UPLOAD_OPERATION;
                break;
            default:
                LogHelper.logWarn("Unsupported cancel operation. Ignoring request");
                return;
        }

        // The confirmation puts "No" in the slot the recovery dialog uses for its positive "Yes"
        // button, so here the positive click keeps the operation and the negative click ("Yes") is
        // the one that cancels it.
        showDialogSafely(AlertDialogFragment.newInstance(null,
                getString(R.string.confirm_cancel_operation),
                getString(R.string.button_no), getString(R.string.button_yes)), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdsHelper = new AdsHelper();
        mRestoreServiceHelper = new RestoreServiceHelper(this, this);
        PreferenceManager.setDefaultValues(this, R.xml.backup_preferences, true);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation, the fragment manager restores dialog fragments, so existing instances
        // are found by tag and re-attached to the fields that later calls use.
        Fragment backupLocationSelectionDialogFragment = fragmentManager.findFragmentByTag(
                "backup_location_selection_dialog_fragment");
        if (backupLocationSelectionDialogFragment != null) {
            mBackupLocationSelectionDialogFragment =
                    (BackupLocationSelectionDialogFragment) backupLocationSelectionDialogFragment;
        }

        Fragment uninstallAddOnFragment = fragmentManager.findFragmentByTag("uninstall_add_on");
        if (uninstallAddOnFragment != null) {
            mAllowAddOnUninstallMessage = false;
        }

        // Restores state written by onSaveInstanceState; on a fresh start these fields keep their
        // defaults and startup tasks run.
        if (savedInstanceState != null) {
            // Maintain reference to current restore options between screen rotations
            if (savedInstanceState.containsKey("restore_options")) {
                mRestoreOptions =
                        (RestoreOptions) savedInstanceState.getSerializable("restore_options");
            }

            if (savedInstanceState.containsKey("backup_file_list_result")) {
                mBackupFileListResult = (BackupFileListResult)
                        savedInstanceState.getSerializable("backup_file_list_result");
            }

            mPendingDefaultSmsAppBackupType = savedInstanceState.getInt(
                    INSTANCE_STATE_PENDING_DEFAULT_SMS_APP_BACKUP_TYPE,
                    NO_PENDING_BACKUP_TYPE);

            mPerformedStartupTasks = savedInstanceState.getBoolean(STARTUP_TASKS_PERFORMED_KEY, false);

            Fragment progressDialogFragment = fragmentManager.findFragmentByTag(TAG_PROGRESS_DIALOG);

            if (progressDialogFragment != null) {
                mProgressDialog = (ProgressDialogFragment) progressDialogFragment;
            }
        }

        setupView();
        setDrawerMenuItem(R.id.drawer_home_menu);
        registerBackCallback();
        // Runs after setupView because startup actions may show dialogs or start a backup that
        // touches the views.
        performStartupActions();
        Intent startingIntent = getIntent();
        // A launch intent can ask to open the add-on info screen directly.
        if (startingIntent != null && startingIntent.getBooleanExtra(OPEN_ADD_ON_PLAY_STORE_KEY, false)) {
            AddOnHelper.openAddOnInfoScreen(this);
        }
    }

    @Override
    public void onDialogCancel(@Nullable String tag, DialogInterface dialogInterface) {
        if ("change_sms_app".equals(tag)) {
            mPendingDefaultSmsAppBackupType = NO_PENDING_BACKUP_TYPE;
        }
    }

    @Override
    public void onDialogNegativeClick(final String tag, DialogInterface dialog, int which) {
        // Dialogs shown with a null tag, such as plain messages, need no follow-up action.
        if (tag == null) {
            return;
        }

        switch (tag) {
            // The user said they have no existing backups, so an explanatory message is shown
            // instead of the restore screen.
            case TAG_RECOVERY_DIALOG:
                ((AnalyticsApplication) getApplication()).sendEvent("UserAction",
                        "Restore deleted but no existing backups");
                showDialogSafely(AlertDialogFragment.newInstance(
                        getText(R.string.app_needs_existing_backups)), null);
                return;
            case TAG_SCHEDULED_BACKUP_NOT_FINISHED:
                Common.openHelp(this);
                return;
            case "change_sms_app":
                mPendingDefaultSmsAppBackupType = NO_PENDING_BACKUP_TYPE;
                return;
            // sendBroadcastSync delivers to the backup service's cancel receiver before returning.
            case TAG_CONFIRM_CANCEL_BACKUP_OPERATION:
                getLocalBroadcastManager().sendBroadcastSync(
                        new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
                return;
            case TAG_CONFIRM_CANCEL_UPLOAD_OPERATION:
                getLocalBroadcastManager().sendBroadcastSync(
                        new Intent("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.cancel_operation"));
        }
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (tag == null) {
            return;
        }

        switch (tag) {
            case TAG_RECOVERY_DIALOG:
                startActivity(new Intent(this, RestoreActivity.class));
                return;
            case "change_sms_app":
                DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
                return;
            case TAG_STORAGE_POLICY_UPDATE:
                startActivity(new Intent(this, AutomaticCleanupActivity.class));
                return;
            case TAG_SELECT_BACKUP_LOCATION_DIALOG:
                startActivity(new Intent(this, BackupLocationPreferencesActivity.class));
                return;
            case "uninstall_add_on":
                AddOnHelper.openAddOnInfoScreen(this);
                return;
            case TAG_CONFIRM_CANCEL_BACKUP_OPERATION:
                if (mInProgressCardView != null) {
                    mInProgressCardView.resetCancelButton();
                }
                return;
            case TAG_CONFIRM_CANCEL_UPLOAD_OPERATION:
                if (mPendingUploadsCardView != null) {
                    mPendingUploadsCardView.resetCancelButton();
                }
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, String password) {
        if (TAG_PASSWORD_DIALOG.equals(tag)) {
            dialog.dismiss();
            showProgressDialog();
            ProductHelper.setCurrentTemporaryPassword(password);
            BackupFile file = PreferenceHelper.getBooleanPreference(this, "backup_text_messages")
                    ? BackupFileHelper.Instance().getExistingArchiveBackupFile(this, "sms")
                    : null;

            if (file == null) {
                file = BackupFileHelper.Instance().getExistingArchiveBackupFile(this, "calls");
            }

            startFileVerification(password, file);
        }
    }

    @Override
    public void onFilesDetailsLoaded(boolean successful, FilesPasswordHolder filesPasswordHolder) {
        if (!stillExists()) {
            return;
        }
        if (this.isFinishing())
            return;
        dismissProgressDialog();
        if (successful) {
            startBackup();
        } else {

            BackupFile file = filesPasswordHolder.getFile();
            if (file.hasWrongPassword()) {
                getOldPasswordAndRetryArchiveModeBackup();
            } else {
                LogHelper.logError(this, "File verification failed for file " + file.getFullPath());
            }
        }
    }


    /**
     * The callback is registered with the initial enabled state; when disabled, the dispatcher
     * falls through to default back handling.
     */
    private void registerBackCallback() {
        // When password protection is enabled, pressing back logs the user out
        mLogOutOnBackCallback = new OnBackPressedCallback(isPasswordEnabled()) {
            @Override
            public void handleOnBackPressed() {
                // An open drawer is closed first, so logging out needs a second back press.
                boolean drawerClosed = closeDrawerIfOpen();
                if (!drawerClosed) {
                    // processBackButtonPress is protected and can be overridden; here it logs out
                    // and returns true, so the activity finishes.
                    if (processBackButtonPress(MainActivity.this)) {
                        finish();
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, mLogOutOnBackCallback);
    }

    private boolean isPasswordEnabled() {
        return PreferenceHelper.getBooleanPreference(this, "password_enabled");
    }

    @Override
    public void onOperationComplete(OperationResult result) {
        PendingRecordsCounter.invalidate();
        if (result.getTotalSuccessfulCount() == 0) {
            if (!TextUtils.isEmpty(result.getMessage())) {
                Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // Errors come from this result or from the persisted "last_backup_had_errors" flag when
        // nothing is running; the steady-state card is shown only when there are no errors and no
        // further operation is running.
        boolean hasErrors = result.hasErrors() || shouldShowFailedOperation();
        if (hasErrors)
            showErrorView();
        else if (!BackupRestoreRunner.isOperationInProgress()) {
            mErrorCardView.setVisibility(View.GONE);
            showSteadyStateView();
        }

        int operation = result.getFileOperation();

        // For backups the in-progress card is hidden first; a cancelled backup with no last backup
        // date and no schedule falls back to the no-backups layout, as does a successful backup
        // that still has no recorded date.
        if (operation == FileOperation.Backup) {
            mInProgressCardView.setVisibility(View.GONE);
            if (!hasErrors) {
                if (result.isCancelled()) {
                    if ((PreferenceHelper.getLongPreference(this, "last_backup_date") <= 0)
                            && !PreferenceHelper.getBooleanPreference(this, "use_scheduled_backups")) {
                        showNoBackupsView();
                    }
                } else if (!result.hasFailed()) {
                    if (PreferenceHelper.getLongPreference(this, "last_backup_date") <= 0) {
                        showNoBackupsView();
                    } else {
                        mSteadyStateCardView.onBackupCompleted();
                    }
                }
            }

            if (shouldShowUnsafeLocationCard()) {
                showUnsafeLocationView();
            }

            updateScheduledBackupView();

            // Another backup may already be running, such as a queued one; otherwise the
            // backup-started receiver is re-armed so the in-progress card appears when the next
            // backup begins.
            if (BackupRestoreRunner.isOperationInProgress()) {
                showInProgressView();
            } else {
                registerBackupStartedReceiver();
            }
        } else if (operation == FileOperation.Upload) {
            mPendingUploadsCardView.setVisibility(View.GONE);
            mSteadyStateCardView.updateDisplay();
            // Re-arms the receiver that shows the pending uploads card once PendingUploadWorker
            // reports an upload start.
            registerPendingUploadStartNotification();
        } else if (operation == FileOperation.Transfer) {
            mInProgressCardView.setVisibility(View.GONE);
            mSteadyStateCardView.updateDisplay();
            registerPendingUploadStartNotification();
        } else if (operation == FileOperation.Restore) {
            // Restore results get a dialog whose title says cancelled or completed; the result is
            // attached so the dialog can show details.
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(result.isCancelled()
                            ? R.string.operation_cancelled : R.string.operation_completed,
                    getString(R.string.restore)),
                    null);
            dialogFragment.setOperationResult(result);
            dialogFragment.show(getSupportFragmentManager(), null);
            mInProgressCardView.setVisibility(View.GONE);
            mSteadyStateCardView.updateDisplay();
            registerPendingUploadStartNotification();
        }
        // Checked after the branches above because shouldShowPendingUploadCard reads the error
        // card's visibility, which this method has just updated.
        if (shouldShowPendingUploadCard()) {
            showPendingBackupsView();
        } else {
            mPendingUploadsCardView.setVisibility(View.GONE);
        }

        // Finishing a restore can change which app is the default SMS app, so the cached flag is
        // refreshed in the background.
        refreshDefaultSmsAppCacheAsync();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A theme change triggers recreation, so the rest of onResume is skipped; the new instance
        // runs it again.
        if (checkForThemeUpdatesAndRecreate())
            return;

        if (mLogOutOnBackCallback != null) {
            mLogOutOnBackCallback.setEnabled(isPasswordEnabled());
        }

        mRestoreServiceHelper.onResume();

        // Rebuilds every card from current state because onPause hides them all.
        updateCardLayout();

        refreshDefaultSmsAppCacheAsync();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The listener is bound to this activity, so it runs on the main thread and is dropped
        // when the activity stops; on success the update and remote message cards are refreshed
        // from the newly activated values.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                if (shouldShowUpdateAvailableCard()) {
                    showUpdateAvailableCard();
                } else {
                    mUpdateAvailableCardView.setVisibility(View.GONE);
                }
                refreshRemoteMessageCard();
            } else {
                LogHelper.logError(this, "Could not fetch remote config", task.getException());
            }
        });

        // A storage usage update requested by showStorageUsageUpdate is shown only once, then the
        // flag is cleared.
        if (mShowStorageUsageUpdateOnResume) {
            showDialogSafely(
                    AlertDialogFragment.newInstance(getString(R.string.schedule_storage_update),
                            Common.fromHtml(getString(R.string.schedule_storage_update_description)),
                            getString(R.string.set_phone_storage_threshold))
                            .setCanceledOnTouchOutside(true),
                    TAG_STORAGE_POLICY_UPDATE);

            mShowStorageUsageUpdateOnResume = false;
        }
    }

    @Override
    public void onViewBackupDetails() {
        Intent selectFileActivityIntent = new Intent(this, SelectFileActivity.class);
        selectFileActivityIntent.putExtra("FileOperation", FileOperation.View);
        startActivity(selectFileActivityIntent);
    }

    @Override
    public void openAutoRevokeSettings() {
        Intent appSettingsIntent = Common.createSettingsIntent(this);
        startActivity(appSettingsIntent);
    }

    @Override
    public void openCloudSettings(String storageProvider) {
        switch (storageProvider) {
            case "Dropbox":
                startActivity(new Intent(this, DropboxSetupActivity.class));
                break;
            case "GoogleDrive":
                startActivity(new Intent(this, DriveSetupActivity.class));
                break;
            case "Email":
                startActivity(new Intent(this, EmailSetupActivity.class));
                break;
            case "OneDrive":
                startActivity(new Intent(this, OneDriveSetupActivity.class));
                break;
            case "WebDAV":
                startActivity(ProductHelper.getWebDavActivityIntent(this));
                break;
        }
    }

    @Override
    public void openPendingUploadsActivity() {
        try {
            startActivity(new Intent(this, PendingUploadsActivity.class));
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(this, "Could not start PendingUploadsActivity", e);
        }
    }

    @Override
    public void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    @Override
    public boolean performActionsBeforeShowingResult(OperationResult result) {
        if (result.restoreNeedsDefaultSmsApp()) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore_lowercase));
            return false;
        }
        return true;
    }

    @Override
    public void performActionsOnResultClose(OperationResult result) {
        if (result.getFileOperation() == FileOperation.Restore) {
            RestoreProcessor.performUiOperationsAfterRestoreCompletion(this, result, null);
        } else {
            refreshView();
        }
        ScheduleBackupRecommender.recommendScheduledBackups(this, () -> {
            if (mCloseActivityOnResultClose) {
                finish();
            }
        });
    }

    @Override
    public void refreshView() {
        if (mRestoreOptions != null) {
            // The results dialog box is used for both file selection and actual restore. To
            // differentiate between the 2 cases, release the reference to the restore options
            mRestoreOptions = null;
        }
    }

    @Override
    public void showStorageUsageUpdate() {
        mShowStorageUsageUpdateOnResume = true;
    }

    @Override
    public void startBackup() {
        int backupType = PreferenceHelper.getIntPreference(this, "backup_type", 1);
        if (backupType == 2) {
            if (!Common.isBackupLocationSet(this)) {
                AlertDialogFragment promptDialogFragment = AlertDialogFragment.newInstance(
                        null, getString(R.string.select_backup_location_before_backup),
                        getString(R.string.button_ok));
                showDialogSafely(promptDialogFragment, TAG_SELECT_BACKUP_LOCATION_DIALOG);
            } else if (BackupFileHelper.Instance().oldArchiveBackupFileFound(MainActivity.this, "calls")
                    || BackupFileHelper.Instance().oldArchiveBackupFileFound(MainActivity.this, "sms")) {
                startArchiveBackupActivity();
            } else {
                prepareArchiveOrIncrementalBackup(backupType);
            }
        } else if (backupType == 3) {
            if (!Common.isBackupLocationSet(this)) {
                AlertDialogFragment promptDialogFragment = AlertDialogFragment.newInstance(
                        null, getString(R.string.select_backup_location_before_backup),
                        getString(R.string.button_ok));
                showDialogSafely(promptDialogFragment, TAG_SELECT_BACKUP_LOCATION_DIALOG);
            } else {
                prepareArchiveOrIncrementalBackup(backupType);
            }
        } else {
            startActivity(new Intent(this, CreateBackupActivity.class));
        }
    }

    @Override
    public void startScheduleProcess() {
        if (PreferenceHelper.getBooleanPreference(this, "use_scheduled_backups")) {
            startActivity(new Intent(this, ScheduleSettingsActivity.class));
        } else {
            startActivity(new Intent(this, ScheduleBackupWizardActivity.class));
        }
    }

    /**
     * The manager is looked up lazily and cached so registration in updateCardLayout and
     * unregistration in onPause use the same instance.
     */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        return mLocalBroadcastManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending type is read and reset before acting so a repeated result cannot resume the
        // same backup twice. When the change is allowed, a pending backup takes priority over a
        // pending restore; a declined change only produces a message when a backup was waiting.
        // Other request codes belong to the backup location dialog.
        if (requestCode == 5000) {
            int pendingBackupType = mPendingDefaultSmsAppBackupType;
            mPendingDefaultSmsAppBackupType = NO_PENDING_BACKUP_TYPE;
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                if (pendingBackupType != NO_PENDING_BACKUP_TYPE) {
                    startArchiveOrIncrementalBackup(pendingBackupType);
                } else if (mRestoreOptions != null) {
                    performRestore();
                }
            } else if (pendingBackupType != NO_PENDING_BACKUP_TYPE) {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_cancelled_default_sms_app_declined));
            }
        } else {
            if (mBackupLocationSelectionDialogFragment != null) {
                mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, data, this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
        checkAndStartRequestedBackup(intent);
    }

    private void checkAndStartRequestedBackup(Intent intent) {
        // The extra is removed after use so the same intent cannot start a second backup if it is
        // checked again.
        if (intent != null && intent.getBooleanExtra(START_BACKUP_KEY, false)) {
            intent.removeExtra(START_BACKUP_KEY);
            startBackup();
        }
    }

    @Override
    protected void onPause() {
        // Receivers are unregistered here and re-registered by updateCardLayout on resume; cards
        // are hidden so the next resume shows only what its checks select.
        super.onPause();

        mRestoreServiceHelper.onPause();

        if (mPendingUploadsBroadcastReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(mPendingUploadsBroadcastReceiver);
        }

        if (mBackupStartedReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(mBackupStartedReceiver);
        }

        if (mErrorCardView != null)
            mErrorCardView.setVisibility(View.GONE);
        if (mInProgressCardView != null)
            mInProgressCardView.setVisibility(View.GONE);
        if (mSteadyStateCardView != null)
            mSteadyStateCardView.setVisibility(View.GONE);
        if (mScheduledBackupCardView != null)
            mScheduledBackupCardView.setVisibility(View.GONE);
        if (mMessagesMissingCardView != null)
            mMessagesMissingCardView.setVisibility(View.GONE);
        if (mDefaultSmsAppCardView != null)
            mDefaultSmsAppCardView.setVisibility(View.GONE);
        if (mPendingUploadsCardView != null)
            mPendingUploadsCardView.setVisibility(View.GONE);
        if (mUnsafeLocationCardView != null)
            mUnsafeLocationCardView.setVisibility(View.GONE);
        if (mStorageManagementCardView != null)
            mStorageManagementCardView.setVisibility(View.GONE);
        if (mAutomaticCleanupCardView != null)
            mAutomaticCleanupCardView.setVisibility(View.GONE);
        if (mPrivacyCardView != null)
            mPrivacyCardView.setVisibility(View.GONE);
        if (mAutoRevokeCardView != null)
            mAutoRevokeCardView.setVisibility(View.GONE);
        if (mRatingsCardView != null)
            mRatingsCardView.setVisibility(View.GONE);
        if (mUpdateAvailableCardView != null)
            mUpdateAvailableCardView.setVisibility(View.GONE);
        if (mRemoteMessageCardView != null)
            mRemoteMessageCardView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mRestoreOptions != null) {
            outState.putSerializable("restore_options", mRestoreOptions);
        }

        if (mBackupFileListResult != null) {
            outState.putSerializable("backup_file_list_result", mBackupFileListResult);
        }


        outState.putBoolean(STARTUP_TASKS_PERFORMED_KEY, mPerformedStartupTasks);
        outState.putInt(INSTANCE_STATE_PENDING_DEFAULT_SMS_APP_BACKUP_TYPE,
                mPendingDefaultSmsAppBackupType);
        if (mRestoreServiceHelper != null) {
            mRestoreServiceHelper.onInstanceStateSaved();
        }
    }

    /**
     * Runs at most once per instance chain because of mPerformedStartupTasks. Order matters: the
     * unfinished-scheduled-backup check reads and clears its flag, reminder and notification
     * intents may start a backup, uploads are kicked off, and the ads are initialized on a
     * background thread so that work stays off the main thread.
     */
    protected void performStartupActions() {
        if (mPerformedStartupTasks) {
            return;
        }
        mPerformedStartupTasks = true;
        if (mAllowAddOnUninstallMessage) {
            AddOnHelper.checkAndUninstallAddOn(this);
        }
        // A set "scheduled_backup_started" flag with no running operation means a scheduled backup
        // began but never finished; the flag is cleared whether or not the dialog is shown so the
        // message appears only once.
        if (PreferenceHelper.getBooleanPreference(this, "scheduled_backup_started")) {
            if (!BackupRestoreRunner.isOperationInProgress()) {
                showDialogSafely(AlertDialogFragment.newInstance(null, getString(R.string.scheduled_backup_did_not_complete),
                        getString(R.string.button_ok), getString(R.string.button_help)),
                        TAG_SCHEDULED_BACKUP_NOT_FINISHED);
            }

            PreferenceHelper.setBooleanPreference(this, "scheduled_backup_started", false);
        }
        AlarmProcessor.addBackupReminder(this);

        Intent currentIntent = getIntent();

        if (currentIntent != null) {
            mCloseActivityOnResultClose = currentIntent.getBooleanExtra(
                    CLOSE_ACTIVITY_ON_RESULT_CLOSE, false);
            mRestoreServiceHelper.processNotificationIntent(currentIntent);

            String intentAction = currentIntent.getAction();
            // A tap on any of the three backup reminder notifications opens this screen with its
            // action, and each of them starts a backup right away.
            boolean startBackup =
                    "com.mirazo.SMSBackupRestore.reminders.action.backups_2_days".equals(intentAction)
                            || "com.mirazo.SMSBackupRestore.reminders.action.backups_1_month".equals(intentAction)
                            || "com.mirazo.SMSBackupRestore.reminders.action.backups_1_week".equals(intentAction);
            if (startBackup) {
                startBackup();
            }
            checkAndStartRequestedBackup(currentIntent);
        }
        if (!PreferenceHelper.getBooleanPreference(this, "initial_preference_event_sent")) {
            PreferenceHelper.setBooleanPreference(this, "initial_preference_event_sent", true);
        }
        PendingUploadWorker.checkConditionsAndStartUpload(this);
        Runnable runnable = () -> mAdsHelper.initialize(this);
        Thread thread = new Thread(null, runnable, "adsLoaderBackground");
        thread.start();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetch the remote config at most once a day
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(86400L)
                .build();

        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    /**
     * The context parameter is not used; returning true tells the back callback to finish the
     * activity after logging out.
     */
    protected boolean processBackButtonPress(Context context) {
        PasswordHelper.logOut(this);
        return true;
    }

    protected void startFileVerification(String newPassword, BackupFile existingBackup) {
        // The wrong-password mark is cleared first so the task's result reflects only this
        // attempt; the holder pairs the file with the candidate password.
        AsyncTask<FilesPasswordHolder, Void, Boolean> task = new LoadFilesDetailsTask(this);
        existingBackup.setWrongPassword(false);
        task.execute(new FilesPasswordHolder(existingBackup, newPassword));
    }

    /**
     * Returns true when a recreation was scheduled, which tells onResume to stop.
     */
    private boolean checkForThemeUpdatesAndRecreate() {
        // Recreate if the theme preference no longer matches the current theme
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            if (getThemeId() != R.style.BackupRestoreAppThemeDark) {
                recreateActivity();
                return true;
            }
        } else {
            if (getThemeId() != R.style.BackupRestoreAppThemeLight) {
                recreateActivity();
                return true;
            }
        }

        return false;
    }

    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null) {
                dismissDialogSafely(mProgressDialog);
            }
        } catch (Exception e) {
            LogHelper.logError(this, "Could not dismiss ProgressDialog", e);
        }
    }

    private void hideNoBackupsView() {
        mNoBackupsLayout.setVisibility(View.GONE);
        mMoreOptionsLayout.setVisibility(View.GONE);
        mImportSettingsLayout.setVisibility(View.GONE);
        mPrivacyTextView.setVisibility(View.GONE);
        mCardsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a restore only when the saved file list has files, then drops the list so a later
     * result cannot restore the same files again.
     */
    private void performRestore() {
        if (mBackupFileListResult != null && mBackupFileListResult.HasFiles) {
            startRestore(mBackupFileListResult.getCallsBackupFile(),
                    mBackupFileListResult.getMessagesBackupFile(),
                    mRestoreOptions);
            mBackupFileListResult = null;
        }
    }

    /**
     * Refuses to start while another backup or restore runs. When a prompt to become the default
     * SMS app is needed, the backup type is parked in mPendingDefaultSmsAppBackupType and the
     * backup starts later from onActivityResult, or is dropped if the dialog is cancelled or
     * declined.
     */
    private void prepareArchiveOrIncrementalBackup(int backupType) {
        if (BackupRestoreRunner.isOperationInProgress()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.backup_restore_in_progress_try_later));
            return;
        }

        if (DefaultSmsAppHelper.shouldPromptToBackupAsDefaultSmsApp(this)) {
            mPendingDefaultSmsAppBackupType = backupType;
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.back_up_lowercase),
                    getString(R.string.backup_lowercase));
        } else {
            startArchiveOrIncrementalBackup(backupType);
        }
    }

    private void startArchiveOrIncrementalBackup(int backupType) {
        // Only type 2 takes the archive-mode path; any other type passed here starts an
        // incremental backup.
        if (backupType == 2) {
            Common.startArchiveModeBackup(this);
        } else {
            Common.startIncrementalBackup(this);
        }
    }

    private void recreateActivity() {
        if (SdkHelper.hasNougat()) {
            recreate();
        } else {
            // Older versions: post the call to the message queue
            Handler handler = new Handler();
            handler.post(this::recreate);
        }
    }

    private void registerBackupStartedReceiver() {
        if (mBackupStartedReceiver == null) {
            // The receiver is created once and reused; it unregisters itself after the first
            // backup-started broadcast, so each registration shows the in-progress card at most
            // once until updateCardLayout or onOperationComplete registers it again. runOnUiThread
            // keeps the view change on the main thread whichever thread delivers the broadcast.
            mBackupStartedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started"
                            .equals(intent.getAction())) {
                        runOnUiThread(() -> showInProgressView());
                        getLocalBroadcastManager().unregisterReceiver(mBackupStartedReceiver);
                    }
                }
            };
        }

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started");
        getLocalBroadcastManager().registerReceiver(mBackupStartedReceiver, localIntentFilter);
    }

    private void registerPendingUploadStartNotification() {
        if (mPendingUploadsBroadcastReceiver == null) {
            // Any broadcast matching the filter shows the pending uploads card, after which the
            // receiver removes itself until it is registered again.
            mPendingUploadsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(() -> showPendingBackupsView());
                    getLocalBroadcastManager().unregisterReceiver(mPendingUploadsBroadcastReceiver);
                }
            };
        }

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_started");
        getLocalBroadcastManager().registerReceiver(mPendingUploadsBroadcastReceiver, localIntentFilter);
    }

    /**
     * Caches every card view for the show and hide methods; the no-backups links and the privacy
     * link are wired here because they live outside the cards layout.
     */
    private void setupView() {
        setContentView(R.layout.main);

        mInProgressCardView = findViewById(R.id.main_in_progress_cardView);
        mPendingUploadsCardView = findViewById(R.id.pending_backup_cardView);
        mErrorCardView = findViewById(R.id.main_error_cardView);
        mSteadyStateCardView = findViewById(R.id.main_steady_state_cardView);
        mUnsafeLocationCardView = findViewById(R.id.main_unsafe_location_cardView);
        mStorageManagementCardView = findViewById(R.id.main_storage_management_cardView);
        mAutomaticCleanupCardView = findViewById(R.id.main_automatic_cleanup_cardView);
        mScheduledBackupCardView = findViewById(R.id.main_scheduled_backup_cardView);
        mMessagesMissingCardView = findViewById(R.id.main_messages_missing_cardView);
        mDefaultSmsAppCardView = findViewById(R.id.main_default_sms_app_cardView);
        mCardsLayout = findViewById(R.id.main_cards_layout);
        ViewGroup adsLayout = findViewById(R.id.main_ads_layout);
        mNoBackupsLayout = findViewById(R.id.main_no_backups_layout);
        mNoBackupsCallsTextView = findViewById(R.id.main_no_backups_calls_textView);
        mNoBackupsMessagesTextView = findViewById(R.id.main_no_backups_messages_textView);
        mPrivacyCardView = findViewById(R.id.main_privacy_cardView);
        mAutoRevokeCardView = findViewById(R.id.main_auto_revoke_cardView);
        mRatingsCardView = findViewById(R.id.main_ratings_cardView);
        mUpdateAvailableCardView = findViewById(R.id.main_update_available_cardView);
        mRemoteMessageCardView = findViewById(R.id.main_remote_message_cardView);
        // Enable no backups links
        TextView textView = findViewById(R.id.main_no_backups_setup_textView);
        textView.setOnClickListener(view -> startScheduleProcess());

        // More options
        textView = findViewById(R.id.main_more_options_textView);
        textView.setOnClickListener(view -> {
            DrawerLayout drawerLayout = getDrawerLayout();
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        mMoreOptionsLayout = findViewById(R.id.main_more_options_layout);

        // Import settings
        mImportSettingsLayout = findViewById(R.id.main_import_settings_layout);
        TextView importSettingsLabelTextView = findViewById(R.id.main_import_settings_label_textView);
        TextView importSettingsButtonTextView = findViewById(R.id.main_import_settings_textView);
        // The label names the free app, from which settings can be imported when showNoBackupsView
        // detects it installed.
        importSettingsLabelTextView.setText(getString(R.string.import_settings_from_app,
                getString(R.string.free_app_name)));
        importSettingsButtonTextView.setOnClickListener(view ->
                startActivity(new Intent(this, ImportExportSettingsActivity.class)));

        // Restore deleted
        textView = findViewById(R.id.main_no_backups_restore_textView);
        textView.setOnClickListener(view -> {
            ((AnalyticsApplication) getApplication()).sendEvent("UserAction",
                    "Restore deleted button pressed");
            showDialogSafely(AlertDialogFragment.newInstance(null,
                    getText(R.string.have_existing_backups), getString(R.string.button_yes),
                    getString(R.string.button_no)), TAG_RECOVERY_DIALOG);
        });
        mPrivacyTextView = findViewById(R.id.main_privacy_policy_textView);
        mPrivacyTextView.setOnClickListener(view -> openPrivacyPolicy());
        mAdsHelper.showAds(this, adsLayout);
        setDrawerEnabled(true);
    }

    /**
     * The persisted error flag counts only when nothing is running, so a new operation hides the
     * previous failure.
     */
    private boolean shouldShowFailedOperation() {
        return !BackupRestoreRunner.isOperationInProgress()
                && PreferenceHelper.getBooleanPreference(this, "last_backup_had_errors");
    }

    private boolean shouldShowMessagesMissingCard() {
        return PreferenceHelper.getBooleanPreference(this, "show_messages_missing_card");
    }

    /**
     * Reads the cached flag instead of querying the system, so it can be called on the UI thread;
     * the value lags until refreshDefaultSmsAppCacheAsync finishes.
     */
    private boolean shouldShowDefaultSmsAppCard() {
        return !BackupRestoreRunner.isOperationInProgress()
                && mIsDefaultSmsApp;
    }

    private void refreshDefaultSmsAppCard() {
        if (mDefaultSmsAppCardView == null) {
            return;
        }
        if (shouldShowDefaultSmsAppCard()) {
            // The cards layout is made visible too, because the no-backups layout may have hidden
            // it.
            mCardsLayout.setVisibility(View.VISIBLE);
            mDefaultSmsAppCardView.setVisibility(View.VISIBLE);
        } else {
            mDefaultSmsAppCardView.setVisibility(View.GONE);
        }
    }

    private void refreshDefaultSmsAppCacheAsync() {
        // The default SMS app query runs on a separate thread and only the result is posted back
        // to the UI thread, where the field and card are updated together.
        Runnable runnable = () -> {
            boolean isDefaultSmsApp = DefaultSmsAppHelper.isDefaultSmsApp(this);
            runOnUiThread(() -> {
                mIsDefaultSmsApp = isDefaultSmsApp;
                refreshDefaultSmsAppCard();
            });
        };

        (new Thread(null, runnable, "defaultSmsAppCheck")).start();
    }

    private boolean shouldShowPendingUploadCard() {
        // True only when files are queued and either the error card is visible without its own
        // queue action, or the last backup did not record queued files. For example, queued files
        // with "last_backup_had_files_queued" false show the card; with that flag true they show
        // it only when the visible error card lacks a queue action.
        return PendingUploadWorker.hasFilesQueued(this) &&
                ((mErrorCardView != null && (mErrorCardView.getVisibility() == View.VISIBLE
                        && !mErrorCardView.isShowingQueueAction()))
                        || !PreferenceHelper.getBooleanPreference(this, "last_backup_had_files_queued"));
    }

    /**
     * The card appears only when backups are kept locally, no cloud upload is enabled, the user
     * has not dismissed it (default true) and nothing is running.
     */
    private boolean shouldShowUnsafeLocationCard() {
        return PreferenceHelper.getBooleanPreference(this, "keep_backups_locally")
                && !Common.isCloudUploadEnabled(this)
                && PreferenceHelper.getBooleanPreference(this, "show_unsafe_location_card", true)
                && !BackupRestoreRunner.isOperationInProgress();
    }

    private void showErrorView() {
        // Cards are initialized lazily on first show; a card already visible is refreshed instead
        // of being made visible again, and the error card replaces the steady-state card.
        if (!mErrorCardView.isInitialized()) {
            mErrorCardView.initialize();
        }

        if (mErrorCardView.getVisibility() != View.VISIBLE) {
            mErrorCardView.setVisibility(View.VISIBLE);
        } else {
            mErrorCardView.updateDisplay();
        }
        mSteadyStateCardView.setVisibility(View.GONE);
    }

    /**
     * While an operation runs, the steady-state, error, unsafe-location and default SMS app cards
     * are hidden and the no-backups layout gives way to the cards layout.
     */
    private void showInProgressView() {
        if (!mInProgressCardView.isInitialized()) {
            mInProgressCardView.initialize();
        }
        mInProgressCardView.setVisibility(View.VISIBLE);
        mSteadyStateCardView.setVisibility(View.GONE);
        mErrorCardView.setVisibility(View.GONE);
        updateScheduledBackupView();
        hideNoBackupsView();
        if (mUnsafeLocationCardView != null && mUnsafeLocationCardView.getVisibility()
                == View.VISIBLE) {
            mUnsafeLocationCardView.setVisibility(View.GONE);
        }
        if (mDefaultSmsAppCardView != null) {
            mDefaultSmsAppCardView.setVisibility(View.GONE);
        }
    }

    private void showNoBackupsView() {
        // Cached counts are shown at once, possibly none; the asynchronous load applies fresh
        // counts only if the no-backups layout is still visible, so a late result does not update
        // a hidden layout.
        applyNoBackupsCounts(PendingRecordsCounter.getCached(0));
        PendingRecordsCounter.loadAsync(this, this, 0, counts -> {
            if (mNoBackupsLayout.getVisibility() == View.VISIBLE) {
                applyNoBackupsCounts(counts);
            }
        });

        // The import settings link replaces the more options link when a compatible free app is
        // installed.
        if (ProductHelper.isSettingsTransferCompatibleFreeAppInstalled(this)) {
            mImportSettingsLayout.setVisibility(View.VISIBLE);
            mMoreOptionsLayout.setVisibility(View.GONE);
        } else {
            mImportSettingsLayout.setVisibility(View.GONE);
            mMoreOptionsLayout.setVisibility(View.VISIBLE);
        }

        mPrivacyTextView.setVisibility(View.VISIBLE);
        mNoBackupsLayout.setVisibility(View.VISIBLE);
        mCardsLayout.setVisibility(View.GONE);
    }

    private void applyNoBackupsCounts(@Nullable PendingRecordsCounter.Counts counts) {
        // Null counts or both counts at or below zero hide both numbers; otherwise both are shown,
        // so calls 0 and messages 12 display "0" and "12".
        if (counts == null || (counts.calls <= 0 && counts.messages <= 0)) {
            mNoBackupsCallsTextView.setVisibility(View.GONE);
            mNoBackupsMessagesTextView.setVisibility(View.GONE);
            return;
        }

        mNoBackupsCallsTextView.setText(String.valueOf(counts.calls));
        mNoBackupsMessagesTextView.setText(String.valueOf(counts.messages));
        mNoBackupsCallsTextView.setVisibility(View.VISIBLE);
        mNoBackupsMessagesTextView.setVisibility(View.VISIBLE);
    }

    private void showPendingBackupsView() {
        if (!mPendingUploadsCardView.isInitialized()) {
            mPendingUploadsCardView.initialize();
        }
        if (mPendingUploadsCardView.getVisibility() == View.VISIBLE) {
            mPendingUploadsCardView.updateDisplay();
        } else {
            mPendingUploadsCardView.setVisibility(View.VISIBLE);
        }
    }

    private void showAutoRevokeCardView() {
        if (!mAutoRevokeCardView.isInitialized()) {
            mAutoRevokeCardView.initialize();
        }

        mAutoRevokeCardView.setVisibility(View.VISIBLE);
    }

    private void showProgressDialog() {
        // Built once and reused; the tag lets onCreate recover the same fragment after recreation,
        // and the added and finishing checks avoid showing it twice or on a closing activity.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogFragment.Builder(this)
                    .setMessage(getString(R.string.please_wait))
                    .setIndeterminate(true)
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .setConfirmCancel(false)
                    .build();
        }
        if (!mProgressDialog.isAdded() && !this.isFinishing()) {
            showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
        }
    }

    private void showUpdateAvailableCard() {
        if (!mUpdateAvailableCardView.isInitialized()) {
            mUpdateAvailableCardView.initialize();
        }

        mUpdateAvailableCardView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty remote value means no update is advertised; otherwise the card needs a version
     * newer than the installed one that the user has not already dismissed.
     */
    private boolean shouldShowUpdateAvailableCard() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String latestVersion = remoteConfig.getString("latest_version");
        if (TextUtils.isEmpty(latestVersion)) {
            return false;
        }
        String currentVersion = ApplicationHelper.getVersion(this);
        String dismissedVersion = PreferenceHelper.getStringPreference(this, "dismissed_update_version");
        return isNewerVersion(latestVersion, currentVersion)
                && !latestVersion.equals(dismissedVersion);
    }

    private void refreshRemoteMessageCard() {
        if (mRemoteMessageCardView == null) {
            return;
        }

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String remoteMessageJson = remoteConfig.getString(REMOTE_CONFIG_APP_MESSAGE_KEY);
        RemoteMessage remoteMessage = RemoteMessage.fromJson(remoteMessageJson);
        // The card is hidden when the remote JSON does not parse into a message, the message is
        // invalid or not active now, or its id is in the dismissed list.
        if (remoteMessage == null || !remoteMessage.isValid() || !remoteMessage.isActiveNow()
                || getDismissedRemoteMessageIds().contains(remoteMessage.getId())) {
            mRemoteMessageCardView.setVisibility(View.GONE);
            return;
        }

        if (!mRemoteMessageCardView.isInitialized()) {
            mRemoteMessageCardView.initialize();
        }
        mRemoteMessageCardView.setMessage(remoteMessage);
        mRemoteMessageCardView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty preference, malformed JSON or a JSON null all give an empty list; the result is a
     * new mutable list that recordDismissedRemoteMessageId edits.
     */
    private List<String> getDismissedRemoteMessageIds() {
        String dismissedIdsJson = PreferenceHelper.getStringPreference(this, "dismissed_remote_message_ids");
        if (TextUtils.isEmpty(dismissedIdsJson)) {
            return new ArrayList<>();
        }

        try {
            List<String> dismissedIds = new Gson().fromJson(
                    dismissedIdsJson,
                    new TypeToken<ArrayList<String>>() {}.getType());
            return dismissedIds != null ? dismissedIds : new ArrayList<>();
        } catch (JsonSyntaxException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Removing and re-adding moves an id to the end, so the list is ordered oldest to newest and
     * the oldest are trimmed first. With five stored ids A to E, dismissing F gives A to F and
     * trimming leaves B to F; dismissing C again leaves A, B, D, E, C.
     */
    private void recordDismissedRemoteMessageId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        List<String> dismissedIds = getDismissedRemoteMessageIds();
        dismissedIds.remove(messageId);
        dismissedIds.add(messageId);

        while (dismissedIds.size() > MAX_DISMISSED_REMOTE_MESSAGE_IDS) {
            dismissedIds.remove(0);
        }

        PreferenceHelper.setStringPreference(this, "dismissed_remote_message_ids",
                new Gson().toJson(dismissedIds));
    }

    /**
     * Compares dot-separated numeric parts left to right, treating missing parts as 0. "1.10"
     * against "1.9" compares 10 with 9 and returns true; "2.0" against "2" is equal and returns
     * false; any non-numeric part such as "1.2a" makes the comparison return false.
     */
    private static boolean isNewerVersion(String latestVersion, String currentVersion) {
        try {
            String[] latestParts = latestVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");
            int count = Math.max(latestParts.length, currentParts.length);
            for (int i = 0; i < count; i++) {
                int latestPart = i < latestParts.length
                        ? Integer.parseInt(latestParts[i].trim()) : 0;
                int currentPart = i < currentParts.length
                        ? Integer.parseInt(currentParts[i].trim()) : 0;
                if (latestPart > currentPart) {
                    return true;
                }
                if (latestPart < currentPart) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    private void showSteadyStateView() {
        if (!mSteadyStateCardView.isInitialized()) {
            mSteadyStateCardView.initialize();
        }
        mSteadyStateCardView.setVisibility(View.VISIBLE);
    }

    private void showStorageManagementView() {
        if (!mStorageManagementCardView.isInitialized()) {
            mStorageManagementCardView.initialize();
        }

        mStorageManagementCardView.setVisibility(View.VISIBLE);
    }

    private void showUnsafeLocationView() {
        if (!mUnsafeLocationCardView.isInitialized()) {
            mUnsafeLocationCardView.initialize();
        }

        mUnsafeLocationCardView.setVisibility(View.VISIBLE);
    }

    /**
     * The activity finishes after launching the archive backup screen, so back does not return
     * here.
     */
    private void startArchiveBackupActivity() {
        Intent archiveBackupActivityIntent = new Intent(MainActivity.this, ArchiveBackupActivity.class);
        archiveBackupActivityIntent.putExtra("old_archive_backup_found", true);
        startActivity(archiveBackupActivityIntent);
        finish();
    }

    private void startRestore(BackupFile callLogBackupFile,
                              BackupFile smsBackupFile,
                              RestoreOptions restoreOptions) {
        // prepareRestoreStart returns false when a restore cannot start now, in which case an
        // in-progress message is shown; its second argument is true only when no single
        // conversation is chosen and no minimum date is set.
        if (mRestoreServiceHelper.prepareRestoreStart(getString(R.string.restoring),
                restoreOptions.ConversationToRestore == null
                        && restoreOptions.MinimumDate <= 0)) {
            BackupRestoreService.startRestore(this, callLogBackupFile, smsBackupFile,
                    restoreOptions);
            // The default SMS app card is hidden once the restore starts.
            if (mDefaultSmsAppCardView != null) {
                mDefaultSmsAppCardView.setVisibility(View.GONE);
            }
        } else {
            showDialogSafely(AlertDialogFragment.newInstance(null,
                    getString(R.string.backup_restore_in_progress_try_later)),
                    TAG_OPERATION_IN_PROGRESS);
        }
    }

    private void updateCardLayout() {
        // Only in-progress, error, steady-state, pending-upload, messages-missing and default SMS
        // app cards set hasCards; when none apply the no-backups layout hides the whole cards
        // layout, including the unsafe location, storage and cleanup cards chosen below.
        boolean hasCards = false;

        mCardsLayout.setVisibility(View.VISIBLE);
        if (BackupRestoreRunner.isOperationInProgress()) {
            hasCards = true;
            showInProgressView();
        } else {
            if (shouldShowFailedOperation()) {
                hasCards = true;
                showErrorView();
            } else {
                mErrorCardView.setVisibility(View.GONE);
                // Without an error, the steady-state card needs either a recorded last backup date
                // or scheduled backups enabled.
                if (PreferenceHelper.getLongPreference(this, "last_backup_date") > 0
                        || PreferenceHelper.getBooleanPreference(this, "use_scheduled_backups")) {
                    hasCards = true;
                    showSteadyStateView();
                }
            }
            // Re-armed on every resume because onPause unregisters it, so the in-progress card
            // appears if a backup starts while this screen is showing.
            registerBackupStartedReceiver();
            mInProgressCardView.setVisibility(View.GONE);
        }

        if (PendingUploadWorker.isUploadInProgress()) {
            hasCards = true;
            showPendingBackupsView();
        } else {
            // The upload-start receiver is registered before the queued-files check so an upload
            // starting at this point still shows the card.
            registerPendingUploadStartNotification();
            if (shouldShowPendingUploadCard()) {
                hasCards = true;
                showPendingBackupsView();
            } else {
                mPendingUploadsCardView.setVisibility(View.GONE);
            }
        }

        if (shouldShowMessagesMissingCard()) {
            hasCards = true;
            mMessagesMissingCardView.setVisibility(View.VISIBLE);
        } else {
            mMessagesMissingCardView.setVisibility(View.GONE);
        }

        if (shouldShowDefaultSmsAppCard()) {
            hasCards = true;
            mDefaultSmsAppCardView.setVisibility(View.VISIBLE);
        } else {
            mDefaultSmsAppCardView.setVisibility(View.GONE);

        }

        if (shouldShowUnsafeLocationCard()) {
            showUnsafeLocationView();
        } else {
            mUnsafeLocationCardView.setVisibility(View.GONE);
        }

        if (StorageHelper.shouldShowStorageManagementCard(this)) {
            showStorageManagementView();
        } else {
            mStorageManagementCardView.setVisibility(View.GONE);
        }

        int cardPromptType = BackupCleanupHelper.getCardPromptType(this);
        // A prompt type of 0 means no cleanup prompt; any other value is bound into the card.
        if (cardPromptType != 0) {
            if (!mAutomaticCleanupCardView.isInitialized()) {
                mAutomaticCleanupCardView.initialize();
            }

            mAutomaticCleanupCardView.bind(cardPromptType);
            mAutomaticCleanupCardView.setVisibility(View.VISIBLE);
        } else {
            mAutomaticCleanupCardView.setVisibility(View.GONE);
        }

        updateScheduledBackupView();

        // Only show info card after backups card
        if (hasCards) {
            hideNoBackupsView();
            showSteadyStateView();

            if (PreferenceHelper.getBooleanPreference(this, "suppress_privacy_card")) {
                mPrivacyCardView.setVisibility(View.GONE);
            } else {
                if (!mPrivacyCardView.isInitialized()) {
                    mPrivacyCardView.initialize();
                }

                mPrivacyCardView.setVisibility(View.VISIBLE);
            }

            if (SdkHelper.hasAndroid11()
                    && PreferenceHelper.getBooleanPreference(this, "show_auto_revoke_card", true)
                    && !getPackageManager().isAutoRevokeWhitelisted()) {
                showAutoRevokeCardView();
            } else {
                mAutoRevokeCardView.setVisibility(View.GONE);
            }

            // The ratings card appears unless suppressed, once more than 20 backups were created
            // or the restore flag is set; for example, 21 backups shows it and 20 does not without
            // the flag.
            if (!PreferenceHelper.getBooleanPreference(this, "suppress_ratings_card")
                    && (PreferenceHelper.getIntPreference(this, "backups_created_count") > 20
                    || PreferenceHelper.getBooleanPreference(this, "restored_enough_for_ratings"))) {
                if (!mRatingsCardView.isInitialized()) {
                    mRatingsCardView.initialize();
                }

                mRatingsCardView.setVisibility(View.VISIBLE);
            } else {
                mRatingsCardView.setVisibility(View.GONE);
            }

            if (shouldShowUpdateAvailableCard()) {
                showUpdateAvailableCard();
            } else {
                mUpdateAvailableCardView.setVisibility(View.GONE);
            }
            refreshRemoteMessageCard();
        } else {
            showNoBackupsView();
        }
    }

    /**
     * Called from several places; the first call initializes the card, later calls refresh it in
     * place if it is already visible.
     */
    private void updateScheduledBackupView() {
        if (!mScheduledBackupCardView.isInitialized()) {
            mScheduledBackupCardView.initialize();
        }
        if (mScheduledBackupCardView.getVisibility() == View.GONE) {
            mScheduledBackupCardView.setVisibility(View.VISIBLE);
        } else {
            mScheduledBackupCardView.updateDisplay();
        }
    }

    @Override
    public Context getHolderContext() {
        return this;
    }
}
