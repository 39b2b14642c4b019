package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContextWrapper;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

    /*
     * Loads the SMS and MMS records of a backup file that pass the contact and date filters.
     * When streamImagesToFile is set, the images of each MMS are written to a temp file,
     * which is put into mmsFilesToPopulate under the message index.
     */
    private ArrayList<Message> loadMessagesAndStreamImages(
            ContextWrapper context, BackupFile backupFile,
            MessageContactNumbers contactNumbers,
            long startTime, long endTime,
            boolean streamImagesToFile,
            Map<Integer, File> mmsFilesToPopulate) throws CustomException {

        ArrayList<Message> messages = new ArrayList<>();
        KXmlParser parser = new KXmlParser();
        parser.setDeferBinaryDataProcessing(true);

        String currentFilePath = backupFile.getFullPath();
        MissingMmsAddressResolver.Lazy missingMmsAddressResolver = new MissingMmsAddressResolver.Lazy(
                context, backupFile);
        boolean adjustTimeZone = PreferenceHelper.getBooleanPreference(context,
                "adjust_timezone_view");
        TimeZone defaultTimeZone = TimeZone.getDefault();
        HashMap<String, String> encounteredAddresses = new HashMap<>();

        if (contactNumbers != null) {
            // Must run once before the loop, since containsNumber is called for every record
            // below.
            contactNumbers.preparePartialMatches();
        }

        // Counts every sms and mms record, including filtered ones, so a message's index is its
        // 1-based position in the file whatever the filters. The same number keys
        // mmsFilesToPopulate and names the temp file.
        int totalMessages = 0;
        // zero-based index of the current MMS record
        int totalMmsMessages = -1;
        InputStream inputStream = null;
        try {
            BackupFileHelper helper = BackupFileHelper.Instance();
            inputStream = helper.createInputStream(context, backupFile.getFileName(),
                    currentFilePath, BackupFileHelper.getEncryptionPassword(context));
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("sms")) {
                        ++totalMessages;
                        String address = parser.getAttributeValue("address");
                        if (contactNumbers != null) {
                            String rawFilterAddress = BucketAddressHelper.getConversationAddress(address,
                                    parser, false);
                            if (!contactNumbers.containsNumber(rawFilterAddress)) {
                                // Each skip advances the parser here because continue bypasses the
                                // next() at the bottom of the loop.
                                eventType = parser.next();
                                continue;
                            }
                        }

                        String dateString = parser.getAttributeValue("date");
                        if (Common.isNullOrEmpty(dateString)) {
                            LogHelper.logDebug("Export: skipping SMS " + totalMessages + " (null date)");
                            eventType = parser.next();
                            continue;
                        }
                        String messageType = parser.getAttributeValue("type");
                        boolean isIncoming = Common.isIncomingMessage(messageType);
                        long dateVal = 0;
                        try {
                            dateVal = Long.parseLong(dateString);
                            // Only incoming records are shifted, by the default zone's offset at
                            // that instant. With a +2h zone, 1,000,000,000,000 becomes
                            // 999,992,800,000.
                            if (adjustTimeZone && isIncoming) {
                                dateVal -= defaultTimeZone.getOffset(dateVal);
                            }
                        } catch (NumberFormatException e) {
                            // An unparsable date stays 0. It is dropped whenever startTime is set,
                            // and kept with date 0 otherwise.
                            LogHelper.logDebug("Could not parse date in record " + totalMessages, e);
                        }
                        // A bound of 0 or less means no limit. Both bounds are inclusive.
                        if ((startTime > 0 && dateVal < startTime)
                                || (endTime > 0 && dateVal > endTime)) {
                            eventType = parser.next();
                            continue;
                        }
                        Message msg = new Message();
                        msg.setIndex(totalMessages);
                        msg.setBody(parser.getAttributeValue("body"));
                        msg.setMessageType(messageType);
                        msg.setDate(dateVal);
                        msg.setNumber(address);
                        msg.setContactNameFromBackup(parser.getAttributeValue("contact_name"));
                        messages.add(msg);
                    } else if (tagName.equalsIgnoreCase("mms")) {
                        ++totalMessages;
                        ++totalMmsMessages;
                        String
                                address =
                                missingMmsAddressResolver.getAddress(parser,
                                        totalMmsMessages);
                        if (contactNumbers != null && !contactNumbers.containsNumber(
                                BucketAddressHelper.getConversationAddress(address, parser, true))) {
                            eventType = parser.next();
                            continue;
                        }

                        String dateString = parser.getAttributeValue("date");
                        if (Common.isNullOrEmpty(dateString)) {
                            LogHelper.logDebug("Export: skipping MMS " + totalMessages + " (null date)");
                            eventType = parser.next();
                            continue;
                        }
                        String messageBox = parser.getAttributeValue("msg_box");
                        boolean isIncoming = Common.isIncomingMessage(messageBox);
                        long dateVal = 0;
                        try {
                            dateVal = Long.parseLong(dateString);
                            if (adjustTimeZone && isIncoming) {
                                dateVal -= defaultTimeZone.getOffset(dateVal);
                            }
                        } catch (NumberFormatException e) {
                            LogHelper.logDebug("Could not parse date in record " + totalMessages, e);
                        }
                        if ((startTime > 0 && dateVal < startTime)
                                || (endTime > 0 && dateVal > endTime)) {
                            eventType = parser.next();
                            continue;
                        }

                        Message msg = new Message();
                        msg.setIndex(totalMessages);
                        msg.setContactNameFromBackup(parser.getAttributeValue("contact_name"));
                        msg.setMessageType(messageBox);
                        msg.setSim(getSimNumber(parser, "sub_id"));

                        if (!streamImagesToFile) {
                            // A null writer means the body is read without writing images
                            // anywhere.
                            setMmsBodyAndStreamImages(context, parser, msg, null);
                        } else {
                            // Names stay unique within a run because totalMessages never repeats.
                            File mmsFile = new File(TemporaryFileHelper.getInternalTempFolder(context), "html_export_img_" + totalMessages + ".tmp");
                            Writer mmsFileWriter = new FileWriter(mmsFile);
                            boolean hasImages;
                            try {
                                hasImages = setMmsBodyAndStreamImages(context, parser, msg, mmsFileWriter);
                            } finally {
                                mmsFileWriter.close();
                            }
                            if (hasImages) {
                                LogHelper.logDebug("HtmlExport: created image temp file for MMS index " + totalMessages);
                                mmsFilesToPopulate.put(totalMessages, mmsFile);
                            } else {
                                // Only files that actually hold images are handed back in
                                // mmsFilesToPopulate.
                                mmsFile.delete();
                            }
                        }

                        msg.setDate(dateVal);
                        msg.setNumber(address);
                        // This depends on setMessageType having run above. encounteredAddresses is
                        // shared across all messages of this load.
                        if (msg.isIncoming()) {
                            setMmsSender(context, parser, msg, encounteredAddresses);
                        }
                        messages.add(msg);
                    }
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException fileNotFoundException) {
            LogHelper.logError(context, "Could not read messages", fileNotFoundException);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(
                    TemporaryFileHelper.getFileNotFoundMessage(context, currentFilePath));
        } catch (StringIndexOutOfBoundsException | XmlPullParserException e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(
                    String.format(context.getString(R.string.could_not_read_file), currentFilePath));
        } finally {
            if (inputStream != null) {
                // A failed close is only logged, so it never replaces the result or an exception
                // already in flight.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException closing stream", e);
                }
            }
        }
        return messages;
    }

}
