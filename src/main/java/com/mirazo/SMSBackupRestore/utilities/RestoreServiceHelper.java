/*
 * Runs the screen side of a restore that a background service carries out. It shows a progress
 * dialog fragment, updates it from the service's progress broadcasts, and swaps it for a result
 * alert when a result broadcast arrives. Either prepareRestoreStart or processNotificationIntent
 * creates or adopts the dialog, which registers the receiver and marks the helper as awaiting
 * results. The set_result broadcast undoes both. Across activity recreation, the owner saves state
 * with onSaveInstanceState and calls reattachToRestoreInProgress, which finds the surviving dialog
 * by its fragment tag.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;

/**
 * The owning activity must forward its lifecycle calls (onResume, onDestroy, onNewIntent,
 * onInstanceStateSaved, onSaveInstanceState) so the dialogs and receiver follow the activity.
 */
public class RestoreServiceHelper extends ServiceClientHelperBase {

    /**
     * Bundle key written by onSaveInstanceState and read back by reattachToRestoreInProgress, so
     * both must use the same constant.
     */
    private static final String STATE_CURRENT_OPERATION = "restore_helper_current_operation";

    private static final String STATE_RESTORING_ALL_RECORDS = "restore_helper_restoring_all_records";

    /**
     * Fragment tag under which the progress dialog is shown, and by which
     * findExistingProgressDialog finds it again after the activity is recreated.
     */
    private static final String TAG_CANCEL_RESTORE = "cancel_restore";

    /**
     * Asked whether a result may be shown, and told when the result dialog is closed.
     */
    private final IBackupRestoreServiceClient mBackupRestoreServiceClient;

    /**
     * Operation code; 0 until set by prepareRestoreStart, a notification intent, saved state or a
     * current_status broadcast. It decides the cancel button and the progress number format.
     */
    private int mCurrentOperation;

    private AlertDialog mResultAlertDialog;

    private ProgressDialogFragment mProgressDialog;

    private boolean mRestoringAllRecords;

    /**
     * True for a newly created or adopted dialog whose contents may not match the service. The
     * next increment_progress then rebuilds the dialog from that broadcast before counting, and a
     * determinate current_status clears the flag.
     */
    private boolean mDialogRefreshNeeded = true;

    public RestoreServiceHelper(FragmentActivity parentActivity,
            IBackupRestoreServiceClient backupRestoreServiceClient) {
        super(parentActivity);
        this.mBackupRestoreServiceClient = backupRestoreServiceClient;
    }

