package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.text.TextUtils;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class to read the SMS / MMS content
 */
public class BackupContentHelper {

    /**
     * Search the messages for matching strings
     */
    public ArrayList<Message> searchMessages(Context context, String strSearch, int maxCount)
            throws CustomException {

        ArrayList<Message> messages = new ArrayList<>();
        List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();
        // No selected files gives an empty result without taking the wake lock.
        if (selectedFiles == null || selectedFiles.size() == 0) {
            return messages;
        }

        // Contact-name cache shared across all files in this search.
        HashMap<String, String> contacts = new HashMap<>();
        // Lowercased once so each check is a case-insensitive substring test; an empty search text
        // matches every dated message. A null search text throws here, outside the try, so it is
        // not wrapped in a CustomException.
        strSearch = strSearch.toLowerCase(Locale.US);
        InputStream fileInputStream = null;
        KXmlParser parser;
        int type;
        int count = 0;
        int messageCount;
        int mmsMessageCountInFile;
        boolean adjustTimezone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_view");
        TimeZone defaultTimeZone = TimeZone.getDefault();
        String strPassword = BackupFileHelper.getEncryptionPassword(context);

        String selectedFileFullPath = null;
        try {
            WakeLocker.acquireLock(context);

            for (int i = 0; i < selectedFiles.size(); i++) {

                // Zero-based MMS index within the file, incremented before each use
                mmsMessageCountInFile = -1;
                // A new resolver is made per file because MMS indexes restart at zero in each
                // file.
                MissingMmsAddressResolver.Lazy lazyAddressFinder;
                BackupFile file = selectedFiles.get(i);
                lazyAddressFinder = new MissingMmsAddressResolver.Lazy(context, file);
                // Kept outside the loop body so the catch blocks can name the file that failed.
                selectedFileFullPath = file.getFullPath();

                // Closes the previous file's stream so only one stream is open at a time.
                if (fileInputStream != null) {
                    fileInputStream.close();
                    fileInputStream = null;
                }

                // Open input stream for the file
                fileInputStream = BackupFileHelper.Instance().createInputStream(context, file.getFileName(),
                        selectedFileFullPath, strPassword);

                // Setup XML Parser for the input stream
                parser = new KXmlParser();
                parser.setIgnoreBinaryData(true);
                parser.setInput(fileInputStream, null);

                // Get initial event
                type = parser.getEventType();
                messageCount = 0;

                while (type != XmlPullParser.END_DOCUMENT) {
                    // Ignore invalid nodes
                    if (type != XmlPullParser.START_TAG) {
                        type = parser.next();
                        continue;
                    }

                    String name = parser.getName();

                    if (name.equalsIgnoreCase("sms")) {
                        // SMS
                        messageCount++;

                        String messageDate = parser.getAttributeValue("", "date");

                        // Messages without a date are counted but never matched or returned.
                        if (!Common.isNullOrEmpty(messageDate)) {
                            String strMessage = parser.getAttributeValue("", "address");
                            String messageText = parser.getAttributeValue("", "body");
                            String senderName = parser.getAttributeValue("", "contact_name");
                            if (messageText.toLowerCase(Locale.US).contains(strSearch)
                                    || (!TextUtils.isEmpty(senderName) && senderName.toLowerCase(Locale.US).contains(
                                            strSearch))
                                    || (!TextUtils.isEmpty(strMessage) && strMessage.toLowerCase(Locale.US).contains(
                                            strSearch))) {
                                count++;
                            } else {
                                // Advances past a non-matching SMS, the same as the shared advance
                                // at the end of the loop.
                                type = parser.next();
                                continue;
                            }

                            Message message = new Message();
                            message.setBody(parser.getAttributeValue("", "body"));
                            message.setSenderName(getContactName(context, contacts, strMessage));
                            message.setNumber(BucketAddressHelper.getConversationAddress(strMessage, parser, false));
                            message.setMessageType(parser.getAttributeValue("", "type"));
                            message.setBackupFile(file);

                            // isIncoming depends on the type set just above, so setMessageType
                            // must stay before this check.
                            if (adjustTimezone && message.isIncoming()) {
                                long timestamp = Long.parseLong(messageDate);
                                // Subtracts the device zone's offset at that instant; with an
                                // offset of +5:30 (19,800,000 ms) the shown time moves 5.5 hours
                                // earlier.
                                message.setDate(timestamp - defaultTimeZone.getOffset(timestamp));
                            } else {
                                message.setDate(Long.parseLong(messageDate));
                            }

                            messages.add(message);

                            // Returns once the count passes maxCount, so the result can hold
                            // maxCount + 1 matches; with maxCount 50 the 51st match is added and
                            // then the method returns.
                            if (count > maxCount) {
                                return messages;
                            }
                        }
                    } else if (name.equalsIgnoreCase("mms")) {
                        // MMS
                        messageCount++;
                        // Counted before the date check, so undated MMS still advance the index
                        // passed to the address resolver.
                        mmsMessageCountInFile++;

                        String messageDate = parser.getAttributeValue("", "date");

                        if (!Common.isNullOrEmpty(messageDate)) {
                            String strMessage = lazyAddressFinder.getAddress(parser, mmsMessageCountInFile);
                            String senderName = parser.getAttributeValue("", "contact_name");
                            String strType = parser.getAttributeValue("", "msg_box");

                            Message message = new Message();

                            // Set body
                            setMmsBody(context, parser, message, false);

                            boolean canAdd = false;
                            if (!TextUtils.isEmpty(senderName) && senderName.toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            } else if (!TextUtils.isEmpty(strMessage)
                                    && strMessage.toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            } else if (message.getBody().toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            }

                            if (canAdd) {
                                count++;

                                // messageCount is the 1-based position of this element among all
                                // sms and mms elements in the current file, including undated
                                // ones.
                                message.setIndex(messageCount);
                                message.setMessageType(strType);
                                message.setBackupFile(file);
                                // The type was set just above, which isIncoming needs; the
                                // timezone shift matches the SMS branch.
                                if (adjustTimezone && message.isIncoming()) {
                                    long timestamp = Long.parseLong(messageDate);
                                    message.setDate(timestamp - defaultTimeZone.getOffset(timestamp));
                                } else {
                                    message.setDate(Long.parseLong(messageDate));
                                }
                                message.setNumber(BucketAddressHelper.getConversationAddress(strMessage, strType));

                                // Only incoming MMS get a sender, which is resolved through the
                                // shared contact cache.
                                if (message.isIncoming()) {
                                    setMmsSender(context, parser, message, contacts);
                                }

                                messages.add(message);

                                // Same limit as for SMS, with the count shared across both message
                                // kinds and all files, so the result can hold maxCount + 1
                                // matches.
                                if (count > maxCount) {
                                    return messages;
                                }
                            }
                        }
                    }

                    type = parser.next();
                }
            }
        } catch (FileNotFoundException ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, selectedFileFullPath));
        } catch (XmlPullParserException ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    selectedFileFullPath));
        } finally {
            // The wake lock is released on every path, even when closing the stream throws.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                    LogHelper.logDebug("IOException " + ignored.getMessage());
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
        }

        return messages;
    }
}
