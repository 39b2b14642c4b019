/*
 * Checks the e-mail settings stored in preferences and builds the MIME message that carries backup
 * files, with each file attached. Validation checks the recipient first and then branches on the
 * service type: Gmail defers to GmailHelper, while SMTP needs its server fields and, when login is
 * on, its credentials. createMessage puts the body text first, followed by one base64 attachment
 * for each file. Each attachment reads its bytes through a read-only data source over the backup
 * file's path.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * E-mail settings check and the message that carries the backup files, shared by the SMTP sender
 * and the Gmail sender.
 */
public class MailHelper {

    private MailHelper() {
    }

    /**
     * Gmail (service type 1) needs a signed-in account; SMTP needs server, port and sender, and a
     * user name and password when login is on. Both need a well-formed recipient.
     */
    public static boolean areMailSettingsValid(Context context) {
        // An empty or malformed recipient fails the check for both services, before the service
        // type is read.
        if (!isRecipientValid(PreferenceHelper.getStringPreference(context, "email_recipient"))) {
            return false;
        }

        // With Gmail, the SMTP server, port and login settings are never looked at.
        if (PreferenceHelper.getIntPreference(context, "email_service_type") == 1) {
            return GmailHelper.isAccountValid(context);
        }

        if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "email_server"))
                || TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "email_port"))
                || TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "email_sender"))) {
            return false;
        }

        // When login is off, the result is true whatever the user name and password hold.
        return !PreferenceHelper.getBooleanPreference(context, "email_use_authentication")
                || (!TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "email_username"))
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "email_password")));
    }

    private static boolean isRecipientValid(String recipient) {
        if (TextUtils.isEmpty(recipient)) {
            return false;
        }

        try {
            return InternetAddress.parse(recipient.replace(';', ','), true).length > 0;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * Builds the message from the settings, with each backup file as an attachment. Recipients may
     * be separated by commas or semicolons.
     */
    static MimeMessage createMessage(Session session, MailSettings settings, String sender,
                                     List<BackupFile> files, Context context) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        // The sender comes from the caller, not from the settings; a malformed sender throws
        // AddressException, which is a MessagingException.
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO,
                InternetAddress.parse(settings.RecipientEmail == null ? "" : settings.RecipientEmail.replace(';', ','), false));
        // The subject and body are encoded as UTF-8, and a null in either becomes empty text.
        message.setSubject(settings.Subject == null ? "" : settings.Subject, "UTF-8");
        message.setSentDate(new Date());

        // The body text is added first, so attachments always follow it in the multipart.
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText(settings.Body == null ? "" : settings.Body, "UTF-8");
        multipart.addBodyPart(bodyPart);

        for (BackupFile file : files) {
            // Null entries in the list are skipped, so they add no attachment and cause no
            // exception.
            if (file == null) {
                continue;
            }

            MimeBodyPart attachment = new MimeBodyPart();
            // Bytes are pulled from the data source when the message content is written, so the
            // backup file must still be readable at send time.
            attachment.setDataHandler(new DataHandler(new BackupFileDataSource(context, file)));
            attachment.setFileName(file.getFileName());
            // Base64 keeps the file's bytes as they are; text sent as is gets CRLF line ends on the way.
            attachment.setHeader("Content-Transfer-Encoding", "base64");
            multipart.addBodyPart(attachment);
        }

        message.setContent(multipart);
        return message;
    }

    /**
     * Reads a backup file from a local path or a document provider URI.
     */
    private static class BackupFileDataSource implements DataSource {
        /**
         * The context and file are kept only so that the stream, type and name can be worked out
         * on demand.
         */
        private final Context mContext;
        private final BackupFile mFile;

        BackupFileDataSource(Context context, BackupFile file) {
            mContext = context;
            mFile = file;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a new stream on the file's full path, which may be a local path or a
            // document provider URI.
            return BackupFileHelper.createNormalInputStream(mContext, mFile.getFullPath());
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Writing is refused because attachments are only ever read.
            throw new IOException("Backup attachments are read-only");
        }

        @Override
        public String getContentType() {
            String mimeType = BackupFileHelper.getMimeTypeFromFileName(mFile.getFileName());
            // When no MIME type can be worked out from the file name, the generic binary type is
            // used.
            return TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
        }

        @Override
        public String getName() {
            // This returns the same name that createMessage sets as the attachment's file name.
            return mFile.getFileName();
        }
    }
}
