/*
 * Shows a Material alert dialog whose title, message, button texts, optional checkbox and optional
 * operation-result view all come from the fragment arguments. The newInstance overloads and the
 * chained setters write that bundle. initializeDialogComponents reads it into fields and builds
 * the button listeners, and createAlertDialog turns those fields into the dialog, so it relies on
 * initialization having run first. Clicks, cancel and dismiss are forwarded with the fragment tag
 * to the IAlertDialogClickHandler chosen in setupParentHandler.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class AlertDialogFragment extends DialogFragmentCommon {
	/**
	 * These keys name the argument bundle entries that the factory methods and setters write and
	 * that initializeDialogComponents reads back.
	 */
	private static final String ARGS_TITLE = "title";
	private static final String ARGS_POSITIVE_TEXT = "positive_text";
	private static final String ARGS_NEGATIVE_TEXT = "negative_text";
	private static final String ARGS_NEUTRAL_TEXT = "neutral_text";
	private static final String ARGS_MESSAGE = "message";
	private static final String ARGS_EXTRA_BUNDLE = "extra_bundle";
	private static final String ARGS_CANCEL_OUTSIDE_TOUCH = "cancel_outside_touch";
	private static final String ARGS_CHECKBOX_TEXT = "checkbox_text";
	private static final String ARGS_OPERATION_RESULT = "operation_result";

	/**
	 * Receives every button, cancel and dismiss callback. It stays null until setupParentHandler
	 * finds a handler, and becomes null again after removeParentHandler.
	 */
	private IAlertDialogClickHandler mAlertDialogClickHandler;
	private DialogInterface.OnClickListener mPositiveClickListener;
	private DialogInterface.OnClickListener mNegativeClickListener;
	private DialogInterface.OnClickListener mNeutralClickListener;
	private String mTitle;
	private String mPositiveButtonText;
	private CharSequence mMessage;
	private String mNegativeButtonText;
	private String mNeutralButtonText;
	private boolean mCancelOnOutsideTouch = false;
	private String mCheckBoxText;
	private OperationResult mOperationResult;

	public static AlertDialogFragment newInstance(CharSequence message) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putCharSequence(ARGS_MESSAGE, message);
		alertDialogFragment.setArguments(args);

		return alertDialogFragment;
	}

	public static AlertDialogFragment newInstance(String title, CharSequence message) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_TITLE, title);
		args.putCharSequence(ARGS_MESSAGE, message);
		alertDialogFragment.setArguments(args);

		return alertDialogFragment;
	}

	public static AlertDialogFragment newInstance(String title, CharSequence message, String positiveText) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_TITLE, title);
		args.putCharSequence(ARGS_MESSAGE, message);
		args.putString(ARGS_POSITIVE_TEXT, positiveText);
		alertDialogFragment.setArguments(args);

		return alertDialogFragment;
	}

	public static AlertDialogFragment newInstance(String title, CharSequence message, String positiveText, String negativeText) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_TITLE, title);
		args.putCharSequence(ARGS_MESSAGE, message);
		args.putString(ARGS_POSITIVE_TEXT, positiveText);
		args.putString(ARGS_NEGATIVE_TEXT, negativeText);
		alertDialogFragment.setArguments(args);

		return alertDialogFragment;
	}

	/**
	 * Reuses the four-argument overload, then adds extraBundle to that same arguments bundle under
	 * its own key.
	 */
	public static AlertDialogFragment newInstance(String title, CharSequence message, String positiveText, String negativeText, Bundle extraBundle) {
		AlertDialogFragment alertDialogFragment = newInstance(title, message, positiveText, negativeText);

		Bundle args = alertDialogFragment.getArguments();
		if (args != null) {
			args.putBundle(ARGS_EXTRA_BUNDLE, extraBundle);
		}
		
		return alertDialogFragment;
	}

	public static AlertDialogFragment newInstance(String title, CharSequence message, String positiveText, String negativeText, String neutralText) {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_TITLE, title);
		args.putCharSequence(ARGS_MESSAGE, message);
		args.putString(ARGS_POSITIVE_TEXT, positiveText);
		args.putString(ARGS_NEGATIVE_TEXT, negativeText);
		args.putString(ARGS_NEUTRAL_TEXT, neutralText);

		alertDialogFragment.setArguments(args);

		return alertDialogFragment;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// Cancel is reported only when a handler is attached and the fragment has a tag, since the
		// tag is how the handler tells dialogs apart. If there is no handler, an error is logged
		// instead.
		if (mAlertDialogClickHandler != null) {
			String tag = getTag();
			if (tag != null) {
				mAlertDialogClickHandler.onDialogCancel(tag, dialog);
			}
		} else {
			LogHelper.logError(getContext(), "No valid handler to respond to dialog cancel event!");
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// The base dismiss handling runs before the handler is told. Unlike cancel, a missing
		// handler here is not logged.
		super.onDismiss(dialog);

		if (mAlertDialogClickHandler != null) {
			String tag = getTag();
			if (tag != null) {
				mAlertDialogClickHandler.onDialogDismiss(tag, dialog);
			}
		}

	}

	@Override
	protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

		if (!TextUtils.isEmpty(mTitle)) {
			builder.setTitle(mTitle);
		}

		if (mOperationResult != null) {
			builder.setView(mOperationResult.generateOperationResultDialogView(context));
		}

		// When checkbox text is set, the message goes into the custom layout's text view instead
		// of setMessage. This setView call takes the place of the operation-result view if both
		// are present.
		if (!TextUtils.isEmpty(mCheckBoxText)) {
			View checkBoxLayout = LayoutInflater.from(context).inflate(R.layout.alert_with_checkbox, null);

			CheckBox checkBox = checkBoxLayout.findViewById(R.id.alert_with_checkbox_checkbox);
			checkBox.setText(mCheckBoxText);

			TextView textView = checkBoxLayout.findViewById(R.id.alert_with_checkbox_textView);
			textView.setText(mMessage);

			builder.setView(checkBoxLayout);
		} else if (!TextUtils.isEmpty(mMessage)) {
			builder.setMessage(mMessage);
		}

		// Negative and neutral buttons appear only when their text is non-empty. The positive
		// button is always added.
		if (!TextUtils.isEmpty(mNegativeButtonText)) {
			builder.setNegativeButton(mNegativeButtonText, mNegativeClickListener);
		}

		if (!TextUtils.isEmpty(mNeutralButtonText)) {
			builder.setNeutralButton(mNeutralButtonText, mNeutralClickListener);
		}

		builder.setPositiveButton(mPositiveButtonText, mPositiveClickListener);

		AlertDialog dialog = builder.create();
		this.setCancelable(false);
		dialog.setCanceledOnTouchOutside(mCancelOnOutsideTouch);

		return dialog;
	}

	@Override
	protected void initializeDialogComponents(Bundle args) {
		mTitle = args.getString(ARGS_TITLE);
		// The positive text falls back to R.string.button_ok when the argument is absent, so every
		// dialog has at least one button.
		mPositiveButtonText = args.getString(ARGS_POSITIVE_TEXT, getString(R.string.button_ok));
		mMessage = args.getCharSequence(ARGS_MESSAGE);
		mNegativeButtonText = args.getString(ARGS_NEGATIVE_TEXT);
		mNeutralButtonText = args.getString(ARGS_NEUTRAL_TEXT);
		mCancelOnOutsideTouch = args.getBoolean(ARGS_CANCEL_OUTSIDE_TOUCH);
		mCheckBoxText = args.getString(ARGS_CHECKBOX_TEXT);
		// setOperationResult stores the value with putSerializable, and this cast expects that
		// same type under this key.
		mOperationResult = (OperationResult) args.getSerializable(ARGS_OPERATION_RESULT);

		mPositiveClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mAlertDialogClickHandler != null) {
					final String tag = getTag();
					if (tag != null) {
						// The handler call is posted to the current thread's Looper, so it runs
						// after the click has finished dispatching rather than inside the dialog's
						// own click callback.
						new Handler().post(() -> {
							AlertDialog alert = (AlertDialog) dialog;
							// The checkbox is found only when the checkbox layout was inflated. In
							// that case a handler implementing ICheckBoxDialogOnClickHandler
							// receives the button id and the checked state through one method, in
							// place of the per-button callback.
							CheckBox checkbox = alert.findViewById(R.id.alert_with_checkbox_checkbox);

							if ((checkbox != null) && (mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler)) {
								((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler).onCheckBoxDialogButtonClick(tag, dialog, id, checkbox.isChecked());
							} else {
								mAlertDialogClickHandler.onDialogPositiveClick(tag, dialog, id);
							}
						});
					}
				} else {
					LogHelper.logError(getContext(), "No handler to respond to dialog positive click event!");
				}
			}
		};
		// Uses the same deferred pattern as the positive listener, ending in onDialogNegativeClick
		// when there is no checkbox or the handler is not checkbox-aware.
		mNegativeClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mAlertDialogClickHandler != null) {
					final String tag = getTag();
					if (tag != null) {
						new Handler().post(() -> {
							AlertDialog alert = (AlertDialog) dialog;
							CheckBox checkbox = alert.findViewById(R.id.alert_with_checkbox_checkbox);

							if ((checkbox != null) && (mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler)) {
								((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler).onCheckBoxDialogButtonClick(tag, dialog, id, checkbox.isChecked());
							} else {
								mAlertDialogClickHandler.onDialogNegativeClick(tag, dialog, id);
							}
						});
					}
				} else {
					LogHelper.logError(getContext(), "No handler to respond to dialog negative click event!");
				}
			}
		};

		// Uses the same deferred pattern again, ending in onDialogNeutralClick.
		mNeutralClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				if (mAlertDialogClickHandler != null) {
					final String tag = getTag();
					if (tag != null) {
						new Handler().post(() -> {
							AlertDialog alert = (AlertDialog) dialog;
							CheckBox checkbox = alert.findViewById(R.id.alert_with_checkbox_checkbox);

							if ((checkbox != null) && (mAlertDialogClickHandler instanceof ICheckBoxDialogOnClickHandler)) {
								((ICheckBoxDialogOnClickHandler) mAlertDialogClickHandler).onCheckBoxDialogButtonClick(tag, dialog, id, checkbox.isChecked());
							} else {
								mAlertDialogClickHandler.onDialogNeutralClick(tag, dialog, id);
							}
						});
					}
				} else {
					LogHelper.logError(getContext(), "No handler to respond to dialog neutral click event!");
				}
			}
		};
	}

	@Override
	protected void removeParentHandler() {
		mAlertDialogClickHandler = null;
	}

	@Override
	protected void setupParentHandler(Context context) {
		Fragment parentFragment = getParentFragment();

		// The parent fragment is checked before the context, so a fragment implementing the
		// interface receives events even if the activity does too. If neither matches, the field
		// keeps its previous value.
		if (parentFragment instanceof IAlertDialogClickHandler) {
			mAlertDialogClickHandler = (IAlertDialogClickHandler) parentFragment;
		} else if (context instanceof IAlertDialogClickHandler) {
			mAlertDialogClickHandler = (IAlertDialogClickHandler) context;
		}
	}

	/**
	 * Each setter writes into the existing argument bundle, or creates one if none exists, and
	 * returns this so calls can chain after newInstance. A value takes effect only when
	 * initializeDialogComponents next reads the bundle.
	 */
	public AlertDialogFragment setCanceledOnTouchOutside(boolean cancel) {
		Bundle args = getArguments();
		if (args != null) {
			args.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, cancel);
		} else {
			args = new Bundle();
			args.putBoolean(ARGS_CANCEL_OUTSIDE_TOUCH, cancel);
			setArguments(args);
		}

		return this;
	}

	public AlertDialogFragment setCheckBoxText(String checkBoxText) {
		Bundle args = getArguments();
		if (args != null) {
			args.putString(ARGS_CHECKBOX_TEXT, checkBoxText);
		} else {
			args = new Bundle();
			args.putString(ARGS_CHECKBOX_TEXT, checkBoxText);
			setArguments(args);
		}

		return this;
	}

	public AlertDialogFragment setOperationResult(OperationResult operationResult) {
		Bundle args = getArguments();
		if (args != null) {
			args.putSerializable(ARGS_OPERATION_RESULT, operationResult);
		} else {
			args = new Bundle();
			args.putSerializable(ARGS_OPERATION_RESULT, operationResult);
			setArguments(args);
		}

		return this;
	}
}
