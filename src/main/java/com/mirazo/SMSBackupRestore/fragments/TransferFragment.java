/*
 * Base for the transfer steps that follow a backup or restore run by the service and show its
 * outcome. A subclass shows a progress dialog through showTransferProgressDialogFragment and calls
 * registerForBackupRestoreBroadcastUpdates. The service's broadcasts are then moved to the main
 * thread and drive that dialog until the result broadcast unregisters the receiver and reaches
 * handleBackupRestoreComplete. Failures from any thread go through markTransferFailed. Its alert
 * keeps the optional follow-up intent in mFailureIntent, which survives recreation, and the
 * positive click opens it and finishes the activity. The dialog tag is saved too, so the dialog
 * can be found again after recreation.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.util.List;

/**
 * Base of the transfer steps shown by TransferActivity. It keeps the step's progress dialog,
 * follows a backup or restore run by the service through its broadcasts, and shows a failure,
 * after which the transfer screen closes. The activity must implement ITransferFragmentHolder.
 */
public abstract class TransferFragment extends BaseFragment implements
        DialogFragmentCommon.IAlertDialogClickHandler, AsyncTaskFragment.IAsyncTaskCallBacks,
        WifiDirectHelper.IWifiDirectConsumer {

    /**
     * The transfer screen, which keeps the transfer set id and the paired helper.
     */
    public interface ITransferFragmentHolder {
        String getTransferSetId();

        void setTransferSetId(String transferSetId);

        WifiDirectHelper getWifiDirectHelper();
    }

    /**
     * Every action sent to or received from the service starts with this prefix, so it has to
     * match the names the service uses.
     */
    private static final String ACTION_PREFIX = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.";
    private static final String TAG_TRANSFER_FAILED = "transfer_failed";
    private static final String TAG_TRANSFER_RESULT = "transfer_result";
    private static final String BUNDLE_PROGRESS_DIALOG_TAG = "transfer_progress_dialog_tag";
    /**
     * The failure intent is saved so the Settings button still opens it after the fragment is
     * recreated.
     */
    private static final String BUNDLE_FAILURE_INTENT = "transfer_failure_intent";

    /**
     * Bound to the main looper, so work posted from worker threads or broadcast callbacks runs
     * where the dialogs can be touched.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ProgressDialogFragment mTransferProgressDialogFragment;
    private String mTransferProgressDialogTag;
    private BroadcastReceiver mBackupRestoreReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Makes sure the visible-client broadcast and its matching hidden-client broadcast are each
     * sent only once per registration.
     */
    private boolean mClientRegistered;
    private Intent mFailureIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTransferProgressDialogTag = savedInstanceState.getString(BUNDLE_PROGRESS_DIALOG_TAG);
            mFailureIntent = savedInstanceState.getParcelable(BUNDLE_FAILURE_INTENT);
            // The dialog itself is restored by the child fragment manager; only its tag was saved,
            // so it is found again by that tag.
            if (mTransferProgressDialogTag != null) {
                mTransferProgressDialogFragment = (ProgressDialogFragment)
                        getChildFragmentManager().findFragmentByTag(mTransferProgressDialogTag);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_PROGRESS_DIALOG_TAG, mTransferProgressDialogTag);
        outState.putParcelable(BUNDLE_FAILURE_INTENT, mFailureIntent);
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops broadcasts after the fragment is gone and tells the service
        // that no visible client remains.
        unregisterForBackupRestoreBroadcastUpdates();
        super.onDestroy();
    }

    public ITransferFragmentHolder getTransferFragmentHolder() {
        // Null after the fragment is detached; an activity that does not implement the interface
        // makes this cast throw.
        return (ITransferFragmentHolder) getActivity();
    }

    public ProgressDialogFragment getTransferProgressDialogFragment() {
        return mTransferProgressDialogFragment;
    }

    /**
     * Replaces any progress dialog shown before.
     */
    public void showTransferProgressDialogFragment(ProgressDialogFragment progressDialogFragment, String tag) {
        // Dismissing first keeps a single tracked progress dialog, so later progress updates never
        // go to a stale one.
        dismissTransferProgressDialogFragment();
        mTransferProgressDialogFragment = progressDialogFragment;
        mTransferProgressDialogTag = tag;
        showDialogSafely(progressDialogFragment, tag);
    }

    public void dismissTransferProgressDialogFragment() {
        if (mTransferProgressDialogFragment != null) {
            dismissDialogSafely(mTransferProgressDialogFragment);
            mTransferProgressDialogFragment = null;
            mTransferProgressDialogTag = null;
        }
    }

    public void postRunnableToUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }

    /**
     * Follows the service's progress in the progress dialog until its result arrives, which is
     * handed to handleBackupRestoreComplete.
     */
    public void registerForBackupRestoreBroadcastUpdates() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        // The receiver is built once; on a repeat call it is unregistered before being registered
        // again, so each broadcast is delivered only once.
        if (mBackupRestoreReceiver == null) {
            mBackupRestoreReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The service broadcasts from its worker thread.
                    postRunnableToUiThread(() -> onBackupRestoreBroadcast(intent));
                }
            };
        } else {
            mLocalBroadcastManager.unregisterReceiver(mBackupRestoreReceiver);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFIX + "current_status");
        filter.addAction(ACTION_PREFIX + "reset_progress");
        filter.addAction(ACTION_PREFIX + "increment_progress");
        filter.addAction(ACTION_PREFIX + "set_progress");
        filter.addAction(ACTION_PREFIX + "set_max_progress");
        filter.addAction(ACTION_PREFIX + "set_indeterminate");
        filter.addAction(ACTION_PREFIX + "set_result");
        mLocalBroadcastManager.registerReceiver(mBackupRestoreReceiver, filter);

        // A visible client keeps the service from showing its own progress notification.
        if (!mClientRegistered) {
            // sendBroadcastSync delivers to the registered receivers before returning, so the
            // service knows about the client before any later call.
            mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_PREFIX + "register_client")
                    .putExtra("client_visible", true));
            mClientRegistered = true;
        }
    }

    public void sendCancelBroadcast() {
        Context context = getContext();
        if (context != null) {
            // Nothing is sent once the fragment has no context.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(ACTION_PREFIX + "cancel"));
        }
    }

    /**
     * Shows the reason. Closing the message closes the transfer screen, after opening
     * resultIntent, such as the Wi-Fi settings, when one is given.
     */
    @Override
    public void markTransferFailed(String reason, Intent resultIntent) {
        // Posted so callers on worker threads can report failures; by the time it runs the
        // fragment may already be gone, hence the isAdded check.
        postRunnableToUiThread(() -> {
            if (!isAdded()) {
                LogHelper.logWarn("Transfer failed after the screen was closed: " + reason);
                return;
            }

            LogHelper.logError(getContext(), "Transfer failed: " + reason);
            dismissTransferProgressDialogFragment();
            // Kept for onDialogPositiveClick, which opens it when the user closes the message.
            mFailureIntent = resultIntent;
            // The positive button reads Settings when there is an intent to open, and OK
            // otherwise.
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.operation_failed, getString(R.string.transfer)), reason,
                    getString(resultIntent != null ? R.string.settings : R.string.button_ok)), TAG_TRANSFER_FAILED);
        });
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        // The failure and result dialogs both end the transfer screen; clicks on other dialogs are
        // ignored.
        if (TAG_TRANSFER_FAILED.equals(tag)) {
            if (mFailureIntent != null) {
                try {
                    startActivity(mFailureIntent);
                } catch (Exception e) {
                    LogHelper.logError(getContext(), "Could not open " + mFailureIntent, e);
                }
            }
            // The screen is finished even when the intent could not be opened.
            finishActivity();
        } else if (TAG_TRANSFER_RESULT.equals(tag)) {
            finishActivity();
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    @Override
    public void onAsyncTaskPreExecute(String tag) {
    }

    /**
     * Two values are the progress and its maximum, one value is the progress alone.
     */
    @Override
    public void onAsyncTaskProgressUpdate(String tag, Integer... values) {
        if (mTransferProgressDialogFragment == null || values == null || values.length == 0) {
            return;
        }

        // With values 40 and 200 the maximum becomes 200 and the progress 40; a single value 40
        // only moves the progress.
        if (values.length > 1) {
            mTransferProgressDialogFragment.setMaxProgressValue(values[1]);
        }
        mTransferProgressDialogFragment.setProgressValue(values[0]);
    }

    @Override
    public void onAsyncTaskPostExecute(String tag, Object result) {
    }

    @Override
    public void onAsyncTaskCancelled(String tag, Object result) {
        // A cancelled task is reported as a failure with a generic message.
        markTransferFailed(getString(R.string.unexpected_error_try_again_later), null);
    }

    /**
     * Only the sending step lists the other phones.
     */
    @Override
    public void onPeersAvailable(List<WifiP2pDevice> peers) {
    }

    @Override
    public void onThisDeviceChanged(String deviceName) {
    }

    /**
     * Only the steps that pair the phones wait for the socket.
     */
    @Override
    public void onConnected(WifiDirectHelper wifiDirectHelper) {
    }

    /**
     * Shows the result of the service's run; closing it closes the transfer screen.
     */
    protected void handleBackupRestoreComplete(OperationResult operationResult, BackupFile callsBackupFile,
                                               BackupFile smsBackupFile) {
        dismissTransferProgressDialogFragment();
        // A missing result, for example a broadcast without the result extra, is reported as a
        // failure.
        if (operationResult == null) {
            markTransferFailed(getString(R.string.unexpected_error_try_again_later), null);
            return;
        }

        // The title tells cancelled from completed, and the OperationResult is attached to the
        // dialog.
        int titleId = operationResult.isCancelled() ? R.string.operation_cancelled : R.string.operation_completed;
        showDialogSafely(AlertDialogFragment.newInstance(getString(titleId, getString(R.string.transfer)), null)
                .setOperationResult(operationResult), TAG_TRANSFER_RESULT);
    }

    protected abstract void initializeStep();

    private void onBackupRestoreBroadcast(Intent intent) {
        String action = intent.getAction();
        // The result ends the run: the receiver is removed first so no late progress updates
        // arrive. A result that comes after the fragment was detached is dropped.
        if ((ACTION_PREFIX + "set_result").equals(action)) {
            unregisterForBackupRestoreBroadcastUpdates();
            if (isAdded()) {
                handleBackupRestoreComplete((OperationResult) intent.getSerializableExtra("result"),
                        (BackupFile) intent.getSerializableExtra("calls_file"),
                        (BackupFile) intent.getSerializableExtra("messages_file"));
            }
            return;
        }

        // Progress broadcasts are ignored while no progress dialog is shown.
        ProgressDialogFragment dialog = mTransferProgressDialogFragment;
        if (dialog == null) {
            return;
        }

        CharSequence message = intent.getCharSequenceExtra("message");
        int maxValue = intent.getIntExtra("max_value", 0);
        // A missing or zero max_value always gives an indeterminate dialog whatever the action.
        // For example, reset_progress with max_value 100 shows 0 of 100, and increment_progress
        // with max_value 100 and value 30 shows 30 of 100, because the value is taken as absolute.
        if ((ACTION_PREFIX + "set_indeterminate").equals(action) || maxValue <= 0) {
            dialog.setIndeterminateProgress(message);
        } else if ((ACTION_PREFIX + "reset_progress").equals(action)) {
            dialog.resetProgress(message, maxValue, 0, ProgressDialogFragment.DEFAULT_NUMBER_FORMAT);
        } else {
            dialog.setProgress(message, maxValue, intent.getIntExtra("value", 0));
        }
    }

    private void unregisterForBackupRestoreBroadcastUpdates() {
        // Does nothing when no registration ever happened.
        if (mLocalBroadcastManager == null || mBackupRestoreReceiver == null) {
            return;
        }

        mLocalBroadcastManager.unregisterReceiver(mBackupRestoreReceiver);
        // Sends the hidden-client message only if the visible one was sent, so the two stay
        // paired.
        if (mClientRegistered) {
            mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_PREFIX + "register_client")
                    .putExtra("client_visible", false));
            mClientRegistered = false;
        }
    }

    private void finishActivity() {
        // Null after the fragment is detached, in which case nothing is finished.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
