/*
 * Restores SMS and MMS records from an XML backup stream into the Android telephony content
 * provider. performActionsBeforeRestore must run first: it reads the provider's column lists,
 * device-specific flags and the remap and RCS options, and creates the thread and person caches.
 * loadXml then walks the XML with a pull parser and filters each sms or mms element by
 * conversation, minimum date and remap rules. It adjusts the element's values, optionally skips
 * duplicates through a RestoreDuplicateIndex, and inserts the record, resolving thread ids on the
 * way; MMS records go on to write their part and addr children under the new message id.
 * performActionsAfterRestore then touches every resolved thread with a temporary SMS that is
 * inserted and deleted again, and notifies observers.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import net.iharder.Base64;
import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.MissingMmsAddressResolver;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.duplicates.DuplicateMatching;
import com.mirazo.SMSBackupRestore.utilities.duplicates.RestoreDuplicateIndex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Per-restore state lives in instance fields that performActionsBeforeRestore resets, and the
 * sCancelRestore flag polled throughout is inherited from RestoreProcessor.
 */
public class MessagesRestoreProcessor extends RestoreProcessor {

    /**
     * Duplicate progress is logged when the running duplicate count is a multiple of this value,
     * for example at 200, 400 and 600 skipped records.
     */
    private static final int DUPLICATE_LOG_INTERVAL = 200;
    /**
     * A debug line is written each time the thread cache reaches a multiple of this size, for
     * example at 100 and 200 resolved threads.
     */
    private static final int THREAD_LOOKUP_LOG_INTERVAL = 100;
    /**
     * Matches any character that is not a digit, parenthesis, plus, hyphen or space;
     * getFixedNumber returns addresses containing such a character unchanged instead of cleaning
     * them.
     */
    private static final Pattern sNumberPattern = Pattern.compile("[^0-9()+\\- ]");
    /**
     * Number of conversation threads whose temp messages are bulk inserted together in
     * updateThreadsInBatches.
     */
    private static final int TEMP_MESSAGE_CHUNK_SIZE = 200;

    /**
     * Thread ids that received at least one SMS with a real row id in this restore. Threads not in
     * it get an extra zero-date temp row while being touched after the restore, and threadHasSms
     * answers true for them without a query.
     */
    private final HashSet<Long> mThreadsWithSms = new HashSet<>();
    /**
     * Set when Build.MANUFACTURER matches the manufacturer checked in performActionsBeforeRestore;
     * insertMmsRecord then reads back each inserted MMS date and rewrites it when it differs.
     */
    private boolean mAdjustLGMmsTime;
    /**
     * True when the SMS column list contains sort_index; each inserted SMS then gets its date
     * string written into that column.
     */
    private boolean mAdjustMotorolaSortIndex;
    /**
     * True only on the manufacturer checked in performActionsBeforeRestore when the SMS table has
     * a sequence_time column. It enables the sequence_time writes, the per-thread temp-message
     * path and the final re-sort after the restore.
     */
    private boolean mSetSonySequenceTime;
    /**
     * Set once any SMS with type 3 or MMS with msg_box 3 goes to insertion; copied into the result
     * when loadXml ends.
     */
    private boolean mDraftsRestored;
    /**
     * Remap settings copied from RestoreOptions. The source conversation is also passed to
     * remapAddrAddress as the set of the other backup's own identities.
     */
    private boolean mRemapFromOtherBackup;
    private String mRemapTargetAddress;
    private ContactNumbers mRemapSourceConversation;
    /**
     * Whether MMS to RCS group addresses are moved into a regular group thread; the counter below
     * records how many were moved in this restore.
     */
    private boolean mConvertRcsGroups;
    private int mRcsGroupsReThreaded;
    /**
     * Mirror of loadXml's record counter, so failure reports built inside the insert code can name
     * the record being processed.
     */
    private int mCurrentRecordNumber;
    /**
     * Counts addr inserts that returned null; only the first ten are warned about one by one, and
     * the total is logged when loadXml ends.
     */
    private int mNullAddrInserts;
    /**
     * Timestamps from System.nanoTime and an inserted-row count, used only by reportNullResult to
     * describe when a failure happened. A last-success value of 0 means no insert has succeeded
     * yet.
     */
    private long mRestoreStartedAtNanos;
    private long mLastSuccessfulInsertAtNanos;
    private int mRowsInsertedThisRestore;
    /**
     * Number of duplicate checks that had to query the provider because the duplicate index could
     * not answer them.
     */
    private int mDuplicateFallbackQueries;
    /**
     * Durations of the restore phases, logged when the restore finishes.
     */
    private final RestorePhaseTimings mPhaseTimings = new RestorePhaseTimings();
    /**
     * Conversation thread ids resolved during the restore, keyed by address.
     */
    private HashMap<String, Long> mConversationThreads;
    /**
     * Contact id per address for received SMS. -1 is cached when no usable contact was found, so
     * each address is looked up at most once per restore.
     */
    private HashMap<String, Long> mPersons;
    /**
     * Column name to index maps read from the provider in performActionsBeforeRestore;
     * setContentValues uses them with the name arrays below so only columns that exist on this
     * device are copied from the XML.
     */
    private HashMap<String, Integer> mSmsColumnList;
    private HashMap<String, Integer> mMmsColumnList;
    private HashMap<String, Integer> mPartColumnList;
    private String[] mAllSmsColumnNames;
    /**
     * Names that setContentValues receives as mandatory for each table; the part table has none.
     */
    private String[] mMandatorySmsColumnNames;
    private String[] mMmsColumnNames;
    private String[] mMandatoryMmsColumnNames;
    private String[] mPartColumnNames;
    private String[] mMandatoryPartColumnNames;
    /**
     * Becomes true after an MMS insert fails with IllegalArgumentException, so every later MMS
     * drops deleted, sync_state and need_download before its first attempt instead of failing
     * again.
     */
    private boolean mRemoveColumnsBeforeInsertingMms = false;

    /**
     * Read from the adjust_timezone_restore preference; when true, received messages have the
     * current zone's UTC offset subtracted from their date.
     */
    private boolean mAdjustTimeZone;
    private TimeZone mCurrentTimeZone;

    /**
     * Loaded only when the restore checks for duplicates.
     */
    private RestoreDuplicateIndex mDuplicateIndex;

