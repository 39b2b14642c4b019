/*
 * Runs the receiving side of a phone-to-phone transfer. A WifiDirectHelper, created once in
 * onCreate, searches for peers and calls back on this fragment when this device's name changes or
 * the sender connects. Dialog answers and the FileReceiverTask result come back as tagged
 * callbacks, which the dispatch methods route by tag. A completed receipt stores the received file
 * list, and startRestore passes it to BackupRestoreService along with the transfer set id that the
 * task reported from its own thread. The view fields are rebuilt on each onCreateView, while the
 * helper and the transfer state live on across rotation.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.tasks.FileReceiverTask;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

/**
 * Receiving step: makes this phone visible over Wi-Fi Direct and waits for the sending phone.
 * When the socket is open the user accepts or declines the transfer, and FileReceiverTask
 * receives the files. The received backups can then be restored, tagged with the sender's
 * transfer set id. The fragment is retained, so the connection survives a rotation.
 */
public class TransferReceiveFragment extends TransferFragment implements FileReceiverTask.IFileReceiverTaskHolder {
    /**
     * The task fragment and each dialog have their own tag, so the shared click, cancel and
     * task-result callbacks below can tell which one answered.
     */
    private static final String TAG_FILE_RECEIVER_TASK = "file_receiver_task";
    private static final String TAG_ACCEPT_TRANSFER = "accept_transfer";
    private static final String TAG_ACCEPT_RESTORE = "accept_restore";
    private static final String TAG_RECEIVE_PROGRESS_DIALOG = "receive_progress_dialog";
    private static final String TAG_RESTORE_PROGRESS_DIALOG = "restore_progress_dialog";
    private static final String TAG_TRANSFER_DONE = "transfer_done";

    private WifiDirectHelper mWifiDirectHelper;
    private String mThisDeviceName;
    private boolean mConnected;
    /**
     * Volatile because setTransferSetId writes it on the receiver task's thread, while
     * startRestore reads it on the UI thread.
     */
    private volatile String mTransferSetId;
    /**
     * Set only when the task reports TRANSFER_COMPLETED; startRestore does nothing while it is
     * null.
     */
    private BackupFileListResult mReceivedFiles;
    private TextView mThisPhoneTextView;
    private TextView mRemotePhoneTextView;
    private View mProgressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes lets the helper, its socket and these
        // fields survive, so a rotation only rebuilds the view.
        setRetainInstance(true);

