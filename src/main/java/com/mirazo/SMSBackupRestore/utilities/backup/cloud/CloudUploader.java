/*
 * Routes a finished backup file to the destination named by its "SendType" value (Google Drive,
 * OneDrive, Dropbox, WebDAV or email) and turns each outcome into a CloudUploadResult that holds a
 * numeric status, a user-facing message, the caught exception and whether the job should be queued
 * for another try. The Drive, OneDrive and Dropbox paths first check a stored authenticated flag,
 * and WebDAV skips that check. Each then applies the charging and network rules in
 * isNetworkOperationAllowed, runs the shared uploadToCloud step, and maps provider-specific
 * exceptions to status codes while it prepends timestamped lines to a per-provider history
 * preference. One lazily created instance keeps the current destination and the started and cancel
 * flags, so cancelUpload can reach the helper of the upload in progress. The same class also
 * prunes remote backups by age, by keeping the newest N of each of the calls and sms kinds, or by
 * removing files older than the last full backup.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveUserMissingException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.exceptions.WebDavException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BaseOperationResult;
import com.mirazo.SMSBackupRestore.models.MailSettings;
import com.mirazo.SMSBackupRestore.utilities.BackupCleanupHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.net.ssl.SSLException;

public class CloudUploader {
    /**
     * Shared formatter for the timestamp that addHistory puts at the start of each history line,
     * using the device locale's medium date and time styles.
     */
    private static final DateFormat sDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    /**
     * Created lazily by getInstance; every caller shares the flags below through this one object.
     */
    private static CloudUploader sInstance;

    /**
     * Set by cancelUpload and cleared at the start of each upload or by resetCancel; the Dropbox
     * path reads it to tell a requested cancel apart from a real Dropbox error.
     */
    private boolean mCancelUpload;
    /**
     * True only while upload is dispatching to a provider method; cancelUpload does nothing when
     * it is false.
     */
    private boolean mStartedUpload;
    /**
     * The SendType of the latest upload. It stays set after the upload ends and is used both for
     * the completion log line and to pick which helper cancelUpload notifies.
     */
    private String mCurrentUploadLocation;

    /**
     * Immutable outcome of one upload. Going by the log words in upload, 1 means completed, 2
     * means skipped because the charging or network rules were not met, 4 means cancelled, and -3,
     * -2, -1, 0 and 3 are failures. The providers use -1 for sign-in problems, -2 for over-quota
     * and 3 for network or lost Wi-Fi errors.
     */
    public static class CloudUploadResult {
        private final int mUploadStatus;
        private final String mMessage;
        private final Exception mException;
        /**
         * True when the caller should queue the upload for a later retry. Every result built in
         * this class sets it to status != 1 && shouldRetry, so skipped and cancelled uploads are
         * queued as well.
         */
        private final boolean mShouldQueue;

        /***
         * @param uploadStatusValue The upload status value
         * @param exception The exception (if there was any)
         * @param message The message to display to the user
         * @param shouldQueue whether the action should be queued for later retry
         */
        public CloudUploadResult(final int uploadStatusValue, final Exception exception, final String message, final boolean shouldQueue) {
            mUploadStatus = uploadStatusValue;
            mException = exception;
            mMessage = message;
            mShouldQueue = shouldQueue;
        }

        public Exception getException() {
            return mException;
        }

        public String getMessage() {
            return mMessage;
        }

        public int getUploadStatus() {
            return mUploadStatus;
        }

        public boolean shouldQueue() {
            return mShouldQueue;
        }
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private CloudUploader() {
    }

    /**
     * Raises the cancel flag and asks the helper of the running destination to stop. It acts only
     * inside upload's dispatch window, when mStartedUpload is true and a destination is known. The
     * context is needed only for email, to read which mail service is configured.
     */
    public void cancelUpload(Context context) {
        if (mStartedUpload && !TextUtils.isEmpty(mCurrentUploadLocation)) {
            LogHelper.logWarn("Cancelling current upload");
            // Set before the helper is told, so that if the interruption makes a provider throw,
            // the flag is already up when the Dropbox catch block checks it.
            mCancelUpload = true;

            switch (mCurrentUploadLocation) {
                case "GoogleDrive":
                    GoogleDriveHelper.getInstance().cancelUpload();
                    break;
                case "OneDrive":
                    OneDriveHelper.getInstance().cancelUpload();
                    break;
                case "WebDAV":
                    WebDavHelper.INSTANCE.cancelUpload();
                    break;
                case "Dropbox":
                    DropboxHelper.getInstance().cancelUpload();
                    break;
                case "Email":
                    // Service type 1 is the Gmail path in sendEmail. Any other type sends through
                    // MailSender, which is not stopped from here, so only the flag is set and the
                    // send runs to its end.
                    int serviceType = PreferenceHelper.getIntPreference(context, "email_service_type");
                    if (serviceType == 1) {
                        // only gmail supports cancel
                        GmailHelper.getInstance().cancelUpload();
                    } else {
                        LogHelper.logWarn("Cancel requested for non-gmail email but it isn't supported. We just have to let it run its course");
                    }
                    break;
            }
        }
    }

    /**
     * delete old files
     *
     * @param iCloudHelper     the cloud helper for the action
     * @param numDays          the number of days older than which files would be deleted
     * @param deletePermanent  whether to delete the file permanently or to the trash
     * @param context          the context
     * @param historySettingId the history setting id
     * @param backupModes      the selected files for deletion
     * @return the number of files deleted
     */
    public int deleteOldFiles(ICloudHelper iCloudHelper,
                              int numDays,
                              boolean deletePermanent,
                              Context context,
                              String historySettingId,
                              Set<String> backupModes) {
        // Stays 0 when numDays is not positive or when the helper throws.
        int deletedCount = 0;

        // The helper is initialized even when numDays is 0, before the age check runs.
        if (!iCloudHelper.isInitialized()) {
            iCloudHelper.initialize(context);
        }

        // A value of 0 or less turns age-based deletion off: nothing is listed or removed and no
        // history line is written.
        if (numDays > 0) {
            try {
                // The helper does the listing, the filtering by backupModes and the deletion
                // itself; deletePermanent is passed through, so whether files skip the trash
                // depends on that helper.
                deletedCount = iCloudHelper.deleteOldFiles(numDays, deletePermanent, context, backupModes);
                // A history line is written with the count even when the count is 0; an exception
                // skips the line and leaves the count at 0.
                addHistory(context, String.format(context.getString(R.string.old_files_deleted), deletedCount), historySettingId);
            } catch (Exception e) {
                LogHelper.logError(context, "Exception deleting old files", e);
            }
        }

        return deletedCount;
    }

    /**
     * delete extra files keeping last n calls and sms backups
     *
     * @param iCloudHelper     the cloud helper for the action
     * @param numberToKeep     the number of backups to keep of each mode
     * @param deletePermanent  whether to delete the file permanently or to the trash
     * @param context          the context
     * @param historySettingId the history setting id
     * @param backupModes      the selected files for deletion
     * @return the number of files deleted
     */
    public int deleteExtraFilesKeepingLast(
            ICloudHelper iCloudHelper,
            int numberToKeep,
            boolean deletePermanent,
            Context context,
            String historySettingId,
            Set<String> backupModes) {

        int deletedCount = 0;

        // A keep count below 1 returns at once, so a setting of 0 never removes every backup of a
        // kind.
        if (numberToKeep < 1) {
            return 0;
        }

        if (!iCloudHelper.isInitialized()) {
            iCloudHelper.initialize(context);
        }

        try {
            // Only files in the helper's initial folder are considered.
            com.mirazo.SMSBackupRestore.models.BackupFileListResult backupFileListResult =
                    iCloudHelper.getBackupFilesInFolder(context, iCloudHelper.getInitialFolder(context), false);

            if (backupFileListResult != null && backupFileListResult.HasFiles) {
                List<BackupFile> callsBackupFiles = new ArrayList<>();
                List<BackupFile> smsBackupFiles = new ArrayList<>();

                // ok we need to separate call logs top most n and sms top most n
                for (BackupFile file : backupFileListResult.Files) {
                    // Names are lowercased with a fixed locale so the "calls" and "sms" checks do
                    // not depend on the device language; a null name becomes empty and so falls
                    // into neither list.
                    String fileName = file.getFileName() != null ? file.getFileName().toLowerCase(Locale.US) : "";
                    if (!BackupFileHelper.matchesBackupModes(fileName, backupModes)) {
                        continue;
                    }

                    // A name that contains both words counts as calls only; names that contain
                    // neither word are never deleted by count.
                    if (fileName.contains("calls")) {
                        callsBackupFiles.add(file);
                    } else if (fileName.contains("sms")) {
                        smsBackupFiles.add(file);
                    }
                }

                // now we have separate sets of calls and sms
                List<BackupFile> filesToDelete = new ArrayList<>();
                // Each kind is trimmed separately. Example: with numberToKeep 2, four calls files
                // and one sms file give the two oldest calls files to delete and no sms files.
                filesToDelete.addAll(surplusFilesBeyondKeepCount(callsBackupFiles, numberToKeep));
                filesToDelete.addAll(surplusFilesBeyondKeepCount(smsBackupFiles, numberToKeep));

                if (!filesToDelete.isEmpty()) {
                    // Only Google Drive has a permanent-delete route here. For any other helper
                    // deletePermanent is not passed on, deleteFiles is used, and its successful
                    // count is taken, or 0 when it returns null.
                    if (deletePermanent && iCloudHelper instanceof GoogleDriveHelper) {
                        deletedCount = ((GoogleDriveHelper)iCloudHelper).deleteFilesPermanently(context, filesToDelete);
                    } else {
                        BaseOperationResult result = iCloudHelper.deleteFiles(context, filesToDelete);
                        deletedCount = result == null ? 0 : result.getSuccessfulCount();
                    }
                    // Unlike deleteOldFiles, no history line is added when there was nothing to
                    // delete.
                    addHistory(context, String.format(context.getString(R.string.old_files_deleted), deletedCount), historySettingId);
                }
            }
        } catch (Exception e) {
            // A failure while listing or deleting is logged and the current count is returned,
            // which stays 0 if the delete call itself threw.
            LogHelper.logError(context, "Exception deleting extra files by count", e);
        }

        return deletedCount;
    }

    /**
     * run cloud cleanup with given settings
     *
     * @param cloudHelper                 the cloud helper
     * @param context                     the context
     * @param autoBackupRetentionType     cleanup by count or by days runs only when this is 1
     * @param retentionCountOrDaysPref    the pref key of the cleanup mode
     * @param retentionDaysPref           the retention days pref key
     * @param maintainSuccessfulCountPref the pref key of the number of backups to keep
     * @param deletePermanent             whether to delete the file permanently or to the trash
     * @param historySettingId            the history setting id
     * @param backupModes                 the selected files for deletion
     * @return the number of files deleted
     */
    public int cleanupCloud(ICloudHelper cloudHelper,
                            Context context,
                            int autoBackupRetentionType,
                            String retentionCountOrDaysPref,
                            String retentionDaysPref,
                            String maintainSuccessfulCountPref,
                            boolean deletePermanent,
                            String historySettingId,
                            Set<String> backupModes) {

        int deletedCount = 0;
        // Retention by count or by days runs only for retention type 1; the prune-before-last-full
        // step below does not depend on this value.
        if (autoBackupRetentionType == 1) {
            // Mode 2 keeps the newest N per kind, mode 0 turns retention off, and any other mode
            // value deletes by age.
            switch (BackupCleanupHelper.getMode(context, retentionCountOrDaysPref)) {
                case 2:
                    int numberToKeep = PreferenceHelper.getIntPreference(context, maintainSuccessfulCountPref);
                    deletedCount = deleteExtraFilesKeepingLast(cloudHelper, numberToKeep, deletePermanent, context, historySettingId, backupModes);
                    break;
                case 0:
                    deletedCount = 0;
                    break;
                default:
                    // A days value of 0 or less makes deleteOldFiles delete nothing.
                    int numDays = PreferenceHelper.getIntPreference(context, retentionDaysPref);
                    deletedCount = deleteOldFiles(cloudHelper, numDays, deletePermanent, context, historySettingId, backupModes);
                    break;
            }
        }

        // Runs after the retention step whenever its own setting is on, and its count is added to
        // the total. Example: 3 files removed by count plus 2 older than the last full backup
        // gives 5.
        if (BackupCleanupHelper.isPruneBeforeLastFullEnabled(context)) {
            deletedCount += deleteCloudFilesBeforeLastFullBackup(cloudHelper, context, historySettingId, backupModes);
        }

        // Locale.US keeps the number format of this debug line fixed.
        LogHelper.logDebug(String.format(Locale.US, "Cloud cleanup for %1$s - files deleted: %2$d",
                cloudHelper.getProviderName(context), deletedCount));
        return deletedCount;
    }

    /**
     * Deletes calls and sms backups dated before the last full backup of the same kind. Each kind
     * uses its own cutoff, and a kind whose cutoff is 0 or less is left alone. Deletion always
     * goes through deleteFiles, never the Google Drive permanent route. Returns the helper's
     * successful count, or 0 on a null result, when nothing qualifies, or on any exception.
     */
    private int deleteCloudFilesBeforeLastFullBackup(ICloudHelper cloudHelper, Context context, String historySettingId, Set<String> backupModes) {
        // The cutoffs come from BackupProcessor, one per kind; a value of 0 or less is treated as
        // no full backup for that kind.
        long lastCallsCutoff = BackupProcessor.getLastFullBackupDate(context, "calls");
        long lastSmsCutoff = BackupProcessor.getLastFullBackupDate(context, "sms");

        // Returns before initializing or listing anything when neither kind has a cutoff.
        if (lastCallsCutoff <= 0 && lastSmsCutoff <= 0) {
            return 0;
        }

        int deletedCount = 0;
        try {
            if (!cloudHelper.isInitialized()) {
                cloudHelper.initialize(context);
            }

            com.mirazo.SMSBackupRestore.models.BackupFileListResult backupFileListResult =
                    cloudHelper.getBackupFilesInFolder(context, cloudHelper.getInitialFolder(context), false);

            if (backupFileListResult != null && backupFileListResult.HasFiles) {
                List<BackupFile> filesToDelete = new ArrayList<>();

                for (BackupFile file : backupFileListResult.Files) {
                    String fileName = file.getFileName() != null ? file.getFileName().toLowerCase(Locale.US) : "";
                    if (!BackupFileHelper.matchesBackupModes(fileName, backupModes)) {
                        continue;
                    }

                    long cutoffDate;
                    // "calls" is checked first, so a name with both words uses the calls cutoff;
                    // names with neither word are skipped.
                    if (fileName.contains("calls")) {
                        cutoffDate = lastCallsCutoff;
                    } else if (fileName.contains("sms")) {
                        cutoffDate = lastSmsCutoff;
                    } else {
                        continue;
                    }

                    if (cutoffDate <= 0) {
                        continue;
                    }

                    // Only files dated strictly earlier are removed, and a file without a backup
                    // date is kept. Example: with an sms cutoff of 1000, an sms file dated 999 is
                    // deleted and one dated 1000 stays.
                    if (file.getBackupDate() != null && file.getBackupDate() < cutoffDate) {
                        filesToDelete.add(file);
                    }
                }

                if (!filesToDelete.isEmpty()) {
                    BaseOperationResult result = cloudHelper.deleteFiles(context, filesToDelete);
                    deletedCount = result == null ? 0 : result.getSuccessfulCount();
                    // A history line is written only when at least one file was chosen for
                    // deletion.
                    addHistory(context, String.format(context.getString(R.string.old_files_deleted), deletedCount), historySettingId);
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Exception pruning cloud files before last full backup", e);
        }

        return deletedCount;
    }

    /**
     * Returns, as a new list, the older files beyond the newest numberToKeep. The input list is
     * sorted in place, newest first, by backup date. Example: dates 5, 9, 7 with a keep count of 1
     * sort to 9, 7, 5, and the result holds the files dated 7 and 5. When the list is no longer
     * than the keep count, it is left unsorted and the result is empty.
     */
    private List<BackupFile> surplusFilesBeyondKeepCount(List<BackupFile> backupFiles, int numberToKeep) {
        if (backupFiles.size() <= numberToKeep) {
            return new ArrayList<>();
        }

        // sort descending
        Collections.sort(backupFiles, new Comparator<BackupFile>() {
            @Override
            public int compare(BackupFile lhs, BackupFile rhs) {
                // The arguments are compared in reverse (rhs before lhs) to give descending order,
                // so the files to keep sit at the front.
                return rhs.getBackupDate().compareTo(lhs.getBackupDate());
            }
        });

        // Copied out of the sublist view so the result does not depend on later changes to the
        // input list.
        return new ArrayList<>(backupFiles.subList(numberToKeep, backupFiles.size()));
    }

    /**
     * Creates the single instance on the first call; later calls return the same object and its
     * flags.
     */
    public static CloudUploader getInstance() {
        if (sInstance == null) {
            sInstance = new CloudUploader();
        }

        return sInstance;
    }

    /**
     * Lets other code poll whether cancelUpload has run since the current upload started.
     */
    public boolean isCancelRequested() {
        return mCancelUpload;
    }

    /**
     * Clears a pending cancel without starting an upload; upload also clears the flag when it
     * starts.
     */
    public void resetCancel() {
        mCancelUpload = false;
    }

    /**
     * Dispatches one upload by its "SendType" and returns the provider's result, or null when the
     * type matches none of the five known values. The started flag covers only the dispatch, which
     * is the window in which cancelUpload has any effect. Afterwards it logs a word for the
     * status, and a status outside the listed values logs an empty word.
     */
    public CloudUploadResult upload(
            final Context context,
            final ContentValues uploadData,
            final IProgressUpdater progressUpdater,
            final BackupFile backupFile) {
        // SendType must be present; its string form selects the destination.
        String originalUploadLocation = uploadData.get("SendType").toString();
        CloudUploadResult result;
        mCurrentUploadLocation = originalUploadLocation;
        LogHelper.logDebug("Starting new upload to " + mCurrentUploadLocation);

        mStartedUpload = true;
        // Cleared here, so a cancel requested before this upload began does not affect it.
        mCancelUpload = false;
        switch (mCurrentUploadLocation) {
            case "GoogleDrive":
                result = uploadToGoogleDrive(context, uploadData, progressUpdater, backupFile);
                break;
            case "OneDrive":
                result = uploadToOneDrive(context, uploadData, progressUpdater, backupFile);
                break;
            case "Dropbox":
                result = uploadToDropbox(context, uploadData, progressUpdater, backupFile);
                break;
            case "WebDAV":
                result = uploadToWebDav(context, uploadData, progressUpdater, backupFile);
                break;
            case "Email":
                result = sendEmail(context, uploadData, progressUpdater, backupFile);
                break;
            default:
                // An unknown type gives null, and no completion line is logged for it.
                result = null;
                break;
        }

        // Cleared before the status log, so a cancel that arrives from here on does nothing.
        mStartedUpload = false;
        if (result != null) {
            String status;
            // The status codes are mapped to words for the log only; the caller still gets the raw
            // status in the result.
            switch (result.getUploadStatus()) {
                case -3:
                case -2:
                case -1:
                case 0:
                case 3:
                    status = "Failed";
                    break;
                case 4:
                    status = "Cancelled";
                    break;
                case 2:
                    status = "Skipped";
                    break;
                case 1:
                    status = "Completed";
                    break;
                default:
                    status = "";
            }

            LogHelper.logDebug(status + " upload to " + mCurrentUploadLocation);
        }

        return result;
    }

    /**
     * These wrappers fix the preference key for each provider's history. The keys are the same
     * literal strings passed to isNetworkOperationAllowed and uploadToCloud, so all of a
     * provider's lines end up in one history.
     */
    private void addDropboxHistory(Context context, String message) {
        addHistory(context, message, "dropbox_history");
    }

    private void addGoogleDriveHistory(Context context, String message) {
        addHistory(context, message, "drive_history");
    }

    /**
     * Prepends a timestamped line to the history stored under historyKey and cuts the text to 5000
     * characters, so the newest entries are kept and the oldest fall off the end.
     */
    private void addHistory(Context context, String message, String historyKey) {
        // add to history
        StringBuilder oldHistory = new StringBuilder(PreferenceHelper.getStringPreference(context, historyKey));
        oldHistory.insert(0, sDateFormat.format(new Date()) + ": " + message + "\n");

        // we keep around 5k of data
        if (oldHistory.length() > 5000) {
            // Example: 4990 stored characters plus a new 40-character line gives 5030, so the last
            // 30 characters, from the oldest entry, are dropped; the cut can end partway through a
            // line.
            oldHistory.setLength(5000);
        }

        PreferenceHelper.setStringPreference(context, historyKey, oldHistory.toString());
    }

    private void addOneDriveHistory(Context context, String message) {
        addHistory(context, message, "one_drive_history");
    }

    private void addWebDavHistory(Context context, String message) {
        addHistory(context, message, "web_dav_history");
    }

    /**
     * Decides whether an upload may start now. It applies the charging-only rule first, then looks
     * for a network: Wi-Fi only, or any active network with Wi-Fi as a fallback. If that network
     * is available but not yet connected, it waits up to about ten seconds for it to connect,
     * sleeping on the calling thread. Each refusal writes a history line when historySettingId is
     * not null and returns false, which callers report as a skipped upload with status 2.
     */
    private boolean isNetworkOperationAllowed(Context context, boolean wifiOnly, ContentValues toUpload, String historySettingId) {
        // Only the presence of the "ignore_charging_restrictions" key matters, not its value; when
        // the key is present, the charging preference is not read.
        boolean chargingOnly = toUpload.containsKey("ignore_charging_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_charging_only");
        if (chargingOnly) {
            if (!UploadConditionHelper.isCharging(context)) {
                // not charging, cannot upload
                if (historySettingId != null) {
                    addHistory(context, context.getString(R.string.history_file_not_uploaded_charging,
                            toUpload.getAsString("FileName")), historySettingId);
                }

                LogHelper.logDebug("Device is not charging, aborting...");
                return false;
            }
        }

        if (wifiOnly) {
            LogHelper.logDebug("Set to use Wifi Only, starting network check...");
        } else {
            LogHelper.logDebug("Starting network check...");
        }

        // only wait and sleep if it actually makes sense for the uploadSettingType
        // 2 conditions... 1: we need to keep trying if the network will become available. 2: active network
        // is not wifi but we might use it in order to upload
        // if user says use wifi only, looping will do nothing. if user doesn't, we can wait and get a wifi connection.
        NetworkInfo info = null;
        // With Wi-Fi only, a disabled Wi-Fi radio fails at once without any waiting, since no
        // other network may be used.
        if (wifiOnly) {
            // look for an active (only) wifi connection
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                // wifi disabled
                if (historySettingId != null) {
                    addHistory(context, context.getString(R.string.history_file_not_uploaded_wifi,
                            toUpload.getAsString("FileName")), historySettingId);
                }
                LogHelper.logDebug("Wifi is not enabled, aborting...");
                return false;
            }

            // Same lookup as the fallback below but with true, the value used whenever wifiOnly is
            // set, both here and in the wait loop.
            info = UploadConditionHelper.getWifiNetworkInfo(context, true);
        } else {
            // any active connection
            info = UploadConditionHelper.getActiveNetworkInfo(context);
            // When there is no active network, Wi-Fi may still be enabled without being connected
            // yet, so its info is fetched to allow waiting for it.
            if (info == null) {
                // could not find an active NW, let's try to find wifi connection since wifi can be enabled
                // even if there is no wifi access point and hence no internet

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                    // wifi disabled
                    if (historySettingId != null) {
                        addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                                toUpload.getAsString("FileName"), context.getString(R.string.network_error)),
                                historySettingId);
                    }
                    LogHelper.logDebug("Wifi is not enabled and no other network available, aborting...");
                    return false;
                }

                info = UploadConditionHelper.getWifiNetworkInfo(context, false);
            }
        }

        // A network that is missing or not available fails at once; waiting is tried only for a
        // known, available network.
        if (info != null && info.isAvailable()) {
            if (info.isConnected()) {
                // we have an active, connected Network to do the send via
                LogHelper.logDebug("Network is connected, continuing with network operation...");
                return true;
            }

            // wait and see if the network becomes available
            int counter = 0;
            NetworkInfo newInfo = null;

            // Polls once a second: each pass sleeps 1 s and then reads the network again the same
            // way as above. It stops when the network is connected or after the tenth pass, so the
            // wait is at most about ten seconds; an interrupt is only logged and the loop goes on.
            do {
                counter++;

                LogHelper.logDebug("Waiting for Network to become available... " + counter);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.logError(context, "Could not sleep", e);
                }

                // pick again...
                if (wifiOnly) {
                    newInfo = UploadConditionHelper.getWifiNetworkInfo(context, true);
                } else {
                    newInfo = UploadConditionHelper.getActiveNetworkInfo(context);
                    if (newInfo == null) {
                        // could not find an active NW, let's try to find wifi connection since wifi can be enabled
                        // even if there is no wifi access point and hence no internet
                        newInfo = UploadConditionHelper.getWifiNetworkInfo(context, false);
                    }
                }
            } while ((newInfo == null || !newInfo.isConnected()) && counter < 10); // stop after 10s anyway...

            // A late connection adds one more second of sleep before returning true, so the total
            // delay can reach about eleven seconds; the already-connected path above returns with
            // no delay.
            if (newInfo != null && newInfo.isConnected()) {
                LogHelper.logDebug("Network is connected, continuing with network operation...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.logError(context, "Could not sleep", e);
                }
                return true;
            } else {
                // add history: network trouble
                if (historySettingId != null) {
                    addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                            toUpload.getAsString("FileName"), context.getString(R.string.network_error)),
                            historySettingId);
                }

                LogHelper.logDebug("Could not connect to Network, aborting...");
                return false;
            }
        } else {
            // add history: could not find a NW
            if (historySettingId != null) {
                addHistory(context, context.getString(R.string.history_file_not_uploaded_error,
                        toUpload.getAsString("FileName"), context.getString(R.string.network_error)),
                        historySettingId);
            }
            LogHelper.logDebug("Network is not available, aborting...");
            return false;
        }
    }

    /**
     * Sends the backup as an email attachment, either through the Gmail helper when the mail
     * service type is 1 or through MailSender with server settings read from preferences. It
     * passes null as the history key, so refusals by isNetworkOperationAllowed leave no history
     * line and return status 2. Catch order matters: AddressException and
     * AuthenticationFailedException are MessagingException subclasses, and SSLException,
     * SocketTimeoutException and both Google exceptions are IOException subclasses, so each is
     * handled before its broader branch.
     */
    private CloudUploadResult sendEmail(
            Context context,
            ContentValues uploadData,
            IProgressUpdater progressUpdater,
            BackupFile fileToSend) {
        // Only the presence of "ignore_wifi_restrictions" matters; when it is present, any network
        // may be used.
        boolean wifiOnly = uploadData.containsKey("ignore_wifi_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
        String genericMessage = null;
        // Starts at -1, so the Gmail path without the authenticated flag ends with -1 and a
        // sign-in message.
        int uploadStatus = -1;
        // Cleared only for failures that retrying cannot fix, such as an attachment too large for
        // memory or a Google error that the parser maps to -3.
        boolean shouldRetry = true;
        Exception errorException = null;

        try {
            if (!isNetworkOperationAllowed(context, wifiOnly, uploadData, null)) {
                uploadStatus = 2;
            } else {
                MailSettings email = new MailSettings();
                email.Subject = PreferenceHelper.getStringPreference(context, "email_subject");
                email.Body = PreferenceHelper.getStringPreference(context, "email_body");
                email.RecipientEmail = PreferenceHelper.getStringPreference(context, "email_recipient");
                email.SenderEmail = PreferenceHelper.getStringPreference(context, "email_sender");
                email.Port = PreferenceHelper.getStringPreference(context, "email_port");
                email.Server = PreferenceHelper.getStringPreference(context, "email_server");
                email.SecurityType = PreferenceHelper.getIntPreference(context, "email_security_type");
                email.UseAuthentication = PreferenceHelper.getBooleanPreference(context, "email_use_authentication");
                if (email.UseAuthentication) {
                    email.UserName = PreferenceHelper.getStringPreference(context, "email_username");
                    // The stored password is decrypted only when authentication is on; otherwise
                    // the user name and password are not read.
                    email.Password = CryptoHelper.decryptData(PreferenceHelper.getStringPreference(context, "email_password"));
                }

                ArrayList<BackupFile> fileList = new ArrayList<>();
                fileList.add(fileToSend);

                int serviceType = PreferenceHelper.getIntPreference(context, "email_service_type");
                if (serviceType == 1) {
                    if (progressUpdater != null && fileToSend != null) {
                        // Progress is counted in kilobytes with a floor of 1. Example: 500 bytes
                        // gives 0, which is raised to 1, and 5,000,000 bytes gives 4882.
                        progressUpdater.resetProgress(
                                context.getString(R.string.sending_backup_email),
                                Math.max((int) (fileToSend.getSizeBytes() / 1024), 1),
                                "KB");
                    }

                    if (PreferenceHelper.getBooleanPreference(context, "gmail_authenticated")) {
                        GmailHelper gmailHelper = GmailHelper.getInstance();
                        if (!gmailHelper.isInitialized()) {
                            gmailHelper.initialize(context);
                        }

                        // An account that is no longer valid is logged out, and the user is asked
                        // to sign in again with status -1.
                        if (!GmailHelper.isAccountValid(context)) {
                            // something went wrong. log out.
                            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");

                            gmailHelper.logOut(context);
                            uploadStatus = -1;
                            genericMessage = context.getString(R.string.something_went_wrong_log_in_cloud, context.getString(R.string.gmail));
                        } else {
                            // Status 1 is set only after sendMessage returns without throwing.
                            gmailHelper.sendMessage(email, fileList, wifiOnly, progressUpdater, context);
                            uploadStatus = 1;
                        }
                    } else {
                        LogHelper.logError(context, "User needs to log in to Gmail again");
                        genericMessage = context.getString(R.string.gmail_authenticate_again);
                    }
                } else {
                    // The non-Gmail sender reports no byte progress, so the progress display is
                    // indeterminate.
                    if (progressUpdater != null && fileToSend != null) {
                        progressUpdater.setIndeterminateProgress(context.getString(R.string.sending_backup_email));
                    }

                    MailSender test = new MailSender(email);
                    // A false return, as opposed to an exception, is reported as incomplete
                    // settings with status 0.
                    if (test.send(fileList, context)) {
                        uploadStatus = 1;
                    } else {
                        genericMessage = context.getString(R.string.email_settings_incomplete);
                        uploadStatus = 0;
                    }
                }
            }
        } catch (OutOfMemoryError error) {
            // OutOfMemoryError is an Error, not an Exception, so it is caught by name and wrapped.
            // The user is pointed to a cloud destination, and the job is not queued (status -3).
            LogHelper.logError(context, "Failed to send email", error);
            errorException = new Exception(error);
            genericMessage = context.getString(R.string.email_too_big_use_drive_or_dropbox);
            uploadStatus = -3;
            shouldRetry = false;
        } catch (UploadAbortedException aborted) {
            // A cancelled abort gives status 4 with no exception and no message; any other abort
            // is lost Wi-Fi with status 3.
            if (aborted.isCancelled()) {
                uploadStatus = 4;
                errorException = null;
            } else {
                genericMessage = context.getString(R.string.wifi_connectivity_lost);
                uploadStatus = 3;
                errorException = aborted;
            }
        } catch (UserRecoverableAuthIOException authIOException) {
            LogHelper.logError(context, "Failed to send email", authIOException);
            errorException = authIOException;
            LogHelper.logDebug("Logging out of Gmail since we need the user to log in again");
            // Logging out means the user must sign in to Gmail again; the job stays queued with
            // status -1.
            GmailHelper.getInstance().logOut(context);
            genericMessage = context.getString(R.string.gmail_authenticate_again);
            uploadStatus = -1;
        } catch (GoogleJsonResponseException gjre) {
            GoogleJsonErrorParser.GoogleApiJsonErrorResponse responseError;
            LogHelper.logError(context, "Failed to send email", gjre);
            errorException = gjre;

            // The parser maps the Google error details to a message and a status. Only its -3 is
            // honoured here, and every other parsed status becomes 0.
            responseError = GoogleJsonErrorParser.getJsonErrorResponseForBackup(gjre.getDetails(), context, uploadData.getAsString("FileName"));
            if (responseError != null) {
                genericMessage = responseError.getUserFriendlyMessage();

                // for some errors, do not retry
                if (responseError.getUploadStatus() == -3) {
                    uploadStatus = -3;
                    shouldRetry = false;
                } else {
                    uploadStatus = 0;
                }
            } else {
                genericMessage = gjre.getMessage();
                uploadStatus = 0;
            }
        } catch (AddressException e) {
            // Invalid addresses are reported as incomplete settings with status -1.
            LogHelper.logError(context, "Failed to send email", e);
            genericMessage = context.getString(R.string.email_settings_incomplete);
            uploadStatus = -1;
        } catch (AuthenticationFailedException e) {
            LogHelper.logError(context, "Failed to send email", e);
            errorException = e;
            genericMessage = context.getString(R.string.email_authentication_failed);
            uploadStatus = -1;
        } catch (SSLException | SocketTimeoutException e) {
            // TLS errors and socket timeouts count as network errors (status 3), and the current
            // connectivity and charging state is logged with them.
            LogHelper.logError(context, "Failed to send email", e);
            errorException = e;
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(context) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(context) +
                    ", Is charging: " + UploadConditionHelper.isCharging(context));
            genericMessage = context.getString(R.string.network_error);
            uploadStatus = 3;
        } catch (MessagingException e) {
            LogHelper.logError(context, "Failed to send email", e);
            errorException = e;
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(context) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(context) +
                    ", Is charging: " + UploadConditionHelper.isCharging(context));
            // Example: a MessagingException whose cause is an SSLException, or whose message
            // contains "Write error", becomes a network error with status 3; any other is shown
            // with its own message and status 0.
            if (e.getCause() instanceof SSLException || errorException.getMessage().contains("Write error")) {
                genericMessage = context.getString(R.string.network_error);
                uploadStatus = 3;
            } else {
                genericMessage = errorException.getMessage();
                uploadStatus = 0;
            }
        } catch (IOException ioe) {
            LogHelper.logError(context, "Failed to send email", ioe);
            errorException = ioe;
            genericMessage = context.getString(R.string.network_error);
            uploadStatus = 3;
        } catch (Exception e) {
            LogHelper.logError(context, "Failed to send email", e);
            errorException = e;
            LogHelper.logInfo("Network connected: " + UploadConditionHelper.isNetworkConnected(context) +
                    " Wifi Connected: " + UploadConditionHelper.isWiFiConnected(context) +
                    ", Is charging: " + UploadConditionHelper.isCharging(context));
            genericMessage = errorException.getMessage();
            uploadStatus = 0;
        }

        // shouldQueue is true for every status except 1 unless shouldRetry was cleared, so a
        // skipped send (2) is queued too.
        return new CloudUploadResult(uploadStatus, errorException, genericMessage, uploadStatus != 1 && shouldRetry);
    }

    /**
     * Shared step for the cloud providers. It initializes the helper if needed, checks its stored
     * settings, uploads the file under its FileName value and records the upload in history. It
     * returns 1 on success, or -1 after logging out when the settings are invalid. Every other
     * failure is thrown to the provider method, which maps it to a status. The history line uses
     * the name returned by uploadFile rather than FileName.
     */
    private int uploadToCloud(Context context, ICloudHelper cloudHelper, boolean wifiOnly, String historySetting,
                              ContentValues upload, IProgressUpdater progressUpdater, BackupFile existingFile)
            throws Exception {
        if (!cloudHelper.isInitialized()) {
            cloudHelper.initialize(context);
        }

        // make sure the settings are valid
        if (!cloudHelper.areSettingsValid(context)) {
            // something went wrong. log out.
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");

            // The failure is recorded under historySetting before logging out; the provider method
            // then supplies its own sign-in message for -1.
            addHistory(context, context.getString(R.string.authentication_failed), historySetting);
            cloudHelper.logOut(context);
            return -1;
        }

        int status;
        String uploadedItemName = cloudHelper.uploadFile(
                context,
                upload.getAsString("FileName"),
                true,
                wifiOnly,
                upload,
                progressUpdater,
                existingFile);

        addHistory(context, String.format(context.getString(R.string.history_file_uploaded), uploadedItemName), historySetting);
        status = 1;
        return status;
    }

    /**
     * Dropbox path. A missing authenticated flag returns status -1 at once, with a sign-in message
     * and no history line. Otherwise it applies the network rules, runs uploadToCloud, and maps
     * each failure to a status while adding a Dropbox history line.
     */
    private CloudUploadResult uploadToDropbox(
            Context context, ContentValues uploadData, IProgressUpdater progressUpdater, BackupFile backupFile) {
        int result = -1;
        String genericErrorMessage = null;
        Exception exception = null;
        boolean authenticated = PreferenceHelper.getBooleanPreference(context, "dropbox_authenticated");
        boolean continueWithUpload = true;
        boolean shouldRetry = true;

        if (!authenticated) {
            genericErrorMessage = context.getString(R.string.dropbox_authenticate_again);
            continueWithUpload = false;
            LogHelper.logError(context, "User needs to log in to Dropbox again");
        }

        if (continueWithUpload) {
            boolean wifiOnly = uploadData.containsKey("ignore_wifi_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
            if (!isNetworkOperationAllowed(context, wifiOnly, uploadData, "dropbox_history")) {
                result = 2;
            } else {
                try {
                    result = uploadToCloud(context, DropboxHelper.getInstance(), wifiOnly, "dropbox_history", uploadData,
                            progressUpdater, backupFile);

                    // uploadToCloud returns -1 only for invalid settings, which it has already
                    // recorded in history before logging out.
                    if (result == -1) {
                        genericErrorMessage = context.getString(R.string.dropbox_authenticate_again);
                    }
                } catch (DbxException ex) {
                    exception = ex;
                    // A DbxException thrown while the cancel flag is set is treated as the cancel
                    // itself (status 4), not as a Dropbox error.
                    if (mCancelUpload) {
                        addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.upload_cancelled)));
                        result = 4;
                        genericErrorMessage = context.getString(R.string.upload_cancelled);
                    } else {
                        // The helper maps known Dropbox errors to a status and a message; when it
                        // returns null, the raw message and status 0 are used instead.
                        DropboxHelper.DropboxErrorResult dropboxException = DropboxHelper.getInstance().getErrorResultForUpload(ex, context);
                        if (dropboxException != null) {
                            result = dropboxException.getUploadStatus();
                            genericErrorMessage = dropboxException.getUserFriendlyErrorMessage();
                            addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                    uploadData.getAsString("FileName"), genericErrorMessage));
                        } else {
                            genericErrorMessage = ex.getMessage();
                            addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                    uploadData.getAsString("FileName"), genericErrorMessage));
                            result = 0;
                        }
                    }
                } catch (UploadAbortedException aborted) {
                    exception = aborted;
                    if (aborted.isCancelled()) {
                        addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.upload_cancelled)));
                        result = 4;
                        genericErrorMessage = context.getString(R.string.upload_cancelled);
                    } else {
                        addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.wifi_connectivity_lost)));
                        result = 3;
                        genericErrorMessage = context.getString(R.string.wifi_connectivity_lost);
                    }
                } catch (IOException ioe) {
                    exception = ioe;
                    addDropboxHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), context.getString(R.string.network_error)));
                    result = 3;
                    genericErrorMessage = context.getString(R.string.network_error);
                } catch (Exception e) {
                    // Any other exception is logged with status 0 and, unlike the branches above,
                    // adds no history line.
                    exception = e;
                    genericErrorMessage = exception.getMessage();
                    LogHelper.logError(context, "Upload failed", exception);

                    result = 0;
                }
            }
        }

        return new CloudUploadResult(result, exception, genericErrorMessage, result != 1 && shouldRetry);
    }

    /**
     * Google Drive path, built like the Dropbox one: the stored authenticated flag, then the
     * network rules, then uploadToCloud, with failures mapped to statuses and Drive history lines.
     * UserRecoverableAuthIOException and GoogleJsonResponseException are IOException subclasses,
     * so they are caught before the general IOException branch, which would otherwise report them
     * as network errors.
     */
    private CloudUploadResult uploadToGoogleDrive(
            Context context, ContentValues uploadData, IProgressUpdater progressUpdater, BackupFile backupFile) {

        int result = -1;
        String genericErrorMessage = null;
        Exception exception = null;
        boolean authenticated = PreferenceHelper.getBooleanPreference(context, "drive_authenticated");
        boolean continueWithUpload = true;
        boolean shouldRetry = true;

        if (!authenticated) {
            genericErrorMessage = context.getString(R.string.drive_authenticate_again);
            continueWithUpload = false;
            LogHelper.logError(context, "User needs to log in to Google Drive again");
        }

        if (continueWithUpload) {
            boolean wifiOnly = uploadData.containsKey("ignore_wifi_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
            if (!isNetworkOperationAllowed(context, wifiOnly, uploadData, "drive_history")) {
                result = 2;
            } else {
                // ok, we are good to start the upload

                try {
                    // upload the backup
                    result = uploadToCloud(context, GoogleDriveHelper.getInstance(), wifiOnly, "drive_history", uploadData,
                            progressUpdater, backupFile);

                    // The message is cleared on success; -1 here means uploadToCloud found invalid
                    // settings.
                    genericErrorMessage = result == -1 ? context.getString(R.string.drive_authenticate_again) : null;
                } catch (UserRecoverableAuthIOException authIOException) {
                    // need to prompt user
                    exception = authIOException;
                    addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), context.getString(R.string.drive_authenticate_again)));
                    LogHelper.logDebug("Logging out of Drive since we need the user to log in again");
                    // Logs out so the user has to sign in again; the result is status -1.
                    GoogleDriveHelper.getInstance().logOut(context);
                    genericErrorMessage = context.getString(R.string.drive_authenticate_again);
                    result = -1;
                } catch (GoogleJsonResponseException gjre) {
                    exception = gjre;
                    GoogleJsonErrorParser.GoogleApiJsonErrorResponse responseError;
                    // Unlike the email path, the status from the parser is used as it is.
                    responseError = GoogleJsonErrorParser.getJsonErrorResponseForBackup(gjre.getDetails(), context, uploadData.getAsString("FileName"));
                    if (responseError != null) {
                        result = responseError.getUploadStatus();
                        genericErrorMessage = responseError.getUserFriendlyMessage();
                        addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), genericErrorMessage));
                    } else {
                        addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), exception.getMessage()));
                        genericErrorMessage = exception.getMessage();
                        result = 0;
                    }
                } catch (UploadAbortedException aborted) {
                    exception = aborted;
                    if (aborted.isCancelled()) {
                        addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.upload_cancelled)));
                        result = 4;
                        genericErrorMessage = context.getString(R.string.upload_cancelled);
                    } else {
                        addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.wifi_connectivity_lost)));
                        result = 3;
                        genericErrorMessage = context.getString(R.string.wifi_connectivity_lost);
                    }
                } catch (IOException ioe) {
                    exception = ioe;
                    addGoogleDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), context.getString(R.string.network_error)));
                    result = 3;
                    genericErrorMessage = context.getString(R.string.network_error);
                } catch (Exception e) {
                    // Any other exception is logged with status 0 but adds no history line.
                    exception = e;
                    genericErrorMessage = exception.getMessage();
                    LogHelper.logError(context, "Upload failed", exception);

                    result = 0;
                }
            }
        }

        return new CloudUploadResult(result, exception, genericErrorMessage, result != 1 && shouldRetry);
    }

    /**
     * OneDrive path, shaped like the Drive one, with Microsoft identity and Graph errors sorted
     * into sign-in (-1), over-quota (-2), network (3) and other (0) outcomes.
     * MsalUiRequiredException is an MsalException subclass, so its branch comes first and leads to
     * a logout instead of the general MSAL handling.
     */
    private CloudUploadResult uploadToOneDrive(
            Context context, ContentValues uploadData, IProgressUpdater progressUpdater, BackupFile backupFile) {

        int result = -1;
        String genericErrorMessage = null;
        Exception exception = null;
        boolean authenticated = PreferenceHelper.getBooleanPreference(context, "one_drive_authenticated");
        boolean continueWithUpload = true;
        boolean shouldRetry = true;

        if (!authenticated) {
            genericErrorMessage = context.getString(R.string.authenticate_again, context.getString(R.string.one_drive));
            continueWithUpload = false;
            LogHelper.logError(context, "User needs to log in to OneDrive again");
        }

        if (continueWithUpload) {
            boolean wifiOnly = uploadData.containsKey("ignore_wifi_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
            if (!isNetworkOperationAllowed(context, wifiOnly, uploadData, "one_drive_history")) {
                result = 2;
            } else {
                // ok, we are good to start the upload

                try {
                    // upload the backup
                    result = uploadToCloud(context, OneDriveHelper.getInstance(), wifiOnly, "one_drive_history", uploadData,
                            progressUpdater, backupFile);

                    genericErrorMessage = result == -1 ?
                            context.getString(R.string.authenticate_again, context.getString(R.string.one_drive)) : null;
                } catch (MsalUiRequiredException | OneDriveUserMissingException error) {
                    // need to prompt user
                    exception = error;
                    // A required interactive sign-in and a missing user both log out with status
                    // -1.
                    addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"),
                            context.getString(R.string.authenticate_again, context.getString(R.string.one_drive))));
                    LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                    OneDriveHelper.getInstance().logOut(context);
                    genericErrorMessage = context.getString(R.string.authenticate_again, context.getString(R.string.one_drive));
                    result = -1;
                } catch (GraphServiceException gse) {
                    exception = gse;
                    // The Graph service error carries a code and a message; without it, only the
                    // exception message is checked and the code stays null.
                    GraphError serviceError = gse.getServiceError();
                    String message;
                    String code;

                    if (serviceError != null) {
                        message = serviceError.message;
                        code = serviceError.code;
                    } else {
                        message = gse.getMessage();
                        code = null;
                    }

                    // Example: a code containing "quotaLimitReached" gives status -2 with the
                    // over-quota message, while an "InvalidAuthenticationToken" code or a "403 :
                    // Forbidden" message leads to a logout.
                    if (!TextUtils.isEmpty(code) && code.contains("quotaLimitReached")) {
                        genericErrorMessage = context.getString(R.string.cloud_over_quota, context.getString(R.string.one_drive));
                        result = -2;
                    } else if ("InvalidAuthenticationToken".equals(code) ||
                            (!TextUtils.isEmpty(message) && message.contains("403 : Forbidden"))) {
                        // No status is assigned in this branch, so result keeps its starting -1,
                        // the sign-in failure code.
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"),
                                context.getString(R.string.authenticate_again, context.getString(R.string.one_drive))));
                        LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                        OneDriveHelper.getInstance().logOut(context);
                        genericErrorMessage = context.getString(R.string.authenticate_again, context.getString(R.string.one_drive));
                    } else {
                        // Other Graph errors show a generic failure message; neither this branch
                        // nor the quota branch adds a history line.
                        genericErrorMessage = context.getString(R.string.sending_backup_one_drive_failed,
                                context.getString(R.string.unknown_error));
                        LogHelper.logError(context, "Upload failed", gse);
                        result = 0;
                    }
                } catch (MsalException msalException) {
                    exception = msalException;

                    addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), msalException.getMessage()));

                    String errorCode = msalException.getErrorCode();
                    // An MSAL "io_error" code counts as a network error (status 3); other codes
                    // show their own message with status 0. The history line above is added in
                    // both cases.
                    if (!TextUtils.isEmpty(errorCode) && errorCode.equals("io_error")) {
                        result = 3;
                        genericErrorMessage = context.getString(R.string.network_error);
                    } else {
                        genericErrorMessage = msalException.getMessage();
                        result = 0;
                    }
                } catch (ClientException ce) {
                    exception = ce;
                    // The ClientException's own message is the fallback when no MSAL cause is
                    // found.
                    LogHelper.logError(context, "Upload to OneDrive failed", ce);
                    genericErrorMessage = ce.getMessage();
                    String errorCode = null;
                    // The real cause may be wrapped in one more ClientException, so one level is
                    // unwrapped before looking for an MsalException or an IOException. Example:
                    // ClientException, then ClientException, then MsalException yields the MSAL
                    // message and error code.
                    Throwable wrappedError = ce.getCause();
                    if (wrappedError instanceof ClientException) {
                        wrappedError = wrappedError.getCause();
                    }
                    if (wrappedError instanceof MsalException) {
                        MsalException msalExceptionCause = (MsalException) wrappedError;
                        genericErrorMessage = msalExceptionCause.getMessage();
                        errorCode = msalExceptionCause.getErrorCode();
                    }

                    // Checked first: an IOException cause is a network error (3), whatever message
                    // was taken above.
                    if (wrappedError instanceof IOException) {
                        LogHelper.logError(context, "Upload to OneDrive failed due to network errors", wrappedError);
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.network_error)));
                        result = 3;
                        genericErrorMessage = context.getString(R.string.network_error);
                    } else if (!TextUtils.isEmpty(errorCode) && errorCode.contains("invalid_grant")) { // refresh token needs re-authentication
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"),
                                context.getString(R.string.authenticate_again, context.getString(R.string.one_drive))));
                        genericErrorMessage = context.getString(R.string.authenticate_again, context.getString(R.string.one_drive));
                    } else if (wrappedError instanceof IllegalArgumentException) {
                        String errorCauseMessage = wrappedError.getMessage();
                        // An IllegalArgumentException whose message contains "Unknown pattern
                        // character" is shown as an unsupported-device message with no history
                        // line; other IllegalArgumentException causes get a history line. Both end
                        // with status 0.
                        if (errorCauseMessage != null && errorCauseMessage.contains("Unknown pattern character")) {
                            genericErrorMessage = context.getString(R.string.device_not_supported_one_drive);
                        } else {
                            addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                    uploadData.getAsString("FileName"), genericErrorMessage));
                        }
                        result = 0;
                    } else {
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), genericErrorMessage));
                        // Here the quota code can appear only in the message text, so the message
                        // is matched as well, and a match gives -2.
                        if (!TextUtils.isEmpty(genericErrorMessage) && genericErrorMessage.contains("quotaLimitReached")) {
                            genericErrorMessage = context.getString(R.string.cloud_over_quota, context.getString(R.string.one_drive));
                            result = -2;
                        } else {
                            result = 0;
                        }
                    }
                } catch (UploadAbortedException aborted) {
                    exception = aborted;
                    if (aborted.isCancelled()) {
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.upload_cancelled)));
                        result = 4;
                        genericErrorMessage = context.getString(R.string.upload_cancelled);
                    } else {
                        addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                                uploadData.getAsString("FileName"), context.getString(R.string.wifi_connectivity_lost)));
                        result = 3;
                        genericErrorMessage = context.getString(R.string.wifi_connectivity_lost);
                    }
                } catch (IOException ioe) {
                    exception = ioe;
                    addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), context.getString(R.string.network_error)));
                    result = 3;
                    genericErrorMessage = context.getString(R.string.network_error);
                } catch (Exception e) {
                    // Anything else is logged and recorded in history with status 0.
                    exception = e;

                    addOneDriveHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                            uploadData.getAsString("FileName"), exception.getMessage()));
                    genericErrorMessage = exception.getMessage();
                    LogHelper.logError(context, "Upload failed", exception);

                    result = 0;
                }
            }
        }

        return new CloudUploadResult(result, exception, genericErrorMessage, result != 1 && shouldRetry);
    }

    /**
     * WebDAV path. There is no stored authenticated flag to check, so it goes straight to the
     * network rules. Unlike the other providers, history is written once at the end from whatever
     * message was set, so each branch that sets a message adds a line here, including the -1 from
     * invalid settings.
     */
    private CloudUploadResult uploadToWebDav(Context context, ContentValues uploadData, IProgressUpdater progressUpdater, BackupFile backupFile) {
        int result = -1;
        String genericErrorMessage = null;
        Exception exception = null;
        boolean wifiOnly = uploadData.containsKey("ignore_wifi_restrictions") ? false : PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
        boolean continueWithUpload = isNetworkOperationAllowed(context, wifiOnly, uploadData, "web_dav_history");
        boolean shouldRetry = true;

        if (!continueWithUpload) {
            result = 2;
        } else {
            // Preset to 3 so the branches that set no status, lost Wi-Fi and a plain IOException,
            // report a network failure.
            result = 3;

            try {
                result = uploadToCloud(context, WebDavHelper.INSTANCE, wifiOnly, "web_dav_history", uploadData, progressUpdater, backupFile);
                genericErrorMessage = result == -1 ? context.getString(R.string.authenticate_again, context.getString(R.string.web_dav)) : null;
            } catch (UploadAbortedException aborted) {
                exception = aborted;
                if (aborted.isCancelled()) {
                    result = 4;
                    genericErrorMessage = context.getString(R.string.upload_cancelled);
                } else {
                    genericErrorMessage = context.getString(R.string.wifi_connectivity_lost);
                }
            } catch (WebDavException webDavException) {
                // Maps the HTTP status from the server: 401 is bad credentials (-1), 507 is
                // insufficient storage (-2), 403, 404 and 405 mean no access to the folder (-1),
                // and anything else gives status 0 with the exception message.
                switch (webDavException.getStatusCode()) {
                    case 401:
                        result = -1;
                        genericErrorMessage = context.getString(R.string.one_dash_two, context.getString(R.string.web_dav),
                                context.getString(R.string.invalid_username_or_password));
                        break;
                    case 507:
                        result = -2;
                        genericErrorMessage = context.getString(R.string.cloud_over_quota, context.getString(R.string.web_dav));
                        break;
                    case 403:
                    case 404:
                    case 405:
                        result = -1;
                        genericErrorMessage = context.getString(R.string.one_dash_two, context.getString(R.string.web_dav),
                                context.getString(R.string.no_access_to_folder));
                        break;
                    default:
                        result = 0;
                        genericErrorMessage = context.getString(R.string.one_dash_two, context.getString(R.string.web_dav), webDavException.getMessage());
                        break;
                }
            } catch (javax.net.ssl.SSLException sslException) {
                // SSLException is an IOException, so it is caught before the IOException branch;
                // it shows a network error, but with status 0 rather than 3.
                exception = sslException;
                result = 0;
                genericErrorMessage = context.getString(R.string.network_error);
            } catch (IOException ioException) {
                exception = ioException;
                genericErrorMessage = context.getString(R.string.network_error);
            } catch (Exception e) {
                exception = e;
                genericErrorMessage = exception.getMessage();
                LogHelper.logError(context, "Upload failed", exception);
                result = 0;
            }
        }

        // Success and the skipped case leave the message null and write no line here; refusals by
        // the network check have already written their own.
        if (genericErrorMessage != null) {
            addWebDavHistory(context, String.format(context.getString(R.string.history_file_not_uploaded_error),
                    uploadData.getAsString("FileName"), genericErrorMessage));
        }
        // Queued whenever the status is anything other than 1.
        return new CloudUploadResult(result, exception, genericErrorMessage, result != 1 && shouldRetry);
    }
}
