/*
 * Tests SMTP setup against a local mail server whose host, port and credentials come from
 * LocalServers. setUp clears the server's received messages and opens a new activity. fill enters
 * every field with a given port, password and recipient, and test taps Test and waits for the
 * reply dialog. The cases cover a successful send and save, the error texts for a closed port and
 * for a refused login, and refusing to save an empty recipient.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** SMTP email setup against the local aiosmtpd server (servers/servers.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class EmailSetupActivityTest {
    private EmailSetupActivity mActivity;

    @Before
    public void setUp() {
        LocalServers.clear();
        mActivity = Robolectric.buildActivity(EmailSetupActivity.class).setup().get();
    }

    /**
     * Always turns require-login on and uses the server's user name, so only port, password and
     * recipient differ between cases; a second call overwrites the earlier entries.
     */
    private void fill(String port, String password, String recipient) {
        set(R.id.smtp_server_editText, LocalServers.get("host"));
        set(R.id.smtp_port_editText, port);
        ((CheckBox) mActivity.findViewById(R.id.smtp_require_login_checkbox)).setChecked(true);
        set(R.id.smtp_username_editText, LocalServers.get("smtp.user"));
        set(R.id.smtp_password_editText, password);
        set(R.id.smtp_sender_editText, "phone@example.org");
        set(R.id.smtp_recipient_editText, recipient);
        set(R.id.smtp_subject_editText, "SMS backup");
    }

    private void set(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /** Taps Test and returns the message of the dialog that answers it. */
    private String test() throws Exception {
        // The dialog shown before the tap is passed on, so the wait returns only a newer dialog
        // and not the reply to an earlier test in the same method.
        android.app.Dialog previous = ShadowDialog.getLatestDialog();
        mActivity.findViewById(R.id.smtp_test_button).performClick();
        return LocalServers.awaitDialogMessage(previous);
    }

    @Test
    public void theTestMessageReachesTheServerAndSaveStoresTheSettings() throws Exception {
        fill(LocalServers.get("smtp.port"), LocalServers.get("smtp.password"), "me@example.org");

        assertEquals(mActivity.getString(R.string.smtp_test_successful), test());
        // The first message the server received must carry the recipient and subject that were
        // typed.
        MimeMessage received = LocalServers.messages().get(0);
        assertEquals("me@example.org", ((InternetAddress) received.getAllRecipients()[0]).getAddress());
        assertEquals("SMS backup", received.getSubject());

        mActivity.findViewById(R.id.smtp_save_button).performClick();

        // Save closes the screen with RESULT_OK and stores port and recipient as entered; the
        // password is stored encrypted, so it is compared after CryptoHelper.decryptData.
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(LocalServers.get("smtp.port"), PreferenceHelper.getStringPreference(mActivity, "email_port"));
        assertEquals("me@example.org", PreferenceHelper.getStringPreference(mActivity, "email_recipient"));
        assertEquals(LocalServers.get("smtp.password"),
                CryptoHelper.decryptData(PreferenceHelper.getStringPreference(mActivity, "email_password")));
    }

    @Test
    public void aClosedPortOrARefusedLoginGivesTheAppsMessage() throws Exception {
        int closedPort;
        // Binding port 0 lets the OS pick a free port; closing the socket at once leaves that port
        // with nothing listening, so the send fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        fill(String.valueOf(closedPort), LocalServers.get("smtp.password"), "me@example.org");
        // Only the start is compared, the network-error form of smtp_test_unsuccessful, so any
        // text the app adds after it does not matter.
        assertTrue(test().startsWith(mActivity.getString(R.string.smtp_test_unsuccessful, mActivity.getString(R.string.network_error))));

        // Right port, wrong password: the login is refused and the authentication-failed text is
        // shown, and neither attempt delivered a message.
        fill(LocalServers.get("smtp.port"), "wrong-password", "me@example.org");
        assertEquals(mActivity.getString(R.string.smtp_test_unsuccessful, mActivity.getString(R.string.email_authentication_failed)),
                test());
        assertTrue(LocalServers.messages().isEmpty());
    }

    @Test
    public void anEmptyRecipientIsRefusedBeforeSending() throws Exception {
        fill(LocalServers.get("smtp.port"), LocalServers.get("smtp.password"), "");
        // Saving with an empty recipient shows the enter-recipient message, leaves the activity
        // open and writes no email_recipient preference.
        mActivity.findViewById(R.id.smtp_save_button).performClick();

        assertEquals(mActivity.getString(R.string.smtp_please_enter_recipient), LocalServers.awaitDialogMessage(null));
        assertTrue(!mActivity.isFinishing() && !PreferenceHelper.preferenceExists(mActivity, "email_recipient"));
    }
}