    @Override
    public void onDestroy() {
        // The dialog fragment is dismissed only when the activity is going away for good. On a
        // configuration change the fragment manager keeps it for reattachToRestoreInProgress to
        // adopt. The reference is dropped either way.
        if (mProgressDialog != null) {
            Activity activity = getParentActivity();
            if (activity == null || activity.isFinishing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = null;
        }

        // The result alert is a plain dialog, not a fragment, so nothing restores it and it is
        // dismissed here.
        if (mResultAlertDialog != null) {
            if (mResultAlertDialog.isShowing()) {
                mResultAlertDialog.dismiss();
            }
            mResultAlertDialog = null;
        }

        super.onDestroy();
    }

    public void onInstanceStateSaved() {
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    public void onNewIntent(Intent intent) {
        processNotificationIntent(intent);
    }

    @Override
    public void onResume() {
        getSafeFragmentTransactionManager().onStateResumed(getParentActivity());

        super.onResume();
    }

    /**
     * Prepares for starting restoration.
     *
     * @param progressMessage
     *            Message to display in the initial progress dialog
     * @param restoringAllRecords
     *            Whether all records are being restored
     * @return True if started restoration; False if an operation is in progress
     */
    public boolean prepareRestoreStart(CharSequence progressMessage, boolean restoringAllRecords) {

        // Leaves all fields untouched and shows nothing while the runner reports an operation in
        // progress.
        if (BackupRestoreRunner.isOperationInProgress()) {
            return false;
        }

        // Fields are set before createProgressDialog because it reads mCurrentOperation to decide
        // whether to offer a cancel button.
        mRestoringAllRecords = restoringAllRecords;
        mCurrentOperation = FileOperation.Restore;

        createProgressDialog(progressMessage);

        return true;
    }

    /**
     * Processes notification intent.
     *
     * @param notificationIntent
     *            Intent to process
     */
    public void processNotificationIntent(Intent notificationIntent) {
        // An intent carrying a result means the operation has finished, so the result is shown.
        // Without a result it is still running, so a "please wait" progress dialog is attached. A
        // missing operation extra reads as 0 and is ignored.
        OperationResult result =
                (OperationResult) notificationIntent.getSerializableExtra("NotificationIntentOperationResult");
        int operation =
                notificationIntent.getIntExtra("NotificationIntentFileOperation", 0);

        // Operation 4 is not handled by this helper
        if (operation > 0 && operation != FileOperation.Backup) {
            if (result != null) {
                showResultDialog(result);
            } else {
                mCurrentOperation = operation;
                createProgressDialog(getParentActivity().getString(R.string.please_wait));
            }
        }

        // Remove any outdated failed result
        if (getParentActivity() != null) {
            PreferenceHelper.removePreference(getParentActivity(), "last_failed_operation_result");
        }
    }

    @Override
    protected String getClientRegistrationAction() {
        return "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client";
    }

    /**
     * Saves the state of this helper.
     *
     * @param outState
     *            Bundle for storing instance state of this helper
     */
    public void onSaveInstanceState(Bundle outState) {
        // Only these two fields survive recreation; the dialog itself is recovered by tag, not
        // from the bundle.
        outState.putBoolean(STATE_RESTORING_ALL_RECORDS, mRestoringAllRecords);
        outState.putInt(STATE_CURRENT_OPERATION, mCurrentOperation);
    }

    /**
     * Reattaches to any existing restoration in progress.
     *
     * @param savedInstanceState
     *            Bundle with any saved state of this helper
     */
    public void reattachToRestoreInProgress(Bundle savedInstanceState) {

        // A null bundle means a fresh start, and the fields keep their current values.
        if (savedInstanceState != null) {
            mRestoringAllRecords =
                    savedInstanceState.getBoolean(STATE_RESTORING_ALL_RECORDS, false);

            mCurrentOperation =
                    savedInstanceState.getInt(STATE_CURRENT_OPERATION, 0);
        }

        // Re-attach to backup/restore operation in progress if appropriate
        ProgressDialogFragment existingDialog = findExistingProgressDialog();
        // No tagged dialog means nothing was on screen to reattach to.
        if (existingDialog == null) {
            return;
        }
        // If the service is still working, the old dialog is adopted and listening resumes.
        // Otherwise the result was missed while detached, and the stale dialog is closed.
        if (BackupRestoreRunner.isOperationInProgress()) {
            adoptProgressDialog(existingDialog);
        } else {
            // Operation completed while we were gone
            existingDialog.dismiss();
        }
    }

    /*
     * Adopts specified progress dialog as our own dialog.
     */
    private void adoptProgressDialog(ProgressDialogFragment progressDialog) {
        // Adopting the same instance twice would only re-register the receiver, so it returns
        // early.
        if (this.mProgressDialog == progressDialog) {
            return;
        }

        this.mProgressDialog = progressDialog;
        // Points the fragment's callbacks at this helper's handler so that cancelling still
        // reaches the service.
        this.mProgressDialog.setupParentHandler(mProgressDialogClickHandler);

        // An adopted dialog may show stale numbers until the next increment_progress rebuilds it.
        mDialogRefreshNeeded = true;

        registerProgressReceiver();
        setAwaitingResults(true);
    }

    /*
     * Returns progress dialog currently displayed in parent activity if any;
     * otherwise null.
     */
    private ProgressDialogFragment findExistingProgressDialog() {
        FragmentActivity parentActivity = getParentActivity();
        if (parentActivity == null) {
            return null;
        }

        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();

        Fragment existingProgressFragment = fragmentManager.findFragmentByTag(TAG_CANCEL_RESTORE);
        if (existingProgressFragment instanceof ProgressDialogFragment) {
            return (ProgressDialogFragment)existingProgressFragment;
        }

        return null;
    }

    /*
     * Creates Android progress dialog.
     */
    private void createProgressDialog(CharSequence initialMessage) {
        // Already set up
        if (mProgressDialog != null && mProgressDialog.isAdded()) {
            return;
        }

        // Maybe a progress dialog is already created (e.g., from before screen rotation)
        ProgressDialogFragment existingDialog = findExistingProgressDialog();
        // Reusing the tagged fragment avoids stacking a second dialog after rotation.
        if (existingDialog != null) {
            adoptProgressDialog(existingDialog);
            return;
        }

        FragmentActivity parentActivity = getParentActivity();

        ProgressDialogFragment.Builder builder =
                new ProgressDialogFragment.Builder(parentActivity);

        // Starts indeterminate with no count text until the service sends a range.
        builder.setMessage(initialMessage)
                .setIndeterminate(true)
                .setNumberFormat(null);

        // Allow cancelling a restore
        if (mCurrentOperation == FileOperation.Restore) {
            // Only a restore offers cancelling; other operations attached from notification
            // intents show no cancel button.
            builder.setShowCancelButton(true);
        }

        mProgressDialog = builder.build();
        mProgressDialog.setupParentHandler(mProgressDialogClickHandler);

        // The receiver is registered after the dialog is shown, and both paths end with awaiting
        // results set to true.
        getSafeFragmentTransactionManager()
                .showDialogSafely(mProgressDialog, TAG_CANCEL_RESTORE, parentActivity.getSupportFragmentManager());
        registerProgressReceiver();
        setAwaitingResults(true);
    }

    private String getProgressNumberFormat(int currentOperation) {

        // A restore of selected records returns null so the dialog shows no count. Any other case
        // gets the value/max format string.
        if (currentOperation == FileOperation.Restore && !mRestoringAllRecords) {
            return null;
        }

        return "%1d/%2d";
    }

    /**
     * Rebuilds the dialog from a broadcast's extras, defaulting a missing value to 0 and a missing
     * max to 1. For example, message "Restoring", max_value 200 and no value resets the dialog to
     * 0 of 200.
     */
    private void refreshDialog(Intent intent) {

        int value = 0;
        if (intent.hasExtra("value")) {
            value = intent.getIntExtra("value", 0);
        }

        mProgressDialog.resetProgress(
                intent.getCharSequenceExtra("message"),
                intent.getIntExtra("max_value", 1),
                value,
                getProgressNumberFormat(mCurrentOperation));
    }

    private void registerProgressReceiver() {
        // The receiver object is made once and kept. The filter below is rebuilt and registered on
        // every call.
        if (getProgressReceiver() == null) {

            setProgressReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, final Intent intent) {

                    final Activity activity = getParentActivity();

                    // Broadcasts arriving after the activity has gone are logged and dropped
                    // without touching the dialogs.
                    if (activity == null || activity.isFinishing()) {
                        LogHelper.logWarn(
                                context,
                                "RestoreServiceHelper received progress update after parent activity was destroyed.");
                        return;
                    }

                    String intentAction = intent.getAction();

                    switch (intentAction) {
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress":
                            if (mProgressDialog != null) {
                                // A missing value defaults to 1 here, unlike the 0 used by
                                // refreshDialog.
                                mProgressDialog.setProgress(
                                        intent.getCharSequenceExtra("message"),
                                        intent.getIntExtra("max_value", 1),
                                        intent.getIntExtra("value", 1));
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result":
                            // The result is handled on the UI thread. The receiver is unregistered
                            // at the end, so later broadcasts are ignored until a new progress
                            // dialog registers it again.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null && mProgressDialog.isAdded()) {
                                        mProgressDialog.dismiss();
                                    }

                                    showResultDialog((OperationResult)intent
                                            .getSerializableExtra("result"));
                                    setAwaitingResults(false);
                                    unregisterProgressReceiver();
                                }
                            });
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress":
                            if (mProgressDialog != null) {
                                // The null passed here is the number format, so the count text is
                                // cleared.
                                mProgressDialog.resetProgress(
                                        intent.getCharSequenceExtra("message"),
                                        intent.getIntExtra("max_value", 1),
                                        null);
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress":
                            if (mProgressDialog != null) {
                                // The value is zeroed before refreshDialog applies the broadcast's
                                // message, max and value.
                                mProgressDialog.setProgressValue(0);
                                refreshDialog(intent);
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate":
                            if (mProgressDialog != null) {
                                mProgressDialog.setIndeterminateProgress(intent
                                        .getCharSequenceExtra("message"));
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status":
                            if (mProgressDialog != null) {
                                // The service reports its operation and state; an absent
                                // FileOperation extra keeps the current code.
                                mCurrentOperation =
                                        intent.getIntExtra("FileOperation",
                                                mCurrentOperation);

                                CharSequence message = intent.getCharSequenceExtra("message");
                                int maxValue = intent.getIntExtra("max_value", 0);

                                // A max of 0, which is also the default when the extra is missing,
                                // or -1 means no known total, so the dialog goes indeterminate.
                                if (maxValue == -1 || maxValue == 0) {
                                    mProgressDialog.setIndeterminateProgress(message);
                                } else {
                                    mProgressDialog.resetProgress(
                                            message,
                                            maxValue,
                                            intent.getIntExtra("value", 0),
                                            getProgressNumberFormat(mCurrentOperation));
                                    // The dialog now matches the service, so the next increment
                                    // need not rebuild it.
                                    mDialogRefreshNeeded = false;
                                }
                            }
                            break;
                        case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress":
                            if (mProgressDialog != null) {
                                // After creation or adoption, the first increment first resets the
                                // dialog from this broadcast. For example, max_value 200 and value
                                // 14 becomes 14 of 200, and only then is the increment applied.
                                if (mDialogRefreshNeeded) {
                                    refreshDialog(intent);
                                    mDialogRefreshNeeded = false;
                                }
                                mProgressDialog.incrementProgress();
                            }
                            break;
                    }
                }
            });
        }

