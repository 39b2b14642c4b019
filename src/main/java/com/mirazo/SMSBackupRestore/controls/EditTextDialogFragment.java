/*
 * Builds an AlertDialog holding one EditText and routes its positive, negative, cancel and dismiss
 * events to an IEditTextDialogOnClickHandler taken from the parent fragment or the host context.
 * newInstance and setPrePopulatedText write every value into the fragment arguments.
 * initializeDialogComponents copies them into fields, and createAlertDialog reads only those
 * fields, so it depends on that copy having run first. Every callback carries the fragment tag so
 * the handler can tell its dialogs apart.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Dialog asking for one line of text. The positive button hands the text to the
 * IEditTextDialogOnClickHandler and leaves the dialog open; the handler dismisses it once it
 * accepts the entry. The other events go to the handler like those of an AlertDialogFragment.
 */
public class EditTextDialogFragment extends DialogFragmentCommon {
    /**
     * Bundle keys shared by newInstance, setPrePopulatedText and initializeDialogComponents. A key
     * renamed on only one side makes that value read back as null.
     */
    private static final String ARGS_TITLE = "title";
    private static final String ARGS_MESSAGE = "message";
    private static final String ARGS_POSITIVE_TEXT = "positive_text";
    private static final String ARGS_NEGATIVE_TEXT = "negative_text";
    private static final String ARGS_PRE_POPULATED_TEXT = "pre_populated_text";

    /**
     * Set by setupParentHandler and cleared by removeParentHandler. Every callback checks it for
     * null, so events arriving while it is cleared are dropped, apart from the positive click,
     * which logs an error.
     */
    private IEditTextDialogOnClickHandler mClickHandler;
    private String mTitle;
    private String mMessage;
    private String mPositiveButtonText;
    private String mNegativeButtonText;
    private String mPrePopulatedText;

    /**
     * A null or empty title or message is left off the dialog. A null or empty negative text
     * removes that button. A null positive text becomes the OK string.
     */
    public static EditTextDialogFragment newInstance(String title, String message, String positiveText,
                                                     String negativeText) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putString(ARGS_POSITIVE_TEXT, positiveText);
        args.putString(ARGS_NEGATIVE_TEXT, negativeText);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fluent setter stored in the arguments, so it survives recreation. It must run before the
     * dialog is shown.
     */
    public EditTextDialogFragment setPrePopulatedText(String text) {
        // Arguments are null only when newInstance was not used. The new Bundle then holds the
        // text alone, and the other keys read back as null.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(ARGS_PRE_POPULATED_TEXT, text);

        return this;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // With no tag the handler could not tell which dialog fired, so the event is not reported.
        if (mClickHandler != null && getTag() != null) {
            mClickHandler.onDialogCancel(getTag(), dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mClickHandler != null && getTag() != null) {
            mClickHandler.onDialogDismiss(getTag(), dialog);
        }
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
        // Inflated without a parent because setView places the layout inside the dialog.
        View layout = LayoutInflater.from(context).inflate(R.layout.edittext_dialog, null);
        final EditText editText = layout.findViewById(R.id.edittext_dialog_editText);
        // On recreation the EditText restores what was typed, so the text is set only once.
        if (savedInstanceState == null && !TextUtils.isEmpty(mPrePopulatedText)) {
            editText.setText(mPrePopulatedText);
            // Puts the cursor after the text, for example at index 5 for a five-character entry,
            // so typing continues at the end.
            editText.setSelection(mPrePopulatedText.length());
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        builder.setView(layout);
        // The listener is replaced once the dialog shows, so this button does not dismiss.
        builder.setPositiveButton(mPositiveButtonText, null);
        if (!TextUtils.isEmpty(mNegativeButtonText)) {
            builder.setNegativeButton(mNegativeButtonText, (dialog, which) -> {
                if (mClickHandler != null && getTag() != null) {
                    mClickHandler.onDialogNegativeClick(getTag(), dialog, which);
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // Only the buttons or Back close the dialog. A stray touch outside does not throw the
        // typed entry away.
        dialog.setCanceledOnTouchOutside(false);
        // getButton has no button to return until the dialog is shown, so the listener is attached
        // from the show listener.
        dialog.setOnShowListener(shownDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (mClickHandler != null) {
                        // The text is read at tap time, so it includes every edit up to the tap.
                        // Unlike the other callbacks, this one is sent even when the tag is null.
                        mClickHandler.onDialogPositiveClick(getTag(), dialog, editText.getText().toString());
                    } else {
                        LogHelper.logError(getContext(), "No handler to respond to edit text dialog positive click event!");
                    }
                }));

        return dialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle args) {
        mTitle = args.getString(ARGS_TITLE);
        mMessage = args.getString(ARGS_MESSAGE);
        // The positive button is always added, so a missing or null label falls back to the OK
        // string.
        mPositiveButtonText = args.getString(ARGS_POSITIVE_TEXT, getString(R.string.button_ok));
        mNegativeButtonText = args.getString(ARGS_NEGATIVE_TEXT);
        mPrePopulatedText = args.getString(ARGS_PRE_POPULATED_TEXT);
    }

    @Override
    protected void removeParentHandler() {
        mClickHandler = null;
    }

    /**
     * A handling parent fragment takes precedence over the host context.
     */
    @Override
    protected void setupParentHandler(Context context) {
        // When neither the parent fragment nor the context implements the interface, mClickHandler
        // keeps its current value.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IEditTextDialogOnClickHandler) {
            mClickHandler = (IEditTextDialogOnClickHandler) parentFragment;
        } else if (context instanceof IEditTextDialogOnClickHandler) {
            mClickHandler = (IEditTextDialogOnClickHandler) context;
        }
    }
}