    @Override
    protected RestoreResult loadXml(Context context, BackupFile backupFile,
                    RestoreOptions restoreOptions, @NonNull IProgressUpdater progressUpdater)
            throws CustomException {
        // The result's counters move with the elements that pass the filters: each processed
        // record ends as a success, a duplicate or an invalid record.
        RestoreResult result = new RestoreResult("sms");

        InputStream backupFileStream = null;
        // Wall-clock start for the final duration log; mainLoopStart below feeds the per-phase
        // timing summary instead.
        long startTime = SystemClock.elapsedRealtime();
        mPhaseTimings.reset();
        mRcsGroupsReThreaded = 0;
        mNullAddrInserts = 0;
        long mainLoopStart = System.nanoTime();

        // Create the XML parser.
        KXmlParser xmlParser = new KXmlParser();
        // Binary part data is not decoded while parsing; insertPart later streams it out with
        // readAndAppendBinaryDataToStream when a part is written.
        xmlParser.setDeferBinaryDataProcessing(true);
        String filePath = backupFile.getFullPath();

        int currentRecordNumber = 0;
        int recordsProcessed = 0;
        // Zero-based position of the current MMS record among the MMS records of the file
        int mmsRecordIndex = -1;

        LogHelper.logDebug("Starting Restore from: " + filePath);

        ContentResolver contentResolver = context.getContentResolver();
        // An empty password on the backup file falls back to the encryption password stored for
        // the app.
        String password = TextUtils.isEmpty(backupFile.getPassword())
                ? BackupFileHelper.getEncryptionPassword(context)
                : backupFile.getPassword();

        // Asked once per mms element, with the element's position among the MMS of the file. When
        // the address attribute is missing, a null answer makes processMmsRecord count the record
        // as invalid.
        MissingMmsAddressResolver.Lazy lazyAddressResolver =
                new MissingMmsAddressResolver.Lazy(context, backupFile);

        try {
            BackupFileHelper fileHelper = BackupFileHelper.Instance();
            // The helper opens the named backup and applies the password; the stream is closed in
            // the finally block below whatever happens in the loop.
            backupFileStream = fileHelper.createInputStream(context, backupFile.getFileName(), filePath, password);
            // auto-detect the encoding from the stream
            xmlParser.setInput(backupFileStream, null);
            int eventType = xmlParser.getEventType();
            // Preliminary total from the backup's stated count; after the loop it is replaced by
            // the number of sms and mms elements actually met.
            result.setTotalRecords(backupFile.getRecordCount());

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Cancellation is checked once per parser event, so it takes effect between
                // records and the partial result is still returned.
                if (sCancelRestore) {
                    break;
                }

                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    // Every sms element counts toward the record number, even when a filter below
                    // skips it, so the number matches the element's position in the file.
                    if (tagName.equalsIgnoreCase("sms")) {
                        currentRecordNumber++;
                        mCurrentRecordNumber = currentRecordNumber;
                        ContactNumbers conversationToRestore = restoreOptions.ConversationToRestore;
                        // Check if the conversation for the SMS item matches the conversation to be restored
                        if (conversationToRestore == null || conversationToRestore.containsNumber(
                                BucketAddressHelper.getConversationAddress(
                                        xmlParser.getAttributeValue("address"), xmlParser, false))) {

                            // If Date selected, then check if date is later than specified date:
                            long minimumDate = restoreOptions.MinimumDate;
                            // An element passes when no minimum date is set or its date is newer,
                            // and, for a remapped restore, when its type is not outbox, failed or
                            // queued.
                            if ((minimumDate <= 0
                                    || recordIsNewerThanDate(minimumDate, xmlParser))
                                    && (!mRemapFromOtherBackup || isRemappableMessage(
                                            xmlParser.getAttributeValue("type")))) {
                                result.incrementRecordsProcessed();
                                recordsProcessed++;

                                // Process the single SMS message at the current position of the xmlparser
                                ContentValues values = new ContentValues();
                                // Copies the element's attributes into values, limited to columns
                                // this device's SMS table has.
                                setContentValues(values, xmlParser, mSmsColumnList,
                                        mAllSmsColumnNames, mMandatorySmsColumnNames);

                                // Runs before the remap and the duplicate check, so both work on
                                // the adjusted type and date.
                                adjustRecordBeforeInsert(values);

                                if (mRemapFromOtherBackup) {
                                    remapSmsRecordFromOtherBackup(values, mRemapTargetAddress);
                                }

                                // A duplicate is marked as both inserted and skipped so it reaches
                                // the duplicate counter; inserted false on its own means an
                                // invalid record.
                                boolean skipped = false;
                                boolean inserted;

                                if (restoreOptions.CheckDuplicates) {
                                    long duplicateCheckStart = System.nanoTime();
                                    skipped = checkDuplicateSmsExists(context, values);
                                    mPhaseTimings.duplicateCheck += System.nanoTime() - duplicateCheckStart;
                                    if (skipped) {
                                        inserted = true;
                                    } else {
                                        inserted = insertSmsRecord(context,
                                                contentResolver, values);
                                    }
                                } else {
                                    inserted = insertSmsRecord(context,
                                            contentResolver, values);
                                }

                                if (inserted) {
                                    if (skipped) {
                                        result.incrementDuplicates();
                                        logDuplicateProgress(result);
                                    } else {
                                        result.incrementSuccessfulCount();
                                    }
                                } else {
                                    // An invalid record keeps its date, address, type and body so
                                    // it can be shown in the result.
                                    result.incrementInvalidCount();
                                    result.addInvalidMessage(getInvalidMessage(values));
                                }

                                progressUpdater.incrementProgress();
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("mms")) {
                        currentRecordNumber++;
                        mCurrentRecordNumber = currentRecordNumber;
                        // Incremented for every mms element, filtered or not, so the index given
                        // to the resolver is the element's position among all MMS of the file.
                        mmsRecordIndex++;
                        // Handle MMS messages
                        boolean missingAddress = MissingMmsAddressResolver.isMissing(
                                xmlParser.getAttributeValue("address"));

                        String resolvedConversation = lazyAddressResolver.getAddress(xmlParser,
                                mmsRecordIndex);

                        // Check if the conversation for the MMS item matches the conversation to be restored
                        ContactNumbers conversationToRestore = restoreOptions.ConversationToRestore;
                        // Uses the resolved address, so records with no address attribute can
                        // still match the selected conversation.
                        if (conversationToRestore == null
                                || conversationToRestore.containsNumber(BucketAddressHelper.getConversationAddress(resolvedConversation, xmlParser, true))) {

                            // If Date selected, then check if date is later than specified date:
                            long minimumDate = restoreOptions.MinimumDate;
                            // Besides the date filter, a restore without media keeps only MMS
                            // whose text_only is 1, and a remapped restore skips the outbox,
                            // failed and queued boxes.
                            if ((minimumDate <= 0
                                    || recordIsNewerThanDate(minimumDate, xmlParser))
                                    && (restoreOptions.Media
                                    || "1".equals(xmlParser.getAttributeValue("text_only")))
                                    && (!mRemapFromOtherBackup
                                    || isRemappableMessage(xmlParser.getAttributeValue("msg_box")))) {
                                result.incrementRecordsProcessed();
                                recordsProcessed++;
                                // processMmsRecord moves the parser through the element's children
                                // and updates the result counters itself.
                                processMmsRecord(context, contentResolver, xmlParser,
                                        restoreOptions.CheckDuplicates, result, currentRecordNumber,
                                        missingAddress, resolvedConversation);
                                progressUpdater.incrementProgress();
                            }
                        }
                    }
                }

                // Parse time is summed separately so the timing summary can tell parsing apart
                // from provider work.
                long parseStart = System.nanoTime();
                eventType = xmlParser.next();
                mPhaseTimings.xmlParse += System.nanoTime() - parseStart;
            }
        }
        catch (BackupRestoreException e) {
            // The partial result is attached to the exception before the shared handler reports
            // it; other exceptions are reported without it.
            e.setRestoreResult(result);
            handleException(e, context, filePath, currentRecordNumber, backupFile.getRecordCount());
        }
        catch (Exception e) {
            handleException(e, context, filePath, currentRecordNumber, backupFile.getRecordCount());
        }
        finally {
            // Logs the total of null addr inserts even when the restore stopped with an error.
            RestoreFailureDiagnostics.logFileTotals(mNullAddrInserts);
            if (backupFileStream != null) {
                try {
                    backupFileStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Failed to close stream", e);
                } finally {
                    // Releases the wake lock after the close attempt, whether or not close threw.
                    WakeLocker.releaseLock();
                }
            }
        }

        // Reports the number of sms and mms elements met, including filtered ones, up to the end
        // of the file, a cancel or a failure.
        result.setTotalRecords(currentRecordNumber);
        result.setDraftsRestored(mDraftsRestored);
        LogHelper.logDebug("Restore finished in " + formatDuration(
                SystemClock.elapsedRealtime() - startTime) + " -\n" + result);
        LogHelper.logDebug(mPhaseTimings.describe(System.nanoTime() - mainLoopStart, recordsProcessed));
        if (mRcsGroupsReThreaded > 0) {
            LogHelper.logDebug("Re-threaded " + mRcsGroupsReThreaded
                    + " Google RCS group message(s) into regular group threads");
        }
        // The fallback count appears once more here as a single warning, with the index's stated
        // reasons.
        if (mDuplicateFallbackQueries > 0) {
            LogHelper.logWarn("Duplicate check used a provider query for "
                    + mDuplicateFallbackQueries + " record(s) so far this restore ("
                    + describeDuplicateFallbackReasons() + ")");
        }
        return result;
    }

    @Override
    protected void performActionsAfterRestore(Context context, IProgressUpdater progressUpdater,
            OperationResult result) {
        // When the previous messaging app preference names one particular package, the
        // show_messages_missing_card preference is set to true.
        String previousApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");
        if ("com.google.android.apps.messaging".equals(previousApp)) {
            PreferenceHelper.setBooleanPreference(context, "show_messages_missing_card", Boolean.TRUE);
        }
        // mConversationThreads is created in performActionsBeforeRestore, which must have run
        // first. An empty map means no thread was resolved and no temp messages are written.
        if (mConversationThreads.size() > 0) {
            LogHelper.logDebug("Start updating conversation threads...");
            ArrayList<Map.Entry<String, Long>> threads = new ArrayList<>();
            // Several addresses can map to the same thread; keep one entry per thread.
            HashSet<Long> uniqueThreadIds = new HashSet<>();
            // HashSet.add returns false for a thread id already seen, so only the first address
            // met for each thread is kept; HashMap iteration order decides which address that is.
            for (Map.Entry<String, Long> e : mConversationThreads.entrySet()) {
                if (uniqueThreadIds.add(e.getValue())) {
                    threads.add(e);
                }
            }

            int threadHaveSmsCount = 0;
            boolean failed = false;
            // On the manufacturer-specific path the progress total also covers the later re-sort,
            // which walks every thread the provider lists.
            if (mSetSonySequenceTime) {
                try {
                    threadHaveSmsCount = ConversationProcessor.getThreads(context).size();
                }
                catch (CustomException e) {
                    LogHelper.logError(context, "Could not read threads", e);
                }
            }

            // One timestamp shared by every current-date temp message; updateThreadsInBatches
            // later finds its rows by exactly this date.
            long now = System.currentTimeMillis();
            progressUpdater.resetProgress(context.getString(R.string.updating_threads), threads.size() + threadHaveSmsCount, "");

            ContentResolver contentResolver = context.getContentResolver();

            LogHelper.logDebug("Need to Update:" + threads.size() + " Conversations.");

            if (mSetSonySequenceTime) {
                // Sony: one insert-then-delete cycle per conversation.
                int progress = 0;
                for (Map.Entry<String, Long> threadEntry : threads) {

                    if (sCancelRestore) {
                        LogHelper.logDebug("Cancelling Update of Conversations Threads.");
                        result.setCancelled(true);
                        break;
                    }

                    ContentValues values = buildTempMessageValues(threadEntry.getKey(),
                            threadEntry.getValue(), now);

                    // A thread that got no SMS in this restore gets a zero-date copy first so it
                    // never becomes empty; a false return stops the loop and prevents the re-sort
                    // below.
                    if (!insertAndDeleteTempMessage(context, contentResolver, values,
                            String.valueOf(threadEntry.getValue()),
                            !mThreadsWithSms.contains(threadEntry.getValue()))) {
                        failed = true;
                        break;
                    }

                    progressUpdater.setProgressValue(++progress);
                }
            } else {
                LogHelper.logDebug("Updating conversation threads in batches of 200");
                // Batched path for all other devices; it returns true on cancel, and the cancel is
                // read from the result further down.
                failed = !updateThreadsInBatches(context, contentResolver, threads, now,
                        progressUpdater, result);
            }

            LogHelper.logDebug("Conversation threads updated.");

            // Re-sort the conversations for Sony Devices, but only when all updates happened fine
            if (mSetSonySequenceTime && !failed && !result.isCancelled()) {
                updateConversationThreadsForSony(contentResolver, context, progressUpdater, result);
            }

            // Runs even after a failure or cancel, so observers learn about whatever was inserted.
            notifyConversationsChanged(context, contentResolver);

            // Cleared so a later call without a new restore finds nothing to update.
            mConversationThreads.clear();
            mThreadsWithSms.clear();
        } else {
            LogHelper.logDebug("No conversation threads to update.");
        }
    }

