/*
 * Tests email setup with the Gmail service type against a local Gmail server. The account is
 * signed in through GoogleSignInStandIn and the test message is sent. The raw bytes the server
 * stored are then parsed with JavaMail to check sender, recipient and subject. Saving must then
 * store service type 1 and the recipient and finish with RESULT_OK.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.GmailServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** Email setup with the Gmail service type: sign-in through the stand-in, the test message, save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class EmailSetupGmailTest {
    private static final String ACCOUNT = "someone@example.com";
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private GmailServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets a server on a new temporary folder and a known account for the picker to
        // offer.
        mServer = new GmailServerStandIn(mTemp.newFolder("gmail"));
        GoogleSignInStandIn.addAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void gmailLogsInPassesItsTestAndSaves() throws Exception {
        EmailSetupActivity activity = Robolectric.buildActivity(EmailSetupActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.smtp_service_type_spinner)).setSelection(1);
        // Spinner position 1 selects the Gmail type; the main looper is idled so the selection is
        // handled before the Gmail authenticate control is tapped.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.gmail_authenticate_textView).performClick();
        GoogleSignInStandIn.pickAccount(activity, ACCOUNT);
        // Sign-in finishes in the background; this polls up to 600 times at 50 ms, idling the main
        // looper, until gmail_authenticated is set.
        for (int i = 0; i < 600 && !PreferenceHelper.getBooleanPreference(mApp, "gmail_authenticated"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        AppStart.settle();
        assertEquals(ACCOUNT, PreferenceHelper.getStringPreference(mApp, "gmail_account"));
        ((EditText) activity.findViewById(R.id.smtp_recipient_editText)).setText("me@example.org");
        ((EditText) activity.findViewById(R.id.smtp_subject_editText)).setText("Backup test");

        activity.findViewById(R.id.smtp_test_button).performClick();
        // The send runs off the main thread, so this loop only sleeps until the server holds a
        // message; settle then lets the result dialog appear.
        for (int i = 0; i < 600 && mServer.getMessages().isEmpty(); i++) {
            Thread.sleep(50);
        }
        AppStart.settle();
        assertEquals(activity.getString(R.string.smtp_test_successful),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, mServer.getMessages().size());
        // The server keeps each message as raw bytes; parsing them with a default session makes
        // the headers readable, and the sender must be the signed-in account.
        MimeMessage sent = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mServer.getMessages().get(0)));
        assertEquals(ACCOUNT, sent.getFrom()[0].toString());
        assertEquals("me@example.org", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Backup test", sent.getSubject());

        activity.findViewById(R.id.smtp_save_button).performClick();
        // The saved service type matches spinner position 1, chosen earlier.
        assertEquals(1, PreferenceHelper.getIntPreference(mApp, "email_service_type"));
        assertEquals("me@example.org", PreferenceHelper.getStringPreference(mApp, "email_recipient"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
