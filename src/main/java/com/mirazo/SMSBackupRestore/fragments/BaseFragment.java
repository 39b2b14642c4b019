/*
 * Forwards this fragment's resume and save-state events to one SafeFragmentTransactionManager and
 * routes every dialog show, dialog dismiss and fragment add through it. The child fragment manager
 * is passed on each show or add call, so the manager keeps no fragment manager of its own.
 * Subclasses call the three public methods instead of committing transactions themselves.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

/**
 * Fragment whose dialogs and task fragments are its children, committed only while its state is
 * not saved. A transaction made after the state was saved runs when the fragment resumes.
 */
public class BaseFragment extends Fragment {
    /**
     * Created on first use by the getter below; it is not kept in the saved state, so a recreated
     * fragment starts with a new one.
     */
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;

    @Override
    public void onResume() {
        // The superclass runs first, so the fragment counts as resumed before the manager is told.
        super.onResume();
        // The activity is handed over at every resume, so the manager always has the current host.
        getSafeFragmentTransactionManager().onStateResumed(getActivity());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The superclass saves first; the manager is then told that later commits must wait.
        super.onSaveInstanceState(outState);
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    public void showDialogSafely(DialogFragment dialogFragment, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(dialogFragment, tag, getChildFragmentManager());
    }

    public void dismissDialogSafely(DialogFragment dialogFragment) {
        // No fragment manager is passed here; the dialog instance alone identifies what to
        // dismiss.
        getSafeFragmentTransactionManager().dismissDialogSafely(dialogFragment);
    }

    public void addFragmentSafely(Fragment fragment, String tag) {
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, tag, getChildFragmentManager());
    }

    /**
     * Lifecycle callbacks and the public methods can run in any order, so each one goes through
     * this lazy getter instead of reading the field.
     */
    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }
        return mSafeFragmentTransactionManager;
    }
}
