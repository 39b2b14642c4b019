/*
 * Lets the user turn password protection on or off and set the password, storing only a SHA-1 hash
 * produced by PasswordHelper. The toggle drives setEditTextStates, which enables the fields and
 * shows a hint when a password is already stored. Nothing is written until Save passes validation;
 * Cancel just closes.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.ActionBarCommon.ActionBarActivity;
import com.mirazo.BackupRestoreCommon.PasswordHelper;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.PreferenceHelper;

public class PasswordPreferences extends ActionBarActivity {

	private CompoundButton mSettingsToggle;
	private EditText mPasswordEditText;
	private EditText mConfirmEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_preferences);

		setTitle(R.string.password_settings);

		mSettingsToggle = (CompoundButton) findViewById(R.id.password_toggle);
		mPasswordEditText = (EditText) findViewById(R.id.password_preference_password_edittext);
		mConfirmEditText = (EditText) findViewById(R.id.password_preference_confirm_password_edittext);

		final Button saveButton = (Button) findViewById(R.id.password_preference_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePreferences();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.password_preference_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mSettingsToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton view,
							boolean isChecked) {
						setEditTextStates(isChecked);
					}
				});

		boolean enabled = PreferenceHelper.getBooleanPreference(this,
				PreferenceKeys.PasswordEnabled);

		mSettingsToggle.setChecked(enabled);
		// The listener fires only when the value changes, so this direct call covers a toggle that
		// already held the stored value.
		setEditTextStates(enabled);
	}

	private void setEditTextStates(boolean enabled) {
		mPasswordEditText.setEnabled(enabled);
		mConfirmEditText.setEnabled(enabled);

		// The hint signals that a stored hash exists without showing anything; the fields
		// themselves stay empty.
		if (enabled
				&& PreferenceHelper.getStringPreference(this,
						PreferenceKeys.Password).length() > 0) {

			mPasswordEditText.setHint(R.string.password_not_displayed);
			mConfirmEditText.setHint(R.string.password_not_displayed);
		} else {
			mPasswordEditText.setHint("");
			mConfirmEditText.setHint("");
		}
	}

	private void savePreferences() {
		Boolean enabled = mSettingsToggle.isChecked();

		if (enabled) {
			// An empty field always fails here, even when a hash is already stored, so saving with
			// the toggle on means typing the password again.
			if (mPasswordEditText.getText().length() == 0) {
				AlertDialogHelper.DisplayMessage(this, getString(R.string.please_enter_password_validation));
				return;
			}

			if (!(mPasswordEditText.getText().toString().equals(mConfirmEditText
					.getText().toString()))) {
				AlertDialogHelper
						.DisplayMessage(this, getString(R.string.password_mismatch));
				return;
			}

			// If hashing throws, the method returns before the enabled flag is written, and the
			// screen stays open.
			try {
				PreferenceHelper.setStringPreference(this, PreferenceKeys.Password,
						PasswordHelper.getSHA1Hash(this, mPasswordEditText.getText().toString()));
			} catch (CustomException ex) {
				return;
			}
		}
		else
		{
			// Turning protection off erases the stored hash, so turning it on later needs a new
			// password.
			PreferenceHelper.setStringPreference(this, PreferenceKeys.Password,
					"");
		}

		// This runs only after the password step succeeds, so a failed validation or hash leaves
		// both stored values unchanged.
		PreferenceHelper.setBooleanPreference(this, PreferenceKeys.PasswordEnabled,
				enabled);
		finish();
	}
}
