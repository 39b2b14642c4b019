package com.mirazo.SMSBackupRestore.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.gmail.GmailScopes;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.databinding.EmailSetupActivityBinding;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GmailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleAuthTokenFetcher;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailSender;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Setup screen for the email backup location. Service type 0 sends through the SMTP server
 * entered here (security 0 none, 1 SSL/TLS, 2 STARTTLS); type 1 sends through the Gmail API from
 * the Google account signed in here. Test sends a message without attachments with the values on
 * screen; Save stores them under the "email_*" keys that CloudUploader reads.
 */
public class EmailSetupActivity extends CustomActionBarActivity implements GoogleAuthTokenFetcher.IGoogleTokenConsumer {
    private static final int SERVICE_TYPE_GMAIL = 1;
    private static final int REQUEST_ACCOUNT_PICKER = 30;
    private static final int REQUEST_AUTHORIZATION = 31;

    private EmailSetupActivityBinding mBinding;
    /**
     * The account picked last, kept for the token fetch that follows the consent screen.
     */
    private String mPendingAccountName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = EmailSetupActivityBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setTitle(R.string.smtp_setup_activity_name);

        // Back reports RESULT_OK only when the stored settings can send a backup.
        addCommitOnBackCallback(() -> {
            if (MailHelper.areMailSettingsValid(this)) {
                setResult(RESULT_OK);
            }
        });

