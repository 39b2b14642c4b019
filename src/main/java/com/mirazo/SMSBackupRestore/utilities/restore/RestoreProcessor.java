/*
 * Drives a restore run over several backup files and supplies shared helpers that type-specific
 * subclasses use while parsing. performRestore resets the static cancel flag, holds a wake lock
 * and sizes progress. It then calls the subclass hooks in order: performActionsBeforeRestore,
 * getBackupRestoreOperationResult, loadXml once per file, and performActionsAfterRestore unless
 * cancelled. Subclasses call setContentValues, recordIsNewerThanDate and handleException from
 * inside loadXml. A separate static chain shows follow-up dialogs once a restore has finished.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.RestoreResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.TemporaryFileHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Restore Processor
 */
public abstract class RestoreProcessor {

    /**
     * Static, so one cancel request affects whichever processor is running; performRestore clears
     * it at the start of each run and subclasses poll it in their parse loops.
     */
    protected static boolean sCancelRestore;

    /**
     * Same effect as cancelRestore: only the flag is set, and the running restore stops at its
     * next poll.
     */
    public static void cancelOperation() {
        cancelRestore();
    }

    public static void cancelRestore() {
        sCancelRestore = true;
    }

    /**
     * Produces a readable duration followed by the raw milliseconds. Examples: 850 gives "850ms
     * (850ms)", 12345 gives "12.3s (12345ms)", and 125000 gives "2m 5.0s (125000ms)". Locale.US
     * keeps the decimal separator a dot whatever the device locale.
     */
    @VisibleForTesting
    static String formatDuration(long duration) {
        String result;

        if (duration < 1000) {
            result = duration + "ms";
        } else if (duration < 60_000) {
            result = String.format(Locale.US, "%.1fs", (duration / 1000.0));
        } else {
            long minutes = duration / 60_000;
            long remainder = duration % 60_000;

            result = String.format(Locale.US, "%dm %.1fs", minutes, (remainder / 1000.0));
        }

        return result + " (" + duration + "ms)";
    }

    /**
     * An exception from any file stops the remaining files; the finally block still logs the
     * elapsed time and releases the wake lock.
     */
    public void performRestore(Context context, List<BackupFile> fileList, RestoreOptions options, @NonNull IProgressUpdater progressUpdater, OperationResult operationResult) throws CustomException {

        sCancelRestore = false;
        long startTime = SystemClock.elapsedRealtime();

        try {
            int totalEntriesForAllFiles = 0;

            WakeLocker.acquireLock(context);

            for (BackupFile entry : fileList) {
                int records = entry.getRecordCount();

                // One file with an unknown count makes the whole total the placeholder, and no
                // further counts are summed.
                if (records < 0) { // record count unknown
                    totalEntriesForAllFiles = 10000; // placeholder total for an unknown count
                    break;
                }
                totalEntriesForAllFiles += records;
            }

            performActionsBeforeRestore(context, progressUpdater, totalEntriesForAllFiles, options);

            if (options.ConversationToRestore != null) {
                // Prepared once before any file is parsed, because subclasses test record numbers
                // against the conversation.
                options.ConversationToRestore.preparePartialMatches();
            }

            RestoreResult restoreResult = getBackupRestoreOperationResult(operationResult);
            // Marks this data type as part of the run; the post-restore dialog chain checks this
            // flag on the messages result.
            restoreResult.setEnabled(true);

            for (BackupFile entry : fileList) {
                RestoreResult fileRestoreResult;

                try {
                    fileRestoreResult = loadXml(context, entry, options, progressUpdater);
                } catch (BackupRestoreException e) {
                    // A partial result carried by the exception is merged before rethrowing, so
                    // records already restored from this file are still reported.
                    RestoreResult r = e.getRestoreResult();

                    if (r != null) {
                        restoreResult.addRestoreResult(r);
                    }

                    throw e;
                }

                // On cancellation the partial file result is still kept, the remaining files are
                // skipped and the after-restore hook is not run.
                if (sCancelRestore) {
                    restoreResult.addRestoreResult(fileRestoreResult);
                    operationResult.setCancelled(true);
                    break;
                } else {
                    restoreResult.addRestoreResult(fileRestoreResult);
                }
            }

            if (!sCancelRestore) {
                performActionsAfterRestore(context, progressUpdater, operationResult);
            }
        } finally {
            LogHelper.logDebug("Restore of " + fileList.size() + " file(s) took " + formatDuration(SystemClock.elapsedRealtime() - startTime) + (sCancelRestore ? " (cancelled)" : ""));
            WakeLocker.releaseLock();
        }
    }

    protected abstract RestoreResult loadXml(Context context, BackupFile fileEntry, RestoreOptions restoreOptions, IProgressUpdater progressUpdater) throws CustomException;

    protected abstract void performActionsBeforeRestore(Context context, @NonNull IProgressUpdater progressUpdater, int restoreFileCount, RestoreOptions options);

    protected abstract void performActionsAfterRestore(Context context, IProgressUpdater progressUpdater, OperationResult operationResult);

    protected abstract RestoreResult getBackupRestoreOperationResult(OperationResult operationResult);

