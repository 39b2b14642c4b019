/*
 * Tests the two Help and feedback entries that open the support screen: "send logs" and "contact
 * developer". sendFromHelp clicks the entry, checks the support screen is started, types the
 * message, presses next and polls until a chooser is started. It then checks the wrapped
 * ACTION_SEND email: the rfc822 type and the single recipient LogHelper.CONTACT_EMAIL. Each test
 * compares what the body and subject carry: the logs for the first, only device details for the
 * second.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Help and feedback's "send logs" and "contact" build an email to the developer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SendSupportActivityTest {

    /** Clicks the Help screen's entry, writes the message on the support screen and sends it. */
    private static Intent sendFromHelp(String key, String message) throws Exception {
        // The entry's key is a preference on the fragment in
        // preference_activity_fragment_container, so the Help screen is fully set up and settled
        // first.
        HelpFeedbackPreferencesActivity help = Robolectric.buildActivity(HelpFeedbackPreferencesActivity.class)
                .setup().get();
        AppStart.settle();
        ((PreferenceFragmentCompat) help.getSupportFragmentManager()
                .findFragmentById(R.id.preference_activity_fragment_container)).findPreference(key).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(SendSupportActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent, so the support screen sees whatever the entry put in it,
        // which is how the two entries lead to different emails.
        Activity support = Robolectric.buildActivity(SendSupportActivity.class, intent).setup().get();
        ((EditText) support.findViewById(R.id.send_support_editText)).setText(message);
        support.findViewById(R.id.send_support_next_button).performClick();
        Intent chooser = null;
        // The chooser may be started only after work set off by the next click, so up to 30 settle
        // rounds are tried, reading the next started activity each time.
        for (int i = 0; i < 30 && chooser == null; i++) {
            AppStart.settle();
            chooser = shadowOf(support).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // After handing off to the chooser the support screen closes itself.
        assertTrue(support.isFinishing());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{LogHelper.CONTACT_EMAIL}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return email;
    }

    @Test
    public void sendLogsBuildsAnEmailCarryingTheLogs() throws Exception {
        // A marker written to the app log first shows whether the email body includes the logs or
        // leaves them out.
        LogHelper.logInfo("marker entry for the support email");

        Intent email = sendFromHelp("send_logs", "Backups stopped");

        // The "send logs" subject ends with " - Help"; the contact test below checks that its
        // subject has no " - " at all.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Help"));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The typed message comes first, followed by a blank line and then the generated text.
        assertTrue(text.startsWith("Backups stopped\n\n"));
        assertTrue(text, text.contains("marker entry for the support email"));
        // Along with the log lines, the body includes a permissions block that starts with this
        // header.
        assertTrue(text.contains("== Permissions Start =="));
    }

    @Test
    public void contactCarriesTheDeviceDetailsButNotTheLogs() throws Exception {
        LogHelper.logInfo("marker entry for the support email");

        Intent email = sendFromHelp("contact_developer", "A question");

        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // For "contact developer" the device line follows straight after the blank line, and the
        // log marker written above must not appear.
        assertTrue(text.startsWith("A question\n\nDevice: "));
        assertFalse(text.contains("marker entry for the support email"));
        assertFalse(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(" - "));
    }
}
