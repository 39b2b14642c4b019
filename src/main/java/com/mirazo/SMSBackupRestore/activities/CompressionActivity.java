/*
 * Lets the user turn backup compression and password encryption on or off, and stores those
 * choices plus an encrypted copy of the password in preferences. onCreate loads the stored flags
 * and decrypts the saved password into both text fields, and the compression switch's listener
 * keeps the encryption switch enabled only while compression is checked. Saving checks the
 * password, then writes the encrypted password and both flags. When the compression setting flips
 * while archive mode is or has been in use, saving also switches to new archive file names and
 * keeps the earliest previous names for import. Cancel closes the screen without writing anything.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

public class CompressionActivity extends CustomActionBarActivity {

    private CompoundButton mCompressionToggle;
    private CompoundButton mEncryptionToggle;

    private EditText mPasswordEditText;
    private EditText mConfirmEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compression_activity);
        setTitle(R.string.compression_and_encryption);

        mCompressionToggle = (CompoundButton) findViewById(R.id.compression_switch);
        mEncryptionToggle = (CompoundButton) findViewById(R.id.compression_encryption_switch);

        mPasswordEditText = (EditText) findViewById(R.id.compression_password_editText);
        mConfirmEditText = (EditText) findViewById(R.id.compression_confirm_password_editText);

        // Add save and cancel actions
        findViewById(R.id.compression_save_button).setOnClickListener(view -> CompressionActivity.this.savePreferences());
        findViewById(R.id.compression_cancel_button).setOnClickListener(view -> CompressionActivity.this.finish());

        // The stored value is ciphertext from CryptoHelper.encryptData, or an empty string when no
        // password was saved.
        String encryptedPassword = PreferenceHelper.getStringPreference(this, "encryption_password");

        // Display password
        if (!TextUtils.isEmpty(encryptedPassword)) {
            try {
                mPasswordEditText.setText(CryptoHelper.decryptData(encryptedPassword));
                // Copying the password into the confirm field lets an unedited save pass the match
                // check in savePreferences.
                mConfirmEditText.setText(mPasswordEditText.getText());
            } catch (Exception e) {
                // On a decrypt failure the error is logged and shown, and the activity stays open
                // so the user can type a new password.
                LogHelper.logError(this, "Could not read encryption password", e);
                AlertDialogHelper.DisplayMessage(this, e.getMessage());
            }
        } else {
            mPasswordEditText.setText("");
            mConfirmEditText.setText("");
        }

        // Enable the encryption switch only while compression is on
        mCompressionToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> CompressionActivity.this.setControlStates(isChecked));

        // Set compression enabled switch
        Boolean compressionEnabled = PreferenceHelper.getBooleanPreference(this, "compression_enabled");
        // The listener is registered before this call, but CompoundButton only fires it when the
        // checked state actually changes, so the explicit setControlStates call below is still
        // needed when the stored value equals the current state.
        mCompressionToggle.setChecked(compressionEnabled);

        // Set encryption enabled switch
        Boolean encryptionEnabled = PreferenceHelper.getBooleanPreference(this, "encryption_enabled");
        mEncryptionToggle.setChecked(encryptionEnabled);

        setControlStates(compressionEnabled);
    }

    private void savePreferences() {

        Boolean compressionEnabled = mCompressionToggle.isChecked();
        // Encryption counts only when compression is on, so a checked but disabled encryption
        // switch is saved as false.
        Boolean encryptionEnabled = compressionEnabled && mEncryptionToggle.isChecked();
        String password = mPasswordEditText.getText().toString();

        // If Encryption is not enabled, password is not needed
        if (!(encryptionEnabled && TextUtils.isEmpty(password))) {

            // The match check runs even with encryption off. For example, encryption off with
            // "abc" typed and an empty confirm shows the mismatch message instead of saving.
            if (password.equals(mConfirmEditText.getText().toString())) {

                // An empty password is stored as an empty string rather than encrypted, which
                // matches the TextUtils.isEmpty check in onCreate.
                try {

                    // Store the password
                    PreferenceHelper.setStringPreference(this, "encryption_password",
                            TextUtils.isEmpty(password) ? "" :
                                    CryptoHelper.encryptData(password));
                } catch (Exception e) {

                    LogHelper.logError(this, "Could not store encryption password", e);
                    AlertDialogHelper.DisplayMessage(this, e.getMessage());

                    // Do not close activity in case of error
                    return;
                }

                // Check whether compression is being enabled or disabled
                boolean raiseCompressionEnabledChangedEvent =
                        PreferenceHelper.getBooleanPreference(this, "compression_enabled").booleanValue()
                                != compressionEnabled;

                // The change check above must read the old flag before these writes, or a change
                // would never be detected.
                PreferenceHelper.setBooleanPreference(this, "compression_enabled", compressionEnabled);
                PreferenceHelper.setBooleanPreference(this, "encryption_enabled", encryptionEnabled);

                // Update archive file names when compression changed and archive mode is in use
                if (raiseCompressionEnabledChangedEvent &&
                        (PreferenceHelper.getIntPreference(this, "backup_type") == 2
                                || BackupProcessor.haveBackedUpInArchiveModeBefore(this, "sms")
                                || BackupProcessor.haveBackedUpInArchiveModeBefore(this, "calls"))) {

                    // Check if the backup file name structure has changed
                    String existingCallsFileName = PreferenceHelper.getStringPreference(this, "calls_archive_filename");
                    String existingMessagesFileName = PreferenceHelper.getStringPreference(this, "archive_messages_filename");

                    // The default file names will be used for the new backup
                    String newCallsFileName = BackupFileHelper.Instance().fixFileName(this, existingCallsFileName,
                            "calls" + BackupFileHelper.getFileNameSuffix(this));
                    // Both new names are computed after the new flags are stored, from the
                    // existing name and the default "calls" or "sms" base plus the current suffix.
                    String newMessagesFileName = BackupFileHelper.Instance().fixFileName(this, existingMessagesFileName,
                            "sms" + BackupFileHelper.getFileNameSuffix(this));

                    // Store the older file names if they are different from the new format
                    if (!existingCallsFileName.equals(newCallsFileName) || !existingMessagesFileName.equals(newMessagesFileName)) {
                        // Store old file names for import
                        if (!PreferenceHelper.preferenceExists(this, "archive_previous_calls_filename")) {
                            // The previous names are written only if absent. Toggling compression
                            // twice therefore keeps the names from before the first change, not
                            // the intermediate ones.
                            PreferenceHelper.setStringPreference(this, "archive_previous_calls_filename",
                                    existingCallsFileName);
                        }

                        if (!PreferenceHelper.preferenceExists(this, "archive_previous_messages_filename")) {
                            PreferenceHelper.setStringPreference(this, "archive_previous_messages_filename",
                                    existingMessagesFileName);
                        }

                        // Use the new file names for subsequent backups
                        PreferenceHelper.setStringPreference(this, "calls_archive_filename", newCallsFileName);
                        PreferenceHelper.setStringPreference(this, "archive_messages_filename", newMessagesFileName);
                    }
                }

                // The activity closes only on this path. A mismatch, an empty required password,
                // or a storage failure leaves the screen open with its input intact.
                finish();

            } else {
                // Neither preference is written when the passwords differ.
                AlertDialogHelper.DisplayMessage(this, getString(R.string.password_mismatch));
            }
        } else {
            // This branch is reached only when encryption is enabled and the password field is
            // empty.
            AlertDialogHelper.DisplayMessage(this, getString(R.string.please_enter_password_validation));
        }

    }

    private void setControlStates(boolean enableControls) {
        // This changes only whether the switch can be used, not its checked state. savePreferences
        // applies the compression rule when deciding what to store.
        mEncryptionToggle.setEnabled(enableControls);
    }
}
