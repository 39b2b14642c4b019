/*
 * Each operation is wrapped as a PendingTransaction that receives the fragment manager only when
 * it runs. A queued operation therefore runs on the manager passed in by onStateResumed, not the
 * one it was given at first. runOrQueue decides between running now and queueing. The host screen
 * must call onInstanceStateSaved and onStateResumed from its lifecycle for the queue to work.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;

import androidx.annotation.IdRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs fragment and dialog transactions for one screen. A transaction committed after the
 * screen saved its state would throw IllegalStateException, so from onInstanceStateSaved until
 * onStateResumed the transactions wait, in order, and then run on the resumed screen's fragment
 * manager (after a recreation that is a new one).
 */
public class SafeFragmentTransactionManager {
    /**
     * Takes the manager as a parameter so that a queued transaction is bound to a manager only
     * when it runs.
     */
    private interface PendingTransaction {
        void run(FragmentManager fragmentManager);
    }

    private final List<PendingTransaction> mPendingTransactions = new ArrayList<>();
    /**
     * True between onInstanceStateSaved and onStateResumed; while set, every transaction is
     * queued.
     */
    private boolean mStateSaved;

    public void showDialogSafely(DialogFragment dialogFragment, String tag, FragmentManager fragmentManager) {
        runOrQueue(fragmentManager, manager -> dialogFragment.show(manager, tag));
    }

    public void dismissDialogSafely(DialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return;
        }
        // Dismissing uses the dialog's own manager, so the dialog's saved state also causes
        // queueing, not just this screen's state.
        if (mStateSaved || dialogFragment.isStateSaved()) {
            // The queued action ignores the manager it receives and dismisses this same dialog
            // object.
            mPendingTransactions.add(manager -> dismissDialog(dialogFragment));
        } else {
            dismissDialog(dialogFragment);
        }
    }

    public void addFragmentSafely(Fragment fragment, String tag, FragmentManager fragmentManager) {
        runOrQueue(fragmentManager, manager -> manager.beginTransaction().add(fragment, tag).commit());
    }

    public void addFragmentSafely(Fragment fragment, @IdRes int containerViewId, String tag,
                                  FragmentManager fragmentManager, boolean addToBackStack) {
        runOrQueue(fragmentManager, manager -> {
            FragmentTransaction transaction =
                    manager.beginTransaction().add(containerViewId, fragment, tag);
            if (addToBackStack) {
                // The back stack entry is named by the tag, so it can be popped by that name.
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        });
    }

    public void replaceFragmentSafely(Fragment fragment, @IdRes int containerViewId, String tag,
                                      FragmentManager fragmentManager, boolean addToBackStack) {
        runOrQueue(fragmentManager, manager -> {
            FragmentTransaction transaction =
                    manager.beginTransaction().replace(containerViewId, fragment, tag);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        });
    }

    public void removeFragmentSafely(Fragment fragment, FragmentManager fragmentManager) {
        runOrQueue(fragmentManager, manager -> {
            try {
                manager.beginTransaction().remove(fragment).commit();
            } catch (IllegalStateException e) {
                // The fragment belongs to the manager of a screen that is gone.
                LogHelper.logDebug("Fragment could not be removed", e);
            }
        });
    }

    /**
     * A dialog that was never shown, or whose screen is gone, has nothing to dismiss.
     */
    private static void dismissDialog(DialogFragment dialogFragment) {
        try {
            dialogFragment.dismiss();
        } catch (IllegalStateException e) {
            LogHelper.logDebug("Dialog could not be dismissed", e);
        }
    }

    public void onInstanceStateSaved() {
        mStateSaved = true;
    }

    /**
     * Runs the transactions that waited, on the fragment manager of the resumed activity.
     */
    public void onStateResumed(Activity activity) {
        mStateSaved = false;
        // For an activity that is not a FragmentActivity the queue is kept for a later resume; an
        // empty queue has nothing to run.
        if (!(activity instanceof FragmentActivity) || mPendingTransactions.isEmpty()) {
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The queue is copied and then cleared because runOrQueue may add entries back while the
        // loop runs; looping over the live list would throw ConcurrentModificationException.
        List<PendingTransaction> pending = new ArrayList<>(mPendingTransactions);
        mPendingTransactions.clear();
        for (PendingTransaction transaction : pending) {
            // If this manager has also saved its state, each transaction is queued again in the
            // same order.
            runOrQueue(fragmentManager, transaction);
        }
    }

    private void runOrQueue(FragmentManager fragmentManager, PendingTransaction transaction) {
        // A null manager also queues, and the transaction later runs on the resumed activity's
        // manager.
        if (mStateSaved || fragmentManager == null || fragmentManager.isStateSaved()) {
            mPendingTransactions.add(transaction);
        } else {
            transaction.run(fragmentManager);
        }
    }
}
