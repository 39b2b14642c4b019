/*
 * Gives a preference screen the same deferred-dialog handling as BaseFragment, limited to showing
 * dialogs. Resume and save-state events reach a lazily created SafeFragmentTransactionManager, and
 * each dialog is shown through the child fragment manager. The class stays abstract, so concrete
 * screens still supply their preferences.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

/**
 * Preference screen whose dialogs are its children, so a dialog's events reach the screen when it
 * implements the dialog's handler, and a restored dialog is found in its child fragment manager.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;

    @Override
    public void onResume() {
        super.onResume();
        // Called after the superclass so the screen is fully resumed before the manager is given
        // the current activity.
        getSafeFragmentTransactionManager().onStateResumed(getActivity());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the superclass has saved its state, marking that later dialog commits must be
        // deferred.
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    public void showDialogSafely(DialogFragment dialogFragment, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(dialogFragment, tag, getChildFragmentManager());
    }

    /**
     * Created on first use, and not stored in the saved state, so each fragment instance gets its
     * own manager.
     */
    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }
        return mSafeFragmentTransactionManager;
    }
}