    /**
     * Runs the post-restore dialogs as a chain of callbacks: the drafts notice when message
     * restore was enabled, then the installed-package warning, then the default SMS app notice,
     * which receives the caller's continuation. A cancelled run returns at once and the
     * continuation is never run.
     */
    public static void performUiOperationsAfterRestoreCompletion(Context context, OperationResult operationResult, Runnable continuation) {
        if (operationResult.isCancelled()) {
            return;
        }

        Runnable finalContinuation = () -> DefaultSmsAppHelper.notifyAboutDefaultSmsApp(context, continuation);
        RestoreResult smsRestoreResult = (RestoreResult) operationResult.getMessagesResult();

        if (smsRestoreResult != null && smsRestoreResult.isEnabled()) {
            showDraftsMessage(context, smsRestoreResult, finalContinuation);
            return;
        }
        finalContinuation.run();
    }

    private static void showDraftsMessage(Context context, RestoreResult operationResult, Runnable continuation) {
        if (operationResult.getDraftsRestored()) {
            AlertDialogHelper.DisplayMessage(context, context.getString(R.string.draft_messages_restored), (dialog, which) -> warnAboutTextra(context, continuation));
        } else {
            warnAboutTextra(context, continuation);
        }
    }

    /**
     * Shows a warning when a specific package is installed, unless the user opted out earlier.
     * getPackageInfo throws NameNotFoundException when the package is absent, which selects the
     * no-warning path. Ticking the dialog's checkbox stores the opt-out, and the continuation runs
     * in every path.
     */
    private static void warnAboutTextra(Context context, Runnable continuation) {
        if (PreferenceHelper.getBooleanPreference(context, "disable_textra_warning")) {
            if (continuation != null) {
                continuation.run();
            }
        } else {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageManager.getPackageInfo("com.textra", 0);
                AlertDialogHelper.DisplayMessageWithCheckBox(context, context.getString(R.string.textra_warning), R.string.button_ok, (dialog, which, isChecked) -> {
                    if (isChecked) {
                        PreferenceHelper.setBooleanPreference(context, "disable_textra_warning", true);
                    }
                    if (continuation != null) {
                        continuation.run();
                    }
                }, 0, null, R.string.do_not_remind, false);
            } catch (PackageManager.NameNotFoundException e) {
                if (continuation != null) {
                    continuation.run();
                }
            }
        }
    }

    /**
     * Converts a parsing failure into an exception carrying a user-facing message, logging the
     * record position as count over the file's stated total. Every branch throws, so callers never
     * continue after it. A missing file gets a file-not-found message, and parse errors get the
     * corrupt-or-encrypted message. BackupRestoreException and DefaultSmsAppException are rethrown
     * unchanged, and SQLite errors put the wipe-needed text before the detail.
     */
    void handleException(Exception e, Context context, String filename, int count, int maxCount) throws CustomException {
        if (e instanceof FileNotFoundException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Could not find file - " + filename);
            String exception = TemporaryFileHelper.getFileNotFoundMessage(context, filename);

            throw new CustomException(exception);
        } else if (e instanceof StringIndexOutOfBoundsException || e instanceof XmlPullParserException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            String exception = context.getString(R.string.file_corrupt_or_encrypted);

            throw new CustomException(exception);
        } else if (e instanceof IOException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            String exception = String.format(context.getString(R.string.error_during_restore), e.getMessage());

            throw new CustomException(exception);
        } else if (e instanceof BackupRestoreException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            throw (BackupRestoreException) e;
        } else if (e instanceof DefaultSmsAppException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            throw (DefaultSmsAppException) e;
        } else if (e instanceof SQLiteException) {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            String exception = String.format(context.getString(R.string.error_during_restore), context.getString(R.string.wipe_needed) + e.getMessage());

            throw new CustomException(exception);
        } else {
            LogHelper.logError(context, "Restore failed", e);
            LogHelper.logInfo("Count: " + count + "/" + maxCount);
            String exception = String.format(context.getString(R.string.error_during_restore), e.getMessage());

            throw new CustomException(exception);
        }
    }

    /**
     * Returns whether record is newer than specified date
     *
     * @param xmlParser - parser where current loaded record describes
     * @return true if date of record is newer than date,
     * false - otherwise
     */
    boolean recordIsNewerThanDate(long date, KXmlParser xmlParser) {
        // The comparison is inclusive: with date 1000, a record dated "1000" passes and "999" does
        // not. A missing, empty or non-numeric date returns false, so such records are excluded
        // whenever a minimum date is set.
        String sms_date = xmlParser.getAttributeValue("date");
        boolean recordIsValid = false;

        if (!Common.isNullOrEmpty(sms_date)) {
            try {
                recordIsValid = date <= Long.parseLong(sms_date);
            } catch (NumberFormatException e) {
                LogHelper.logDebug("Invalid date: " + sms_date);
            }
        }

        return (recordIsValid);
    }

    /**
     * Copies each attribute named in columnNames into the values, only when the device's table has
     * that column and the attribute is non-empty. Values are stored as strings for the provider to
     * convert. A mandatory column still unset then gets a default from Common, again only if the
     * table has it, so an empty attribute and a missing one are treated alike.
     */
    void setContentValues(ContentValues contentValueToSave, KXmlParser xmlParser, HashMap<String, Integer> columnList, String[] columnNames, String[] mandatoryColumnNames) {
        for (String name : columnNames) {
            if (columnList.containsKey(name)) {
                String value = xmlParser.getAttributeValue(name);

                if (!Common.isNullOrEmpty(value)) {
                    contentValueToSave.put(name, value);
                }
            }
        }

        for (String name : mandatoryColumnNames) {
            if (!contentValueToSave.containsKey(name) && columnList.containsKey(name)) {
                LogHelper.logWarn(String.format("Entering default value for column %s", name));
                contentValueToSave.put(name, Common.getDefaultColumnValue(name));
            }
        }
    }

}