        // The filter names exactly the seven actions handled by the switch above.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress");
        filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");

        registerProgressReceiver(filter);
    }

    private void showResultDialog(final OperationResult result) {

        // Only one result dialog is kept; an earlier one is closed before a new one replaces it.
        if (mResultAlertDialog != null && mResultAlertDialog.isShowing()) {
            mResultAlertDialog.dismiss();
        }

        // A false answer from the client vetoes the result dialog entirely.
        if (!mBackupRestoreServiceClient.performActionsBeforeShowingResult(result)) {
            return;
        }

        Activity parentActivity = getParentActivity();

        mResultAlertDialog =
                AlertDialogHelper.createDialogFromResult(parentActivity, result, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBackupRestoreServiceClient.performActionsOnResultClose(result);
                    }
                });

        // The dialog is still built and stored when the activity is gone or finishing, but it is
        // shown only to a live activity.
        if (parentActivity != null && !parentActivity.isFinishing()) {
            mResultAlertDialog.show();
        }
    }

    /**
     * Only cancel has an effect; the button and dismiss callbacks are deliberately empty.
     */
    private final DialogFragmentCommon.IAlertDialogClickHandler mProgressDialogClickHandler =
            new DialogFragmentCommon.IAlertDialogClickHandler() {
                @Override
                public void onDialogPositiveClick(String tag, DialogInterface dialog, int buttonId) {
                }

                @Override
                public void onDialogNeutralClick(String tag, DialogInterface dialog, int buttonId) {
                }

                @Override
                public void onDialogNegativeClick(String tag, DialogInterface dialog, int buttonId) {
                }

                @Override
                public void onDialogDismiss(String tag, DialogInterface dialog) {
                }

                @Override
                public void onDialogCancel(String tag, DialogInterface dialog) {
                    // Cancelling the progress dialog asks the service to stop by sending its
                    // cancel action synchronously.
                    sendBroadcastSync(new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
                }
            };

    @Override
    public int getNotificationId() {
        return 5;
    }
}
