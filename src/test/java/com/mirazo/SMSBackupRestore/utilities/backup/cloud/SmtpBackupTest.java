/*
 * Runs one full backup with email over SMTP to the local server and checks what it stored. The
 * test empties the server's data folders, stores the email settings with the password encrypted by
 * CryptoHelper, seeds the phone and backs up. It then reads the stored messages through
 * LocalServers and checks their subject and attached backup files.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A backup by email: a backup sends its files through the local SMTP server, which stores them intact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SmtpBackupTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void aBackupWithEmailOnDeliversBothBackupFilesIntact() throws Exception {
        // Removes mail left by earlier runs, so only this backup's messages are checked.
        LocalServers.clear();
        // The settings as the email setup screen saves them.
        PreferenceHelper.setIntPreference(f.app, "email_service_type", 0);
        PreferenceHelper.setStringPreference(f.app, "email_server", LocalServers.get("host"));
        PreferenceHelper.setStringPreference(f.app, "email_port", LocalServers.get("smtp.port"));
        PreferenceHelper.setBooleanPreference(f.app, "email_use_authentication", true);
        PreferenceHelper.setStringPreference(f.app, "email_username", LocalServers.get("smtp.user"));
        // Only the password is stored encrypted; the plain value comes from the servers'
        // properties file.
        PreferenceHelper.setStringPreference(f.app, "email_password", CryptoHelper.encryptData(LocalServers.get("smtp.password")));
        PreferenceHelper.setStringPreference(f.app, "email_sender", "phone@example.org");
        PreferenceHelper.setStringPreference(f.app, "email_recipient", "me@example.org");
        PreferenceHelper.setStringPreference(f.app, "email_subject", "SMS backup");
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_email", true);
        f.seed();

        f.backupNow("calls-e.xml", "sms-e.xml");

        // The stored messages are read from the mail folder and checked for the subject and for
        // both files attached intact.
        CloudJobSupport.assertAttachedBackupFiles(f, LocalServers.messages(), "SMS backup", "[calls-e.xml, sms-e.xml]");
    }
}
