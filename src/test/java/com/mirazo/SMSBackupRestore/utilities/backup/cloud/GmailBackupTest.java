/*
 * Runs one full backup with email through Gmail and reads back what the GmailServerStandIn
 * received. The test stores the email settings, adds the signed-in account and initialises
 * GmailHelper, then seeds the phone and backs up. It parses each raw message the server recorded
 * as MIME, checks its recipient, and then checks the subject and the attached backup files
 * together.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertEquals;

import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.GmailServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** A backup by email through Gmail: the backup files reach the Gmail send stand-in as attachments, intact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class GmailBackupTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void aBackupWithEmailThroughGmailSendsBothBackupFilesIntact() throws Exception {
        // The server keeps its data in a temporary folder that the rule removes after the test.
        GmailServerStandIn server = new GmailServerStandIn(mTemp.newFolder("gmail"));
        GoogleSignInStandIn.addAccount("someone@example.com");
        // The settings as the email setup screen saves them for Gmail
        PreferenceHelper.setIntPreference(f.app, "email_service_type", 1);
        PreferenceHelper.setBooleanPreference(f.app, "gmail_authenticated", true);
        PreferenceHelper.setStringPreference(f.app, "gmail_account", "someone@example.com");
        PreferenceHelper.setStringPreference(f.app, "email_recipient", "me@example.org");
        PreferenceHelper.setStringPreference(f.app, "email_subject", "SMS backup");
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_email", true);
        PreferenceHelper.setBooleanPreference(f.app, "upload_wifi_only", false);
        // Called only after every Gmail preference is stored, and before the backup starts.
        GmailHelper.getInstance().initialize(f.app);
        f.seed();
        try {
            f.backupNow("calls-g.xml", "sms-g.xml");
        } finally {
            // Stopped in finally, so a failing backup does not leave the server running. Its
            // recorded messages are still read after the stop.
            server.stop();
        }

        // Each backup file goes out in its own message, as CloudUploader sends one file a time.
        List<MimeMessage> messages = new ArrayList<>();
        for (byte[] raw : server.getMessages()) {
            // Each raw message is parsed with a session built from empty properties, and its first
            // To address must be the saved recipient.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
            assertEquals("me@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
            messages.add(message);
        }
        // Checks the subject and the names and content of the attached backup files across all
        // parsed messages.
        CloudJobSupport.assertAttachedBackupFiles(f, messages, "SMS backup", "[calls-g.xml, sms-g.xml]");
    }
}