    @Override
    protected void performActionsBeforeRestore(Context context,
            @NonNull IProgressUpdater progressUpdater, int estRecordCount, RestoreOptions restoreOptions) {

        // The progress total is ConversationToRestore.getCount() when one conversation is
        // restored, otherwise the estimate; an estimate of exactly 10000 selects the unknown-count
        // label.
        if (restoreOptions.ConversationToRestore != null) {
            progressUpdater.resetProgress(context.getString(R.string.restoring_messages),
                    restoreOptions.ConversationToRestore.getCount(), context.getString(R.string.messages));
        } else {
            progressUpdater.resetProgress((estRecordCount == 10000)
                    ? context.getString(R.string.restoring_unknown_number_of_records)
                    : context.getString(R.string.restoring_messages), estRecordCount,
                    context.getString(R.string.messages));
        }
        // Remap settings and the RCS option are fixed here for every record that loadXml
        // processes.
        mRemapFromOtherBackup = restoreOptions.RemapFromOtherBackup;
        mRemapTargetAddress = restoreOptions.RemapTargetAddress;
        mRemapSourceConversation = restoreOptions.ConversationToRestore;
        mConvertRcsGroups = restoreOptions.ConvertRcsGroups != null
                ? restoreOptions.ConvertRcsGroups
                // When not set, convert unless Google Messages is the messaging app.
                : !DefaultSmsAppHelper.isGoogleMessagesTheMessagingApp(context);
        LogHelper.logDebug("Converting RCS group chats to regular groups: " + mConvertRcsGroups);

        // The SMS column list is loaded with the mandatory names passed in; the device-specific
        // checks below look for optional columns in it.
        mAllSmsColumnNames = Common.getSmsColumnNames();
        mMandatorySmsColumnNames = Common.getSmsMandatoryColumnNames();
        mSmsColumnList = Common.loadColumnList(context, BackupRestoreConstants.SMS_CONTENT_URI, mMandatorySmsColumnNames);
        mPersons = new HashMap<>();

        updateTimeZone(context);
        // Fresh caches per restore; loadXml and performActionsAfterRestore rely on them being
        // non-null.
        mConversationThreads = new HashMap<>();
        mThreadsWithSms.clear();

        //check if Motorola SortIndex and Sony SequenceTime column exists
        mAdjustMotorolaSortIndex = mSmsColumnList.containsKey("sort_index");
        LogHelper.logDebug("Found Motorola SortIndex Column: " + mAdjustMotorolaSortIndex);

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("sony")) {
            mSetSonySequenceTime = mSmsColumnList.containsKey("sequence_time");
            LogHelper.logDebug("Found Sony Sequence Time Column: " + mSetSonySequenceTime);
        }
        if (manufacturer.equalsIgnoreCase("lge")) {
            mAdjustLGMmsTime = true;
            LogHelper.logDebug("MMS date/time will be updated for this LG phone");
        }

        mDraftsRestored = false;
        mRestoreStartedAtNanos = System.nanoTime();
        mLastSuccessfulInsertAtNanos = 0;
        mRowsInsertedThisRestore = 0;

        mMmsColumnList = Common.loadColumnList(context, BackupRestoreConstants.MMS_CONTENT_URI, new String[0]);
        // address is appended with the next free index, for example 30 when 30 columns were read,
        // so setContentValues also copies it; insertMmsRecord removes it again before the insert.
        mMmsColumnList.put("address", mMmsColumnList.size());

        mMmsColumnNames = new String[mMmsColumnList.size()];
        mMmsColumnNames = mMmsColumnList.keySet().toArray(mMmsColumnNames);
        // An MMS element is read with these three as mandatory columns.
        mMandatoryMmsColumnNames = new String[]{ "address", "msg_box", "date" };

        mPartColumnList = Common.loadColumnList(context, Uri.parse("content://mms/part/"), new String[0]);
        mPartColumnNames = new String[mPartColumnList.size()];
        mPartColumnNames = mPartColumnList.keySet().toArray(mPartColumnNames);
        mMandatoryPartColumnNames = new String[0];

