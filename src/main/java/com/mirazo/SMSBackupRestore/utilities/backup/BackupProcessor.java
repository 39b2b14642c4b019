/*
 * Backs up either the call log or the SMS and MMS providers into one XML backup file per mode,
 * then verifies it and sends it to the enabled clouds. createBackup builds a BackupRun, whose
 * cutoffs and target come from the backup type, the saved status and any existing archive. It
 * streams the selected records into a temporary UTF-8 body file, and writeBackupFile wraps that
 * body in a header with the final count, the archive's earlier records and the root end tag. The
 * header count is read back, the status is saved, and only then does the upload start. One static
 * cancel flag is shared by every step and by both modes of a run, so resetCancelFlag must be
 * called before a new run.
 */
package com.mirazo.SMSBackupRestore.utilities.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.InvalidZipFileException;
import com.mirazo.SMSBackupRestore.exceptions.LocalBackupFolderException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupOptions;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BackupStatus;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallsBackupStatus;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.LocalBackupItem;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessagesBackupStatus;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Writes the phone's call log (a "calls" root of "call" records) or its messages (an "smses" root
 * of "sms" records and "mms" records with "parts"/"part" and "addrs"/"addr" children) to a backup
 * file, in the format that BackupContentHelper and the restore processors read. Every record is an
 * element whose attributes are the provider's columns; "null" stands for a column without a value
 * and MMS part data goes base64 encoded into the part's "data" attribute.
 *
 * Backup types: 1 writes every record to a new file; 3 (incremental) does the same when a new
 * full backup is due and otherwise only the records since the last backup; 2 (archive) appends the
 * records newer than those in the archive file to it. The archive and incremental state of each
 * mode is kept as a JSON status in the preferences. The finished file goes to the chosen clouds
 * through CloudUploader, and uploads that can't happen now wait in PendingUploadWorker's queue.
 */
public class BackupProcessor {
    /**
     * The only mode value the code tests for: every check compares against this string, so any
     * other mode value is handled as messages.
     */
    private static final String CALLS_MODE = "calls";
    private static final String MESSAGES_MODE = "sms";

    /**
     * Written for a column that is null or that the provider lacks. It is what the
     * mandatory-column checks look for, and it becomes "(Unknown)" or an empty body in the
     * invalid-record entries.
     */
    private static final String UNKNOWN_VALUE = "null";
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * The cloud targets in the order files go to them, with the preference that enables each.
     */
    private static final String[][] CLOUD_TARGETS = {
            {"GoogleDrive", "send_backup_drive"},
            {"Dropbox", "send_backup_dropbox"},
            {"OneDrive", "send_backup_one_drive"},
            {"WebDAV", "send_backup_web_dav"},
            {"Email", "send_backup_email"}};

    /**
     * Checked between records and before uploads. It stays set until resetCancelFlag, so a cancel
     * during the calls backup also stops the messages backup of the same run.
     */
    private static volatile boolean sCancelBackup;

    /**
     * May be called from another thread while createBackup runs. The volatile flag is seen by the
     * record loops at their next record and by the upload loop at its next cloud, and
     * CloudUploader is asked to stop a transfer already running.
     */
    public static void cancelOperation(Context context) {
        sCancelBackup = true;
        CloudUploader.getInstance().cancelUpload(context);
    }

    /**
     * Needed before every new run: while the flag is still set, createBackup returns at once and
     * marks the operation cancelled without reading a record.
     */
    public static void resetCancelFlag() {
        sCancelBackup = false;
    }