        // Null only on the first creation of this retained instance, so the receiver is registered
        // and discovery is started just once.
        if (mWifiDirectHelper == null) {
            // No transfer set id is passed on this side; it arrives later through
            // setTransferSetId.
            mWifiDirectHelper = new WifiDirectHelper(requireContext(), this, null);
            mWifiDirectHelper.registerReceiver();
            initializeStep();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_receive_layout, container, false);
        mThisPhoneTextView = view.findViewById(R.id.transfer_receive_this_phone_textView);
        mRemotePhoneTextView = view.findViewById(R.id.transfer_receive_remote_phone_textView);
        mProgressBar = view.findViewById(R.id.transfer_receive_progressBar);
        // Applies state that was kept before this view existed, such as a device name or a
        // connection reported during a rotation.
        updateDisplay();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs only when the fragment is really removed,
        // not on rotation, so the connection ends with the screen.
        mWifiDirectHelper.closeConnections(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the request to change the default SMS app
        if (requestCode == 5000) {
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(getContext(), resultCode)) {
                // The restore runs on a later main-loop pass, and it is skipped if the fragment is
                // no longer attached by then.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isAdded()) {
                        startRestore();
                    }
                });
            } else {
                // Tagged as done, so confirming this message finishes the activity.
                showDialogSafely(AlertDialogFragment.newInstance(null,
                        getString(R.string.backup_cancelled_default_sms_app_declined)), TAG_TRANSFER_DONE);
            }
        }
    }

    // region IFileReceiverTaskHolder, called from the task's thread

    @Override
    public void setTransferSetId(String transferSetId) {
        mTransferSetId = transferSetId;
        // The holder is updated only on the UI thread and only while an activity is attached; the
        // field above is set at once, so a restore that starts before this post runs still sees
        // the id.
        postRunnableToUiThread(() -> {
            if (getActivity() != null) {
                getTransferFragmentHolder().setTransferSetId(transferSetId);
            }
        });
    }

    @Override
    public java.net.Socket getClientSocket() {
        // Called by the task on its own thread to read from the connection that the helper opened.
        return mWifiDirectHelper.getClientSocket();
    }

    // endregion

    @Override
    public void onThisDeviceChanged(String deviceName) {
        mThisDeviceName = deviceName;
        updateDisplay();
    }

    /**
     * The sending phone opened the socket; the user decides whether its files are taken.
     */
    @Override
    public void onConnected(WifiDirectHelper wifiDirectHelper) {
        // updateDisplay reads this flag to swap the waiting text and spinner for the connected
        // line.
        mConnected = true;
        updateDisplay();
        String remoteName = getRemoteName();
        // Yes and No come back through onDialogPositiveClick and onDialogNegativeClick under the
        // accept-transfer tag.
        showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.accept_transfer),
                getString(R.string.accept_transfer_from_device, remoteName),
                getString(R.string.button_yes), getString(R.string.button_no)), TAG_ACCEPT_TRANSFER);
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (TAG_ACCEPT_TRANSFER.equals(tag)) {
            startReceiving(true);
        } else if (TAG_ACCEPT_RESTORE.equals(tag)) {
            startRestore();
        } else if ("change_sms_app".equals(tag)) {
            // Passing this fragment lets the outcome return to onActivityResult, where the restore
            // resumes.
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(null, this);
        } else if (TAG_TRANSFER_DONE.equals(tag)) {
            // Every closing message here (no records, cancelled, busy, default SMS app declined)
            // is tagged as done, so its button closes the screen.
            requireActivity().finish();
        } else {
            super.onDialogPositiveClick(tag, dialog, which);
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
        if (TAG_ACCEPT_TRANSFER.equals(tag)) {
            // The task only tells the sender that the transfer was declined.
            startReceiving(false);
        } else if (TAG_ACCEPT_RESTORE.equals(tag)) {
            // The received backups stay on this phone.
            requireActivity().finish();
        } else {
            super.onDialogNegativeClick(tag, dialog, which);
        }
    }

    /**
     * Cancelling the receipt closes the socket, which ends the task with an error. Cancelling the
     * restore asks the service to stop.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        if (TAG_RECEIVE_PROGRESS_DIALOG.equals(tag)) {
            mWifiDirectHelper.closeConnections(true);
        } else if (TAG_RESTORE_PROGRESS_DIALOG.equals(tag)) {
            sendCancelBroadcast();
        } else {
            super.onDialogCancel(tag, dialog);
        }
    }

    @Override
    public void onAsyncTaskPostExecute(String tag, Object result) {
        // Results of other async tasks go to the base class untouched.
        if (!TAG_FILE_RECEIVER_TASK.equals(tag)) {
            super.onAsyncTaskPostExecute(tag, result);
            return;
        }

        dismissTransferProgressDialogFragment();
        FileReceiverTask.FileReceiverTaskResult taskResult = (FileReceiverTask.FileReceiverTaskResult) result;
        // A null result is treated as TRANSFER_ERROR, so only a non-null result can reach the
        // TRANSFER_COMPLETED branch, where taskResult is used without a check.
        String status = taskResult != null ? taskResult.getFileReceiverTaskStatus() : FileReceiverTask.TRANSFER_ERROR;
        switch (status) {
            case FileReceiverTask.TRANSFER_COMPLETED:
                // The files are here; the connection is no longer needed.
                mWifiDirectHelper.closeConnections(true);
                // Kept for startRestore, which reads the calls and messages files from it if the
                // user answers Yes.
                mReceivedFiles = taskResult.getBackupFileListResult();
                showDialogSafely(AlertDialogFragment.newInstance(
                        getString(R.string.operation_completed, getString(R.string.transfer)),
                        getString(R.string.accept_restore), getString(R.string.button_yes),
                        getString(R.string.button_no)), TAG_ACCEPT_RESTORE);
                break;
            case FileReceiverTask.TRANSFER_NO_FILES:
                mWifiDirectHelper.closeConnections(true);
                showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.could_not_find_records)),
                        TAG_TRANSFER_DONE);
                break;
            case FileReceiverTask.TRANSFER_CANCELLED:
                mWifiDirectHelper.closeConnections(true);
                showDialogSafely(AlertDialogFragment.newInstance(
                        getString(R.string.operation_cancelled, getString(R.string.transfer))), TAG_TRANSFER_DONE);
                break;
            default:
                // Any other status, including TRANSFER_ERROR from a null result or a closed
                // socket, reports the transfer as failed.
                markTransferFailed(getString(R.string.transfer_connection_closed), null);
                break;
        }
    }

    /**
     * Shows the restore's result; closing it closes the transfer screen.
     */
    @Override
    protected void handleBackupRestoreComplete(OperationResult operationResult, BackupFile callsBackupFile,
                                               BackupFile smsBackupFile) {
        // Only a restore result triggers the post-restore UI work; a null result or any other
        // operation goes straight to the base handling.
        if (operationResult != null && operationResult.getFileOperation() == FileOperation.Restore) {
            RestoreProcessor.performUiOperationsAfterRestoreCompletion(requireActivity(), operationResult, null);
        }
        super.handleBackupRestoreComplete(operationResult, callsBackupFile, smsBackupFile);
    }

    @Override
    protected void initializeStep() {
        // Searching makes this phone visible to the sending phone.
        mWifiDirectHelper.discoverPeers();
    }

    /**
     * The task runs for both answers; only an accepted transfer gets a progress dialog, and
     * cancelling that dialog closes the socket.
     */
    private void startReceiving(boolean accepted) {
        if (accepted) {
            showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(requireContext())
                    .setMessage(getString(R.string.transferring_from_device, getRemoteName()))
                    .setIndeterminate(false)
                    .setShowCancelButton(true)
                    .build(), TAG_RECEIVE_PROGRESS_DIALOG);
        }
        // The tag lets onAsyncTaskPostExecute pick out this task's result.
        addFragmentSafely(FileReceiverTask.newInstance(accepted), TAG_FILE_RECEIVER_TASK);
    }

    /**
     * Restores the received call logs and messages. Messages need this app to be the default SMS
     * app first; the restore then resumes from onActivityResult.
     */
    private void startRestore() {
        // Without a completed transfer there is nothing to restore, so the call is ignored.
        if (mReceivedFiles == null) {
            return;
        }

        BackupFile callsBackupFile = mReceivedFiles.getCallsBackupFile();
        BackupFile smsBackupFile = mReceivedFiles.getMessagesBackupFile();
        // Only one backup or restore may run at a time; if the runner is busy, this screen ends
        // with a try-later message.
        if (BackupRestoreRunner.isOperationInProgress()) {
            showDialogSafely(AlertDialogFragment.newInstance(getString(R.string.backup_restore_in_progress_try_later)),
                    TAG_TRANSFER_DONE);
            return;
        }

        // Only a messages file needs the default SMS app, so a calls-only restore skips this
        // check. When the check returns false, the restore waits for onActivityResult to call this
        // method again.
        if (smsBackupFile != null
                && !DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, getString(R.string.restore_lowercase))) {
            // Handled through the change_sms_app dialog and onActivityResult
            return;
        }

        // Each type is restored only if its file was received, while media and duplicate checks
        // are always on. For example, receiving only a calls file gives CallLogs true and Sms
        // false.
        RestoreOptions restoreOptions = new RestoreOptions();
        restoreOptions.CallLogs = callsBackupFile != null;
        restoreOptions.Sms = smsBackupFile != null;
        restoreOptions.Media = true;
        restoreOptions.CheckDuplicates = true;
        // Null if the sender never reported an id before the restore started.
        restoreOptions.TransferSetId = mTransferSetId;

        showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(requireContext())
                .setMessage(getString(R.string.restoring))
                .setShowCancelButton(true)
                .build(), TAG_RESTORE_PROGRESS_DIALOG);
        // Registering before the service is started means the service's first progress update
        // cannot arrive before this fragment listens.
        registerForBackupRestoreBroadcastUpdates();
        LogHelper.logDebug("Restoring the received backups");
        BackupRestoreService.startRestore(requireContext(), callsBackupFile, smsBackupFile, restoreOptions);
    }

    private String getRemoteName() {
        String remoteName = mWifiDirectHelper.getRemoteDeviceName();
        // Falls back to a generic sender label while the helper knows no remote name.
        return remoteName != null ? remoteName : getString(R.string.sender);
    }

    private void updateDisplay() {
        // Helper callbacks can arrive before onCreateView has built the views; their state is kept
        // in fields and shown once the view exists.
        if (mThisPhoneTextView == null) {
            return;
        }

        // The line keeps its layout text until the helper reports this device's name.
        if (mThisDeviceName != null) {
            mThisPhoneTextView.setText(getString(R.string.this_phone, mThisDeviceName));
        }
        if (mConnected) {
            mRemotePhoneTextView.setText(getString(R.string.connected_to_phone, getRemoteName()));
            mProgressBar.setVisibility(View.GONE);
        } else {
            mRemotePhoneTextView.setText(R.string.waiting_for_sender_to_connect);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
