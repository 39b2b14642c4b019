/*
 * Shows a dialog with a NumberPicker and reports the chosen value to a parent fragment or host
 * context. newInstance packs the title, range, starting value, display labels and text-input flag
 * into the fragment arguments. initializeDialogComponents copies them into fields and builds the
 * OK listener, and createAlertDialog reads those fields. It must therefore run first, or the range
 * is zero and OK has no listener. On OK the picker's value is read and delivered through the
 * handler that setupParentHandler found, tagged with this fragment's tag so one handler can tell
 * several dialogs apart.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class NumberPickerDialogFragment extends DialogFragmentCommon {

	// Arguments
	private static final String ARGS_TITLE = "title";
	private static final String ARGS_MIN_VALUE = "min_value";
	private static final String ARGS_MAX_VALUE = "max_value";
	private static final String ARGS_SELECTED_VALUE = "selected_value";
	private static final String ARGS_DISPLAYED_VALUES = "displayed_values";
	private static final String ARGS_ALLOW_TEXT_INPUT = "allow_text_input";

	/**
	 * Set by setupParentHandler and cleared by removeParentHandler. While null, OK only logs an
	 * error.
	 */
	private INumberPickerDialogValueSelectedHandler mValueSelectedHandler;

	private DialogInterface.OnClickListener mPositiveClickListener;
	private int mMinValue;
	private int mMaxValue;
	private int mSelectedValue;
	/**
	 * May be null, which shows the raw numbers; otherwise NumberPicker needs at least max - min +
	 * 1 labels, e.g. five for the range 1..5.
	 */
	private String[] mDisplayValues;
	private String mTitle;
	private boolean mAllowTextInput;
	/**
	 * Kept so the OK listener can read the final value; nulled in removeParentHandler, after which
	 * OK falls back to mSelectedValue.
	 */
	private NumberPicker mNumberPicker;

	public interface INumberPickerDialogValueSelectedHandler {
		void onNumberPickerDialogValueSelected(String tag, int selectedValue);
	}

	public static NumberPickerDialogFragment newInstance(String title,
			int minValue, int maxValue, int selectedValue,
			String[] displayValues) {
		return newInstance(title, minValue, maxValue, selectedValue,
				displayValues, false);
	}

	public static NumberPickerDialogFragment newInstance(String title,
			int minValue, int maxValue, int selectedValue,
			String[] displayValues, boolean allowTextInput) {
		final NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGS_TITLE, title);
		arguments.putInt(ARGS_MIN_VALUE, minValue);
		arguments.putInt(ARGS_MAX_VALUE, maxValue);
		arguments.putInt(ARGS_SELECTED_VALUE, selectedValue);
		arguments.putStringArray(ARGS_DISPLAYED_VALUES, displayValues);
		arguments.putBoolean(ARGS_ALLOW_TEXT_INPUT, allowTextInput);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Stores the live selection under the same key the arguments use, so a bundle read by
	 * createAlertDialog picks up the user's last choice rather than the original one.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARGS_SELECTED_VALUE, mSelectedValue);
	}

	@Override
	protected AlertDialog createAlertDialog(Context context, Bundle arguments) {
		// Resets the selection from the bundle before the picker is built, overriding whatever
		// initializeDialogComponents set.
		if (arguments != null) {
			mSelectedValue = arguments.getInt(ARGS_SELECTED_VALUE);
		}

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.setPositiveButton(getString(R.string.button_ok),
				mPositiveClickListener);

		LayoutInflater inflater;
		inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.number_picker_dialog, null);

		NumberPicker picker;
		picker = (NumberPicker) layout
				.findViewById(R.id.number_picker_numberPicker);
		// Tracks scrolling as it happens, so mSelectedValue is current for onSaveInstanceState
		// even before OK is pressed.
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int numberBefore,
					int numberAfter) {
				mSelectedValue = numberAfter;
			}
		});

		// Min and max are set before the labels and value, because the label count is checked
		// against the range.
		picker.setMinValue(mMinValue);
		picker.setMaxValue(mMaxValue);
		picker.setDisplayedValues(mDisplayValues);
		picker.setValue(mSelectedValue);
		if (mAllowTextInput) {
			// Lets the picker's inner text field take focus, so the user can type a number instead
			// of only scrolling.
			picker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
		}

		mNumberPicker = picker;

		builder.setView(layout);
		builder.setTitle(mTitle);

		return builder.create();
	}

	@Override
	protected void initializeDialogComponents(Bundle arguments) {
		mMinValue = arguments.getInt(ARGS_MIN_VALUE);
		mMaxValue = arguments.getInt(ARGS_MAX_VALUE);
		mSelectedValue = arguments.getInt(ARGS_SELECTED_VALUE);
		mDisplayValues = arguments.getStringArray(ARGS_DISPLAYED_VALUES);
		mTitle = arguments.getString(ARGS_TITLE);
		mAllowTextInput = arguments.getBoolean(ARGS_ALLOW_TEXT_INPUT);

		mPositiveClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mNumberPicker != null) {
					// Dropping focus commits any number still being typed in the text field, so
					// getValue sees it.
					mNumberPicker.clearFocus();
					mSelectedValue = mNumberPicker.getValue();
				}
				if (mValueSelectedHandler != null) {
					// Post the event to the current thread's message queue so it
					// runs after the click has been handled
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mValueSelectedHandler
									.onNumberPickerDialogValueSelected(
											getTag(), mSelectedValue);
						}
					});
				} else {
					LogHelper
							.logError(getContext(),
									"No handler to respond to dialog onNumberPickerDialogValueSelected event!");
				}
			}
		};
	}

	@Override
	protected void removeParentHandler() {
		mValueSelectedHandler = null;
		mNumberPicker = null;
	}

	@Override
	protected void setupParentHandler(Context context) {
		// A parent fragment that implements the interface wins over the host context; if neither
		// does, the handler stays null.
		Fragment parentFragment = getParentFragment();
		if (parentFragment != null
				&& parentFragment instanceof INumberPickerDialogValueSelectedHandler) {
			mValueSelectedHandler = (INumberPickerDialogValueSelectedHandler) parentFragment;
		} else if (context instanceof INumberPickerDialogValueSelectedHandler) {
			mValueSelectedHandler = (INumberPickerDialogValueSelectedHandler) context;
		}
	}
}