    /**
     * Backs up the mode of the options ("calls" or "sms") to the mode's backup file and uploads it.
     * The counts, file size and failures go to the mode's result within operationResult; a cancel
     * marks operationResult cancelled and leaves the partly written file for the caller to delete.
     */
    public static void createBackup(Context context, BackupOptions backupOptions, IProgressUpdater progressUpdater,
                                    OperationResult operationResult) throws CustomException {
        String backupMode = backupOptions.getBackupMode();
        boolean isCalls = CALLS_MODE.equals(backupMode);
        BackupFile backupFile = isCalls ? backupOptions.getCallsBackupFile() : backupOptions.getMessagesBackupFile();
        // The mode's result is enabled before any early return, so a cancelled, skipped or empty
        // mode is still reported.
        BackupRestoreOperationResult modeResult = operationResult.getResultForBackupMode(backupMode);
        modeResult.setEnabled(true);

        // A cancel raised during an earlier mode of the same run stops this mode before the wake
        // lock, the temporary file or any preference is touched.
        if (sCancelBackup) {
            operationResult.setCancelled(true);
            return;
        }

        // The finally block releases the lock under the same shouldUseWakeLock test, so acquire
        // and release stay paired on every exit path, including the early returns inside the try.
        if (backupOptions.shouldUseWakeLock()) {
            WakeLocker.acquireLock(context);
        }

        File bodyFile = null;
        try {
            int backupType = backupOptions.getBackupType();
            // Only scheduled backups of type 1 with this preference can be skipped. A
            // last_backup_date of 0 means no earlier backup is known, so the backup always runs.
            // Example: last_backup_date 5000 and no record dated after 5000 gives a count of 0,
            // and the run returns with skippedUnchangedBackup set and no file written.
            // getRecordsPendingBackup also returns 0 when counting fails, which likewise skips.
            if (backupType == 1 && backupOptions.isScheduled()
                    && PreferenceHelper.getBooleanPreference(context, "full_backup_only_when_new_records")) {
                long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
                if (lastBackupDate > 0 && getRecordsPendingBackup(context, backupMode, lastBackupDate) == 0) {
                    LogHelper.logInfo("No new " + backupMode + " records since the last backup, skipping the full backup");
                    operationResult.setSkippedUnchangedBackup(true);
                    return;
                }
            }

            // prepareRun can open and parse an existing archive, so a wrong password or an
            // unreadable archive fails here, before any provider is queried.
            BackupRun run = new BackupRun(context, backupOptions, backupMode, backupFile);
            prepareRun(context, run);

            // Records go to a temporary file first because the header's count attribute must be
            // written before the records and is known only after they are all read. The finally
            // block deletes this file on every path.
            bodyFile = File.createTempFile("backup_records", ".xml", context.getCacheDir());
            int[] counts;
            try (Writer bodyWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bodyFile),
                    StandardCharsets.UTF_8))) {
                // The body file is UTF-8, but escaping follows the final file's charset.
                // Characters that charset lacks are therefore already character references, and
                // the body can later be copied into the final file unchanged.
                XmlWriter xmlWriter = new XmlWriter(bodyWriter, run.outputCharset);
                // counts[0] holds records written without problems and counts[1] records written
                // but flagged invalid; both kinds are in the body.
                counts = isCalls ? writeCalls(context, run, xmlWriter, progressUpdater, modeResult)
                        : writeMessages(context, run, xmlWriter, progressUpdater, modeResult);
            }

            // Checked after the body writer is closed. At this point the final backup file has not
            // been opened, so an archive being appended to is left as it was.
            if (sCancelBackup) {
                LogHelper.logWarn("Backup of " + backupMode + " cancelled");
                operationResult.setCancelled(true);
                return;
            }

            modeResult.setSuccessfulCount(counts[0]);
            modeResult.setInvalidCount(counts[1]);
            // Invalid records were written too, so they count toward the new records and toward
            // the header total.
            int newRecords = counts[0] + counts[1];

            // An incremental or archive run without new records leaves the files as they are.
            if (newRecords == 0 && (backupType == 2 || (backupType == 3 && !run.fullBackup))) {
                LogHelper.logInfo("No new " + backupMode + " records to back up");
                return;
            }

            // The order matters. The file must be complete and closed before verifyBackupFile
            // reads its header, and the state is saved only after verification passes. A failed
            // write or verification leaves the old cutoffs, so the next run takes the same records
            // again.
            writeBackupFile(context, run, bodyFile, newRecords);
            verifyBackupFile(context, run, modeResult, operationResult);
            saveBackupState(context, run, newRecords);

            // The upload comes last, so a failed or cancelled upload never undoes the saved state;
            // a failed upload is queued instead.
            if (backupOptions.shouldUploadToCloud()) {
                uploadBackupFile(context, run, progressUpdater, operationResult);
            }
        } catch (IncorrectEncryptionPasswordException ex) {
            LogHelper.logError(context, "The archive of " + backupMode + " needs another password", ex);
            failMode(modeResult, operationResult, 5, context.getString(R.string.password_incorrect));
            throw new BackupRestoreException(context.getString(R.string.password_incorrect), false);
        } catch (LocalBackupFolderException ex) {
            LogHelper.logError(context, "Could not write the " + backupMode + " backup", ex);
            failMode(modeResult, operationResult, 2, ex.getMessage());
            throw ex;
        } catch (FileNotFoundException ex) {
            LogHelper.logError(context, "Could not write the " + backupMode + " backup", ex);
            failMode(modeResult, operationResult, 2, context.getString(R.string.no_write_access_to_folder));
            throw new LocalBackupFolderException(context.getString(R.string.no_write_access_to_folder));
        } catch (IOException ex) {
            LogHelper.logError(context, "Could not write the " + backupMode + " backup", ex);
            // A full device gets its own message; any other I/O error shows the generic backup
            // error followed by the exception text.
            String message = Common.isDeviceFullException(ex) ? context.getString(R.string.internal_storage_full)
                    : context.getString(R.string.error_during_backup) + ": " + ex.getMessage();
            failMode(modeResult, operationResult, 2, message);
            throw new LocalBackupFolderException(message);
        } catch (SQLException ex) {
            LogHelper.logError(context, "Could not read the " + backupMode + " records", ex);
            String message = context.getString(R.string.error_during_backup) + ": " + ex.getMessage();
            failMode(modeResult, operationResult, 3, message);
            throw new BackupRestoreException(message, true);
        } finally {
            if (bodyFile != null && bodyFile.exists() && !bodyFile.delete()) {
                LogHelper.logWarn("Could not delete " + bodyFile.getPath());
            }
            if (backupOptions.shouldUseWakeLock()) {
                WakeLocker.releaseLock();
            }
        }
    }

    /**
     * Each call overwrites the operation's failure type, so when both modes fail the operation
     * keeps the type of the last one.
     */
    private static void failMode(BackupRestoreOperationResult modeResult, OperationResult operationResult,
                                 int failureType, String message) {
        modeResult.setFailed(true);
        modeResult.setFailureType(failureType);
        modeResult.setMessage(message);
        operationResult.setFailureType(failureType);
    }

    // region Backup state

    /**
     * The day the current archive was started, or the day of the last full backup of an
     * incremental series; 0 when there is none.
     */
    public static long getLastFullBackupDate(Context context, String backupMode) {
        // Stored per mode by saveBackupState from the options' backup date when an archive or full
        // backup starts.
        return PreferenceHelper.getLongPreference(context, "last_full_backup_date_" + backupMode);
    }

    /**
     * True as long as the archive status preference exists. saveBackupState writes it after each
     * archive backup, and resetLastArchiveBackupDetails removes it.
     */
    public static boolean haveBackedUpInArchiveModeBefore(Context context, String backupMode) {
        return PreferenceHelper.preferenceExists(context, getStatusKey(2, backupMode));
    }

    /**
     * Forgets the archive of the mode, so the next archive backup starts a new one.
     */
    public static void resetLastArchiveBackupDetails(Context context, String backupMode) {
        LogHelper.logDebug("Resetting the archive details of " + backupMode);
        // Without the status, the next archive run can't split the archive, since
        // prepareArchiveRun only considers a split when haveBackedUpInArchiveModeBefore is true.
        // Its Conversations map is gone too, so every selected conversation counts as new.
        PreferenceHelper.removePreference(context, getStatusKey(2, backupMode));
        // The lists of conversations still to be backed up belong to messages only; the calls mode
        // has none.
        if (!CALLS_MODE.equals(backupMode)) {
            PreferenceHelper.removePreference(context, "archive_conversations_not_backed_up");
            PreferenceHelper.removePreference(context, "archive_conversations_not_backed_up_exclude");
        }
    }

    /**
     * The number of calls, or of SMS and MMS, dated after the given time. Failures count as 0.
     */
    public static int getRecordsPendingBackup(Context context, String backupMode, long since) {
        try {
            if (CALLS_MODE.equals(backupMode)) {
                return countRecords(context, BackupRestoreConstants.CALL_LOGS_CONTENT_URI, since);
            }
            // MMS dates are in seconds, so the millisecond time is divided. Example: since
            // 1,700,000,000,000 queries SMS with that value and MMS with 1,700,000,000.
            return countRecords(context, BackupRestoreConstants.SMS_CONTENT_URI, since)
                    + countRecords(context, BackupRestoreConstants.MMS_CONTENT_URI, since / 1000);
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not count the " + backupMode + " records pending backup", ex);
            return 0;
        }
    }

    /**
     * Counts only rows with a strictly later date. Only _id is fetched because only the row count
     * is used, and a null cursor counts as 0.
     */
    private static int countRecords(Context context, Uri uri, long since) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, "date > ?",
                new String[]{String.valueOf(since)}, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * The backups that were kept on the phone only until their upload, because backups are not
     * kept locally.
     */
    public static List<LocalBackupItem> getCurrentCloudOnlyBackups(Context context) {
        String json = PreferenceHelper.getStringPreference(context, "cloud_only_local_backup_list");
        if (!TextUtils.isEmpty(json)) {
            try {
                // The anonymous TypeToken subclass keeps the list's element type, so Gson builds
                // LocalBackupItem objects rather than maps.
                Type listType = new TypeToken<ArrayList<LocalBackupItem>>() {}.getType();
                List<LocalBackupItem> items = new Gson().fromJson(json, listType);
                if (items != null) {
                    return items;
                }
            } catch (RuntimeException ex) {
                LogHelper.logError(context, "Could not read the list of cloud only backups", ex);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Deletes the local copies of cloud-only backups that no longer wait for an upload. The file
     * of a running archive stays, since the next archive backup appends to it.
     */
    public static void clearUploadedCloudOnlyBackups(Context context) {
        List<LocalBackupItem> items = getCurrentCloudOnlyBackups(context);
        if (items.isEmpty()) {
            return;
        }
        // 2 is the archive type in the class's numbering, and 1 is the default when the preference
        // is unset.
        boolean archiveMode = PreferenceHelper.getIntPreference(context, "backup_type", 1) == 2;
        List<LocalBackupItem> remaining = new ArrayList<>();
        for (LocalBackupItem item : items) {
            String filePath = item.getFilePath();
            // An entry without a path is dropped from the saved list, since it is never added to
            // remaining.
            if (TextUtils.isEmpty(filePath)) {
                continue;
            }
            // A file still waiting in PendingUploadWorker's queue is needed for a later retry, so
            // it stays on the phone and in the list.
            if (PendingUploadWorker.isFileQueued(context, filePath)) {
                remaining.add(item);
                continue;
            }
            // Matched by the archive's file name at the end of the path, so the file in any folder
            // is kept while archive mode is on. The next archive backup appends to it.
            if (archiveMode && filePath.endsWith(BackupFileHelper.getBackupArchiveFileName(context, item.getBackupMode()))) {
                remaining.add(item);
                continue;
            }
            // A file that could not be deleted stays in the list, so the next call tries again.
            try {
                LogHelper.logDebug("Deleting uploaded cloud only backup " + filePath);
                BackupFileHelper.Instance().deleteFile(context, filePath);
            } catch (IOException ex) {
                LogHelper.logError(context, "Could not delete cloud only backup " + filePath, ex);
                remaining.add(item);
            }
        }
        // The list is always rewritten, leaving only the files that are still kept.
        PreferenceHelper.setJsonPreference(context, "cloud_only_local_backup_list", remaining);
    }

    /**
     * Example: (2, "calls") gives "archive_calls_status", and (3, "sms") gives
     * "incremental_messages_status". Any type other than 2 maps to the incremental key.
     */
    private static String getStatusKey(int backupType, String backupMode) {
        return (backupType == 2 ? "archive_" : "incremental_")
                + (CALLS_MODE.equals(backupMode) ? "calls" : "messages") + "_status";
    }

    /**
     * Deserialized into the mode's concrete class, so a messages status keeps its Conversations
     * map. Missing or unreadable JSON gives a fresh empty status of the same class.
     */
    private static BackupStatus loadStatus(Context context, int backupType, String backupMode) {
        String json = PreferenceHelper.getStringPreference(context, getStatusKey(backupType, backupMode));
        if (!TextUtils.isEmpty(json)) {
            try {
                BackupStatus status = CALLS_MODE.equals(backupMode)
                        ? new Gson().fromJson(json, CallsBackupStatus.class)
                        : new Gson().fromJson(json, MessagesBackupStatus.class);
                if (status != null) {
                    return status;
                }
            } catch (RuntimeException ex) {
                LogHelper.logError(context, "Could not read the backup status " + getStatusKey(backupType, backupMode), ex);
            }
        }
        return CALLS_MODE.equals(backupMode) ? new CallsBackupStatus() : new MessagesBackupStatus();
    }

    // endregion

    // region Preparing a run

    /**
     * Everything one mode's backup decides before it reads a record.
     */
    private static final class BackupRun {
        final BackupOptions options;
        final String backupMode;
        final boolean calls;
        final int backupType;
        final BackupFile backupFile;
        /**
         * Used to open an existing archive whatever the encryption setting, and to encrypt the new
         * file only when encrypt is true.
         */
        final String password;
        /**
         * Encryption needs both the preference and a non-empty password; with an empty password
         * the file is written unencrypted even when the preference is on.
         */
        final boolean encrypt;
        final Charset outputCharset;

        /** Records dated after these (milliseconds) are new; 0 takes every record. */
        long callsCutoff;
        /**
         * Compared with SMS dates as they are, both in milliseconds.
         */
        long smsCutoff;
        /**
         * Kept in milliseconds like the others; buildSelection divides it by 1000, because the MMS
         * provider stores seconds.
         */
        long mmsCutoff;
        /** Extra threads whose records are all taken, whatever their date. */
        String newThreadsFilter;
        /** Whether this incremental run is a new full backup. */
        boolean fullBackup = true;
        /**
         * Stays null for type 1 and is loaded from the preferences for types 2 and 3.
         * saveBackupState updates it and writes it back.
         */
        BackupStatus status;
        /** The thread id and newest date (milliseconds) of each conversation this run wrote. */
        final HashMap<Long, Long> threadDates = new HashMap<>();

        /** The archive this run appends to, when there is one. */
        BackupFile existingArchive;
        /**
         * The number of call, sms and mms elements counted in the existing archive. It enters the
         * header count and the verification only when the run appends to that archive.
         */
        int existingRecordCount;
        /** The archive is split off before this run's records start a new one. */
        boolean splitArchive;
        /** The file that is written. */
        BackupFile targetFile;

        BackupRun(Context context, BackupOptions options, String backupMode, BackupFile backupFile) {
            this.options = options;
            this.backupMode = backupMode;
            this.calls = CALLS_MODE.equals(backupMode);
            this.backupType = options.getBackupType();
            this.backupFile = backupFile;
            this.password = BackupFileHelper.getEncryptionPassword(context);
            this.encrypt = PreferenceHelper.getBooleanPreference(context, "encryption_enabled") && !TextUtils.isEmpty(password);
            // ProductHelper's writer encodes in the default charset; characters it can't encode
            // are written as character references.
            this.outputCharset = Charset.defaultCharset();
        }
    }

    private static void prepareRun(Context context, BackupRun run) throws CustomException, IncorrectEncryptionPasswordException, IOException {
        // Only prepareArchiveRun changes the target. Types other than 2 and 3 keep every cutoff at
        // 0, so every record that passes the filters is taken.
        run.targetFile = run.backupFile;
        if (run.backupType == 3) {
            prepareIncrementalRun(context, run);
        } else if (run.backupType == 2) {
            prepareArchiveRun(context, run);
        }
        LogHelper.logDebug("Backing up " + run.backupMode + " to " + run.targetFile.getFullPath()
                + ", type " + run.backupType + ", calls after " + run.callsCutoff + ", sms after " + run.smsCutoff
                + ", mms after " + run.mmsCutoff);
    }

    private static void prepareIncrementalRun(Context context, BackupRun run) throws CustomException {
        run.status = loadStatus(context, 3, run.backupMode);
        long lastFullBackupDate = getLastFullBackupDate(context, run.backupMode);
        // A full backup is forced by the preference, by a missing incremental status (the first
        // run) or by an unknown start date of the current series.
        boolean forceFull = PreferenceHelper.getBooleanPreference(context, "incremental_force_full_on_next")
                || !PreferenceHelper.preferenceExists(context, getStatusKey(3, run.backupMode))
                || lastFullBackupDate <= 0;
        if (!forceFull) {
            // Type 1 starts a new full backup every N days; any other type every month.
            int fullType = PreferenceHelper.getIntPreference(context, "incremental_force_full_type");
            int days = PreferenceHelper.getIntPreference(context, "incremental_full_after_days", 7);
            // fullType 1 selects the day-count check and every other value the calendar-month
            // check; days defaults to 7. Example: type 1, 7 days, the last full backup 8 days
            // before getBackupDate: 8 × 86,400,000 ms is at least 604,800,000, so a full backup is
            // due.
            forceFull = isPeriodOver(fullType == 1 ? 1 : 2, days, lastFullBackupDate, run.options.getBackupDate());
        }
        run.fullBackup = forceFull;
        if (!forceFull) {
            // An incremental run takes records dated after the last backup. The MMS cutoff is the
            // same millisecond value, which buildSelection divides for the seconds-based MMS
            // dates.
            long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
            run.callsCutoff = lastBackupDate;
            run.smsCutoff = lastBackupDate;
            run.mmsCutoff = lastBackupDate;
            if (!run.calls) {
                // Must run before getNewThreadsFilterForIncremental, which reads the list of new
                // conversations from the preference this call writes.
                setNewThreadsPreference(context, run, "incremental_conversations_not_backed_up");
                run.newThreadsFilter = ConversationProcessor.getNewThreadsFilterForIncremental(context, run.options);
            }
        }
        LogHelper.logDebug("Incremental backup of " + run.backupMode + (forceFull ? " is a new full backup" : " since " + run.callsCutoff));
    }

    private static void prepareArchiveRun(Context context, BackupRun run) throws CustomException, IncorrectEncryptionPasswordException, IOException {
        BackupFile backupFile = run.backupFile;
        String folderForNewFiles = run.options.getFolderForNewFiles();
        // A configured folder for new files moves the archive there. The existing archive is still
        // looked for in the old folder, and writeBackupFile then deletes it once its records are
        // copied.
        String targetFolder = TextUtils.isEmpty(folderForNewFiles) ? backupFile.getFolder() : folderForNewFiles;
        run.targetFile = new BackupFile(targetFolder, backupFile.getFileName());

        // The existing archive's name comes from BackupFileHelper and may differ from the name
        // this run writes. In that case writeBackupFile writes a new file and deletes the old one.
        BackupFile existingArchive = new BackupFile(backupFile.getFolder(),
                BackupFileHelper.getExistingArchiveFileName(context, run.backupMode));
        // Read before anything is saved for this run, so it tells whether an earlier archive
        // backup stored a status.
        boolean archivedBefore = haveBackedUpInArchiveModeBefore(context, run.backupMode);
        run.status = loadStatus(context, 2, run.backupMode);
        // Without an existing archive every cutoff stays 0, and the run writes every record into a
        // new archive.
        if (BackupFileHelper.Instance().backupExists(context, existingArchive)) {
            run.existingArchive = existingArchive;
            readArchiveDetails(context, run, existingArchive);
        }

        // A split needs both a file to split and an earlier archive status; a first archive backup
        // over a leftover file appends to it instead.
        if (run.existingArchive != null && archivedBefore) {
            // Split types: 1 every N days, 2 every month, anything else never.
            int splitType = PreferenceHelper.getIntPreference(context, "archive_split_type");
            int days = PreferenceHelper.getIntPreference(context, "archive_split_after_days", 7);
            // The force preference splits at once. Otherwise split types 1 and 2 measure the
            // period from the archive's start day, with days defaulting to 7; any other type never
            // splits.
            run.splitArchive = PreferenceHelper.getBooleanPreference(context, "archive_force_split_on_next")
                    || ((splitType == 1 || splitType == 2)
                    && isPeriodOver(splitType, days, getLastFullBackupDate(context, run.backupMode), run.options.getBackupDate()));
        }

        if (!run.calls) {
            // Same order rule as for incremental runs: the preference of new conversations is
            // written before the filter that reads it is built.
            setNewThreadsPreference(context, run, "archive_conversations_not_backed_up");
            run.newThreadsFilter = ConversationProcessor.getNewThreadsFilterForArchive(context, run.options);
        }
    }

    /**
     * Reads the record count and the newest call, SMS and MMS dates of the archive, so only newer
     * records are added to it.
     */
    private static void readArchiveDetails(Context context, BackupRun run, BackupFile archive)
            throws CustomException, IncorrectEncryptionPasswordException, IOException {
        KXmlParser parser = new KXmlParser();
        parser.setIgnoreBinaryData(true);
        boolean adjustTimeZone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_backup");
        TimeZone timeZone = TimeZone.getDefault();
        try (InputStream inputStream = openBackupInputStream(context, archive, run.password)) {
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            // Every call, sms or mms start tag anywhere in the document is counted, so the count
            // matches what copyArchiveRecords will copy.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("call".equalsIgnoreCase(name) || "sms".equalsIgnoreCase(name) || "mms".equalsIgnoreCase(name)) {
                        run.existingRecordCount++;
                        // A missing or unparsable date counts as 0, which never raises a cutoff.
                        long date = parseLong(parser.getAttributeValue("date"));
                        // Incoming messages were stored at UTC; their provider date is compared.
                        if (adjustTimeZone && !"call".equalsIgnoreCase(name) && Common.isIncomingMessage(
                                parser.getAttributeValue("sms".equalsIgnoreCase(name) ? "type" : "msg_box"))) {
                            // Undoes the shift that adjustDate applied when writing. Example:
                            // offset +3,600,000 ms and stored 6,400,000 gives back about
                            // 10,000,000, the provider's date, so cutoffs compare with provider
                            // values.
                            date += timeZone.getOffset(date);
                        }
                        if ("call".equalsIgnoreCase(name)) {
                            // Each cutoff becomes the newest date of its kind in the archive, and
                            // only records strictly later are added. mmsCutoff is in milliseconds
                            // here, because MMS dates are written in milliseconds.
                            run.callsCutoff = Math.max(run.callsCutoff, date);
                        } else if ("sms".equalsIgnoreCase(name)) {
                            run.smsCutoff = Math.max(run.smsCutoff, date);
                        } else {
                            run.mmsCutoff = Math.max(run.mmsCutoff, date);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (org.xmlpull.v1.XmlPullParserException ex) {
            LogHelper.logError(context, "Could not read the archive " + archive.getFullPath(), ex);
            throw new BackupRestoreException(context.getString(R.string.file_corrupt_or_encrypted), true);
        }
        LogHelper.logDebug("Archive " + archive.getFullPath() + " holds " + run.existingRecordCount + " records");
    }

    /**
     * Only a bad zip becomes the corrupt-or-encrypted message;
     * IncorrectEncryptionPasswordException and FileNotFoundException pass to the caller unchanged.
     */
    private static InputStream openBackupInputStream(Context context, BackupFile backupFile, String password)
            throws CustomException, IncorrectEncryptionPasswordException, FileNotFoundException {
        try {
            return BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(),
                    backupFile.getFullPath(), password);
        } catch (InvalidZipFileException ex) {
            LogHelper.logError(context, "The archive " + backupFile.getFullPath() + " is not a valid zip file", ex);
            throw new BackupRestoreException(context.getString(R.string.file_corrupt_or_encrypted), true);
        }
    }

    /**
     * Whether a new full backup or archive is due: type 1 after the given number of days, type 2
     * in a new calendar month.
     */
    private static boolean isPeriodOver(int periodType, int days, long since, long now) {
        // No known start means the period is over, so a new full backup or split is due.
        if (since <= 0) {
            return true;
        }
        if (periodType == 1) {
            // A day count below 1 is raised to 1. Example: days 0 is due 86,400,000 ms after the
            // start, and days 7 after 604,800,000 ms.
            return now - since >= TimeUnit.DAYS.toMillis(Math.max(days, 1));
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(since);
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(now);
        // The year is compared too, so the same month one year later still counts as a new month.
        // Both calendars use the default time zone.
        return start.get(Calendar.YEAR) != current.get(Calendar.YEAR)
                || start.get(Calendar.MONTH) != current.get(Calendar.MONTH);
    }

    /**
     * Works out the conversations that the backup now takes but holds no records of, such as
     * conversations selected since the last run or no longer excluded, so all their records are
     * taken whatever their date. ConversationProcessor reads them back as the new threads filter,
     * from the preference of the include or the exclude mode.
     */
    private static void setNewThreadsPreference(Context context, BackupRun run, String preferenceName)
            throws CustomException {
        // Only the selected-conversations mode needs the list; with every conversation taken, no
        // new-threads preference is written.
        if (!run.options.shouldBackUpSelectedConversationsOnly()) {
            return;
        }
        Set<String> selected = new LinkedHashSet<>();
        String ids = PreferenceHelper.getStringPreference(context, "selected_conversations");
        if (!TextUtils.isEmpty(ids)) {
            // The preference is a comma separated id list. Blank entries are skipped and the set
            // drops duplicates while keeping their order.
            for (String id : ids.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    selected.add(id.trim());
                }
            }
        }

        boolean exclude = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations");
        Set<String> taken = new LinkedHashSet<>();
        // Exclude mode takes every known thread except the selected ones; include mode takes only
        // the selected ones.
        if (exclude) {
            taken.addAll(ConversationProcessor.getThreads(context).keySet());
            taken.removeAll(selected);
        } else {
            taken.addAll(selected);
        }
        // Only the messages mode reaches this method, so the status is always a
        // MessagesBackupStatus. Its Conversations map holds the threads already in the backup;
        // null means none yet.
        HashMap<Long, Long> backedUp = ((MessagesBackupStatus) run.status).Conversations;
        List<String> newThreads = new ArrayList<>();
        for (String threadId : taken) {
            // Ids that don't parse give 0 and are skipped, as are threads already in the status.
            long id = parseLong(threadId);
            if (id > 0 && (backedUp == null || !backedUp.containsKey(id))) {
                newThreads.add(String.valueOf(id));
            }
        }
        // Written to the base name in include mode and to base name plus "_exclude" in exclude
        // mode; the value is empty when no conversation is new.
        PreferenceHelper.setStringPreference(context, exclude ? preferenceName + "_exclude" : preferenceName,
                TextUtils.join(",", newThreads));
    }

    // endregion

    // region Reading the providers

    /**
     * The date filter, cutoff, conversation filter and new-threads rule of a provider query, as a
     * selection with its arguments. MMS dates are in seconds.
     */
    private static String buildSelection(Context context, BackupRun run, long cutoff, boolean mms,
                                         boolean conversations, List<String> args) throws CustomException {
        // Applied to every date argument of an MMS query. Example: a start date of
        // 1,700,000,000,000 ms becomes 1,700,000,000 for MMS and stays as it is for SMS and calls.
        long divisor = mms ? 1000 : 1;
        List<String> clauses = new ArrayList<>();
        BackupOptions options = run.options;
        // Each bound is applied only when it is above 0, so a range can be open at either end.
        if (options.shouldUseDateFilter()) {
            if (options.getStartDate() > 0) {
                clauses.add("date >= ?");
                args.add(String.valueOf(options.getStartDate() / divisor));
            }
            if (options.getEndDate() > 0) {
                clauses.add("date <= ?");
                args.add(String.valueOf(options.getEndDate() / divisor));
            }
        }

        // False for calls, since the conversation filter applies only to SMS and MMS threads.
        if (conversations) {
            String conversationFilter = ConversationProcessor.getConversationFilter(context, options);
            if (!TextUtils.isEmpty(conversationFilter)) {
                clauses.add(conversationFilter);
            }
        }

        // The "?" placeholders and args are appended in the same order. No argument is added for
        // the conversation or new-threads filters, so those strings must carry their values
        // inline.
        if (cutoff > 0) {
            String newRecords = "date > ?";
            args.add(String.valueOf(cutoff / divisor));
            // Records of newly included conversations are taken even when older than the cutoff,
            // so a newly selected conversation gets its whole history.
            if (!TextUtils.isEmpty(run.newThreadsFilter)) {
                newRecords = "(" + newRecords + " OR " + run.newThreadsFilter + ")";
            }
            clauses.add(newRecords);
        }

        if (mms && !options.shouldBackUpRcs()) {
            // RCS messages are stored as MMS with a proto: transaction id, or smsbr- once restored.
            clauses.add("(tr_id IS NULL OR (tr_id NOT LIKE 'proto:%' AND tr_id NOT LIKE 'smsbr-%'))");
        }

        // A null selection makes the provider return every row.
        if (clauses.isEmpty()) {
            return null;
        }
        // Each clause is wrapped in parentheses before joining, so an OR inside one clause can't
        // bind across the AND. Example: a start date and a cutoff give "(date >= ?) AND (date >
        // ?)".
        StringBuilder selection = new StringBuilder();
        for (String clause : clauses) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(').append(clause).append(')');
        }
        return selection.toString();
    }

    /**
     * Rows come sorted by ascending date, so records are written oldest first.
     */
    private static Cursor query(Context context, Uri uri, String[] projection, String selection, List<String> args)
            throws CustomException {
        try {
            // An empty args list is passed as null rather than an empty array.
            return context.getContentResolver().query(uri, projection, selection,
                    args.isEmpty() ? null : args.toArray(new String[0]), "date ASC");
        } catch (SecurityException ex) {
            LogHelper.logError(context, "No permission to read " + uri, ex);
            throw new BackupRestoreException(context.getString(R.string.permission_required_operation,
                    context.getString(R.string.app_name)), false);
        }
    }

    /**
     * The columns of the list that the provider has, and _id.
     */
    private static String[] getProjection(Context context, Uri uri, String[] columnNames, String... extraColumns) {
        // Asking the provider for a column it lacks would fail the query, so only columns it
        // reports are projected. getColumnValue later writes "null" for the missing ones.
        HashMap<String, Integer> columnList = Common.loadColumnList(context, uri, new String[0]);
        List<String> projection = new ArrayList<>();
        // _id always comes first; the extra columns follow, then the listed columns not already
        // present.
        projection.add("_id");
        for (String extraColumn : extraColumns) {
            if (columnList.containsKey(extraColumn)) {
                projection.add(extraColumn);
            }
        }
        for (String columnName : columnNames) {
            if (columnList.containsKey(columnName) && !projection.contains(columnName)) {
                projection.add(columnName);
            }
        }
        return projection.toArray(new String[0]);
    }

    /**
     * A column missing from the cursor and a null value both come back as the unknown value.
     */
    private static String getColumnValue(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) {
            return UNKNOWN_VALUE;
        }
        return cursor.getString(index);
    }

    /** A record counted as invalid, for the invalid-records screens of the last backup's result. */
    private static Message invalidMessage(String number, long date, String type, String body) {
        Message message = new Message();
        message.setNumber(invalidNumber(number));
        message.setDate(date);
        message.setMessageType(type);
        // A body recorded as the unknown value is shown as empty.
        message.setBody(UNKNOWN_VALUE.equals(body) ? "" : body);
        return message;
    }

    private static String invalidNumber(String number) {
        // Null, empty and the unknown value all become "(Unknown)".
        return Common.isNullOrEmpty(number) || UNKNOWN_VALUE.equals(number) ? "(Unknown)" : number;
    }

    /**
     * Surrounding spaces are trimmed, and anything unparsable gives 0. Example: " 42 " gives 42,
     * while "abc" and null give 0.
     */
    private static long parseLong(String value) {
        if (Common.isNullOrEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // endregion

    // region Writing records

    /**
     * Options shared by the records of one file.
     */
    private static final class RecordFormat {
        /**
         * Created once per writeCalls or writeMessages call, so the date format and contact cache
         * are shared by every record of the file.
         */
        final DateFormat readableDateFormat;
        final ContactNameCache contactNames;
        final boolean adjustTimeZone;
        final TimeZone timeZone = TimeZone.getDefault();

        RecordFormat(Context context) {
            // An empty or invalid pattern falls back to the medium date and time format of the
            // default locale.
            if (PreferenceHelper.getBooleanPreference(context, "add_readable_date")) {
                String pattern = PreferenceHelper.getStringPreference(context, "readable_date_format");
                DateFormat format = null;
                if (!TextUtils.isEmpty(pattern)) {
                    try {
                        format = new SimpleDateFormat(pattern, Locale.getDefault());
                    } catch (IllegalArgumentException ex) {
                        LogHelper.logError(context, "Invalid readable date format " + pattern, ex);
                    }
                }
                readableDateFormat = format != null ? format
                        : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            } else {
                readableDateFormat = null;
            }
            if (PreferenceHelper.getBooleanPreference(context, "add_contact_names")) {
                contactNames = new ContactNameCache();
                contactNames.clear();
            } else {
                contactNames = null;
            }
            adjustTimeZone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_backup");
        }

        /**
         * Incoming messages are stored at UTC when the time zone is adjusted, so a restore in
         * another zone shows them at the same clock time.
         */
        String adjustDate(String date, boolean incoming) {
            // Example: offset +3,600,000 ms and an incoming date "10000000" gives "6400000".
            // Outgoing records and disabled adjustment keep the value as it is.
            if (!adjustTimeZone || !incoming || Common.isNullOrEmpty(date)) {
                return date;
            }
            long value = parseLong(date);
            return String.valueOf(value - timeZone.getOffset(value));
        }

        void writeExtras(Context context, XmlWriter writer, String date, String number) throws IOException {
            // For messages the date passed here is the adjusted one, so the readable date shows
            // the value written in the date attribute.
            if (readableDateFormat != null && !Common.isNullOrEmpty(date)) {
                writer.attribute("readable_date", readableDateFormat.format(new Date(parseLong(date))));
            }
            if (contactNames != null) {
                // Looked up through the cache, so each number is resolved once per file.
                writer.attribute("contact_name", Common.isNullOrEmpty(number) ? "(Unknown)"
                        : contactNames.getName(context, number));
            }
        }
    }

    /**
     * Returns the successful and the invalid count. A call without one of its mandatory columns is
     * still written, and counted as invalid.
     */
    private static int[] writeCalls(Context context, BackupRun run, XmlWriter writer, IProgressUpdater progressUpdater,
                                    BackupRestoreOperationResult modeResult) throws CustomException, IOException {
        // Every listed column is written for every call, and a column the provider lacks shows up
        // as "null".
        String[] columnNames = Common.getCallLogsColumnNames();
        Set<String> mandatoryColumns = new LinkedHashSet<>(java.util.Arrays.asList(Common.getCallLogsMandatoryColumnNames()));
        Uri uri = BackupRestoreConstants.CALL_LOGS_CONTENT_URI;
        List<String> args = new ArrayList<>();
        // Calls use only the date filter and the cutoff; no conversation filter or new-threads
        // rule applies.
        String selection = buildSelection(context, run, run.callsCutoff, false, false, args);
        RecordFormat format = new RecordFormat(context);
        int successful = 0;
        int invalid = 0;

        try (Cursor cursor = query(context, uri, getProjection(context, uri, columnNames), selection, args)) {
            // Without a cursor the backup fails before any record reaches the body.
            if (cursor == null) {
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }
            resetProgress(context, run, progressUpdater, cursor.getCount(), true);
            // The cancel flag is checked before each record. A cancel leaves the body partly
            // written, and createBackup then discards it.
            while (cursor.moveToNext() && !sCancelBackup) {
                writer.startTag("call");
                boolean missingMandatory = false;
                for (String columnName : columnNames) {
                    String value = getColumnValue(cursor, columnName);
                    writer.attribute(columnName, value);
                    // A record is invalid when any mandatory column holds the unknown value,
                    // whatever the other columns hold.
                    missingMandatory |= UNKNOWN_VALUE.equals(value) && mandatoryColumns.contains(columnName);
                }
                format.writeExtras(context, writer, getColumnValue(cursor, "date"), getColumnValue(cursor, "number"));
                writer.endEmptyTag();
                // The invalid call stays in the file. Its details are also listed for the result
                // screen, with unknown values parsed as 0.
                if (missingMandatory) {
                    invalid++;
                    CallDetail call = new CallDetail();
                    call.setNumber(invalidNumber(getColumnValue(cursor, "number")));
                    call.setDuration(parseLong(getColumnValue(cursor, "duration")));
                    call.setCallType((int) parseLong(getColumnValue(cursor, "type")));
                    call.setDate(parseLong(getColumnValue(cursor, "date")));
                    modeResult.addInvalidCall(call);
                } else {
                    successful++;
                }
                progressUpdater.incrementProgress();
            }
        }
        return new int[]{successful, invalid};
    }

    /**
     * SMS first, then MMS. Returns the successful and the invalid count; an MMS whose part data
     * could not be read is written without it and counted as invalid.
     */
    private static int[] writeMessages(Context context, BackupRun run, XmlWriter writer, IProgressUpdater progressUpdater,
                                       BackupRestoreOperationResult modeResult) throws CustomException, IOException {
        // Maps thread id to the conversation's address, for draft addresses and the MMS address
        // resolver.
        LinkedHashMap<String, String> threads = ConversationProcessor.getThreads(context);
        LogHelper.logDebug("Loaded " + threads.size() + " conversations");
        RecordFormat format = new RecordFormat(context);
        BackupLogSummary logSummary = new BackupLogSummary();
        int successful = 0;
        int invalid = 0;

        List<String> smsArgs = new ArrayList<>();
        // SMS and MMS get separate argument lists because each selection numbers its own
        // placeholders.
        String smsSelection = buildSelection(context, run, run.smsCutoff, false, true, smsArgs);
        List<String> mmsArgs = new ArrayList<>();
        String mmsSelection = buildSelection(context, run, run.mmsCutoff, true, true, mmsArgs);

        Uri smsUri = BackupRestoreConstants.SMS_CONTENT_URI;
        Uri mmsUri = BackupRestoreConstants.MMS_CONTENT_URI;
        // thread_id is requested for SMS even when it isn't a backed-up column, because drafts and
        // noteThread need it. MMS is queried with every column.
        try (Cursor smsCursor = query(context, smsUri, getProjection(context, smsUri, Common.getSmsColumnNames(), "thread_id"),
                smsSelection, smsArgs);
             Cursor mmsCursor = query(context, mmsUri, null, mmsSelection, mmsArgs)) {
            // A missing SMS cursor fails the mode, while a missing MMS cursor only skips the MMS
            // records.
            if (smsCursor == null) {
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }
            // The progress total covers SMS and MMS rows together, including MMS that writeMms
            // later leaves out.
            resetProgress(context, run, progressUpdater, smsCursor.getCount() + (mmsCursor == null ? 0 : mmsCursor.getCount()), false);

            String[] smsColumnNames = Common.getSmsColumnNames();
            Set<String> mandatoryColumns = new LinkedHashSet<>(java.util.Arrays.asList(Common.getSmsMandatoryColumnNames()));
            while (smsCursor.moveToNext() && !sCancelBackup) {
                String type = getColumnValue(smsCursor, "type");
                String address = getColumnValue(smsCursor, "address");
                // A draft keeps its recipients in the conversation, not in its own address.
                if ("3".equals(type)) {
                    String threadAddress = threads.get(getColumnValue(smsCursor, "thread_id"));
                    // A draft whose conversation has no known address keeps its own address.
                    if (!TextUtils.isEmpty(threadAddress)) {
                        address = threadAddress;
                    }
                }
                // Adjusted once here, so the date attribute, the readable date and the invalid
                // entry all use the same value.
                String date = format.adjustDate(getColumnValue(smsCursor, "date"), Common.isIncomingMessage(type));

                writer.startTag("sms");
                boolean missingMandatory = false;
                for (String columnName : smsColumnNames) {
                    String value;
                    if ("address".equals(columnName)) {
                        value = address;
                    } else if ("date".equals(columnName)) {
                        value = date;
                    } else {
                        value = getColumnValue(smsCursor, columnName);
                        // A missing protocol is written as "0", so it never makes a record
                        // invalid.
                        if ("protocol".equals(columnName) && UNKNOWN_VALUE.equals(value)) {
                            value = "0";
                        }
                    }
                    writer.attribute(columnName, value);
                    missingMandatory |= UNKNOWN_VALUE.equals(value) && mandatoryColumns.contains(columnName);
                }
                format.writeExtras(context, writer, date, address);
                writer.endEmptyTag();
                // The provider's unadjusted date is recorded, so the saved conversation dates
                // compare with provider values.
                noteThread(run, getColumnValue(smsCursor, "thread_id"), parseLong(getColumnValue(smsCursor, "date")));
                if (missingMandatory) {
                    invalid++;
                    modeResult.addInvalidMessage(invalidMessage(address, parseLong(date), type,
                            getColumnValue(smsCursor, "body")));
                } else {
                    successful++;
                }
                progressUpdater.incrementProgress();
            }

            if (mmsCursor != null) {
                // One resolver serves every MMS of the run and is given the thread addresses
                // loaded above.
                MmsBackupAddressResolver addressResolver = MmsBackupAddressResolver.create(context, threads);
                while (mmsCursor.moveToNext() && !sCancelBackup) {
                    // A left-out MMS (0) counts as neither successful nor invalid, but progress
                    // still advances.
                    int written = writeMms(context, run, writer, mmsCursor, addressResolver, format, logSummary);
                    if (written > 0) {
                        successful++;
                    } else if (written < 0) {
                        invalid++;
                        // MMS dates are stored in seconds.
                        modeResult.addInvalidMessage(invalidMessage(UNKNOWN_VALUE,
                                parseLong(getColumnValue(mmsCursor, "date")) * 1000,
                                getColumnValue(mmsCursor, "msg_box"), ""));
                    }
                    progressUpdater.incrementProgress();
                }
                // Called after the loop, so the unresolved count covers every MMS of the run.
                addressResolver.logSummary();
                modeResult.setMmsWithoutAddressCount(addressResolver.getUnresolvedCount());
            }
        } finally {
            // Runs even when writing fails, so the counts of skipped parts and dropped MMS are
            // always logged.
            logSummary.logSummary();
        }
        return new int[]{successful, invalid};
    }

    /**
     * Writes one MMS with its parts and addresses. Returns 1 when written, -1 when written
     * without some part data, 0 when left out (no text while media is not backed up, or an RCS
     * conversation while RCS is not backed up).
     */
    private static int writeMms(Context context, BackupRun run, XmlWriter writer, Cursor mmsCursor,
                                MmsBackupAddressResolver addressResolver, RecordFormat format,
                                BackupLogSummary logSummary) throws IOException {
        // The MMS query takes every column, and getColumnIndexOrThrow fails at once if _id is
        // missing.
        long messageId = mmsCursor.getLong(mmsCursor.getColumnIndexOrThrow("_id"));
        String threadId = getColumnValue(mmsCursor, "thread_id");
        // A thread id that was null in the provider reaches the resolver as null rather than as
        // the unknown value.
        String address = addressResolver.resolve(messageId, UNKNOWN_VALUE.equals(threadId) ? null : threadId);
        // The checks come before any markup is written, so a left-out MMS leaves nothing in the
        // body; the resolver is told through discard.
        if (!run.options.shouldBackUpRcs() && (RcsAddressHelper.isGroupAddress(address) || RcsAddressHelper.isBotAddress(address))) {
            addressResolver.discard(messageId);
            return 0;
        }

        // Parts are read before writing so the text and media decision can still drop the whole
        // MMS.
        List<ContentValues> parts = readParts(context, messageId);
        boolean backUpMedia = run.options.shouldBackUpMedia();
        boolean hasText = false;
        boolean hasMedia = false;
        List<ContentValues> partsToWrite = new ArrayList<>();
        for (ContentValues part : parts) {
            String contentType = part.getAsString("ct");
            // Plain text and SMIL parts are always kept, and other parts only when media is backed
            // up. Example: media off, with a text part "hi" and an image, writes the text and SMIL
            // parts, counts the image as skipped and writes text_only "1".
            boolean textPart = "text/plain".equalsIgnoreCase(contentType);
            if (textPart && !Common.isNullOrEmpty(part.getAsString("text"))) {
                hasText = true;
            }
            if (textPart || "application/smil".equalsIgnoreCase(contentType)) {
                partsToWrite.add(part);
            } else if (backUpMedia) {
                hasMedia = true;
                partsToWrite.add(part);
            } else {
                logSummary.count(BackupLogSummary.SKIPPED_MEDIA_PARTS);
            }
        }
        // With media off, an MMS without non-empty text would keep no content, so it is dropped.
        // Example: an MMS with only an image returns 0.
        if (!backUpMedia && !hasText) {
            logSummary.count(BackupLogSummary.DROPPED_MMS_WITHOUT_TEXT);
            addressResolver.discard(messageId);
            return 0;
        }

        String messageBox = getColumnValue(mmsCursor, "msg_box");
        String date = getColumnValue(mmsCursor, "date");
        // MMS dates are stored in seconds and written in milliseconds. A value already in
        // milliseconds, as some phones store it, is kept.
        long dateValue = parseLong(date);
        // Example: 1,700,000,000 becomes 1,700,000,000,000, while 1,700,000,000,000 is at least
        // the threshold and stays as it is.
        if (dateValue > 0 && dateValue < 100000000000L) {
            date = String.valueOf(dateValue * 1000);
        }
        // The unadjusted millisecond date goes to the conversation dates; the adjusted one goes to
        // the file.
        noteThread(run, threadId, parseLong(date));
        date = format.adjustDate(date, Common.isIncomingMessage(messageBox));

        writer.startTag("mms");
        for (int i = 0; i < mmsCursor.getColumnCount(); i++) {
            String columnName = mmsCursor.getColumnName(i);
            // _id and thread_id are left out of the record, while address and text_only are
            // written separately below from the resolver and from the parts.
            if ("_id".equals(columnName) || "thread_id".equals(columnName) || "address".equals(columnName)
                    || "text_only".equals(columnName)) {
                continue;
            }
            if (mmsCursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from MMS Record.");
                continue;
            }
            // Only the date column is replaced by the converted and adjusted value; other columns
            // are written as the provider returns them.
            writer.attribute(columnName, "date".equals(columnName) ? date
                    : (mmsCursor.isNull(i) ? UNKNOWN_VALUE : mmsCursor.getString(i)));
        }
        // "0" only when a non-text, non-SMIL part is written, so media dropped by the setting
        // gives "1".
        writer.attribute("text_only", hasMedia ? "0" : "1");
        // The address attribute is left out entirely when the resolver finds none.
        if (address != null) {
            writer.attribute("address", address);
        }
        format.writeExtras(context, writer, date, address);
        // The mms element is closed with ">" rather than " />" because the parts and addrs
        // children follow.
        writer.endStartTag();

        boolean allPartsRead = true;
        writer.startTag("parts");
        writer.endStartTag();
        for (ContentValues part : partsToWrite) {
            writer.startTag("part");
            for (Map.Entry<String, Object> column : part.valueSet()) {
                String columnName = column.getKey();
                // The part and message ids and the file path are left out; a part with a _data
                // path gets its content in a data attribute instead.
                if ("_id".equals(columnName) || "mid".equals(columnName) || "_data".equals(columnName)) {
                    continue;
                }
                // readParts stores strings or null, so toString keeps the provider's text form and
                // null becomes the unknown value.
                writer.attribute(columnName, column.getValue() == null ? UNKNOWN_VALUE : column.getValue().toString());
            }
            // The data attribute is written before endEmptyTag, so it lands inside this part
            // element. Parts without stored data, such as text parts, carry only their columns.
            if (!TextUtils.isEmpty(part.getAsString("_data"))) {
                // Once one part fails, the whole MMS is reported as invalid, although the other
                // parts are still written.
                allPartsRead &= writePartData(context, writer, part.getAsLong("_id"));
            }
            writer.endEmptyTag();
        }
        writer.endTag("parts");

        writer.startTag("addrs");
        writer.endStartTag();
        // The addresses of each message are queried one at a time. A null cursor leaves an empty
        // addrs element.
        try (Cursor addrCursor = context.getContentResolver().query(Uri.parse("content://mms/" + messageId + "/addr"),
                new String[]{"address", "type", "charset"}, null, null, null)) {
            if (addrCursor != null) {
                while (addrCursor.moveToNext()) {
                    writer.startTag("addr");
                    writer.attribute("address", getColumnValue(addrCursor, "address"));
                    writer.attribute("type", getColumnValue(addrCursor, "type"));
                    writer.attribute("charset", getColumnValue(addrCursor, "charset"));
                    writer.endEmptyTag();
                }
            }
        }
        writer.endTag("addrs");
        writer.endTag("mms");
        return allPartsRead ? 1 : -1;
    }

    /**
     * Keeps the newest date per thread. Example: dates 500, then 300, then 800 for thread 7 leave
     * 800. Ids that are 0, negative or unparsable are ignored.
     */
    private static void noteThread(BackupRun run, String threadId, long date) {
        long id = parseLong(threadId);
        if (id <= 0) {
            return;
        }
        Long newest = run.threadDates.get(id);
        if (newest == null || newest < date) {
            run.threadDates.put(id, date);
        }
    }

    /**
     * Parts come ordered by seq, and every non-BLOB column is kept as a string or null, as
     * writeMms expects.
     */
    private static List<ContentValues> readParts(Context context, long messageId) {
        List<ContentValues> parts = new ArrayList<>();
        try (Cursor partCursor = context.getContentResolver().query(Uri.parse("content://mms/" + messageId + "/part"),
                null, null, null, "seq ASC")) {
            if (partCursor != null) {
                while (partCursor.moveToNext()) {
                    ContentValues part = new ContentValues();
                    for (int i = 0; i < partCursor.getColumnCount(); i++) {
                        if (partCursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                            continue;
                        }
                        part.put(partCursor.getColumnName(i), partCursor.isNull(i) ? null : partCursor.getString(i));
                    }
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * Writes the part's content base64 encoded into its data attribute. An unreadable part gets
     * an empty one.
     */
    private static boolean writePartData(Context context, XmlWriter writer, long partId) throws IOException {
        InputStream partStream;
        try {
            // A part that can't be opened still gets an empty data attribute, so the element stays
            // well formed.
            partStream = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + partId));
        } catch (FileNotFoundException | SecurityException ex) {
            LogHelper.logError(context, "Could not read the data of MMS part " + partId, ex);
            partStream = null;
        }
        writer.startAttribute("data");
        if (partStream == null) {
            writer.endAttribute();
            return false;
        }
        boolean read = true;
        try (InputStream input = partStream;
             OutputStream base64Stream = new Base64.OutputStream(writer.asAsciiStream(), Base64.ENCODE)) {
            byte[] buffer = new byte[8192];
            int length;
            // A read of 0 or -1 ends the copy.
            while ((length = input.read(buffer)) > 0) {
                base64Stream.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            // A full device stops the whole backup; any other read error keeps the data written so
            // far and marks the part as unread.
            if (Common.isDeviceFullException(ex)) {
                throw ex;
            }
            LogHelper.logError(context, "Could not read the data of MMS part " + partId, ex);
            read = false;
        }
        writer.endAttribute();
        return read;
    }

    private static void resetProgress(Context context, BackupRun run, IProgressUpdater progressUpdater, int total,
                                      boolean calls) {
        String remoteDeviceName = run.options.getRemoteDeviceName();
        CharSequence message;
        // With a remote device name the message names that device; otherwise the plain calls or
        // messages text is shown.
        if (!TextUtils.isEmpty(remoteDeviceName)) {
            message = context.getString(calls ? R.string.backing_calls_for : R.string.backing_messages_for, remoteDeviceName);
        } else {
            message = context.getString(calls ? R.string.backing_calls : R.string.backing_messages);
        }
        progressUpdater.resetProgress(message, total, context.getString(calls ? R.string.calls : R.string.messages));
    }

    // endregion

    // region Writing the file

    /**
     * Writes the file: the header, an archive's earlier records, this run's records and the end
     * tag. An archive in place is written beside the old file and swapped in; an archive moving
     * to a new folder or name replaces the old file, and a split one is first renamed to a dated
     * name.
     */
    private static void writeBackupFile(Context context, BackupRun run, File bodyFile, int newRecords)
            throws CustomException, IncorrectEncryptionPasswordException, IOException {
        BackupFileHelper fileHelper = BackupFileHelper.Instance();
        BackupFile target = run.targetFile;
        BackupFile existing = run.existingArchive;
        // An existing archive is appended to unless it is split off, in which case this run's
        // records start a new archive alone.
        boolean appendToExisting = existing != null && !run.splitArchive;

        if (existing != null && run.splitArchive) {
            // The split-off copy gets a new dated name, with the zip suffix when the archive was
            // compressed, and a free name in its folder. The rename happens first, so the target
            // name is free for the new archive.
            String splitName = BackupFileHelper.getNewBackupFileName(context, run.backupMode, true);
            if (existing.getFileName().endsWith(BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX)) {
                splitName += BackupFileHelper.ZIP_FILE_NAME_SUFFIX;
            }
            splitName = fileHelper.getAvailableFileName(context, existing.getFolder(), splitName);
            LogHelper.logInfo("Splitting archive " + existing.getFullPath() + " off as " + splitName);
            renameFile(context, existing, splitName);
        }

        // When the new file would overwrite the archive being copied, it is written under a
        // temporary name and swapped in afterwards. The old archive stays readable while its
        // records are copied.
        boolean inPlace = appendToExisting && existing.getFullPath().equals(target.getFullPath());
        BackupFile fileToWrite = inPlace
                ? new BackupFile(target.getFolder(), BackupFileHelper.getTemporaryFileName(target.getFileName()))
                : target;

        // Example: an archive of 120 records plus 5 new gives a count of 125; after a split the
        // count is 5.
        int totalRecords = newRecords + (appendToExisting ? run.existingRecordCount : 0);
        String rootName = run.calls ? "calls" : "smses";
        // The writer is closed in the finally block even when copying fails, so the file handle is
        // never left open.
        Writer writer = openBackupWriter(context, run, fileToWrite);
        try {
            XmlWriter xmlWriter = new XmlWriter(writer, run.outputCharset);
            // The declared encoding is the charset XmlWriter escapes for, so readers decode the
            // file as written.
            xmlWriter.raw("<?xml version='1.0' encoding='" + run.outputCharset.name() + "' standalone='yes' ?>\n");
            if (PreferenceHelper.getBooleanPreference(context, "add_xsl_tag")) {
                xmlWriter.raw("<?xml-stylesheet type=\"text/xsl\" href=\"" + (run.calls ? "calls.xsl" : "sms.xsl") + "\"?>\n");
            }
            xmlWriter.startTag(rootName);
            // This count must equal what verifyBackupFile expects, or the backup fails.
            xmlWriter.attribute("count", String.valueOf(totalRecords));
            if (!TextUtils.isEmpty(run.options.getBackupSetId())) {
                xmlWriter.attribute("backup_set", run.options.getBackupSetId());
            }
            xmlWriter.attribute("backup_date", String.valueOf(run.options.getBackupDate()));
            xmlWriter.endStartTag();

            if (appendToExisting) {
                try (InputStream inputStream = openBackupInputStream(context, existing, run.password)) {
                    // The archive is decoded with the same charset the new file is written in.
                    copyArchiveRecords(new BufferedReader(new InputStreamReader(inputStream, run.outputCharset)),
                            xmlWriter, rootName);
                }
            }
            // Read as UTF-8, the encoding the body was written in. It is copied raw, since
            // XmlWriter already escaped it for the output charset.
            try (Reader bodyReader = new BufferedReader(new InputStreamReader(new FileInputStream(bodyFile),
                    StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int length;
                while ((length = bodyReader.read(buffer)) > 0) {
                    xmlWriter.raw(buffer, length);
                }
            }
            xmlWriter.endTag(rootName);
            xmlWriter.raw("\n");
        } finally {
            writer.close();
        }

        // The swap happens only after the writer is closed, so the archive is replaced only by a
        // complete file.
        if (inPlace) {
            fileHelper.swapFiles(context, fileToWrite, existing);
        } else if (appendToExisting) {
            // The records now live in the new file, under its new folder or name.
            LogHelper.logDebug("Deleting the earlier archive " + existing.getFullPath());
            // The old archive had another folder or name; its records are now in the new file, so
            // deleting it keeps a single archive.
            fileHelper.deleteFile(context, existing.getFullPath());
        }

        // The caller's file names the archive where it now is.
        if (!run.backupFile.getFolder().equals(target.getFolder())) {
            // Only the folder is updated, so verifyBackupFile and the upload read the file where
            // it was written.
            run.backupFile.setFolder(target.getFolder());
        }
    }

    /**
     * Creates the file, replacing one of the same name, and opens ProductHelper's writer for it,
     * zipped and encrypted as the backup name and settings say.
     */
    private static Writer openBackupWriter(Context context, BackupRun run, BackupFile backupFile)
            throws CustomException, IOException {
        String folder = backupFile.getFolder();
        // Document-provider folders need the file created through the tree; plain paths only need
        // the folder to exist.
        if (BackupFileHelper.pathUsesDocumentProvider(folder)) {
            DocumentFile folderDocument = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, folder);
            if (folderDocument == null || !folderDocument.canWrite()) {
                throw new LocalBackupFolderException(context.getString(R.string.no_write_access_to_folder));
            }
            // Any file of the same name is deleted first, since createFile might otherwise pick
            // another name. A null result means the file could not be created.
            BackupFileHelper.Instance().deleteFileIfExists(folderDocument, backupFile.getFileName());
            if (folderDocument.createFile(BackupFileHelper.getMimeTypeFromFileName(backupFile.getFileName()),
                    backupFile.getFileName()) == null) {
                throw new LocalBackupFolderException(context.getString(R.string.no_write_access_to_folder));
            }
        } else {
            File directory = new File(folder);
            // mkdirs creates missing parent folders too; failing to create the folder is reported
            // as missing write access.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new LocalBackupFolderException(context.getString(R.string.no_write_access_to_folder));
            }
        }
        return new BufferedWriter(ProductHelper.createBackupWriter(context, backupFile.getFileName(),
                backupFile.getFullPath(), run.encrypt, run.password));
    }

    /**
     * Copies the records between the root start and end tags of an archive as they are, only
     * turning characters the new file's encoding lacks into references.
     */
    private static void copyArchiveRecords(Reader reader, XmlWriter writer, String rootName) throws IOException {
        // Reads the archive as text in 8192-character chunks, holding unwritten text in pending
        // until the root start tag is skipped and the end tag can be found.
        StringBuilder pending = new StringBuilder();
        char[] buffer = new char[8192];
        int length;
        boolean inBody = false;
        String rootStart = "<" + rootName;
        String rootEnd = "</" + rootName;
        while ((length = reader.read(buffer)) > 0) {
            pending.append(buffer, 0, length);
            if (!inBody) {
                // indexOfTag matches only the whole root name, so "<calls" is not taken from a
                // longer tag name that starts the same way.
                int rootIndex = indexOfTag(pending, rootStart);
                if (rootIndex < 0) {
                    // A start tag that is not yet found, or not yet complete, waits for the next
                    // chunk.
                    continue;
                }
                int tagEnd = pending.indexOf(">", rootIndex);
                if (tagEnd < 0) {
                    continue;
                }
                // Example: a root written as "<smses count=\"0\" />" has no body, so nothing is
                // copied.
                if (pending.charAt(tagEnd - 1) == '/') {
                    // An empty archive has no records to copy.
                    return;
                }
                // The prolog and the root start tag are dropped; only the records remain in
                // pending.
                pending.delete(0, tagEnd + 1);
                inBody = true;
            }
            // The end tag is looked for only at the end, so a tail long enough to hold it waits.
            if (pending.length() > 1024) {
                int keep = 512;
                writer.text(pending, pending.length() - keep);
                pending.delete(0, pending.length() - keep);
            }
        }
        // A file without the root start tag contributes no records.
        if (!inBody) {
            return;
        }
        // The last end tag is used, and everything before it is copied. Without an end tag the
        // whole tail is copied.
        int endIndex = pending.lastIndexOf(rootEnd);
        writer.text(pending, endIndex < 0 ? pending.length() : endIndex);
    }

    /**
     * A match counts only when whitespace, '>' or '/' follows the name. Example: "<calls count"
     * matches while "<callsx" is skipped. A match at the very end of the text gives -1, so the
     * caller reads more.
     */
    private static int indexOfTag(StringBuilder text, String tagStart) {
        int index = text.indexOf(tagStart);
        while (index >= 0) {
            int next = index + tagStart.length();
            if (next >= text.length()) {
                return -1;
            }
            char c = text.charAt(next);
            if (Character.isWhitespace(c) || c == '>' || c == '/') {
                return index;
            }
            index = text.indexOf(tagStart, next);
        }
        return -1;
    }

    private static void renameFile(Context context, BackupFile backupFile, String newFileName) throws IOException {
        String filePath = backupFile.getFullPath();
        if (BackupFileHelper.pathUsesDocumentProvider(filePath)) {
            DocumentFile folderDocument = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupFile.getFolder());
            DocumentFile document = folderDocument == null ? null : folderDocument.findFile(backupFile.getFileName());
            // Failure is raised as an IOException, so createBackup reports it like any other write
            // error.
            if (document == null || !document.renameTo(newFileName)) {
                throw new IOException("Could not rename " + filePath + " to " + newFileName);
            }
        } else {
            File file = new File(filePath);
            if (!file.renameTo(new File(file.getParentFile(), newFileName))) {
                throw new IOException("Could not rename " + filePath + " to " + newFileName);
            }
        }
    }

    /**
     * Reads the header back: its record count must be the one written. Sets the size and date of
     * the file.
     */
    private static void verifyBackupFile(Context context, BackupRun run, BackupRestoreOperationResult modeResult,
                                         OperationResult operationResult) throws CustomException {
        BackupFile backupFile = run.backupFile;
        BackupFileHelper fileHelper = BackupFileHelper.Instance();
        // Example: 3 successful and 1 invalid, appended to an archive of 120 records, expect a
        // header count of 124.
        int expected = modeResult.getSuccessfulCount() + modeResult.getInvalidCount()
                + (run.existingArchive != null && !run.splitArchive ? run.existingRecordCount : 0);
        // setFileDetails reads the header with the run's password and fills the file's record
        // count, which is compared below.
        boolean valid = fileHelper.setFileDetails(context, backupFile, run.password);
        long sizeBytes = fileHelper.getFileSizeBytes(context, backupFile.getFullPath());
        backupFile.setSize(sizeBytes);
        backupFile.setBackupMode(run.backupMode);
        // Whole kilobytes, truncated: 2047 bytes gives 1.
        modeResult.setFileSizeKB(sizeBytes / 1024);
        modeResult.setTotalCountForDisplay(expected);
        if (!valid || backupFile.getRecordCount() != expected) {
            LogHelper.logError(context, "Verification of " + backupFile.getFullPath() + " failed: "
                    + backupFile.getRecordCount() + " records instead of " + expected);
            failMode(modeResult, operationResult, 1, context.getString(R.string.error_during_backup));
            throw new BackupRestoreException(context.getString(R.string.error_during_backup), true);
        }
        LogHelper.logInfo("Backed up " + expected + " " + run.backupMode + " records to " + backupFile.getFullPath()
                + " (" + sizeBytes + " bytes)");
    }

    /**
     * Keeps the archive or incremental status of the mode, and the day its archive or full
     * backup started.
     */
    private static void saveBackupState(Context context, BackupRun run, int newRecords) {
        // Type 1 keeps no status; each of its backups stands alone.
        if (run.backupType != 2 && run.backupType != 3) {
            return;
        }
        BackupStatus status = run.status;
        // An archive starts new when there was none or it was split off; an incremental series
        // starts new on a full backup.
        boolean startedNew = run.backupType == 2 ? (run.existingArchive == null || run.splitArchive) : run.fullBackup;
        if (run.backupType == 2) {
            // Example: an archive of 120 plus 5 new gives 125, and a split gives 5. An incremental
            // total of 40 plus 6 new gives 46, and a new full backup gives 6.
            status.TotalCount = startedNew ? newRecords : run.existingRecordCount + newRecords;
        } else {
            status.TotalCount = startedNew ? newRecords : status.TotalCount + newRecords;
        }
        if (status instanceof MessagesBackupStatus) {
            MessagesBackupStatus messagesStatus = (MessagesBackupStatus) status;
            // A new archive or full backup starts an empty conversation map; otherwise each thread
            // keeps the newer of its saved and new dates.
            if (startedNew || messagesStatus.Conversations == null) {
                messagesStatus.Conversations = new HashMap<>();
            }
            for (Map.Entry<Long, Long> thread : run.threadDates.entrySet()) {
                Long date = messagesStatus.Conversations.get(thread.getKey());
                if (date == null || date < thread.getValue()) {
                    messagesStatus.Conversations.put(thread.getKey(), thread.getValue());
                }
            }
        }
        // Written only after verification, so a failed backup never moves the cutoffs.
        PreferenceHelper.setJsonPreference(context, getStatusKey(run.backupType, run.backupMode), status);
        // An archive continued from a file of an earlier backup gets its start day on this run.
        if (startedNew || getLastFullBackupDate(context, run.backupMode) <= 0) {
            PreferenceHelper.setLongPreference(context, "last_full_backup_date_" + run.backupMode, run.options.getBackupDate());
        }
        // The conversations listed as new now have records in the backup, so their lists are
        // cleared for the backup type of this run.
        if (!run.calls) {
            String preferenceName = run.backupType == 2 ? "archive_conversations_not_backed_up" : "incremental_conversations_not_backed_up";
            PreferenceHelper.removePreference(context, preferenceName);
            PreferenceHelper.removePreference(context, preferenceName + "_exclude");
        }
        if (run.backupType == 2) {
            // The archive now has its current name, so an earlier name is no longer looked for.
            PreferenceHelper.removePreference(context, run.calls ? "archive_previous_calls_filename" : "archive_previous_messages_filename");
        }
    }

    // endregion

    // region Uploading

    /**
     * Sends the file to every enabled cloud. A failed upload that may work later is queued for
     * PendingUploadWorker. Without a local copy wanted, the file is listed as cloud only, to be
     * deleted once uploaded.
     */
    private static void uploadBackupFile(Context context, BackupRun run, IProgressUpdater progressUpdater,
                                         OperationResult operationResult) {
        BackupFile backupFile = run.backupFile;
        UploadBackupTaskResult uploadResult = operationResult.getUploadBackupTaskResult();
        // Both modes of one run share one upload result, created by the first mode that uploads.
        if (uploadResult == null) {
            uploadResult = new UploadBackupTaskResult();
            operationResult.setUploadBackupTaskResult(uploadResult);
        }

        boolean anyCloud = false;
        // Clouds are tried in CLOUD_TARGETS order, and only those whose preference is on are
        // tried.
        for (String[] cloudTarget : CLOUD_TARGETS) {
            if (!PreferenceHelper.getBooleanPreference(context, cloudTarget[1])) {
                continue;
            }
            anyCloud = true;
            String cloudType = cloudTarget[0];
            // Once cancelled, each remaining enabled cloud gets status 4 without an upload
            // attempt.
            if (sCancelBackup) {
                uploadResult.setCloudBackupStatus(run.backupMode, cloudType, 4);
                continue;
            }

            CloudUploader.CloudUploadResult result = CloudUploader.getInstance().upload(context,
                    createUploadData(backupFile, cloudType), progressUpdater, backupFile);
            // A null result records no status for that cloud.
            if (result == null) {
                continue;
            }
            int status = result.getUploadStatus();
            uploadResult.setCloudBackupStatus(run.backupMode, cloudType, status);
            // Statuses 1, 2 and 4 add no error message; every other status adds the result's
            // message.
            if (status != 1 && status != 2 && status != 4) {
                uploadResult.addError(result.getMessage());
            }
            // A status of 4 or a cancel during the upload marks the whole operation cancelled, and
            // nothing is queued.
            if (status == 4 || sCancelBackup) {
                operationResult.setCancelled(true);
            } else if (status != 1 && result.shouldQueue()) {
                PendingUploadWorker.addToQueue(context, backupFile, backupFile.getFullPath(), cloudType,
                        run.backupType, getLastTryResult(status), run.options.shouldTrackAnalytics());
                uploadResult.setHasQueuedFiles(true);
            }
        }

        // Only with at least one cloud enabled and local copies not wanted is the file listed, for
        // clearUploadedCloudOnlyBackups to delete later.
        if (anyCloud && !PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
            List<LocalBackupItem> cloudOnlyBackups = getCurrentCloudOnlyBackups(context);
            String filePath = backupFile.getFullPath();
            // Walks backward so removing by index doesn't skip entries; an archive rewritten under
            // the same path keeps a single entry.
            for (int i = cloudOnlyBackups.size() - 1; i >= 0; i--) {
                if (filePath.equals(cloudOnlyBackups.get(i).getFilePath())) {
                    cloudOnlyBackups.remove(i);
                }
            }
            cloudOnlyBackups.add(new LocalBackupItem(run.backupMode, run.options.getBackupDate(), filePath,
                    backupFile.getFolder()));
            PreferenceHelper.setJsonPreference(context, "cloud_only_local_backup_list", cloudOnlyBackups);
        }
    }

    /**
     * What CloudUploader and the cloud helpers read: the target, the local file, and the
     * properties stored with the uploaded file.
     */
    public static ContentValues createUploadData(BackupFile backupFile, String cloudType) {
        ContentValues uploadData = new ContentValues();
        uploadData.put("SendType", cloudType);
        uploadData.put("FileName", backupFile.getFullPath());
        if (!TextUtils.isEmpty(backupFile.getBackupSetId())) {
            uploadData.put("SMBR_BACKUP_SET_ID", backupFile.getBackupSetId());
        }
        // The record count is read from the backup file, which verifyBackupFile filled through
        // setFileDetails before any upload.
        uploadData.put("SMBR_RECORD_COUNT", String.valueOf(backupFile.getRecordCount()));
        if (backupFile.getBackupDate() != null) {
            uploadData.put("SMBR_BACKUP_DATE", String.valueOf(backupFile.getBackupDate()));
        }
        if (!TextUtils.isEmpty(backupFile.getBackupMode())) {
            uploadData.put("SMBR_BACKUP_TYPE", backupFile.getBackupMode());
        }
        return uploadData;
    }

    /**
     * The kind of failure the upload queue shows: "settings" for a sign-in or settings problem,
     * "network" for a lost or missing connection or an upload skipped for the Wi-Fi and charging
     * rules, else "unknown".
     */
    public static String getLastTryResult(int uploadStatus) {
        // Example: -1 gives "settings", 2 and 3 give "network", and any other status gives
        // "unknown".
        switch (uploadStatus) {
            case -1:
                return "settings";
            case 2:
            case 3:
                return "network";
            default:
                return "unknown";
        }
    }

    // endregion

    /**
     * Writes XML markup with escaped attribute values. Characters the output encoding lacks, and
     * control characters, become numeric character references, one per UTF-16 unit, as the app's
     * parser reads them back.
     */
    private static final class XmlWriter {
        private final Writer mWriter;
        private final CharsetEncoder mEncoder;
        private final boolean mUnicode;

        XmlWriter(Writer writer, Charset charset) {
            mWriter = writer;
            // The encoder decides per character whether the output charset can hold it.
            mEncoder = charset.newEncoder();
            // True for charset names such as "UTF-8" or "UTF-16", where whole surrogate pairs can
            // be written as they are.
            mUnicode = charset.name().toUpperCase(Locale.US).startsWith("UTF");
        }

        void raw(String text) throws IOException {
            mWriter.write(text);
        }

        void raw(char[] text, int length) throws IOException {
            mWriter.write(text, 0, length);
        }

        void startTag(String name) throws IOException {
            mWriter.write('<');
            mWriter.write(name);
        }

        void attribute(String name, String value) throws IOException {
            startAttribute(name);
            // A null value is written as the unknown value, so the attribute is always present.
            escape(value == null ? UNKNOWN_VALUE : value);
            endAttribute();
        }

        void startAttribute(String name) throws IOException {
            mWriter.write(' ');
            mWriter.write(name);
            mWriter.write("=\"");
        }

        void endAttribute() throws IOException {
            mWriter.write('"');
        }

        void endStartTag() throws IOException {
            mWriter.write('>');
        }

        void endEmptyTag() throws IOException {
            mWriter.write(" />");
        }

        void endTag(String name) throws IOException {
            mWriter.write("</");
            mWriter.write(name);
            mWriter.write('>');
        }

        /**
         * Markup and escaped text copied from another file; only characters the encoding lacks
         * are replaced.
         */
        void text(CharSequence text, int length) throws IOException {
            // Markup characters pass through unchanged because the copied text is already escaped;
            // only characters the encoding lacks become references.
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c < 0x80 || canWrite(text, i)) {
                    mWriter.write(c);
                } else {
                    reference(c);
                }
            }
        }

        /**
         * Writes ASCII bytes (base64 data) straight into the attribute.
         */
        OutputStream asAsciiStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // Base64 output is ASCII, so each byte maps to one char of the same value.
                    mWriter.write((char) (b & 0xff));
                }

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    char[] chars = new char[length];
                    for (int i = 0; i < length; i++) {
                        chars[i] = (char) (bytes[offset + i] & 0xff);
                    }
                    mWriter.write(chars, 0, length);
                }

                @Override
                public void close() {
                    // The attribute continues after the data; the writer stays open.
                }
            };
        }

        /**
         * The five markup characters become entities. Control characters below 0x20, including
         * tab, newline and carriage return, and 0x7f become references. Example: a newline is
         * written as "&#10;".
         */
        private void escape(String value) throws IOException {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&':
                        mWriter.write("&amp;");
                        break;
                    case '<':
                        mWriter.write("&lt;");
                        break;
                    case '>':
                        mWriter.write("&gt;");
                        break;
                    case '"':
                        mWriter.write("&quot;");
                        break;
                    case '\'':
                        mWriter.write("&apos;");
                        break;
                    default:
                        if (c < 0x20 || c == 0x7f) {
                            reference(c);
                        } else if (c < 0x80 || canWrite(value, i)) {
                            mWriter.write(c);
                        } else {
                            reference(c);
                        }
                        break;
                }
            }
        }

        /**
         * A surrogate is written as is only as part of a whole pair in a Unicode encoding.
         */
        private boolean canWrite(CharSequence text, int index) {
            // A lone surrogate, or one in a non-Unicode charset, returns false and is written as a
            // reference.
            char c = text.charAt(index);
            if (Character.isHighSurrogate(c)) {
                return mUnicode && index + 1 < text.length() && Character.isLowSurrogate(text.charAt(index + 1));
            }
            if (Character.isLowSurrogate(c)) {
                return mUnicode && index > 0 && Character.isHighSurrogate(text.charAt(index - 1));
            }
            return mEncoder.canEncode(c);
        }

        /**
         * Writes the decimal value of the UTF-16 unit. Example: "é" in US-ASCII becomes "&#233;".
         */
        private void reference(char c) throws IOException {
            mWriter.write("&#");
            mWriter.write(Integer.toString(c));
            mWriter.write(';');
        }
    }
}
