/*
 * Shows a modal progress dialog with a bar, a "value/max" label and a percentage label, driven
 * through the IProgressUpdater methods, which may be called from any thread. Each setter only
 * stores state in fields and then asks for a redraw. updateProgressDialogOnUIThread posts that
 * redraw to the activity's UI thread or, with no activity, marks a full refresh for later.
 * createAlertDialog inflates the layout and keeps the views that updateProgressDialog writes to,
 * and the Builder packs options into the fragment arguments that initializeDialogComponents reads
 * back. An optional cancel button reports cancellation to a click handler found in
 * setupParentHandler, optionally after a yes/no confirmation.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("UnusedDeclaration")
public class ProgressDialogFragment extends DialogFragmentCommon implements IProgressUpdater, DialogFragmentCommon.IAlertDialogClickHandler {

    /**
     * Filled with the value and then the maximum; %1d and %2d are minimum widths, not argument
     * indexes, so 3 of 10 gives "3/10" and 3 of 5 gives "3/ 5".
     */
    public static final String DEFAULT_NUMBER_FORMAT = "%1d/%2d";
    /**
     * Tag of the yes/no confirmation dialog; onDialogPositiveClick acts only on clicks carrying
     * this tag.
     */
    private static final String CONFIRM_CANCEL_DIALOG_TAG = "confirm_progress_dialog_cancel";
    /**
     * Argument keys shared by Builder.build, which writes them, and initializeDialogComponents,
     * which reads them back.
     */
    private static final String KEY_SHOW_CANCEL_BUTTON = "show_cancel_button";
    private static final String KEY_CONFIRM_CANCEL = "confirm_cancel";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NUMBER_FORMAT = "number_format";
    private static final String KEY_CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";
    private static final String KEY_IS_INDETERMINATE = "indeterminate";
    //region Member Variables
    private ProgressBar mProgressBar;
    /**
     * Both labels are cleared while indeterminate and rewritten on every update otherwise.
     */
    private TextView mProgressNumberTextView;
    private TextView mProgressPercentageTextView;
    private AlertDialog mProgressDialog;
    private CharSequence mMessage;
    private boolean mIndeterminate;
    private boolean mCanceledOnTouchOutside;
    private String mNumberFormat;
    private NumberFormat mPercentageFormat;
    /**
     * Receives onDialogCancel when the user cancels; set by either setupParentHandler overload.
     */
    private IAlertDialogClickHandler mAlertDialogClickHandler;
    /**
     * When true, the next updateProgressDialog reapplies message, outside-touch behaviour, mode,
     * max and value instead of only the value; it starts true so the first draw is full.
     */
    private boolean mDialogRefreshNeeded = true;
    private boolean mShowCancelButton;
    private boolean mConfirmCancel;
    private int mProgressValue;
    private int mProgressMax;
    //endregion

    //region Interface Implementation Methods
    @Override
    public void incrementProgress() {

        // No full refresh is flagged, so only the bar position and the two labels are redrawn; a
        // pending full refresh still happens because the flag stays set until a draw consumes it.
        mProgressValue++;
        updateProgressDialogOnUIThread();
    }

    @Override
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int which) {

        // Only a Yes from the confirmation dialog reaches the cancel path; other tags are ignored.
        if (CONFIRM_CANCEL_DIALOG_TAG.equals(dialogTag)) {

            if (mAlertDialogClickHandler != null
                    && mProgressDialog != null) {

                // The cancel button is relabelled and disabled so a second press cannot send
                // another cancel while the operation winds down.
                final Button buttonCancel = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (buttonCancel != null) {

                    buttonCancel.setText(R.string.cancelling);
                    buttonCancel.setEnabled(false);
                }

                // getTag is null when the fragment was added without a tag; then no cancel is
                // reported, though the button stays disabled.
                final String tag = getTag();
                if (tag != null) {

                    mAlertDialogClickHandler.onDialogCancel(tag, mProgressDialog);
                }
            }
        }
    }

    /**
     * A No on the confirmation needs no action here, so progress simply continues.
     */
    @Override
    public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int id) {
    }

    @Override
    public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int id) {

    }

    @Override
    public void onDialogCancel(String dialogTag, DialogInterface dialog) {

    }

    @Override
    public void onDialogDismiss(String dialogTag, DialogInterface dialog) {

    }

    /**
     * Switches to determinate mode and restarts from 0 with a full refresh; numberFormat is not
     * stored by this overload, so the current format stays in use.
     */
    @Override
    public void resetProgress(CharSequence message, int max, String numberFormat) {

        mMessage = message;
        mIndeterminate = false;
        mProgressMax = max;
        mProgressValue = 0;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Like the three-argument form, but starts at the given progress and replaces the number
     * format; with a null format the number label keeps its last text.
     */
    public void resetProgress(CharSequence message, int max, int progress, String numberFormat) {

        mMessage = message;
        mIndeterminate = false;
        mProgressMax = max;
        mProgressValue = progress;
        mNumberFormat = numberFormat;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    @Override
    public void setIndeterminateProgress(CharSequence message) {

        mMessage = message;
        mIndeterminate = true;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    @Override
    public void setMaxProgressValue(int value) {

        // A new max needs the full refresh because setMax is only called on that path.
        mProgressMax = value;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    public void setMessage(CharSequence message) {

        mMessage = message;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    /**
     * Updates message, max and value together but leaves the indeterminate mode unchanged.
     */
    public void setProgress(CharSequence message, int max, int progress) {

        mMessage = message;
        mProgressMax = max;
        mProgressValue = progress;
        mDialogRefreshNeeded = true;
        updateProgressDialogOnUIThread();
    }

    @Override
    public void setProgressValue(int value) {

        // Like incrementProgress, a value-only change skips the full refresh.
        mProgressValue = value;
        updateProgressDialogOnUIThread();
    }
    //endregion

    //region Dialog Initialization Methods
    @NonNull
    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {

        // A new dialog has fresh views, so all stored state must be written to them once.
        mDialogRefreshNeeded = true;

        // Whole percentages only: 2 of 3 (0.666...) formats as 67 percent in the device locale's
        // style.
        mPercentageFormat = NumberFormat.getPercentInstance();
        mPercentageFormat.setMaximumFractionDigits(0);

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.progress_dialog, null);
        builder.setView(view);

        mProgressBar = view.findViewById(R.id.progress_dialog_progressBar);
        mProgressNumberTextView = view.findViewById(R.id.progress_dialog_number_textView);
        mProgressPercentageTextView = view.findViewById(R.id.progress_dialog_percent_textView);

        // mShowCancelButton comes from initializeDialogComponents, so the arguments must have been
        // read before this runs.
        if (mShowCancelButton) {

            // The empty listener only makes the builder create the button; its real handler is
            // attached in onShow below.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        // updateProgressDialog needs mProgressDialog, so the first draw can only happen after
        // create.
        mProgressDialog = builder.create();
        updateProgressDialog();

        if (mShowCancelButton) {

            // Dialog buttons exist only once it is shown; setting the button's own OnClickListener
            // there replaces the dialog's default handling, which would otherwise dismiss the
            // dialog on press.
            mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mConfirmCancel) {

                                // A Yes that then arrives at onDialogPositiveClick with
                                // CONFIRM_CANCEL_DIALOG_TAG performs the actual cancel.
                                showDialogSafely(
                                        AlertDialogFragment.newInstance(
                                                null,
                                                getString(R.string.confirm_cancel_operation),
                                                getString(R.string.button_yes),
                                                getString(R.string.button_no)),
                                        CONFIRM_CANCEL_DIALOG_TAG);
                            } else {

                                // Without confirmation the cancel is reported at once; here the
                                // button is relabelled but left enabled.
                                button.setText(R.string.cancelling);

                                mAlertDialogClickHandler.onDialogCancel(
                                        getTag(),
                                        mProgressDialog);
                            }
                        }
                    });
                }
            });
        }

        return mProgressDialog;
    }

    @Override
    protected void initializeDialogComponents(Bundle args) {

        // Missing keys fall back to the loading text, the default format, indeterminate mode and
        // no cancel on outside touch.
        mMessage = args.getCharSequence(KEY_MESSAGE, getString(R.string.loading));
        mNumberFormat = args.getString(KEY_NUMBER_FORMAT, DEFAULT_NUMBER_FORMAT);
        mIndeterminate = args.getBoolean(KEY_IS_INDETERMINATE, true);
        mCanceledOnTouchOutside = args.getBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, false);

        mProgressValue = 0;
        // Max starts at 1 so the percentage division has a nonzero divisor before a caller sets a
        // real maximum.
        mProgressMax = 1;
        mShowCancelButton = args.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);
        // The default here is false, but Builder always writes its own value, which defaults to
        // true.
        mConfirmCancel = args.getBoolean(KEY_CONFIRM_CANCEL, false);
    }

    @Override
    protected void removeParentHandler() {

    }

    @Override
    protected void setupParentHandler(Context context) {

        // Once an activity is attached, a full redraw applies any changes made while none was.
        if (getActivity() != null) {

            mDialogRefreshNeeded = true;
            updateProgressDialog();
        } else {

            LogHelper.logWarn("Call to set up parent handler but no activity attached");
        }

        // An explicitly set handler is kept; otherwise the parent fragment wins over the hosting
        // context, and if neither implements the interface the handler stays null.
        if (mAlertDialogClickHandler == null) {

            final Fragment parent = getParentFragment();
            if (parent instanceof IAlertDialogClickHandler) {

                mAlertDialogClickHandler = (IAlertDialogClickHandler) parent;
            } else if (context instanceof IAlertDialogClickHandler) {

                mAlertDialogClickHandler = (IAlertDialogClickHandler) context;
            }
        }
    }

    /**
     * Overrides whatever setupParentHandler(Context) found, and prevents that lookup later because
     * the handler is no longer null.
     */
    public void setupParentHandler(@NonNull IAlertDialogClickHandler parent) {

        mAlertDialogClickHandler = parent;
    }
    //endregion

    //region Display Update Methods

    private void updateProgressDialog() {

        // Nothing is drawn until createAlertDialog has built the dialog and found the bar; stored
        // state waits for the next call.
        if (mProgressDialog != null
                && mProgressBar != null) {

            if (mDialogRefreshNeeded) {

                // Cleared first so later value-only updates take the short path.
                mDialogRefreshNeeded = false;
                mProgressDialog.setMessage(mMessage);
                mProgressDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
                mProgressBar.setIndeterminate(mIndeterminate);
                mProgressBar.setMax(mProgressMax);
                mProgressBar.setProgress(mProgressValue);
            } else {

                mProgressBar.setProgress(mProgressValue);
            }

            // update text
            if (mIndeterminate) {

                mProgressNumberTextView.setText("");
                mProgressPercentageTextView.setText("");
            } else {

                if (mNumberFormat != null) {

                    // Locale.US keeps ASCII digits whatever the device locale; value 3 and max 10
                    // with the default format yields "3/10".
                    final String format = String.format(Locale.US, mNumberFormat, mProgressValue, mProgressMax);
                    mProgressNumberTextView.setText(format);
                }
                if (mPercentageFormat != null) {

                    // Cast to double so 3 of 10 gives 0.3, shown as 30 percent; integer division
                    // would give 0.
                    final double percentage = (double) mProgressValue / mProgressMax;
                    mProgressPercentageTextView.setText(mPercentageFormat.format(percentage));
                }
            }
        }
    }

    /**
     * Setters may be called on worker threads, while views may only be touched on the UI thread.
     */
    private void updateProgressDialogOnUIThread() {

        final Activity activity = getActivity();
        if (activity != null) {

            activity.runOnUiThread(mUpdateProgressDialogRunnable);
        } else {

            // With no activity nothing can be posted, so the flag makes the next draw, such as the
            // one in setupParentHandler, apply all stored state.
            mDialogRefreshNeeded = true;
        }
    }
    //endregion

    //region Private Members
    private final Runnable mUpdateProgressDialogRunnable = new Runnable() {

        // One shared instance is reused for every post, so no object is created per progress tick.
        public void run() {

            updateProgressDialog();
        }
    };
    //endregion

    //region Builder Class
    public static class Builder {

        /**
         * Defaults: loading text, default number format, indeterminate, no outside-touch cancel,
         * confirmation on, and not cancelable.
         */
        private CharSequence mMessage;
        private String mNumberFormat = DEFAULT_NUMBER_FORMAT;
        private boolean mIndeterminate;
        private boolean mCanceledOnTouchOutside;
        private boolean mShowCancelButton;
        private boolean mConfirmCancel = true;
        private boolean mCancelable = false;

        public Builder(Context context) {

            mMessage = context.getString(R.string.loading);
            mIndeterminate = true;
            mCanceledOnTouchOutside = false;
        }

        public ProgressDialogFragment build() {

            final Bundle args = new Bundle();

            // An empty or null message is left out so initializeDialogComponents falls back to the
            // loading text.
            if (!TextUtils.isEmpty(mMessage)) {

                args.putCharSequence(KEY_MESSAGE, mMessage);
            }

            args.putBoolean(KEY_IS_INDETERMINATE, mIndeterminate);
            args.putBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, mCanceledOnTouchOutside);
            args.putBoolean(KEY_SHOW_CANCEL_BUTTON, mShowCancelButton);
            args.putBoolean(KEY_CONFIRM_CANCEL, mConfirmCancel);
            args.putString(KEY_NUMBER_FORMAT, mNumberFormat);

            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setArguments(args);
            // Cancelable is applied to the fragment itself rather than passed through the
            // arguments.
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {

            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancelable) {

            mCanceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder setConfirmCancel(boolean confirmCancel) {

            mConfirmCancel = confirmCancel;
            return this;
        }

        public Builder setIndeterminate(boolean indeterminate) {

            mIndeterminate = indeterminate;
            return this;
        }

        public Builder setMessage(CharSequence message) {

            mMessage = message;
            return this;
        }

        public Builder setNumberFormat(String numberFormat) {

            mNumberFormat = numberFormat;
            return this;
        }

        public Builder setShowCancelButton(boolean showCancelButton) {

            mShowCancelButton = showCancelButton;
            return this;
        }
    }
    //endregion
}
