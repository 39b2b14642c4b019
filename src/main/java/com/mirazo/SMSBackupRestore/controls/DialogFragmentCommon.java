/*
 * Defines the base dialog fragment that forwards its lifecycle to subclass hooks. It also tracks
 * saved state through a SafeFragmentTransactionManager, so that child dialogs are shown and
 * dismissed only when allowed. The nested interfaces are the callbacks that parents implement to
 * receive button, checkbox and text results.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

/**
 * Base of the app's dialogs. It drives the template hooks in this order: setupParentHandler when
 * attached, initializeDialogComponents with the arguments when created, createAlertDialog when
 * the dialog is built and removeParentHandler when detached. Dialogs shown from a dialog are its
 * children, so their events reach this dialog when it implements the handler.
 */
public abstract class DialogFragmentCommon extends DialogFragment {

    /**
     * Receives the button, cancel and dismiss events of a dialog. The tag tells the dialogs apart.
     */
    public interface IAlertDialogClickHandler {
        void onDialogPositiveClick(String tag, DialogInterface dialog, int which);

        void onDialogNegativeClick(String tag, DialogInterface dialog, int which);

        void onDialogNeutralClick(String tag, DialogInterface dialog, int which);

        void onDialogCancel(String tag, DialogInterface dialog);

        /**
         * Handlers that need nothing after a dialog closes, such as MainActivity, keep this.
         */
        default void onDialogDismiss(String tag, DialogInterface dialog) {
        }
    }

    /**
     * Receives every button of a dialog with a checkbox, together with the checkbox state.
     */
    public interface ICheckBoxDialogOnClickHandler {
        void onCheckBoxDialogButtonClick(String tag, DialogInterface dialog, int which, boolean isChecked);
    }

    /**
     * Receives the text entered in an EditTextDialogFragment. The dialog stays open until the
     * handler dismisses it, so an entry can be rejected and corrected.
     */
    public interface IEditTextDialogOnClickHandler extends IAlertDialogClickHandler {
        void onDialogPositiveClick(String tag, DialogInterface dialog, String enteredText);
    }

    /**
     * The manager is created lazily by the getter below, so the lifecycle methods and the show and
     * dismiss methods all share one instance.
     */
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent handler is set up on attach, before onCreate, so it is in place before any
        // dialog exists.
        setupParentHandler(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Subclasses always receive a Bundle, which is empty when no arguments were set, so they
        // need no null check.
        initializeDialogComponents(arguments != null ? arguments : new Bundle());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireContext is valid here because onCreateDialog runs only while the fragment is
        // attached.
        return createAlertDialog(requireContext(), savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragment transactions committed after onSaveInstanceState throw, so the manager is told
        // when the fragment resumes and when state is saved.
        getSafeFragmentTransactionManager().onStateResumed(getActivity());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    @Override
    public void onDetach() {
        // The handler is dropped before the base class detaches, so no callback reaches a parent
        // that is going away.
        removeParentHandler();
        super.onDetach();
    }

    public void showDialogSafely(DialogFragment dialogFragment, String tag) {
        // Using the child fragment manager makes the new dialog a child of this one, which lets
        // its events reach this dialog.
        getSafeFragmentTransactionManager().showDialogSafely(dialogFragment, tag, getChildFragmentManager());
    }

    public void dismissDialogSafely(DialogFragment dialogFragment) {
        getSafeFragmentTransactionManager().dismissDialogSafely(dialogFragment);
    }

    /**
     * savedInstanceState is null on the first creation.
     */
    protected abstract AlertDialog createAlertDialog(Context context, Bundle savedInstanceState);

    protected abstract void initializeDialogComponents(Bundle arguments);

    protected abstract void removeParentHandler();

    protected abstract void setupParentHandler(Context context);

    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }
        return mSafeFragmentTransactionManager;
    }
}
