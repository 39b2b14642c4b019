/*
 * Builds a support email from the user's text plus either device details or the app's logs, then
 * hands it to an email app. The next button gathers those details on a background thread and
 * returns to the UI thread to send. The activity finishes once the chooser is started.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Lets the user describe the problem, then hands an email to the developer to the user's email
 * app. In contact mode (extra "contact_mode") the email carries the device details; otherwise it
 * carries the app's logs, and the subject names the extra "log_cause" when one is given.
 */
public class SendSupportActivity extends CustomActionBarActivity {
    /**
     * Both values come from the starting intent in onCreate and stay fixed for the life of the
     * activity.
     */
    private boolean mContactMode;
    private String mLogCause;
    private EditText mMessageEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_support_activity);

        mContactMode = getIntent().getBooleanExtra("contact_mode", false);
        mLogCause = getIntent().getStringExtra("log_cause");
        setTitle(mContactMode ? R.string.menu_contact_developer : R.string.send_logs_to_developer);

        mMessageEditText = findViewById(R.id.send_support_editText);
        findViewById(R.id.send_support_next_button).setOnClickListener(view -> {
            // Disabled while the logs are read, so one tap builds one email.
            view.setEnabled(false);
            String message = mMessageEditText.getText().toString();
            // Reading the logs can block for seconds, so it runs off the UI thread.
            new Thread(() -> {
                // Only one kind of details is ever attached, chosen by the contact mode.
                String details = mContactMode ? LogHelper.getDeviceDetails(this) : LogHelper.getLogsToSend(this);
                runOnUiThread(() -> {
                    view.setEnabled(true);
                    // The activity may have been closed while the details were read, so the
                    // chooser is started only if it still exists.
                    if (stillExists()) {
                        sendEmail(message, details);
                    }
                });
            }).start();
        });

        setGoBackOnUp(true);
    }

    private void sendEmail(String message, String details) {
        // The subject is the app name and version, followed by " - " and the log cause when one is
        // set.
        String subject = getString(R.string.app_name) + " " + ApplicationHelper.getVersion(this);
        if (!TextUtils.isEmpty(mLogCause)) {
            subject += " - " + mLogCause;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{LogHelper.CONTACT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The user's message comes first, then a blank line, then the gathered details.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + details);

        startActivity(Intent.createChooser(intent, getString(R.string.select_email_app)));
        // The activity finishes straight after starting the chooser, so the user returns to the
        // screen that opened it.
        finish();
    }
}
