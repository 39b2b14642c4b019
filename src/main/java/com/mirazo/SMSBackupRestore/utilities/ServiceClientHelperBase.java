/*
 * A subclass supplies the registration action and the notification id. The screen forwards its
 * onResume, onPause and onDestroy calls and sets whether it awaits results.
 * updateClientRegistration turns those three flags into a single true or false broadcast whenever
 * the visible state changes. onDestroy sends the last change, removes the receiver and drops the
 * activity, after which every call does nothing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the helpers through which a screen follows an operation that runs in the background.
 * It owns the screen's progress receiver and tells the operation, through the client
 * registration broadcast, whenever the screen starts or stops showing its progress: while a
 * visible client awaits results, the operation leaves out its result notification and sends the
 * current status at once.
 */
public abstract class ServiceClientHelperBase {
    /**
     * Not final because onDestroy clears it; every method checks it for null, so nothing refers to
     * a destroyed screen.
     */
    private FragmentActivity mParentActivity;
    private final SafeFragmentTransactionManager mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
    private BroadcastReceiver mProgressReceiver;
    /**
     * Tracks registration so that only a registered receiver is ever unregistered.
     */
    private boolean mProgressReceiverRegistered;
    private boolean mAwaitingResults;
    private boolean mResumed;
    /**
     * The visible state last broadcast, compared with the current one so that only changes are
     * sent.
     */
    private boolean mRegisteredAsVisibleClient;

    protected ServiceClientHelperBase(FragmentActivity parentActivity) {
        mParentActivity = parentActivity;
    }

    /**
     * The broadcast action with which the operation counts its visible clients.
     */
    protected abstract String getClientRegistrationAction();

    /**
     * The notification through which the operation reports outside the screen.
     */
    public abstract int getNotificationId();

    /**
     * Null once the screen is destroyed.
     */
    public FragmentActivity getParentActivity() {
        return mParentActivity;
    }

    public SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        return mSafeFragmentTransactionManager;
    }

    public BroadcastReceiver getProgressReceiver() {
        return mProgressReceiver;
    }

    public void setProgressReceiver(BroadcastReceiver progressReceiver) {
        mProgressReceiver = progressReceiver;
    }

    /**
     * Registering again replaces the earlier filter, so each broadcast is received once.
     */
    public void registerProgressReceiver(IntentFilter filter) {
        if (mProgressReceiver == null || mParentActivity == null) {
            return;
        }
        // Unregistering first means a second call with a new filter does not leave the receiver
        // registered twice.
        unregisterProgressReceiver();
        LocalBroadcastManager.getInstance(mParentActivity).registerReceiver(mProgressReceiver, filter);
        mProgressReceiverRegistered = true;
    }

    public void unregisterProgressReceiver() {
        if (mProgressReceiverRegistered && mProgressReceiver != null && mParentActivity != null) {
            LocalBroadcastManager.getInstance(mParentActivity).unregisterReceiver(mProgressReceiver);
        }
        // Reset even when the activity is already gone, so a later registration starts clean.
        mProgressReceiverRegistered = false;
    }

    public void setAwaitingResults(boolean awaitingResults) {
        mAwaitingResults = awaitingResults;
        updateClientRegistration();
    }

    public void sendBroadcastSync(Intent intent) {
        if (mParentActivity != null) {
            // sendBroadcastSync delivers to the registered receivers on the calling thread before
            // it returns.
            LocalBroadcastManager.getInstance(mParentActivity).sendBroadcastSync(intent);
        }
    }

    /**
     * A notification left from an earlier operation is cleared once the screen shows again and
     * nothing runs.
     */
    public void onResume() {
        mResumed = true;
        // While an operation runs, its notification stays.
        if (mParentActivity != null && !BackupRestoreRunner.isOperationInProgress()) {
            NotificationHelper.cancel(mParentActivity, getNotificationId());
        }
        updateClientRegistration();
    }

    public void onPause() {
        mResumed = false;
        updateClientRegistration();
    }

    public void onDestroy() {
        mResumed = false;
        // The registration is updated before the activity is cleared, so a visible client can
        // still send its final false.
        updateClientRegistration();
        unregisterProgressReceiver();
        mParentActivity = null;
    }

    /**
     * The screen counts as a visible client while it is resumed and awaits results. Each change
     * is sent once, so the operation's count of visible clients stays balanced.
     */
    private void updateClientRegistration() {
        boolean visibleClient = mResumed && mAwaitingResults;
        // For example, onResume followed by setAwaitingResults(true) sends true, onPause sends
        // false, and a second onPause sends nothing; without an activity the state stays unchanged
        // because nothing can be sent.
        if (visibleClient != mRegisteredAsVisibleClient && mParentActivity != null) {
            mRegisteredAsVisibleClient = visibleClient;
            sendBroadcastSync(new Intent(getClientRegistrationAction())
                    .putExtra("client_visible", visibleClient));
        }
    }
}
