/*
 * Builds a MIME message for the backup files through MailHelper, encodes it to bytes and sends it
 * as the raw media of a Gmail API send call. One shared instance keeps the Gmail client. It is
 * built on initialize when the stored account is valid, or lazily on the first send, and logOut
 * drops it. cancelUpload sets a volatile flag that the upload's progress listener reads between
 * chunks. The abort leaves the HTTP layer as GoogleDriveHelper's UploadAbortedIOException and is
 * rethrown to the caller as UploadAbortedException.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Sends the backup e-mail through the Gmail API from the signed-in Google account (service type
 * 1). Unlike SMTP, the send is uploaded in chunks, so it shows progress and can be cancelled.
 */
public class GmailHelper {

    /**
     * Java system property that replaces the Gmail API root URL (default: the real service), so
     * tests can point the helper at a local server.
     */
    public static final String ROOT_URL_PROPERTY = "com.mirazo.SMSBackupRestore.gmail_root_url";

    /**
     * Four times the library's minimum chunk, the same size the Drive uploads use; the uploader
     * requires a multiple of that minimum.
     */
    private static final int UPLOAD_CHUNK_SIZE = MediaHttpUploader.MINIMUM_CHUNK_SIZE * 4;

    private static GmailHelper sInstance;

    private Gmail mGmail;
    private boolean mInitialized;
    /**
     * Written by cancelUpload from another thread and read by the progress listener on the sending
     * thread, hence volatile.
     */
    private volatile boolean mCancelUpload;

    private GmailHelper() {
    }

    /**
     * Created on first call; every caller shares the same client and cancel flag.
     */
    public static GmailHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GmailHelper();
        }

        return sInstance;
    }

    public static boolean isAccountValid(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "gmail_authenticated")
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "gmail_account"));
    }

    public void initialize(Context context) {
        // Leaves the client null when the account is not marked authenticated or has no name.
        mGmail = isAccountValid(context) ?
                buildGmail(context, PreferenceHelper.getStringPreference(context, "gmail_account")) : null;
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void logOut(Context context) {
        PreferenceHelper.setBooleanPreference(context, "gmail_authenticated", false);
        PreferenceHelper.removePreference(context, "gmail_account");
        mGmail = null;
    }

    public void cancelUpload() {
        mCancelUpload = true;
    }

    /**
     * The credential asks only for the send scope and signs in as the stored account of type
     * com.google; ROOT_URL_PROPERTY can redirect the root URL.
     */
    private static Gmail buildGmail(Context context, String accountName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(),
                Collections.singletonList(GmailScopes.GMAIL_SEND)).setSelectedAccount(new Account(accountName, "com.google"));
        return new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Gmail.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Sends one message from the account with the files attached. Progress is reported in KB of
     * the files, scaled from the encoded message's upload. A cancel, or Wi-Fi lost while it is
     * required (wifiOnly), stops the send with UploadAbortedException.
     */
    public void sendMessage(MailSettings settings, ArrayList<BackupFile> files, boolean wifiOnly,
                            IProgressUpdater progressUpdater, Context context)
            throws IOException, MessagingException, UploadAbortedException {
        // Cleared first so a cancel left over from an earlier send does not stop this one; a
        // cancel made before this point is therefore lost.
        mCancelUpload = false;
        String account = PreferenceHelper.getStringPreference(context, "gmail_account");
        if (mGmail == null) {
            mGmail = buildGmail(context, account);
        }

        // The session carries no mail properties; it only builds the MIME message, which is then
        // sent through the API rather than over SMTP.
        MimeMessage mimeMessage = MailHelper.createMessage(Session.getInstance(new Properties()), settings, account, files, context);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        mimeMessage.writeTo(encoded);

        // Each file's size is truncated to whole KB before summing, so files of 1500 and 900 bytes
        // give 1 KB; the max with 1 keeps the scale above zero.
        long filesSizeKb = 0;
        for (BackupFile file : files) {
            if (file != null) {
                filesSizeKb += file.getSizeBytes() / 1024;
            }
        }
        final long progressMax = Math.max(filesSizeKb, 1);

        // "me" stands for the signed-in user; the message metadata stays empty because the whole
        // RFC 822 message goes as the media content.
        Gmail.Users.Messages.Send send = mGmail.users().messages()
                .send("me", new Message(), new ByteArrayContent("message/rfc822", encoded.toByteArray()));
        MediaHttpUploader uploader = send.getMediaHttpUploader();
        // Forces a resumable upload in chunks, so the listener runs between chunks and can abort
        // the send.
        uploader.setDirectUploadEnabled(false);
        uploader.setChunkSize(UPLOAD_CHUNK_SIZE);
        uploader.setProgressListener(mediaUploader -> {
            if (progressUpdater != null) {
                // getProgress is the fraction of the encoded message already sent, so with 2048 KB
                // of files and half the bytes uploaded the value is 1024.
                progressUpdater.setProgressValue((int) (progressMax * mediaUploader.getProgress()));
            }

            // After the last chunk nothing is left to stop, so a late cancel or Wi-Fi drop does
            // not throw on a finished send.
            if (mediaUploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_COMPLETE) {
                return;
            }

            if (mCancelUpload) {
                // Thrown as an IOException because the listener may throw nothing else; execute
                // passes it on to the catch below.
                throw new GoogleDriveHelper.UploadAbortedIOException(true);
            }

            if (wifiOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                throw new GoogleDriveHelper.UploadAbortedIOException(false);
            }
        });

        LogHelper.logDebug("Sending email through Gmail, " + encoded.size() + " bytes");
        try {
            Message sent = send.execute();
            LogHelper.logDebug("Gmail message sent: " + sent.getId());
        } catch (GoogleDriveHelper.UploadAbortedIOException aborted) {
            // Turns the abort back into UploadAbortedException, keeping whether it was a cancel or
            // a lost Wi-Fi connection.
            throw aborted.toUploadAbortedException();
        }
    }
}