        // Drops the index of a previous restore. It is loaded only when duplicates are checked,
        // and the fallback counter restarts at zero so its first warning is logged again.
        mDuplicateIndex = null;
        mDuplicateFallbackQueries = 0;
        if (restoreOptions.CheckDuplicates) {
            ensureDuplicateIndex(context);
        }
    }

    /**
     * Loads the duplicate-detection index once, when it is first needed.
     */
    private void ensureDuplicateIndex(Context context) {
        // Both duplicate checks call this, so the index is loaded at most once per restore even
        // when performActionsBeforeRestore did not load it.
        if (mDuplicateIndex != null) {
            return;
        }
        mDuplicateIndex = RestoreDuplicateIndex.load(context);
    }

    private static void logDuplicateProgress(RestoreResult result) {
        int duplicates = result.getDuplicates();
        // Called right after the duplicate counter was incremented, so the check sees the new
        // count.
        if (duplicates % DUPLICATE_LOG_INTERVAL == 0) {
            LogHelper.logDebug("Skipped " + duplicates + " duplicate record(s) so far");
        }
    }

    /**
     * Counts a duplicate check that had to query the provider, and logs why the first time.
     */
    private void logDuplicateFallbackOnce(Context context) {
        // The counter is zero only before the first fallback of this restore, so the explanatory
        // warning is written once.
        if (mDuplicateFallbackQueries == 0) {
            LogHelper.logWarn(context, "Duplicate index cannot answer every check ("
                    + describeDuplicateFallbackReasons() + "), so those records will be looked up in"
                    + " the provider. This is the slow path - neither the sms nor the pdu table has"
                    + " an index for these queries.");
        }
        mDuplicateFallbackQueries++;
    }

    private String describeDuplicateFallbackReasons() {
        if (mDuplicateIndex == null) {
            return "no index";
        }
        // Joins the SMS and MMS reasons, for example "SMS: a; MMS: b"; with neither set it returns
        // "no reason recorded", and with no index "no index".
        StringBuilder reasons = new StringBuilder();
        if (mDuplicateIndex.getSmsFallbackReason() != null) {
            reasons.append("SMS: ").append(mDuplicateIndex.getSmsFallbackReason());
        }
        if (mDuplicateIndex.getMmsFallbackReason() != null) {
            if (reasons.length() > 0) {
                reasons.append("; ");
            }
            reasons.append("MMS: ").append(mDuplicateIndex.getMmsFallbackReason());
        }
        return reasons.length() > 0 ? reasons.toString() : "no reason recorded";
    }

    /**
     * @return how many records this restore had to run a duplicate query for so far.
     */
    @VisibleForTesting
    int getDuplicateFallbackQueriesForTest() {
        return mDuplicateFallbackQueries;
    }

    /**
     * @return the duplicate index, or null when it has not been loaded.
     */
    @VisibleForTesting
    RestoreDuplicateIndex getDuplicateIndexForTest() {
        return mDuplicateIndex;
    }

    /**
     * Turns the last path segment of an insert Uri into a row id for the duplicate index. For
     * example, " 42 " gives 42, while null or "abc" gives Long.MAX_VALUE.
     */
    private static long parseInsertedId(String insertedRowId) {
        if (insertedRowId == null) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(insertedRowId.trim());
        } catch (NumberFormatException e) {
            LogHelper.logDebug("Could not read the id of the inserted message: " + insertedRowId);
            return Long.MAX_VALUE;
        }
    }

    @Override
    protected RestoreResult getBackupRestoreOperationResult(OperationResult operationResult) {
        // Only the messages part of a combined operation result belongs to this processor.
        return (RestoreResult) operationResult.getMessagesResult();
    }

    /**
     * Normalizes MMS values in place before the duplicate check and insert: box change, time zone
     * shift for received messages, date truncation to ten characters, removal of sub_id and
     * restricted on newer platform levels, and tr_id prefix rewrite.
     */
    void adjustMmsRecordBeforeInsert(ContentValues values, Context context) {
        String strMessageDate = values.getAsString("date");
        String messageType = values.getAsString("msg_box");
        if (messageType != null) {
            if (messageType.equals("4")
                    || messageType.equals("6")
                    || messageType.equals("5")) {
                // Messages of type 4 (outbox) or 5 (failed) or 6 (queued) are set to type 2 (sent)
                LogHelper.logDebug("Changing Type from: " + messageType + " to Sent");
                values.put("msg_box", "2");
            } else if (messageType.equals("1")
                    && mAdjustTimeZone && !mRemapFromOtherBackup && strMessageDate != null) {
                // If message is of type inbox, then subtract nn milli-seconds based on the
                // current time zone UTC offset to adjust for backup/restore on different UTC
                // offsets
                try {
                    // Example: with a zone offset of +3,600,000 ms at that instant,
                    // 1,700,000,000,000 becomes 1,699,996,400,000. strMessageDate follows, so the
                    // truncation below uses the shifted value.
                    long dateMillis = Long.parseLong(strMessageDate);
                    long lgDate = dateMillis - mCurrentTimeZone.getOffset(dateMillis);
                    values.put("date", lgDate);
                    strMessageDate = String.valueOf(lgDate);
                } catch (NumberFormatException e) {
                    LogHelper.logError(context, "Could not adjust date", e);
                }
            }
        }
        if (mSetSonySequenceTime) {
            // sequence_time gets the date as it stands now, before the truncation below;
            // insertMmsRecord rewrites sequence_time after the insert.
            values.put("sequence_time", values.getAsLong("date"));
        }
        // Keeps the first ten characters, which turns a 13-digit millisecond value into seconds,
        // for example "1700000000123" into "1700000000"; a value of ten characters or fewer is
        // left as is.
        if (strMessageDate != null && strMessageDate.length() > 10) {
            values.put("date", strMessageDate.substring(0, 10));
        }
        if (SdkHelper.hasAndroid14()) {
            values.remove("sub_id");
        }
        if (SdkHelper.hasAndroid17()) {
            values.remove("restricted");
        }
        // Replace the "proto:" prefix of a tr_id with "smsbr-".
        String transactionId = values.getAsString("tr_id");
        // Example: "proto:abc" becomes "smsbr-abc"; any other tr_id is kept.
        if (transactionId != null && transactionId.startsWith("proto:")) {
            values.put("tr_id",
                    "smsbr-" + transactionId.substring("proto:".length()));
        }
    }

    /**
     * SMS counterpart of adjustMmsRecordBeforeInsert: the same box change and time zone shift on
     * the type and date columns, without date truncation. It calls equalsIgnoreCase on the type
     * directly, so the values must carry one.
     */
    private void adjustRecordBeforeInsert(ContentValues values) {

        String messageType = values.getAsString("type");

        if (messageType.equalsIgnoreCase("4") || messageType
                .equalsIgnoreCase("6") || messageType
                .equalsIgnoreCase("5")) {
            // Messages of type 4 (outbox) or 5 (failed) or 6 (queued) are set to type 2 (sent)
            LogHelper.logDebug("Changing Type from: " + messageType + " to Sent");
            values.put("type", "2");
        }
        else if (messageType.equalsIgnoreCase("1")
                && mAdjustTimeZone && !mRemapFromOtherBackup) {
            // If message is of type inbox, subtract nn milli-seconds based on the current time zone
            // UTC offset to adjust for backup/restore on different UTC offsets
            Long dateMillis = values.getAsLong("date");
            // A missing date, or one ContentValues cannot read as a number, is left unchanged.
            if (dateMillis != null) {
                long lgDate = dateMillis - mCurrentTimeZone.getOffset(dateMillis);
                values.put("date", lgDate);
            }
        }

        if (mSetSonySequenceTime) {
            values.put("sequence_time", values.getAsLong("date"));
        }
        if (SdkHelper.hasAndroid14()) {
            values.remove("sub_id");
        }
    }

    /**
     * Swaps received (1) and sent (2) messages of a backup taken on another phone so they read from
     * this phone's side, and moves them to the target address when one is given.
     */
    @VisibleForTesting
    static void remapSmsRecordFromOtherBackup(ContentValues values, String targetAddress) {
        // Example: type "1" becomes "2" with read "1"; type "2" becomes "1" and keeps its read
        // value; any other type stays as it is.
        String type = values.getAsString("type");
        if ("1".equals(type)) {
            // Received there means sent here, and sent messages are read.
            values.put("type", "2");
            values.put("read", "1");
        } else if ("2".equals(type)) {
            values.put("type", "1");
        }
        // A null target keeps the original address.
        if (targetAddress != null) {
            values.put("address", targetAddress);
        }
    }

    /**
     * Whether a message can be remapped: outbox (4), failed (5) and queued (6) messages cannot.
     */
    @VisibleForTesting
    static boolean isRemappableMessage(String messageType) {
        // A null type counts as remappable.
        return !"4".equals(messageType)
                && !"5".equals(messageType)
                && !"6".equals(messageType);
    }

    /**
     * Swaps received (1) and sent (2) MMS of a backup taken on another phone, with the matching
     * read state and m_type, and moves them to the target address when one is given.
     */
    @VisibleForTesting
    static void remapMmsRecordFromOtherBackup(ContentValues values, String targetAddress) {
        String messageType = values.getAsString("msg_box");
        String mmsType = values.getAsString("m_type");
        // Example: msg_box "1" with m_type "132" becomes msg_box "2", read "1" and m_type "128";
        // msg_box "2" with "128" becomes "1" with "132"; other m_type values are kept.
        if ("1".equals(messageType)) {
            // Received there means sent here, and sent messages are read.
            values.put("msg_box", "2");
            values.put("read", "1");
            if ("132".equals(mmsType)) {
                values.put("m_type", "128");
            }
        } else if ("2".equals(messageType)) {
            values.put("msg_box", "1");
            if ("128".equals(mmsType)) {
                values.put("m_type", "132");
            }
        }
        if (targetAddress != null) {
            values.put("address", targetAddress);
        }
    }

    /**
     * Maps the address of one addr row of a remapped MMS. For the sender row (type 137) of a sent
     * message, the other backup's own identity becomes the insert-address-token; for a received
     * message the token becomes the target address. For other rows of messages that were not
     * received, the token and the other backup's identities become the target address.
     */
    @VisibleForTesting
    static String remapAddrAddress(String address, String rowType, String msgBox,
            String targetAddress, @Nullable ContactNumbers identitiesToMap) {
        // Examples: a type 137 row of a sent message whose address is one of the identities
        // becomes the token; a row of any other type on a sent message holding the token becomes
        // the target; any non-137 row of a received message keeps its address.
        if ("137".equals(rowType)) {
            if ("2".equals(msgBox)) {
                if (identitiesToMap != null && identitiesToMap.containsNumber(address)) {
                    return "insert-address-token";
                }
                return address;
            }
            if ("1".equals(msgBox) && "insert-address-token".equals(address)) {
                return targetAddress;
            }
            return address;
        }
        if ("1".equals(msgBox)) {
            return address;
        }
        if ("insert-address-token".equals(address)
                || (identitiesToMap != null && identitiesToMap.containsNumber(address))) {
            return targetAddress;
        }
        return address;
    }

    private String getFixedNumber(String number) {
        // Example: "(555) 123-4567" has no stray character and goes to Common.cleanPhoneNumber;
        // "abc@x" contains letters and is returned unchanged. The number must not be null.
        Matcher m = sNumberPattern.matcher(number);
        boolean strangeNumber = m.find();
        if (strangeNumber) {
            return number;
        }

        return Common.cleanPhoneNumber(number);
    }

    private Message getInvalidMessage(ContentValues values) {

        Message message = new Message();

        // A missing date is reported as 0 and an empty address as (Unknown).
        Long date = values.getAsLong("date");
        message.setDate(date == null ? 0 : date);

        String number = values.getAsString("address");
        if (Common.isNullOrEmpty(number)) {
            number = "(Unknown)";
        }

        message.setNumber(number);
        message.setMessageType(values.getAsString("type"));
        message.setBody(values.getAsString("body"));

        return message;
    }

    /**
     * Takes the number separately because insertMmsRecord removes address from the values before
     * this is called on failure.
     */
    private Message getInvalidMessageForMms(ContentValues values, String number) {
        Message message = new Message();
        Long msgDate = values.getAsLong("date");

        if (msgDate == null) {
            msgDate = 0L;
        }

        // MMS dates are stored in seconds
        message.setDate(msgDate * 1000);

        if (Common.isNullOrEmpty(number)) {
            number = "(Unknown)";
        }

        message.setNumber(number);
        message.setMessageType(values.getAsString("msg_box"));
        message.setBody("");

        return message;
    }

    /**
     * Reads back the date column of one MMS row by id, or null when no row is found;
     * updateLGMmsDate uses it to see what the provider stored.
     */
    private Long getMmsMessageDate(ContentResolver contentResolver, String messageId) {

        Cursor messageCursor = null;
        try {
            String queryMesage = "_id = ?";
            String[] messageArgs = {messageId};
            messageCursor = contentResolver.query(BackupRestoreConstants.MMS_CONTENT_URI,
                    new String[]{"date"},
                    queryMesage, messageArgs, null);

            if (messageCursor != null && messageCursor.moveToNext()) {
                return messageCursor.getLong(0);
            }
        }
        finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }

        return null;
    }

    /**
     * Duplicate test for MMS values after adjustment. A missing or unparsable date disables the
     * check for that record, so the record is inserted.
     */
    boolean checkDuplicateMmsExists(Context context, ContentValues values) {
        String messageDate = values.getAsString("date");
        String transactionId = values.getAsString("tr_id");
        String messageId = values.getAsString("m_id");

        if (messageDate == null) {
            LogHelper.logWarn("Not checking duplicate MMS as the date is null");
            return false;
        }

        Long millis = RestoreDuplicateIndex.parseDate(messageDate);
        if (millis == null) {
            LogHelper.logWarn("Not checking duplicate MMS as the date is not a number: "
                    + messageDate);
            return false;
        }

        ensureDuplicateIndex(context);

        // While the index gives a reason it cannot serve MMS, every MMS check takes the provider
        // query and is counted.
        if (mDuplicateIndex.getMmsFallbackReason() != null) {
            logDuplicateFallbackOnce(context);
            return checkDuplicateMmsExistsUsingQuery(context, messageDate, transactionId, messageId);
        }

        // Only MMS with the same parsed date are compared, and a single identifier match is
        // enough.
        for (RestoreDuplicateIndex.MmsIdentifiers existing : mDuplicateIndex.mmsRecordsForDate(millis)) {
            if (mmsIdentifiersMatch(messageId, transactionId,
                    existing.messageId, existing.transactionId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkDuplicateMmsExistsUsingQuery(Context context, String messageDate,
            String transactionId, String messageId) {
        Cursor messageCursor = null;
        try {
            // Compares against every provider MMS whose date string matches exactly, for example
            // "1700000000", reading m_id and tr_id of each row.
            String queryMesage = "date = ?";
            String[] messageArgs = {messageDate};
            messageCursor = context.getContentResolver().query(
                    BackupRestoreConstants.MMS_CONTENT_URI,
                    new String[]{"_id", "m_id", "tr_id"},
                    queryMesage, messageArgs, null);

            while (messageCursor != null && messageCursor.moveToNext()) {
                if (mmsIdentifiersMatch(messageId, transactionId, messageCursor.getString(1),
                        messageCursor.getString(2))) {
                    return true;
                }
            }
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
        return false;
    }

    /**
     * When both messages have an m_id, it decides. Otherwise the tr_id and m_id values that are
     * present on both sides have to match.
     */
    private static boolean mmsIdentifiersMatch(String messageId, String transactionId,
            String existingMessageId, String existingTransactionId) {
        if (!Common.isNullOrEmpty(messageId) && !Common.isNullOrEmpty(existingMessageId)) {
            return messageId.equals(existingMessageId);
        }
        // Example: a new m_id of null against an existing tr_id of null gives true, since neither
        // identifier can be compared; m_ids "a" and "b", both present, give false at once.
        return (transactionId == null || existingTransactionId == null
                || DuplicateMatching.mmsTransactionIdsMatch(transactionId, existingTransactionId))
                && (messageId == null || existingMessageId == null
                || messageId.equals(existingMessageId));
    }

    private Long getPersonId(Context context, String address) {
        Long personId;
        // On a cache miss ContactsHelper is asked for the address's contact; a missing contact, an
        // empty id and a non-numeric id all cache -1.
        if (!mPersons.containsKey(address)) {
            BackupContact contact = ContactsHelper.getContactForNumber(context, address, true);
            if (contact != null && !Common.isNullOrEmpty(contact.getId())) {
                try {
                    personId = Long.parseLong(contact.getId());
                    mPersons.put(address, personId);
                } catch (NumberFormatException e) {
                    personId = -1L;
                    mPersons.put(address, personId);
                    LogHelper.logError(context, "Error parsing contacts id - got id: " + contact.getId(), e);
                }
            } else {
                personId = -1L;
                mPersons.put(address, personId);
            }
        } else {
            personId = mPersons.get(address);
        }

        return personId;
    }

    /**
     * Checks for a duplicate using the duplicate index, and queries the provider only when the
     * index cannot answer.
     */
    boolean checkDuplicateSmsExists(Context context, ContentValues values) {
        String phone = values.getAsString("address");
        String originalDate = values.getAsString("date");
        // The index and the query accept both the original date and its truncated-to-second form,
        // so an existing row dated either way matches.
        String truncatedDate = DuplicateMatching.truncateSmsDateToSecond(originalDate);
        String body = DuplicateMatching.normalizeSmsBody(values.getAsString("body"));

        ensureDuplicateIndex(context);

        // A non-null answer from the index is final; null means the index cannot decide and the
        // provider is queried instead.
        Boolean fromIndex = mDuplicateIndex.findSmsDuplicate(originalDate, truncatedDate, body, phone);
        if (fromIndex != null) {
            return fromIndex;
        }

        logDuplicateFallbackOnce(context);

        // An empty normalized body also matches rows whose body is NULL.
        String queryMesage = "(date = ? OR date = ?) AND (body = ? "
                + (body.equals("") ? " OR body IS NULL " : "") + ")";
        String[] messageArgs = {originalDate, truncatedDate, body};
        // Cannot reference phone column in the query.
        // Some messaging hubs change the format of the address, e.g. by adding the country code.
        // Same date and body with differing phone addresses is very very unlikely to happen anyway
        // so we shouldn't miss many messages.
        Cursor cursorMessage = null;
        try {
            cursorMessage = context.getContentResolver().query(
                    BackupRestoreConstants.SMS_CONTENT_URI,
                    new String[]{
                            "address"
                    },
                    queryMesage, messageArgs, "date DESC, _id ASC");

            if (cursorMessage != null) {
                while (cursorMessage.moveToNext()) {
                    String otherPhone = cursorMessage.getString(0);

                    // Rows come newest first; a row with an empty address ends the scan as not a
                    // duplicate, otherwise the first row whose address matches wins.
                    if (TextUtils.isEmpty(otherPhone)) {
                        return false;
                    } else {
                        if (DuplicateMatching.smsAddressesMatch(otherPhone, phone)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        } finally {
            if (cursorMessage != null) {
                cursorMessage.close();
            }
        }

        // Reached only when the query returned no cursor.
        return false;
    }

    /**
     * Returns the cached or provider thread id for an address, querying the threads Uri with one
     * recipient parameter per participant. Callers treat a negative id as an invalid record.
     */
    private Long getThreadIdForAddress(Context context,
                                       String address, RestoreRecordKind kind,
                                       ContentValues values) throws CustomException {
        long threadId = -1;

        if (!mConversationThreads.containsKey(address)) {
            final long threadLookupStart = System.nanoTime();
            mPhaseTimings.threadLookupCount++;
            Cursor cursor = null;
            try {
                Uri.Builder builder = BackupRestoreConstants.THREADS_CONTENT_URI.buildUpon();
                // Example: "a~~b" adds recipients a and b; the empty piece between the two
                // separators is skipped.
                if (address.contains("~")) {
                    // Group addresses are joined with '~'; pass each participant as a recipient
                    for (String individualAddress : address.split("~")) {
                        if (TextUtils.isEmpty(individualAddress)) {
                            continue;
                        }
                        builder.appendQueryParameter("recipient", individualAddress);
                    }
                } else {
                    builder.appendQueryParameter("recipient", address);
                }

                try {
                    cursor = context.getContentResolver().query(
                            builder.build(), new String[]{"_id"}, null,
                            null, null);
                } catch (SQLiteException e) {
                    // Only a syntax error triggers the retry, which doubles apostrophes and sends
                    // the whole address as a single recipient, for example x'y as x''y; other
                    // SQLite errors propagate.
                    String message = e.getMessage();
                    if (message != null && message.contains("syntax error")) {
                        // The address may contain an apostrophe (') that needs escaping
                        LogHelper.logError(context, "Couldn't load address, trying escaping the address", e);
                        builder = BackupRestoreConstants.THREADS_CONTENT_URI.buildUpon();
                        builder.appendQueryParameter("recipient", address.replace("'", "''"));
                        cursor = context.getContentResolver().query(builder.build(), new String[]{"_id"}, null, null, null);
                    } else {
                        throw e;
                    }
                }

                // Empty addresses are never cached, so every empty-address record repeats the
                // lookup.
                if (cursor != null && cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                    if (!TextUtils.isEmpty(address)) {
                        mConversationThreads.put(address, threadId);
                        int resolved = mConversationThreads.size();
                        if (resolved % THREAD_LOOKUP_LOG_INTERVAL == 0) {
                            LogHelper.logDebug("Resolved " + resolved + " conversation threads so far");
                        }
                    }
                } else {
                    // No row for a non-empty address stops the whole restore with a restartable
                    // error after a failure report; an empty address only returns -1.
                    if (!TextUtils.isEmpty(address)) {
                        LogHelper.logDebug("Could not get a Conversation ThreadId for address ");
                        reportNullResult(context, RestoreFailureOperation.THREAD_LOOKUP, kind,
                                values, System.nanoTime() - threadLookupStart,
                                cursor == null ? "the query returned no cursor"
                                        : "the query returned no row");
                        throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
                    } else {
                        LogHelper.logDebug("Could not get threadId for empty address");
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException caches -1 for the address, so later records with it
                // become invalid without another query.
                threadId = -1;
                LogHelper.logDebug("Could not get a Conversation ThreadId for address, returning -1", e);
                mConversationThreads.put(address, threadId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Lookup time is added whether the lookup succeeded, returned nothing or threw.
                mPhaseTimings.threadLookup += System.nanoTime() - threadLookupStart;
            }
        } else {
            threadId = mConversationThreads.get(address);
        }
        return threadId;
    }

    private void reportNullResult(Context context, RestoreFailureOperation operation,
            RestoreRecordKind kind, ContentValues values, long elapsedNanos,
            @Nullable String reason) {
        // Holds a System.nanoTime value. Each difference is divided by 1,000,000 to get
        // milliseconds, for example 2,500,000,000 ns since the start gives 2500 ms.
        long currentTimeMillis = System.nanoTime();
        long lastSuccessMillis = mLastSuccessfulInsertAtNanos == 0
                ? -1 : (currentTimeMillis - mLastSuccessfulInsertAtNanos) / 1000000;
        RestoreFailure failure = new RestoreFailure(operation, kind, mCurrentRecordNumber, values,
                mRowsInsertedThisRestore,
                (currentTimeMillis - mRestoreStartedAtNanos) / 1000000,
                lastSuccessMillis, elapsedNanos / 1000000, reason);
        RestoreFailureDiagnostics.reportNullResult(context, failure);
    }

    /**
     * Writes one addr row for the MMS with id addressId from the parser's current addr element,
     * remapping the address when a remap target is set. senderOfMessage carries the message's
     * msg_box, which remapAddrAddress needs.
     */
    private boolean insertAddr(ContentResolver resolver, KXmlParser xmlParser, String addressId,
            @Nullable ArrayList<String> collectedAddresses, @Nullable String senderOfMessage) {
        ContentValues addressValues = new ContentValues();
        String address = xmlParser.getAttributeValue("address");
        String type = xmlParser.getAttributeValue("type");
        if (mRemapFromOtherBackup && mRemapTargetAddress != null) {
            address = remapAddrAddress(address, type, senderOfMessage, mRemapTargetAddress,
                    mRemapSourceConversation);
        }
        addressValues.put("address", address);
        addressValues.put("type", type);
        addressValues.put("charset", xmlParser.getAttributeValue("charset"));
        addressValues.put("msg_id", addressId);

        Uri addressUri = Uri.parse("content://mms/" + addressId + "/addr");
        // Because of the short-circuit, the counter grows only on null inserts, and individual
        // warnings stop after the tenth.
        if (resolver.insert(addressUri, addressValues) == null && ++mNullAddrInserts <= 10) {
            RestoreFailureDiagnostics.warnNullAddrInsert(mCurrentRecordNumber, type);
        }

        if (collectedAddresses != null) {
            // Track every participant so a group keeps all its members.
            collectedAddresses.add(address);
        }
        // A failed addr insert is reported but does not fail the record.
        return true;
    }

    /**
     * Resolves the thread, inserts the pdu row and applies the device-specific follow-ups. Returns
     * null for an invalid record, and throws to stop the restore when the insert gives no Uri.
     */
    private Uri insertMmsRecord(Context context, ContentResolver contentResolver,
            ContentValues values) throws CustomException {
        Uri messageUri;
        String address = values.getAsString("address");
        String type = values.getAsString("msg_box");
        // Drafts (msg_box 3) lose their address in the values, but the local address read above
        // still selects the thread.
        if (type != null && type.equalsIgnoreCase("3")) {
            values.put("address", "");
            mDraftsRestored = true;
        }

        Long threadId = getThreadIdForAddress(context, address, RestoreRecordKind.MMS, values);
        if (threadId < 0) {
            LogHelper.logDebug("Could not get threadId for address, marking MMS as invalid");
            return null;
        }

        values.put("thread_id", threadId);
        // The address was carried only for the thread lookup; the participants are written later
        // as addr rows by insertAddr.
        values.remove("address");

        // Remove columns up front once an insert failed because of them
        if (mRemoveColumnsBeforeInsertingMms) {
            values.remove("deleted");
            values.remove("sync_state");
            values.remove("need_download");
        }

        final long insertStart = System.nanoTime();
        long insertElapsed = 0;
        try {
            messageUri = contentResolver.insert(BackupRestoreConstants.MMS_CONTENT_URI, values);
        } catch (NullPointerException e) {
            LogHelper.logError(context, "Could not insert message due to invalid data", e);
            LogHelper.logDebug("Content values: " + values);
            return null;
        } catch (IllegalArgumentException e) {
            LogHelper.logError(context, "Could not insert message due to invalid data", e);
            LogHelper.logDebug("Content values: " + values);
            LogHelper.logDebug("Removing columns and trying again...");

            // After the removal the insert is retried once. If it throws again the exception
            // leaves this method, and the flag is set only when the retry returned.
            values.remove("deleted");
            values.remove("sync_state");
            values.remove("need_download");

            messageUri = contentResolver.insert(BackupRestoreConstants.MMS_CONTENT_URI, values);

            mRemoveColumnsBeforeInsertingMms = true;

        } finally {
            insertElapsed = System.nanoTime() - insertStart;
            mPhaseTimings.insert += insertElapsed;
        }

        if (messageUri == null) {
            LogHelper.logInfo("Insert Message failed for an address the messageUri was null");
            reportNullResult(context, RestoreFailureOperation.INSERT, RestoreRecordKind.MMS,
                    values, insertElapsed, null);
            throw new BackupRestoreException(context.getString(R.string.restore_interrupted_null_uri), true);
        }

        // Get message id
        String messageId = messageUri.getLastPathSegment().trim();

        // A last segment of "0" means the provider gave no real id; processNonDefaultSmsApp throws
        // when this app is not the default messaging app, and otherwise the record continues
        // without being counted as inserted.
        if (messageId.equals("0")) {
            LogHelper.logError(context, "Failed to insert message, got messageUri " +
                    messageUri + ". Asking user to reset as default SMS app.");
            processNonDefaultSmsApp(context);
        } else {
            mRowsInsertedThisRestore++;
            mLastSuccessfulInsertAtNanos = insertStart + insertElapsed;
        }

        // The date is already truncated to seconds at this point, and updateSonySequenceTime
        // appends three zeros to it.
        if (mSetSonySequenceTime) {
            updateSonySequenceTime(contentResolver, messageUri, values.getAsString("date"));
        }

        // LG updates date after inserting the MMS, so adjust the date as required
        if (mAdjustLGMmsTime) {
            updateLGMmsDate(contentResolver, messageId, messageUri, values.getAsLong("date"));
        }

        return messageUri;
    }

    /**
     * Inserts one part row under the message id from the current part element, then streams its
     * data attribute into the part. Returns true when there is no data or it was written, and
     * false when no Uri or stream was obtained or writing failed; a full device aborts with
     * CustomException.
     */
    private boolean insertPart(Context context, ContentResolver contentResolver,
            KXmlParser xmlParser, String id) throws IOException, CustomException {
        Base64.OutputStream outBase64Stream = null;
        boolean success = false;

        ContentValues partValues = new ContentValues();
        setContentValues(partValues, xmlParser, mPartColumnList, mPartColumnNames,
                mMandatoryPartColumnNames);

        if (SdkHelper.hasAndroid14()) {
            partValues.remove("sub_id");
        }

        Uri partUri = contentResolver.insert(Uri.parse("content://mms/" + id + "/part"), partValues);
        // A null Uri returns false, which makes processMmsRecord stop reading the record and
        // delete the inserted message.
        if (partUri == null) {
            LogHelper.logError(context, "Could not get URI to insert part.");
        }
        else {
            // Load binary data for parts
            if (xmlParser.getAttributeValue("data") != null) {
                OutputStream os = null;
                try {
                    os = contentResolver.openOutputStream(partUri);
                } catch (FileNotFoundException e) {
                    LogHelper.logError(context, "Could not open outputStream for parts URI " + partUri, e);
                    String msg = e.getMessage();
                    // An exception without a message fails the part. An app-op message goes
                    // through the default-app check, and when that does not throw, os stays null
                    // and the part fails below.
                    if (msg == null) {
                        return false;
                    }
                    if (msg.contains("App op")) {
                        LogHelper.logError(context, "App is not set as default SMS App");
                        processNonDefaultSmsApp(context);
                    } else if (msg.contains("Column _data not found.") && partValues.containsKey("text")) {
                        // The part has no data column but carries its text, so skip the binary data
                        LogHelper.logError(context, "MMS record has text message, skipping binary import");
                        return true;
                    }
                } catch (NullPointerException e) {
                    LogHelper.logError(context, "Could not open outputStream for parts URI " + partUri, e);
                    return false;
                }

                if (os == null) {
                    LogHelper.logError(context, "Could not insert part, outputStream was null");
                    return false;
                }

                long decodeStart = System.nanoTime();
                try {
                    // The base64 text of the data attribute is pushed through this wrapper into
                    // the part; success is set only when the whole transfer finished without an
                    // exception.
                    outBase64Stream = new Base64.OutputStream(os, 0);
                    xmlParser.readAndAppendBinaryDataToStream(outBase64Stream);
                    success = true;
                } catch (IOException e) {
                    if (Common.isDeviceFullException(e)) {
                        LogHelper.logError(context, "No space left for restore", e);
                        throw new CustomException(context.getString(R.string.internal_storage_full));
                    }
                    LogHelper.logError(context, "Could not decode or insert part", e);
                } catch (Exception e) {
                    LogHelper.logError(context, "Could not decode or insert part", e);
                } finally {
                    if (outBase64Stream != null) {
                        outBase64Stream.close();
                    }
                    // Closes the wrapper first and then the provider stream; an IOException from
                    // either close leaves the method.
                    os.close();
                    mPhaseTimings.mmsMedia += System.nanoTime() - decodeStart;
                }

                if (!success) {
                    return false;
                }

            } else {
                // Part has no binary data, this is okay
                success = true;
            }
        }
        return success;
    }

    /**
     * Inserts one SMS and records its thread. Returns false for an invalid record, and throws to
     * stop the restore when the provider fails hard or returns no Uri.
     */
    private boolean insertSmsRecord(Context context, ContentResolver contentResolver,
            ContentValues values) throws CustomException {
        String messageType = values.getAsString("type");
        String address = values.getAsString("address");

        //remove address which is a draft message
        if (messageType.equalsIgnoreCase("3")) {
            values.put("address", "");
            values.put("protocol", "");
            mDraftsRestored = true;
        } else {
            // fix up address
            String fixedAddress = getFixedNumber(address);
            // A cleaned address that differs from the original is written back, so the thread
            // lookup and the insert use the same form.
            if (!address.equalsIgnoreCase(fixedAddress)) {
                values.put("address", fixedAddress);
            }
            address = fixedAddress;
        }

        RestoreRecordKind kind = RestoreRecordKind.SMS;
        Long threadId = getThreadIdForAddress(context, address, kind, values);
        if (threadId < 0) {
            LogHelper.logDebug("Could not get threadId for address, marking SMS as invalid");
            return false;
        }
        values.put("thread_id", threadId);

        // Only received messages get a person id; -1 marks an address with no contact.
        if (messageType.equalsIgnoreCase("1")) {
            long personStart = System.nanoTime();
            values.put("person", getPersonId(context, address));
            mPhaseTimings.personLookup += System.nanoTime() - personStart;
        }

        Uri messageUri;
        final long insertStart = System.nanoTime();
        long insertElapsed = 0;
        try {
            messageUri = contentResolver.insert(BackupRestoreConstants.SMS_CONTENT_URI, values);
        } catch (NullPointerException e) {
            LogHelper.logError(context, "Could not insert message due to invalid data", e);
            return false;
        } catch (IllegalStateException e) {
            LogHelper.logError(context, "Could not insert message", e);
            throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
        } finally {
            insertElapsed = System.nanoTime() - insertStart;
            mPhaseTimings.insert += insertElapsed;
        }

        if (messageUri == null) {
            LogHelper.logInfo("Insert Message failed for an address, the messageUri was null");
            reportNullResult(context, RestoreFailureOperation.INSERT, kind, values,
                    insertElapsed, null);
            throw new BackupRestoreException(context.getString(R.string.restore_interrupted_null_uri), true);
        }

        String idPathSegment = messageUri.getLastPathSegment();
        // A missing or "0" id triggers the default-app check instead of counting the row;
        // otherwise the thread is marked as having SMS for the post-restore phase.
        if (idPathSegment == null || idPathSegment.equals("0")) {
            LogHelper.logError(context, "Failed to insert message, got messageUri " +
                    messageUri + ". Asking user to reset as default SMS app.");
            processNonDefaultSmsApp(context);
        } else {
            mThreadsWithSms.add(threadId);
            mRowsInsertedThisRestore++;
            mLastSuccessfulInsertAtNanos = insertStart + insertElapsed;
        }

        // Runs even when the id was "0", since the update uses the returned Uri as it is.
        if (mAdjustMotorolaSortIndex) {
            updateMotorolaSortIndex(contentResolver, messageUri, values.getAsString("date"));
        }

        // Tells the index about the new row so later duplicates in the same backup are found,
        // using the final values including any fixed address.
        if (mDuplicateIndex != null && idPathSegment != null && !idPathSegment.equals("0")) {
            mDuplicateIndex.noteSmsInserted(parseInsertedId(idPathSegment),
                    values.getAsString("date"),
                    DuplicateMatching.normalizeSmsBody(values.getAsString("body")),
                    values.getAsString("address"));
        }

        return true;
    }

    /**
     * Handles one mms element: builds its values, fills in a missing address, adjusts and remaps,
     * checks duplicates, inserts, then reads the part and addr children up to the end tag. Any
     * failure after the insert counts the record as invalid and deletes the new row.
     */
    private void processMmsRecord(Context context, ContentResolver contentResolver,
            KXmlParser xmlParser, boolean checkDuplicate, RestoreResult result, int currentRecordNumber,
            boolean missingAddress, @Nullable String resolvedConversation)
            throws CustomException, XmlPullParserException, IOException {

        ContentValues mmsValues = new ContentValues();
        setContentValues(mmsValues, xmlParser, mMmsColumnList, mMmsColumnNames, mMandatoryMmsColumnNames);

        if (missingAddress) {
            if (resolvedConversation == null) {
                // No address could be resolved for the record, so it cannot be restored
                LogHelper.logDebug("MMS record no: " + currentRecordNumber + " has no address and" +
                        " no usable addr elements, marking as invalid");
                result.incrementInvalidCount();
                result.addInvalidMessage(getInvalidMessageForMms(mmsValues, null));
                return;
            } else {
                LogHelper.logDebug("MMS record no: " + currentRecordNumber + " has no address, " +
                        "using the participants from its addr elements");
                mmsValues.put("address", resolvedConversation);
            }
        }

        // Adjustment and remap come before the duplicate check, so the check compares the shifted
        // and truncated date.
        adjustMmsRecordBeforeInsert(mmsValues, context);

        if (mRemapFromOtherBackup) {
            remapMmsRecordFromOtherBackup(mmsValues, mRemapTargetAddress);
        }

        // Read before the insert removes the address from the values
        String mmsAddress = mmsValues.getAsString("address");

        Uri messageUri;
        if (checkDuplicate) {
            long duplicateCheckStart = System.nanoTime();
            boolean skipped = checkDuplicateMmsExists(context, mmsValues);
            mPhaseTimings.duplicateCheck += System.nanoTime() - duplicateCheckStart;
            if (skipped) {
                result.incrementDuplicates();
                logDuplicateProgress(result);
                return;
            }

            messageUri = insertMmsRecord(context, contentResolver, mmsValues);
        } else {
            messageUri = insertMmsRecord(context, contentResolver, mmsValues);
        }

        boolean success;
        if (messageUri != null) {
            success = true;

            // RCS group chats are only re-threaded when the conversion is on.
            boolean isRcsGroup = mConvertRcsGroups && RcsAddressHelper.isGroupAddress(mmsAddress);
            // Collect every addr so an RCS group chat keeps all its members for re-threading.
            ArrayList<String> rcsGroupParticipants = isRcsGroup ? new ArrayList<String>() : null;

            String messageId = messageUri.getLastPathSegment().trim();
            // The msg_box after the remap decides how each addr row is remapped.
            String msgBox = mmsValues.getAsString("msg_box");
            // Read parts and addrs until the end of the mms element.
            int eventType = xmlParser.getEventType();
            // The parser starts on the mms start tag and the loop stops at the matching end tag or
            // the document end. After a break the parser stays inside the element, and the main
            // loop ignores the remaining part and addr tags because it reacts only to sms and mms.
            while (eventType != XmlPullParser.END_DOCUMENT &&
                    !(eventType == XmlPullParser.END_TAG &&
                            xmlParser.getName().equalsIgnoreCase("mms"))) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlParser.getName();
                    if (name.equalsIgnoreCase("part")) {
                        long partStart = System.nanoTime();
                        success = insertPart(context, contentResolver, xmlParser, messageId);
                        mPhaseTimings.mmsParts += System.nanoTime() - partStart;
                        mPhaseTimings.partCount++;
                        if (!success) {
                            break;
                        }
                    } else if (name.equalsIgnoreCase("addr")) {
                        long addrStart = System.nanoTime();
                        boolean addrInserted = insertAddr(contentResolver, xmlParser, messageId,
                                rcsGroupParticipants, msgBox);
                        mPhaseTimings.mmsAddrs += System.nanoTime() - addrStart;
                        if (!addrInserted) {
                            success = false;
                            break;
                        }
                    }
                }
                long parseStart = System.nanoTime();
                eventType = xmlParser.next();
                mPhaseTimings.xmlParse += System.nanoTime() - parseStart;
            }

            // Move Google RCS group messages into the regular MMS group thread of their
            // participants, when any participants were found.
            if (rcsGroupParticipants != null && !rcsGroupParticipants.isEmpty()) {
                mRcsGroupsReThreaded++;
                ContentValues threadUpdate = new ContentValues();
                // Example: participants a and b join to "a~b", which getThreadIdForAddress splits
                // back into two recipients; this lookup can throw and stop the restore like any
                // other.
                Long groupThreadId = getThreadIdForAddress(context,
                        TextUtils.join("~", rcsGroupParticipants), RestoreRecordKind.MMS, mmsValues);
                threadUpdate.put("thread_id", groupThreadId);
                long updateStart = System.nanoTime();
                int updated = contentResolver.update(messageUri, threadUpdate, null, null);
                mPhaseTimings.rcsRethread += System.nanoTime() - updateStart;
                // A failed re-thread is only logged; the record still counts as a success.
                if (updated <= 0) {
                    LogHelper.logWarn("Failed to re-thread Google RCS group message " + messageId
                            + " - no rows updated");
                }
            }
        } else {
            success = false;
        }

        // update result
        if (success) {
            result.incrementSuccessfulCount();
            if (missingAddress) {
                result.incrementRecoveredAddresses();
            }
            // The index learns the inserted MMS so later records of the same backup can be matched
            // against it.
            if (mDuplicateIndex != null) {
                mDuplicateIndex.noteMmsInserted(mmsValues.getAsString("date"),
                        mmsValues.getAsString("m_id"),
                        mmsValues.getAsString("tr_id"));
            }
        } else {
            result.incrementInvalidCount();
            // mmsAddress was read before insertMmsRecord removed the address, so the invalid entry
            // can still show the conversation.
            result.addInvalidMessage(getInvalidMessageForMms(mmsValues, mmsAddress));
            // Never delete using the bare table Uri.
            if (messageUri != null && messageUri != BackupRestoreConstants.MMS_CONTENT_URI) {
                try {
                    contentResolver.delete(messageUri, null, null);
                } catch (Exception e) {
                    LogHelper.logError(context, "Failed to delete MMS after failed insert", e);
                }
            }
        }
    }

    /**
     * Logs which app is the default and throws DefaultSmsAppException only when this app is not;
     * when it is, callers simply continue.
     */
    private void processNonDefaultSmsApp(Context context) throws DefaultSmsAppException {
        LogHelper.logError(context, "Current Default SMS App: " + DefaultSmsAppHelper
                .getDefaultSmsAppDetails(context));
        if (!DefaultSmsAppHelper.isDefaultSmsApp(context)) {
            throw new DefaultSmsAppException();
        }
    }

    /**
     * Builds a read, sent, empty-body SMS marked by the SMSBackupRestore-temp subject;
     * queryTempMessageIds finds these rows by that subject and threadHasSms ignores them.
     */
    private ContentValues buildTempMessageValues(String address, long threadId, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("type", "2");
        values.put("read", "1");
        values.put("thread_id", threadId);
        values.put("body", "");
        values.put("subject", "SMSBackupRestore-temp");
        if (mSetSonySequenceTime) {
            values.put("sequence_time", date);
        }
        return values;
    }

    /**
     * Updates the conversation threads in chunks: temp messages are bulk inserted, looked up by
     * their date and deleted again. Threads whose temp message was not found are updated one by one.
     *
     * @return false when a thread could not be updated
     */
    private boolean updateThreadsInBatches(Context context, ContentResolver contentResolver,
            ArrayList<Map.Entry<String, Long>> threads, long now, IProgressUpdater progressUpdater,
            OperationResult result) {
        // Example: 450 threads give chunks 0-199, 200-399 and 400-449.
        for (int start = 0; start < threads.size(); start += TEMP_MESSAGE_CHUNK_SIZE) {
            if (sCancelRestore) {
                LogHelper.logDebug("Cancelling Update of Conversations Threads.");
                result.setCancelled(true);
                // Returns true on cancel; the caller reads the cancel from the result flag.
                return true;
            }

            List<Map.Entry<String, Long>> chunk = threads.subList(start,
                    Math.min(start + TEMP_MESSAGE_CHUNK_SIZE, threads.size()));

            ArrayList<ContentValues> zeroDateValues = new ArrayList<>();
            ArrayList<ContentValues> insertValues = new ArrayList<>();
            for (Map.Entry<String, Long> threadEntry : chunk) {
                insertValues.add(buildTempMessageValues(threadEntry.getKey(), threadEntry.getValue(), now));
                // Threads without restored SMS also get a zero-date temp message, so the
                // conversation is kept while the other temp message is deleted.
                if (!mThreadsWithSms.contains(threadEntry.getValue())) {
                    zeroDateValues.add(buildTempMessageValues(threadEntry.getKey(), threadEntry.getValue(), 0));
                }
            }

            try {
                // Zero-date rows are inserted before the current-date rows, so a thread without
                // restored SMS always keeps one row while the other is deleted.
                if (!zeroDateValues.isEmpty()) {
                    int inserted = contentResolver.bulkInsert(BackupRestoreConstants.SMS_CONTENT_URI,
                            zeroDateValues.toArray(new ContentValues[0]));
                    if (inserted < zeroDateValues.size()) {
                        LogHelper.logWarn("Bulk insert of surviving temp rows reported " + inserted
                                + " of " + zeroDateValues.size());
                    }
                }
                int inserted = contentResolver.bulkInsert(BackupRestoreConstants.SMS_CONTENT_URI,
                        insertValues.toArray(new ContentValues[0]));
                if (inserted < insertValues.size()) {
                    LogHelper.logWarn("Bulk insert of temp rows reported " + inserted + " of "
                            + insertValues.size() + ", falling back per thread for the rest");
                }
            } catch (IllegalArgumentException e) {
                LogHelper.logError(context, "Failed in bulk creating Temp Messages", e);
            }

            // Find the inserted temp messages by date, grouped by thread id
            Map<Long, List<Long>> insertedIds = queryTempMessageIds(contentResolver, now);
            Map<Long, List<Long>> surviving = queryTempMessageIds(contentResolver, 0);

            ArrayList<Map.Entry<String, Long>> missing = new ArrayList<>();
            for (Map.Entry<String, Long> threadEntry : chunk) {
                List<Long> ids = insertedIds.get(threadEntry.getValue());
                // No row for the thread means its insert did not land; the thread is retried alone
                // below.
                if (ids == null) {
                    missing.add(threadEntry);
                    continue;
                }
                for (long id : ids) {
                    Uri uri = Uri.withAppendedPath(BackupRestoreConstants.SMS_CONTENT_URI,
                            String.valueOf(id));
                    deleteTempMessage(contentResolver, uri, String.valueOf(threadEntry.getValue()));
                }
                progressUpdater.incrementProgress();
            }
            // Delete the zero-date temp messages
            for (Map.Entry<Long, List<Long>> entry : surviving.entrySet()) {
                for (long id : entry.getValue()) {
                    Uri uri = Uri.withAppendedPath(BackupRestoreConstants.SMS_CONTENT_URI,
                            String.valueOf(id));
                    deleteTempMessage(contentResolver, uri, String.valueOf(entry.getKey()));
                }
            }

            for (Map.Entry<String, Long> threadEntry : missing) {
                boolean needZeroDate = !mThreadsWithSms.contains(threadEntry.getValue());
                if (!insertAndDeleteTempMessage(context, contentResolver,
                        buildTempMessageValues(threadEntry.getKey(), threadEntry.getValue(), now),
                        String.valueOf(threadEntry.getValue()), needZeroDate)) {
                    // Stop updating the threads once a temp message cannot be inserted.
                    return false;
                }
                progressUpdater.incrementProgress();
            }
        }
        return true;
    }

    /**
     * Tells whether a thread holds any SMS besides temp rows. The cache answers true without a
     * query; a non-numeric id goes to the query, and a query error gives false.
     */
    private boolean threadHasSms(ContentResolver contentResolver, String threadId) {
        try {
            // Threads that got SMS during this restore are known without a query.
            if (mThreadsWithSms.contains(Long.parseLong(threadId))) {
                return true;
            }
        } catch (NumberFormatException ignored) {
            // Fall back to the query.
        }

        Cursor cursor = null;
        try {
            // Rows whose subject is NULL count as real SMS; only rows with the temp subject are
            // excluded.
            cursor = contentResolver.query(BackupRestoreConstants.SMS_CONTENT_URI,
                    new String[]{"_id"},
                    "thread_id = ? AND (subject IS NULL OR subject != ?)",
                    new String[]{threadId, "SMSBackupRestore-temp"}, null);
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            LogHelper.logWarn("Could not check whether thread " + threadId
                    + " has SMS: " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Groups the ids of temp rows with exactly the given date by thread id; for example rows 7 and
     * 9 in thread 3 give {3=[7, 9]}. The map is empty when nothing matches or no cursor is
     * returned.
     */
    private Map<Long, List<Long>> queryTempMessageIds(ContentResolver contentResolver, long date) {
        HashMap<Long, List<Long>> messages = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(BackupRestoreConstants.SMS_CONTENT_URI,
                    new String[]{"_id", "thread_id"},
                    "subject = ? AND date = ?",
                    new String[]{"SMSBackupRestore-temp", String.valueOf(date)},
                    null);
            while (cursor != null && cursor.moveToNext()) {
                long messageThreadId = cursor.getLong(1);
                List<Long> ids = messages.get(messageThreadId);
                if (ids == null) {
                    ids = new ArrayList<>();
                    messages.put(messageThreadId, ids);
                }
                ids.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Inserts a current-date temp row, preceded by a zero-date copy when asked, then deletes both.
     * Returns false only when insertTempMessage returns null; an IllegalArgumentException is
     * logged and still returns true.
     */
    private boolean insertAndDeleteTempMessage(Context context, ContentResolver contentResolver,
            ContentValues values, String threadIdForLog, boolean needZeroDateCopy) {
        try {
            Uri zeroDateMessageUri = null;
            if (needZeroDateCopy) {
                // Creating a second message with temporary date zero
                // so the conversation won't be removed but can be seen at the bottom
                ContentValues zeroDateValues = new ContentValues(values);
                zeroDateValues.put("date", 0L);

                zeroDateMessageUri = insertTempMessage(context, contentResolver, zeroDateValues, threadIdForLog);
                if (zeroDateMessageUri == null) {
                    return false;
                }
            }

            Uri currentDateMessageUri = insertTempMessage(context, contentResolver, values, threadIdForLog);
            if (currentDateMessageUri == null) {
                // Insert failed - clean up after the previous message
                deleteTempMessage(contentResolver, zeroDateMessageUri, threadIdForLog);
                return false;
            }

            // Delete the message with the current date
            deleteTempMessage(contentResolver, currentDateMessageUri, threadIdForLog);

            // Then delete the message we may have created earlier with date zero
            deleteTempMessage(contentResolver, zeroDateMessageUri, threadIdForLog);
        } catch (IllegalArgumentException e) {
            LogHelper.logError(context, "Failed in creating/deleting Temp Message for thread: " + threadIdForLog, e);
        }
        return true;
    }

    /**
     * Three outcomes: a null insert result gives Uri.EMPTY, which callers treat as inserted and
     * deleteTempMessage skips; an id of "0" or no last segment gives null, which stops the thread
     * updates; otherwise the inserted Uri is returned.
     */
    private Uri insertTempMessage(Context context, ContentResolver contentResolver,
            ContentValues values, String threadId) {
        Uri insertedMessageUri = contentResolver.insert(
                BackupRestoreConstants.SMS_CONTENT_URI, values);
        if (insertedMessageUri == null) {
            LogHelper.logWarn("Temp Message insert returned no Uri for thread: " + threadId);
            return Uri.EMPTY;
        }
        String insertedIdString = insertedMessageUri.getLastPathSegment();
        if (insertedIdString == null || insertedIdString.trim().equals("0")) {
            // Stop trying to add messages - something is wrong with Messages app, no
            // point continuing and risking a crash or DB corruption
            LogHelper.logError(context,
                    "Failed to insert Temp Message for thread: " + threadId + ", got Uri " +
                            insertedMessageUri + ". Stopping the thread update.");
            return null;
        }
        return insertedMessageUri;
    }

    private void deleteTempMessage(ContentResolver contentResolver, Uri messageUri, String threadId) {
        // Both null and Uri.EMPTY are skipped; deleting zero rows is only logged.
        if (messageUri == null || messageUri == Uri.EMPTY) {
            return;
        }
        int smsRowsDeleted = contentResolver.delete(messageUri, null, null);
        if (smsRowsDeleted <= 0) {
            LogHelper.logWarn("Failed in deleting Temp Message for thread: " + threadId +
                    " Uri: " + messageUri);
        }
    }

    /**
     * Tells the OS that conversations may have changed, and clears obsolete conversations.
     */
    private void notifyConversationsChanged(Context context, ContentResolver contentResolver) {
        // Both the SMS Uri and the conversations Uri are notified before obsolete conversations
        // are deleted.
        contentResolver.notifyChange(BackupRestoreConstants.SMS_CONTENT_URI, null);
        contentResolver.notifyChange(Uri.parse("content://mms-sms/conversations"), null);
        try {
            contentResolver.delete(Uri.parse("content://mms-sms/conversations/obsolete"), null, null);
            contentResolver.notifyChange(Uri.parse("content://mms-sms/conversations/obsolete"), null);
        } catch (RuntimeException e) {
            // Doesn't affect the restore itself
            LogHelper.logError(context, "Could not clear obsolete conversations", e);
        }
    }

    /**
     * Touches every thread the provider lists, not only the restored ones, walking the list from
     * its end to its start with a one-second pause after each thread.
     */
    private void updateConversationThreadsForSony(ContentResolver contentResolver,
            Context context, IProgressUpdater progressUpdater, OperationResult result) {

        HashMap<String, String> smsAddressList;

        try {
            smsAddressList = ConversationProcessor.getThreads(context);
        } catch (CustomException e) {
            LogHelper.logError(context, "Could not read threads, not resorting the conversations for Sony", e);
            return;
        }

        long date = System.currentTimeMillis();
        ArrayList<String> threadIds = new ArrayList<>(smsAddressList.keySet());
        String body = "";

        int threadCount = threadIds.size();
        LogHelper.logDebug("Need to Update:" + smsAddressList.size() + " Conversations.");

        for (int j = threadCount - 1; j >= 0; j--) {
            if (sCancelRestore) {
                LogHelper.logDebug("Cancelling Update of Conversations Threads.");
                result.setCancelled(true);
                break;
            }
            String threadId = threadIds.get(j);
            String address = smsAddressList.get(threadId);

            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("date", date);
            values.put("type", "2");
            values.put("read", "1");
            values.put("thread_id", threadId);
            values.put("body", body);
            values.put("subject", "SMSBackupRestore-temp");
            if (mSetSonySequenceTime) {
                values.put("sequence_time", date);
            }

            // Threads that threadHasSms reports as having no SMS get the zero-date copy so they
            // are not emptied; a false return ends the re-sort.
            if (!insertAndDeleteTempMessage(context, contentResolver, values, threadId,
                    !threadHasSms(contentResolver, threadId))) {
                // Stop trying to add messages - something is wrong with Messages app, no
                // point continuing and risking a crash or DB corruption
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.logError(context, "Could not sleep while updating threads", e);
            }

            progressUpdater.incrementProgress();
        }
    }

    private void updateLGMmsDate(ContentResolver contentResolver, String id, Uri messageUri, long messageDate) {
        // For LG phones, update the message date to match the backed up date
        Long insertedDate = getMmsMessageDate(contentResolver, id);
        if (insertedDate == null) {
            LogHelper.logWarn("Could not read message date from the newly inserted message");
        } else if (insertedDate != messageDate) {
            // Update messageUri if date does not match
            ContentValues values = new ContentValues();
            values.put("date", messageDate);
            if (contentResolver.update(messageUri, values, null, null) <= 0) {
                LogHelper.logWarn("Failed to update date for message Uri " + messageUri);
            }
        }
    }

    private static void updateMotorolaSortIndex(ContentResolver contentResolver, Uri messageUri, String messageDate) {
        // Update sort index for Motorola phones
        ContentValues values = new ContentValues();
        // The SMS date string is written unchanged as the sort index value.
        values.put("sort_index", messageDate);
        if (contentResolver.update(messageUri, values, null, null) <= 0) {
            LogHelper.logWarn("Failed to update sort_index for message Uri " + messageUri);
        }
    }

    private void updateSonySequenceTime(ContentResolver contentResolver, Uri messageUri, String messageDate) {
        // Concatenate seconds with milliseconds (precision levels used to store date values are different in these 2 fields for Sony phones)
        ContentValues values = new ContentValues();
        // Example: "1700000000" becomes "1700000000000".
        values.put("sequence_time", messageDate + "000");
        if (contentResolver.update(messageUri, values, null, null) <= 0) {
            LogHelper.logWarn("Failed to update sequence_time for message Uri " + messageUri);
        }
    }

    private void updateTimeZone(Context context) {
        // The zone is captured once per restore; getOffset later uses each message's own date, so
        // the daylight saving rule in effect at that date is applied.
        mAdjustTimeZone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_restore");
        mCurrentTimeZone = TimeZone.getDefault();
    }

}
