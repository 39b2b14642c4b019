/*
 * Restores call-log entries from a backup XML file into the device call log, as the calls-specific
 * subclass of the shared restore workflow. loadXml streams the file with a pull parser. Each call
 * element that passes the conversation and date filters becomes ContentValues, built only from
 * attributes the device's call-log table has. Unknown-number markers are then rewritten to suit
 * that table, records already present can be skipped, and the rest are inserted. Insert failures
 * of a few known kinds are retried after patching the values or counted as invalid; other failures
 * go to the shared exception handler. Counts go into a RestoreResult that the base class merges
 * across files.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CallsRestoreProcessor extends RestoreProcessor {
    /**
     * Set once per loadXml call from the device's call-log columns and read by
     * adjustRecordBeforeInsert for every record, so it must be assigned before the parse loop
     * starts.
     */
    private boolean mAdjustUnknownNumbersOnKitKat;

    /**
     * Returns a per-file result whose total is the number of call elements seen, including those
     * later filtered out. Any failure while opening or parsing is routed to handleException, which
     * throws for every exception type. The method therefore returns normally only when the whole
     * file was read or the loop stopped on cancellation.
     */
    @Override
    protected RestoreResult loadXml(Context context, BackupFile fileEntry, RestoreOptions options, @NonNull IProgressUpdater progressUpdater) throws CustomException {
        long startTime = SystemClock.elapsedRealtime();
        RestoreResult restoreResult = new RestoreResult("calls");
        int recordsCount = 0;
        int eventType;

        KXmlParser xmlParser = new KXmlParser();
        xmlParser.setDeferBinaryDataProcessing(true);

        String filename = fileEntry.getFullPath();

        LogHelper.logDebug("Starting Restore from: " + filename);

        InputStream inputStream = null;
        ContentResolver contentResolver = context.getContentResolver();
        // A password stored on the file entry takes precedence; an empty one falls back to the
        // app-wide encryption password.
        String encryptionPassword = TextUtils.isEmpty(fileEntry.getPassword())
                ? BackupFileHelper.getEncryptionPassword(context)
                : fileEntry.getPassword();

        try {
            inputStream = BackupFileHelper.Instance().createInputStream(context, fileEntry.getFileName(), filename, encryptionPassword);
            xmlParser.setInput(inputStream, null);
            eventType = xmlParser.getEventType();
            String[] callLogsColumnNames = Common.getCallLogsColumnNames();
            String[] mandatoryColumns = Common.getCallLogsMandatoryColumnNames();
            // Map of columns the device's call-log provider exposes; attributes whose names are
            // not in it are never copied into the insert values.
            HashMap<String, Integer> columnList = Common.loadColumnList(context, BackupRestoreConstants.CALL_LOGS_CONTENT_URI, mandatoryColumns);

            // Unknown numbers are adjusted only where the call log has a presentation column
            mAdjustUnknownNumbersOnKitKat = columnList.containsKey("presentation");

            // Provisional total from the file metadata; it is replaced by the counted element
            // total after parsing.
            restoreResult.setTotalRecords(fileEntry.getRecordCount());
            // The shared cancel flag is checked once per parser event, so cancellation takes
            // effect between records, never in the middle of an insert.
            while (eventType != XmlPullParser.END_DOCUMENT && !sCancelRestore) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xmlParser.getName().equalsIgnoreCase("call")) {
                            // Counted before filtering, so this is also the record position used
                            // in duplicate log messages and in handleException's progress log.
                            recordsCount++;

                            // Check the number if restore is for a selected conversation
                            boolean recordValid = true;
                            // When restoring one conversation, a call whose number that
                            // conversation does not contain is skipped without counting as
                            // processed or moving progress.
                            if (options.ConversationToRestore != null) {
                                String address = xmlParser.getAttributeValue("number");

                                if (!options.ConversationToRestore.containsNumber(address))
                                    recordValid = false;
                            }

                            // Verify the date of record
                            if (recordValid) {
                                // A MinimumDate of zero or less disables the date filter;
                                // otherwise records with a missing or unparsable date are dropped
                                // too.
                                if (options.MinimumDate > 0) {
                                    recordValid = recordIsNewerThanDate(options.MinimumDate, xmlParser);
                                }
                                if (recordValid) {
                                    restoreResult.incrementRecordsProcessed();
                                    boolean duplicate = false;
                                    boolean insertSuccessful;

                                    ContentValues contentValueToSave = new ContentValues();

                                    // Values are built first and then adjusted, so the duplicate
                                    // query below compares the adjusted number, the same form an
                                    // insert stores.
                                    setContentValues(contentValueToSave, xmlParser, columnList, callLogsColumnNames, mandatoryColumns);
                                    adjustRecordBeforeInsert(xmlParser, contentValueToSave);

                                    // A duplicate counts as a successful insert here so it lands
                                    // in the duplicate tally instead of the invalid one.
                                    if (options.CheckDuplicates) {
                                        if (getCallLogsRecordId(context, contentValueToSave) >= 0) {
                                            LogHelper.logDebug("Ignoring duplicate record no: " + recordsCount);
                                            duplicate = true;
                                            insertSuccessful = true;
                                        } else {
                                            insertSuccessful = insertCallLogsRecord(contentResolver, contentValueToSave, context);
                                        }
                                    } else {
                                        insertSuccessful = insertCallLogsRecord(contentResolver, contentValueToSave, context);
                                    }

                                    if (insertSuccessful) {
                                        if (duplicate) {
                                            restoreResult.incrementDuplicates();
                                        } else {
                                            restoreResult.incrementSuccessfulCount();
                                        }
                                    } else {
                                        // Only inserts rejected for a recognised reason reach this
                                        // branch; the record's fields are kept so they can be
                                        // reported to the user.
                                        restoreResult.incrementInvalidCount();
                                        restoreResult.addInvalidCall(getInvalidCall(contentValueToSave));
                                    }

                                    // Progress moves only for records that passed both filters.
                                    progressUpdater.incrementProgress();
                                }
                            }
                        }
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            handleException(e, context, filename, recordsCount, fileEntry.getRecordCount());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Failed to close stream", e);
                }
            }
        }

        restoreResult.setTotalRecords(recordsCount);
        LogHelper.logDebug("Restore finished in " + formatDuration(SystemClock.elapsedRealtime() - startTime) + " -\n" + restoreResult);

        return (restoreResult);
    }

    /**
     * When restoring a single conversation, the progress maximum is that conversation's count
     * rather than the file total. A total of 10000 matches the placeholder performRestore uses
     * when any file's record count is unknown, and switches the progress title to the
     * unknown-count text.
     */
    protected void performActionsBeforeRestore(Context context, @NonNull IProgressUpdater progressUpdater, int totalRecordCount, RestoreOptions options) {
        if (options.ConversationToRestore != null) {
            progressUpdater.resetProgress(context.getText(R.string.restoring_calls), options.ConversationToRestore.getCount(), context.getString(R.string.calls));
        } else {
            progressUpdater.resetProgress(
                    totalRecordCount == 10000 ? context.getString(R.string.restoring_unknown_number_of_records) :
                            context.getText(R.string.restoring_calls),
                    totalRecordCount, context.getString(R.string.calls));
        }
    }

    /**
     * Calls need no post-restore step, so this hook does nothing.
     */
    @Override
    protected void performActionsAfterRestore(Context context, IProgressUpdater progressUpdater, OperationResult operationResult) {
    }

    @Override
    protected RestoreResult getBackupRestoreOperationResult(OperationResult operationResult) {
        // Selects the calls slot of the shared operation result, which performRestore enables and
        // merges each file's result into.
        return (RestoreResult) operationResult.getCallsResult();
    }

    /**
     * Reconciles how a missing caller number is stored. With a presentation column, legacy
     * placeholder numbers become an empty number plus a presentation code; without one, an empty
     * number becomes a negative placeholder chosen from the XML presentation attribute. Example
     * without the column: empty number and presentation "4" give number "-3". With the column,
     * number "-3" gives number "" and presentation "4".
     */
    private void adjustRecordBeforeInsert(KXmlParser xmlParser, ContentValues contentValueToSave) {
        String number = contentValueToSave.getAsString("number");
        if (mAdjustUnknownNumbersOnKitKat) {
            if (TextUtils.isEmpty(number)) {
                String presentation = contentValueToSave.getAsString("presentation");
                // Number missing and presentation absent or allowed: mark it as unknown
                if (TextUtils.isEmpty(presentation) || presentation.equals("1")) {
                    // Any other existing presentation value is kept; returning here leaves the
                    // empty number as it is.
                    contentValueToSave.put("presentation", "3");
                }
                return;
            }

            if (BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(number)) {
                // Legacy placeholder number: clear it and set the matching presentation instead
                contentValueToSave.put("number", "");
                switch (number) {
                    case "-2":
                        number = "2";
                        break;
                    case "-3":
                        number = "4";
                        break;
                    default:
                        // Every other listed legacy value maps to presentation "3".
                        number = "3";
                        break;
                }
                contentValueToSave.put("presentation", number);
            }
        } else {
            if (TextUtils.isEmpty(number)) {
                // Read from the parser rather than the values because, without a presentation
                // column, setContentValues never copied that attribute.
                String presentation = xmlParser.getAttributeValue("presentation");
                if (presentation == null) {
                    number = "-1";
                } else {
                    switch (presentation) {
                        case "2":
                            number = "-2";
                            break;
                        case "4":
                            number = "-3";
                            break;
                        default:
                            number = "-1";
                            break;
                    }
                }
            }
            // Written even when unchanged, so a non-empty number passes through as is.
            contentValueToSave.put("number", number);
        }
    }


    /**
     * Looks up an existing call with the same number, date and type. Returns the first match's
     * _id, or -1 when nothing matches or the query returns no cursor; the caller only tests for a
     * non-negative result.
     */
    @SuppressLint("MissingPermission")
    private long getCallLogsRecordId(Context context, ContentValues contentValueToSave) {
        Cursor cursor = null;
        long records = -1;

        try {
            String number = contentValueToSave.getAsString("number");
            String date = contentValueToSave.getAsString("date");
            String type = contentValueToSave.getAsString("type");

            cursor = context.getContentResolver().query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, new String[]{"_id"}, "number = ? AND date = ? AND type = ?", new String[]{number, date, type}, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();

                records = cursor.getLong(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return (records);
    }

    /**
     * Builds a report entry for a rejected record, with defaults for absent fields: "(Unknown)"
     * for the number, 0 for duration and date, -1 for the call type.
     */
    private CallDetail getInvalidCall(ContentValues contentValueToSave) {
        CallDetail callDetail = new CallDetail();

        String number = contentValueToSave.getAsString("number");
        callDetail.setNumber(Common.isNullOrEmpty(number) ? "(Unknown)" : number);

        Long duration = contentValueToSave.getAsLong("duration");
        callDetail.setDuration(duration == null ? 0 : duration);

        Integer type = contentValueToSave.getAsInteger("type");
        callDetail.setCallType(type == null ? -1 : type);

        Long date = contentValueToSave.getAsLong("date");
        callDetail.setDate(date == null ? 0 : date);

        return (callDetail);
    }

    /**
     * Success means the provider insert threw nothing; the returned URI is not checked. Some
     * IllegalArgumentException and NullPointerException cases are repaired and retried recursively
     * on the same values object. Others return false so the record counts as invalid, and the rest
     * are rethrown to abort the file through handleException.
     */
    @SuppressLint("MissingPermission")
    private boolean insertCallLogsRecord(ContentResolver contentResolver, ContentValues contentValueToSave, Context context) {
        try {
            contentResolver.insert(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, contentValueToSave);
            return true;
        } catch (IllegalArgumentException e) {
            LogHelper.logError(context, "Error inserting row", e);
            String message = e.getMessage();

            if (TextUtils.isEmpty(message)) {
                throw e;
            }

            // The column is removed from the caller's values object itself, so if the retry also
            // fails, the reported invalid record no longer carries it.
            if (message.contains("raw_contact_id")) {
                LogHelper.logDebug("Removing raw_contact_id to avoid errors");

                contentValueToSave.remove("raw_contact_id");
                return insertCallLogsRecord(contentResolver, contentValueToSave, context);
            } else if (message.contains("voicemail")) {
                LogHelper.logDebug("Ignoring record as voice mails are not allowed.");
                return false;
            } else if (message.contains("Invalid value : type=")) {
                LogHelper.logDebug("Ignoring record as specified call type is not accepted by the phone.");
                return false;
            }
            throw e;
        } catch (NullPointerException e) {
            LogHelper.logError(context, "Error inserting row", e);
            logContentNullValues(contentValueToSave);

            String message = e.getMessage();
            // Example: a duration attribute of "12.7" is cut to "12" and the insert retried. A
            // duration without a decimal point leaves nothing to repair, so the exception is
            // rethrown.
            if (!TextUtils.isEmpty(message) && message.contains("int java.lang.Integer.intValue()")) {
                String duration = contentValueToSave.getAsString("duration");

                if (duration != null && duration.contains(".")) {
                    LogHelper.logDebug("Converting duration to integer to avoid errors");
                    contentValueToSave.put("duration", duration.substring(0, duration.indexOf(".")));
                    return insertCallLogsRecord(contentResolver, contentValueToSave, context);
                }
            }
            throw e;
        }
    }

    /**
     * Logs which keys hold null values, to help diagnose the NullPointerException raised on
     * insert.
     */
    private static void logContentNullValues(ContentValues contentValueToSave) {
        if (contentValueToSave == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : contentValueToSave.valueSet()) {
            if (entry.getValue() == null) {
                LogHelper.logInfo(entry.getKey() + " from contentValueToSave is null");
            }
        }
    }
}
