/*
 * Lets the user switch password protection on or off and set a new password. onCreate wires the
 * toggle and the Save and Cancel buttons, then reads the "password_enabled" preference to set the
 * starting state. setEditTextStates keeps the two text fields in step with the toggle and with
 * whether a hash is already stored under "password". savePreferences checks the fields, writes or
 * clears that hash, stores the toggle value and only then closes the screen.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class PasswordSettingsActivity extends CustomActionBarActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.password_preferences);

        this.setTitle(R.string.password_settings);

        mSettingsToggle = (CompoundButton) this.findViewById(R.id.password_switch);
        mPasswordEditText = (EditText) this.findViewById(R.id.password_preference_password_editText);
        mConfirmEditText = (EditText) this.findViewById(R.id.password_preference_confirm_password_editText);
        final View saveButton = this.findViewById(R.id.password_preference_save_button);
        final View cancelButton = this.findViewById(R.id.password_preference_cancel_button);

        // Set up button click handlers
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                PasswordSettingsActivity.this.savePreferences();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                PasswordSettingsActivity.this.finish();
            }
        });

        mSettingsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // Flipping the switch only enables or disables the fields. Nothing is written
                // until Save is pressed.
                PasswordSettingsActivity.this.setEditTextStates(isChecked);
            }
        });

        // setChecked only calls the listener when the checked value changes. The explicit
        // setEditTextStates call below makes sure the fields match the stored state even when the
        // switch already holds that value.
        final boolean isEnabled = PreferenceHelper.getBooleanPreference(this, "password_enabled");

        mSettingsToggle.setChecked(isEnabled);

        this.setEditTextStates(isEnabled);
    }

    private CompoundButton mSettingsToggle;
    private EditText mPasswordEditText;
    private EditText mConfirmEditText;

    private void savePreferences()
    {
        final boolean passwordEnabled = mSettingsToggle.isChecked();

        if (passwordEnabled)
        {
            // An empty password shows a message and returns, so nothing is written and the screen
            // stays open.
            if (mPasswordEditText.getText().length() == 0)
            {
                AlertDialogHelper.DisplayMessage(this, this.getString(R.string.please_enter_password_validation));

                return;
            }

            // Both fields are compared as Strings because the Editable objects do not compare by
            // content.
            if (!mPasswordEditText.getText().toString().equals(mConfirmEditText.getText()
                    .toString()))
            {
                AlertDialogHelper.DisplayMessage(this, this.getString(R.string.password_mismatch));

                return;
            }

            // Password entered and confirmed, store its hash
            try
            {
                // Only the hash reaches preferences; the typed text is never stored.
                final String hashedPassword = PasswordHelper.getSHA1Hash(this, mPasswordEditText.getText()
                        .toString());

                PreferenceHelper.setStringPreference(this, "password", hashedPassword);
            }
            catch (final CustomException ex)
            {
                // If hashing throws, the method returns before the toggle is saved and before
                // finish. The stored preferences stay as they were and the screen stays open.
                return;
            }
        }
        else
         // User disabled password
        {
            // Clear out previous password and log out
            PreferenceHelper.setStringPreference(this, "password", "");
            // The stored hash is blanked first, so a later check sees no password.
            PasswordHelper.logOut(this);
        }

        // Save the password toggle
        PreferenceHelper.setBooleanPreference(this, "password_enabled", passwordEnabled);

        // The screen closes only after every preference write has finished.
        this.finish();
    }

    private void setEditTextStates(final boolean isEnabled)
    {
        mPasswordEditText.setEnabled(isEnabled);
        mConfirmEditText.setEnabled(isEnabled);

        // An empty stored string means no password is set. A non-empty one makes the hint say that
        // a password exists without showing it.
        if (isEnabled && PreferenceHelper.getStringPreference(this, "password").length() > 0)
        {
            mPasswordEditText.setHint(R.string.password_not_displayed);
            mConfirmEditText.setHint(R.string.password_not_displayed);
        }
        else
        {
            mPasswordEditText.setHint("");
            mConfirmEditText.setHint("");
        }

        if (isEnabled)
        {
            // Focus and the soft keyboard are only requested when the fields become enabled, so
            // the user can type at once.
            mPasswordEditText.requestFocus();

            final InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

            mgr.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