        // Positions are the stored values: service type 0 SMTP, 1 Gmail.
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.smtp_service_custom), getString(R.string.gmail)});
        serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.smtpServiceTypeSpinner.setPrompt(getString(R.string.smtp_service_select));
        mBinding.smtpServiceTypeSpinner.setAdapter(serviceAdapter);

        // Positions are the stored values: 0 none, 1 SSL/TLS, 2 STARTTLS.
        ArrayAdapter<String> securityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.smtp_security_none_label), getString(R.string.smtp_security_ssl_label),
                        getString(R.string.smtp_security_starttls_label)});
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.smtpSecurityTypeSpinner.setAdapter(securityAdapter);

        loadSettings();

        mBinding.smtpServiceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateServiceTypeViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mBinding.smtpRequireLoginCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                mBinding.smtpLoginSettingsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        mBinding.gmailAuthenticateTextView.setOnClickListener(view -> {
            if (GmailHelper.isAccountValid(this)) {
                logOutOfGmail();
            } else {
                startActivityForResult(createGmailCredential().newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
        });
        mBinding.smtpTestButton.setOnClickListener(view -> {
            if (validateSettings()) {
                new TestEmailTask(isGmailSelected()).execute(createMailSettings());
            }
        });
        mBinding.smtpSaveButton.setOnClickListener(view -> saveSettings());

        updateServiceTypeViews();
        updateGmailStatus();
        setGoBackOnUp(true);
    }

    @Override
    public CustomActionBarActivity getConsumerActivity() {
        return this;
    }

    @Override
    public void onRequestAuthResult(boolean success) {
        Toast.makeText(this, success ? R.string.authentication_successful : R.string.authentication_failed,
                Toast.LENGTH_SHORT).show();
        if (success) {
            GmailHelper.getInstance().initialize(this);
        }
        updateGmailStatus();
    }

    /**
     * A "result_need_auth" result opens Google's consent screen; its result fetches the token
     * again.
     */
    @Override
    public void onTokenFetched(GoogleAuthTokenFetcher.TokenResult tokenResult) {
        if (tokenResult != null && GoogleAuthTokenFetcher.RESULT_NEED_AUTH.equals(tokenResult.getResultCode())) {
            startActivityForResult(tokenResult.getUserRecoverableAuthException().getIntent(), REQUEST_AUTHORIZATION);
        } else {
            updateGmailStatus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            String accountName = (resultCode == RESULT_OK && data != null) ?
                    data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (TextUtils.isEmpty(accountName)) {
                onRequestAuthResult(false);
            } else {
                mPendingAccountName = accountName;
                fetchGmailToken();
            }
        } else if (requestCode == REQUEST_AUTHORIZATION) {
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(mPendingAccountName)) {
                fetchGmailToken();
            } else {
                onRequestAuthResult(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private GoogleAccountCredential createGmailCredential() {
        return GoogleAccountCredential.usingOAuth2(getApplicationContext(), Collections.singletonList(GmailScopes.GMAIL_SEND));
    }

    /**
     * A fetched token proves the account can send, and the fetcher then stores it as
     * "gmail_account" with "gmail_authenticated" set.
     */
    private void fetchGmailToken() {
        GoogleAccountCredential credential = createGmailCredential()
                .setSelectedAccount(new Account(mPendingAccountName, "com.google"));
        new GoogleAuthTokenFetcher(this, credential, "gmail_authenticated", "gmail_account").execute();
    }

    private void logOutOfGmail() {
        if (BackupRestoreRunner.isOperationInProgress()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.cancel_cloud_logout, getString(R.string.gmail)));
            return;
        }

        GmailHelper.getInstance().logOut(this);
        updateGmailStatus();
    }

    private void updateGmailStatus() {
        boolean authenticated = GmailHelper.isAccountValid(this);
        mBinding.gmailAuthenticationStatusTextView.setText(getString(R.string.authentication_status,
                getString(authenticated ? R.string.authenticated : R.string.not_authenticated)));
        mBinding.gmailAuthenticateTextView.setText(authenticated ? R.string.log_out : R.string.log_in);
        mBinding.gmailUserTextView.setText(PreferenceHelper.getStringPreference(this, "gmail_account"));
        mBinding.gmailUserTextView.setVisibility(authenticated ? View.VISIBLE : View.GONE);
    }

    private boolean isGmailSelected() {
        return mBinding.smtpServiceTypeSpinner.getSelectedItemPosition() == SERVICE_TYPE_GMAIL;
    }

    /**
     * Gmail needs only its sign-in; the server, port, security, login and sender belong to SMTP.
     */
    private void updateServiceTypeViews() {
        boolean gmail = isGmailSelected();
        mBinding.emailSetupActivityAuthenticationLayout.setVisibility(gmail ? View.VISIBLE : View.GONE);
        mBinding.smtpControlsLayout.setVisibility(gmail ? View.GONE : View.VISIBLE);
        mBinding.smtpLoginSettingsLayout.setVisibility(mBinding.smtpRequireLoginCheckbox.isChecked() ? View.VISIBLE : View.GONE);
    }

    private void loadSettings() {
        int serviceType = PreferenceHelper.getIntPreference(this, "email_service_type");
        mBinding.smtpServiceTypeSpinner.setSelection(serviceType == SERVICE_TYPE_GMAIL ? SERVICE_TYPE_GMAIL : 0);
        mBinding.smtpServerEditText.setText(PreferenceHelper.getStringPreference(this, "email_server"));
        mBinding.smtpPortEditText.setText(PreferenceHelper.getStringPreference(this, "email_port"));
        int securityType = PreferenceHelper.getIntPreference(this, "email_security_type");
        mBinding.smtpSecurityTypeSpinner.setSelection(securityType >= 0 && securityType <= 2 ? securityType : 0);
        mBinding.smtpRequireLoginCheckbox.setChecked(PreferenceHelper.getBooleanPreference(this, "email_use_authentication"));
        mBinding.smtpUsernameEditText.setText(PreferenceHelper.getStringPreference(this, "email_username"));
        mBinding.smtpSenderEditText.setText(PreferenceHelper.getStringPreference(this, "email_sender"));
        mBinding.smtpRecipientEditText.setText(PreferenceHelper.getStringPreference(this, "email_recipient"));
        mBinding.smtpSubjectEditText.setText(PreferenceHelper.getStringPreference(this, "email_subject"));
        mBinding.smtpBodyEditText.setText(PreferenceHelper.getStringPreference(this, "email_body"));

        String encryptedPassword = PreferenceHelper.getStringPreference(this, "email_password");
        if (!TextUtils.isEmpty(encryptedPassword)) {
            try {
                mBinding.smtpPasswordEditText.setText(CryptoHelper.decryptData(encryptedPassword));
            } catch (Exception e) {
                LogHelper.logError(this, "Could not read the email password", e);
            }
        }
    }

    private static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Shows the first problem and returns false. The recipient is always needed; Gmail needs a
     * signed-in account, SMTP its server, a numeric port, a sender, and the login when it is on.
     */
    private boolean validateSettings() {
        int message = 0;
        if (isGmailSelected()) {
            if (!GmailHelper.isAccountValid(this)) {
                message = R.string.login_required;
            }
        } else if (getText(mBinding.smtpServerEditText).isEmpty()) {
            message = R.string.smtp_please_enter_server;
        } else if (getText(mBinding.smtpPortEditText).isEmpty() || !TextUtils.isDigitsOnly(getText(mBinding.smtpPortEditText))) {
            message = R.string.smtp_please_enter_port;
        } else if (getText(mBinding.smtpSenderEditText).isEmpty()) {
            message = R.string.smtp_please_enter_sender;
        } else if (mBinding.smtpRequireLoginCheckbox.isChecked() && getText(mBinding.smtpUsernameEditText).isEmpty()) {
            message = R.string.smtp_please_enter_username;
        } else if (mBinding.smtpRequireLoginCheckbox.isChecked() && mBinding.smtpPasswordEditText.getText().length() == 0) {
            message = R.string.smtp_please_enter_password;
        }

        String recipient = getText(mBinding.smtpRecipientEditText);
        if (message == 0 && recipient.isEmpty()) {
            message = R.string.smtp_please_enter_recipient;
        }

        if (message == 0) {
            try {
                InternetAddress.parse(recipient.replace(';', ','), true);
            } catch (AddressException e) {
                message = R.string.smtp_please_enter_valid_recipient;
            }
        }

        if (message != 0) {
            AlertDialogHelper.DisplayMessage(this, getString(message));
            return false;
        }
        return true;
    }

    private MailSettings createMailSettings() {
        MailSettings settings = new MailSettings();
        settings.Server = getText(mBinding.smtpServerEditText);
        settings.Port = getText(mBinding.smtpPortEditText);
        settings.SecurityType = mBinding.smtpSecurityTypeSpinner.getSelectedItemPosition();
        settings.UseAuthentication = mBinding.smtpRequireLoginCheckbox.isChecked();
        settings.UserName = getText(mBinding.smtpUsernameEditText);
        settings.Password = mBinding.smtpPasswordEditText.getText().toString();
        settings.SenderEmail = getText(mBinding.smtpSenderEditText);
        settings.RecipientEmail = getText(mBinding.smtpRecipientEditText);
        settings.Subject = mBinding.smtpSubjectEditText.getText().toString();
        settings.Body = mBinding.smtpBodyEditText.getText().toString();
        return settings;
    }

    private void saveSettings() {
        if (!validateSettings()) {
            return;
        }

        MailSettings settings = createMailSettings();
        String encryptedPassword;
        try {
            encryptedPassword = TextUtils.isEmpty(settings.Password) ? "" : CryptoHelper.encryptData(settings.Password);
        } catch (Exception e) {
            LogHelper.logError(this, "Could not store the email password", e);
            AlertDialogHelper.DisplayMessage(this, getString(R.string.could_not_encrypt_password));
            return;
        }

        PreferenceHelper.setIntPreference(this, "email_service_type", mBinding.smtpServiceTypeSpinner.getSelectedItemPosition());
        PreferenceHelper.setStringPreference(this, "email_server", settings.Server);
        PreferenceHelper.setStringPreference(this, "email_port", settings.Port);
        PreferenceHelper.setIntPreference(this, "email_security_type", settings.SecurityType);
        PreferenceHelper.setBooleanPreference(this, "email_use_authentication", settings.UseAuthentication);
        PreferenceHelper.setStringPreference(this, "email_username", settings.UserName);
        PreferenceHelper.setStringPreference(this, "email_password", encryptedPassword);
        PreferenceHelper.setStringPreference(this, "email_sender", settings.SenderEmail);
        PreferenceHelper.setStringPreference(this, "email_recipient", settings.RecipientEmail);
        PreferenceHelper.setStringPreference(this, "email_subject", settings.Subject);
        PreferenceHelper.setStringPreference(this, "email_body", settings.Body);

        // Uploads queued because of the old settings are tried again with the new ones.
        PendingUploadWorker.retryQueuedFilesWithSettingsFailure(this, "Email");

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sends the test message in the background and returns the text to show, so no exception
     * reaches the UI thread.
     */
    private class TestEmailTask extends AsyncTask<MailSettings, Void, String> {
        private final boolean mUseGmail;
        private ProgressDialogFragment mProgressDialog;

        private TestEmailTask(boolean useGmail) {
            mUseGmail = useGmail;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits for the test to finish.
            mProgressDialog = new ProgressDialogFragment.Builder(EmailSetupActivity.this)
                    .setMessage(getString(R.string.smtp_testing))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();
            showDialogSafely(mProgressDialog, null);
        }

        @Override
        protected String doInBackground(MailSettings... params) {
            MailSettings settings = params[0];
            try {
                if (mUseGmail) {
                    GmailHelper gmailHelper = GmailHelper.getInstance();
                    if (!gmailHelper.isInitialized()) {
                        gmailHelper.initialize(EmailSetupActivity.this);
                    }
                    gmailHelper.sendMessage(settings, new ArrayList<>(), false, null, EmailSetupActivity.this);
                } else if (!new MailSender(settings).send(new ArrayList<>(), EmailSetupActivity.this)) {
                    return getString(R.string.smtp_test_unsuccessful, getString(R.string.email_settings_incomplete));
                }
                return getString(R.string.smtp_test_successful);
            } catch (AuthenticationFailedException e) {
                LogHelper.logError(getApplicationContext(), "Email test failed", e);
                return getString(R.string.smtp_test_unsuccessful, getString(R.string.email_authentication_failed));
            } catch (MessagingException e) {
                LogHelper.logError(getApplicationContext(), "Email test failed", e);
                // A connection that cannot be made (wrong server or port) carries an IOException.
                if (e.getCause() instanceof IOException) {
                    return getString(R.string.smtp_test_unsuccessful, getString(R.string.network_error) + "\n\n" + e.getMessage());
                }
                return getString(R.string.smtp_test_unsuccessful, e.getMessage());
            } catch (IOException e) {
                LogHelper.logError(getApplicationContext(), "Email test failed", e);
                return getString(R.string.smtp_test_unsuccessful, getString(R.string.network_error) + "\n\n" + e.getMessage());
            } catch (Exception e) {
                LogHelper.logError(getApplicationContext(), "Email test failed", e);
                return getString(R.string.smtp_test_unsuccessful, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Exceptions here are swallowed, so a screen that has gone away fails silently.
            try {
                dismissDialogSafely(mProgressDialog);
                AlertDialogHelper.DisplayMessage(EmailSetupActivity.this, result);
            } catch (Exception ignore) {
            }
        }
    }
}
