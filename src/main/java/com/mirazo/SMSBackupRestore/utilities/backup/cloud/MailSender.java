/*
 * Builds JavaMail SMTP properties from the mail settings, opens a session and has MailHelper build
 * the message with the backup files. It then connects, sends to every recipient of that message
 * and closes the transport. The settings are checked first, so a call with missing values does no
 * network work. The same trimmed server and parsed port go into both the properties and the
 * connect call.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends the backup files as attachments of one message through the SMTP server of the settings.
 * Security type 1 is SSL/TLS from the start, 2 is STARTTLS, anything else is a plain connection.
 */
public class MailSender {
    private static final int SECURITY_SSL = 1;
    private static final int SECURITY_STARTTLS = 2;
    /**
     * JavaMail reads these properties as strings in milliseconds: 30 seconds to open the socket
     * and 120 seconds for any single read, so a stalled server makes the send fail rather than
     * hang.
     */
    private static final String CONNECTION_TIMEOUT_MS = "30000";
    private static final String READ_TIMEOUT_MS = "120000";

    private final MailSettings mSettings;

    public MailSender(MailSettings settings) {
        mSettings = settings;
    }

    /**
     * Returns false, without connecting, when server, port, sender or recipient is missing or the
     * port is not a number. Connection, login and address failures are thrown as JavaMail
     * exceptions.
     */
    public boolean send(ArrayList<BackupFile> files, Context context) throws MessagingException {
        if (TextUtils.isEmpty(mSettings.Server) || TextUtils.isEmpty(mSettings.Port)
                || TextUtils.isEmpty(mSettings.SenderEmail) || TextUtils.isEmpty(mSettings.RecipientEmail)) {
            LogHelper.logWarn("Email settings are incomplete");
            return false;
        }

        int port;
        try {
            // Trimming first lets " 587 " parse as 587, while "58a" makes the call return false.
            port = Integer.parseInt(mSettings.Port.trim());
        } catch (NumberFormatException e) {
            LogHelper.logWarn("Email port is not a number: " + mSettings.Port);
            return false;
        }

        String server = mSettings.Server.trim();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server);
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.auth", String.valueOf(mSettings.UseAuthentication));
        properties.put("mail.smtp.connectiontimeout", CONNECTION_TIMEOUT_MS);
        properties.put("mail.smtp.timeout", READ_TIMEOUT_MS);
        if (mSettings.SecurityType == SECURITY_SSL) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if (mSettings.SecurityType == SECURITY_STARTTLS) {
            properties.put("mail.smtp.starttls.enable", "true");
            // With required set, the send fails when the server offers no STARTTLS, instead of
            // going on without encryption.
            properties.put("mail.smtp.starttls.required", "true");
        }

        // No authenticator is given, because the credentials go straight to connect below.
        Session session = Session.getInstance(properties);
        MimeMessage message = MailHelper.createMessage(session, mSettings, mSettings.SenderEmail.trim(), files, context);

        LogHelper.logDebug("Sending email through " + server + ":" + port);
        Transport transport = session.getTransport("smtp");
        try {
            if (mSettings.UseAuthentication) {
                transport.connect(server, port, mSettings.UserName, mSettings.Password);
            } else {
                transport.connect(server, port, null, null);
            }
            // The recipients are taken from the message MailHelper built, so no separate list is
            // kept here.
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // Closing in finally releases the connection even when connect or sendMessage throws,
            // and the exception still reaches the caller.
            transport.close();
        }

        LogHelper.logDebug("Email sent");
        return true;
    }
}
