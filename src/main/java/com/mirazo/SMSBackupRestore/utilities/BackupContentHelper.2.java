package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContextWrapper;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

    /**
     * Reads the call records from the backup file and returns those that match the given
     * numbers (if any) and lie within the given date range (a bound of 0 or less is ignored).
     */
    public ArrayList<CallDetail> getCallList(ContextWrapper context, BackupFile backupFile, CallContactNumbers contactNumbers, long minTimestamp, long maxTimestamp) throws CustomException {
        ArrayList<CallDetail> callDetails = new ArrayList();
        int callCount = 0;
        KXmlParser parser = new KXmlParser();
        String filePath = backupFile.getFullPath();
        // Shared by every getContactName call in this read, so the same map serves all records.
        HashMap<String, String> contactsMap = new HashMap();
        if (contactNumbers != null) {
            contactNumbers.preparePartialMatches();
        }

        InputStream inputStream = null;

        try {
            CallDetail callDetail;

            WakeLocker.acquireLock(context);
            inputStream = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), filePath, BackupFileHelper.getEncryptionPassword(context));
            parser.setInput(inputStream, (String) null);

            int eventType = parser.getEventType();

            // The end check also runs before the first next(), which covers a document that starts
            // at END_DOCUMENT.
            do {
                // 1 is END_DOCUMENT
                if (eventType == 1) {
                    break;
                }

                // 2 is START_TAG
                if (eventType == 2 && parser.getName().equalsIgnoreCase("call")) {
                    String callDateString = parser.getAttributeValue("", "date");
                    // A missing or empty date skips the record entirely, unlike an unparseable
                    // one.
                    if (!Common.isNullOrEmpty(callDateString)) {
                        long callTimestamp;
                        try {
                            callTimestamp = Long.parseLong(callDateString);
                        } catch (NumberFormatException e) {
                            LogHelper.logDebug("Could not parse date in record " + callCount, e);
                            // An unparseable date becomes 0, so the record is dropped when
                            // minTimestamp is positive but kept, dated 0, when there is no lower
                            // bound.
                            callTimestamp = 0L;
                        }

                        String callNumber = parser.getAttributeValue("", "number");
                        if (contactNumbers == null || contactNumbers.containsNumber(callNumber)) {
                            // Both bounds are inclusive: with min 1000 and max 2000, calls at 1000
                            // and 2000 are kept.
                            if ((minTimestamp <= 0L || callTimestamp >= minTimestamp) && (maxTimestamp <= 0L || callTimestamp <= maxTimestamp)) {
                                // callCount counts only kept records, so the record numbers in the
                                // logs above and below are positions among kept calls, not in the
                                // file.
                                ++callCount;
                                callDetail = new CallDetail();
                                callDetail.setDate(callTimestamp);

                                try {
                                    // A missing attribute makes parseLong throw
                                    // NumberFormatException, so the duration keeps its default
                                    // instead of failing the read.
                                    callDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse duration in record " + callCount, e);
                                }

                                try {
                                    callDetail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse type in record " + callCount, e);
                                }

                                callDetail.setNumber(callNumber);
                                callDetail.setName(BackupContentHelper.getContactName(context, contactsMap, callNumber));
                                callDetail.setSim(this.getSimNumber(parser, "subscription_id"));
                                callDetails.add(callDetail);
                            }
                        }
                    } else {
                        LogHelper.logDebug("Ignoring call due to null date");
                    }
                }

                eventType = parser.next();
            } while (eventType != 1);

        } catch (FileNotFoundException e) {
            LogHelper.logError(context, "getCallList failed", e);
            String errorMessage = TemporaryFileHelper.getFileNotFoundMessage(context, filePath);
            throw new CustomException(errorMessage);
        } catch (XmlPullParserException e) {
            LogHelper.logError(context, "getCallList failed", e);
            // Shows how many calls were kept before parsing failed.
            LogHelper.logInfo("Count: " + callCount);
            String errorMessage = String.format(context.getString(R.string.error_parsing_xml), e.getMessage());
            throw new CustomException(errorMessage);
        } catch (Exception e) {
            LogHelper.logError(context, "getCallList failed", e);
            LogHelper.logInfo("Count: " + callCount);
            String errorMessage = String.format(context.getString(R.string.error_during_restore), e.getMessage());
            throw new CustomException(errorMessage);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    String errorMessage = String.format(context.getString(R.string.error_during_restore), e.getMessage());
                    throw new CustomException(errorMessage);
                } finally {
                    // The wake lock is released on every path, even when closing the stream
                    // throws.
                    WakeLocker.releaseLock();
                }
            } else {
                // This branch also covers createInputStream failing after the lock was taken.
                WakeLocker.releaseLock();
            }

        }

        return callDetails;
    }

}
