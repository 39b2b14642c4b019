package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/** CL9 by email: a backup sends its files through the local SMTP server, which stores them intact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SmtpBackupTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void aBackupWithEmailOnDeliversBothBackupFilesIntact() throws Exception {
        LocalServers.clear();
        // The settings as the email setup screen saves them.
        PreferenceHelper.setIntPreference(f.app, "email_service_type", 0);
        PreferenceHelper.setStringPreference(f.app, "email_server", LocalServers.get("host"));
        PreferenceHelper.setStringPreference(f.app, "email_port", LocalServers.get("smtp.port"));
        PreferenceHelper.setBooleanPreference(f.app, "email_use_authentication", true);
        PreferenceHelper.setStringPreference(f.app, "email_username", LocalServers.get("smtp.user"));
        PreferenceHelper.setStringPreference(f.app, "email_password", CryptoHelper.encryptData(LocalServers.get("smtp.password")));
        PreferenceHelper.setStringPreference(f.app, "email_sender", "phone@example.org");
        PreferenceHelper.setStringPreference(f.app, "email_recipient", "me@example.org");
        PreferenceHelper.setStringPreference(f.app, "email_subject", "SMS backup");
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_email", true);
        f.seed();

        f.backupNow("calls-e.xml", "sms-e.xml");

        Map<String, byte[]> attachments = new TreeMap<>();
        for (MimeMessage message : LocalServers.messages()) {
            assertEquals("SMS backup", message.getSubject());
            Multipart parts = (Multipart) message.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                if (part.getFileName() != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    part.getDataHandler().writeTo(bytes);
                    attachments.put(part.getFileName(), bytes.toByteArray());
                }
            }
        }
        assertEquals("[calls-e.xml, sms-e.xml]", attachments.keySet().toString());
        for (String name : attachments.keySet()) {
            assertArrayEquals(name, Files.readAllBytes(new File(f.folder, name).toPath()), attachments.get(name));
        }
    }
}
