/*
 * Stores the upload queue as one JSON list in preferences and changes it only by read, modify and
 * write under the static sQueueLock, so callers on different threads do not overwrite each other's
 * entries. The static methods add, drop and count entries and enqueue the unique work. doWork
 * takes a snapshot of the queue and uploads each entry through CloudUploader. It then writes each
 * outcome back with removeEntry against the freshly read stored queue. sUploadInProgress and the
 * local broadcasts let the screens follow a run, and a cancel broadcast sets mCancelRequested and
 * stops the current CloudUploader transfer.
 */
package com.mirazo.SMSBackupRestore.workers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudUploader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the backup files that could not go to their cloud when they were made: the upload
 * queue, kept in the "upload_queue" preference as JSON, one item per file and cloud. The work
 * runs when the Wi-Fi and charging rules of the upload settings allow, and is retried while
 * uploads fail for lack of a connection. It tells the screens through local broadcasts when it
 * starts and finishes, and stops when they ask it to cancel.
 */
public class PendingUploadWorker extends Worker {
    private static final String ACTION_UPLOAD_STARTED = "com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_started";
    private static final String ACTION_UPLOAD_FINISHED = "com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_finished";
    private static final String ACTION_CANCEL_OPERATION = "com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.cancel_operation";

    private static final String UPLOAD_QUEUE_PREFERENCE = "upload_queue";
    /**
     * Every start goes through enqueueUniqueWork with this name, so at most one upload work is
     * pending or running.
     */
    private static final String WORK_NAME = "pending_upload";

    /**
     * Guards only read-modify-write sequences inside this process; plain reads through
     * getCurrentQueue take no lock and see the last stored list.
     */
    private static final Object sQueueLock = new Object();
    /**
     * Static so screens can call isUploadInProgress without a worker instance; it is true only
     * while doWork's upload loop and its cleanup run.
     */
    private static volatile boolean sUploadInProgress;

    private volatile boolean mCancelRequested;

    public PendingUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // region Queue

    /**
     * Adds the file for the cloud, replacing an entry of the same file and cloud.
     * lastTryResult is null for a file that was never tried, else "settings", "network" or
     * "unknown". The queue keeps the file's own details; the backup type is only logged.
     */
    public static void addToQueue(Context context, BackupFile backupFile, String filePath, String cloudTarget,
                                  int backupType, String lastTryResult, boolean sendAnalytics) {
        UploadQueueItem item = new UploadQueueItem(backupFile, filePath, cloudTarget, lastTryResult);
        synchronized (sQueueLock) {
            List<UploadQueueItem> queue = getCurrentQueue(context);
            // Walks backwards so removing index i does not shift the entries still to be checked.
            // Example: queue [a→Drive, a→Mail] plus a new a→Drive leaves [a→Mail, a→Drive], since
            // the new item always goes last.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (isSameEntry(queue.get(i), filePath, cloudTarget)) {
                    queue.remove(i);
                }
            }
            queue.add(item);
            updateQueue(context, queue);
        }
        LogHelper.logDebug("Queued " + filePath + " of backup type " + backupType + " for upload to " + cloudTarget);
    }

    public static List<UploadQueueItem> getCurrentQueue(Context context) {
        String json = PreferenceHelper.getStringPreference(context, UPLOAD_QUEUE_PREFERENCE);
        if (!TextUtils.isEmpty(json)) {
            try {
                // The TypeToken keeps the element type, which Gson needs to build UploadQueueItem
                // objects and not plain maps.
                Type listType = new TypeToken<ArrayList<UploadQueueItem>>() {}.getType();
                List<UploadQueueItem> queue = new Gson().fromJson(json, listType);
                if (queue != null) {
                    return queue;
                }
            } catch (RuntimeException ex) {
                // Malformed JSON is logged and treated as an empty queue; the stored text stays
                // until the next write replaces it.
                LogHelper.logError(context, "Could not read the upload queue", ex);
            }
        }
        // A new list on each call, so callers may change it freely; nothing is stored until
        // updateQueue.
        return new ArrayList<>();
    }

    public static void updateQueue(Context context, List<UploadQueueItem> queue) {
        // The lock is reentrant, so callers that already hold it, such as addToQueue and
        // removeEntry, can call this.
        synchronized (sQueueLock) {
            PreferenceHelper.setJsonPreference(context, UPLOAD_QUEUE_PREFERENCE, queue);
        }
    }

    public static int getFileCountInQueue(Context context, String cloud) {
        int count = 0;
        for (UploadQueueItem item : getCurrentQueue(context)) {
            // cloud must not be null; items whose cloud type differs or is null are not counted.
            if (cloud.equals(item.getCloudType())) {
                count++;
            }
        }
        return count;
    }

    public static int getFileCountInCurrentQueue(Context context) {
        return getCurrentQueue(context).size();
    }

    public static boolean hasFilesQueued(Context context) {
        return !getCurrentQueue(context).isEmpty();
    }

    public static boolean isFileQueued(Context context, String path) {
        for (UploadQueueItem item : getCurrentQueue(context)) {
            // Matches an entry for any cloud, and a null path never matches.
            if (path != null && path.equals(item.getFilePath())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUploadInProgress() {
        return sUploadInProgress;
    }

    public static void removeCloudFromQueue(Context context, String cloud) {
        synchronized (sQueueLock) {
            List<UploadQueueItem> queue = getCurrentQueue(context);
            List<UploadQueueItem> remaining = new ArrayList<>();
            for (UploadQueueItem item : queue) {
                if (!cloud.equals(item.getCloudType())) {
                    remaining.add(item);
                }
            }
            // Writes only when something was dropped, sparing a preference write when nothing
            // changed.
            if (remaining.size() != queue.size()) {
                updateQueue(context, remaining);
            }
        }
    }

    public static void removeFromQueue(Context context, String path) {
        synchronized (sQueueLock) {
            List<UploadQueueItem> queue = getCurrentQueue(context);
            List<UploadQueueItem> remaining = new ArrayList<>();
            for (UploadQueueItem item : queue) {
                // A null path keeps every entry.
                if (path == null || !path.equals(item.getFilePath())) {
                    remaining.add(item);
                }
            }
            if (remaining.size() != queue.size()) {
                updateQueue(context, remaining);
            }
        }
    }

    /**
     * A cloud that just took a backup is reachable, so the files waiting for it are tried again.
     */
    public static void retryQueuedFilesAfterSuccessfulUpload(Context context, UploadBackupTaskResult uploadResult) {
        // One matching entry is enough, since the work uploads the whole queue, so it is started
        // at most once here.
        for (UploadQueueItem item : getCurrentQueue(context)) {
            if (uploadResult.wasCloudBackupSuccessful(item.getCloudType())) {
                checkConditionsAndStartUpload(context);
                return;
            }
        }
    }

    /**
     * Called when the settings of the cloud were saved again: its files that failed on their
     * settings are tried again.
     */
    public static void retryQueuedFilesWithSettingsFailure(Context context, String cloud) {
        boolean changed = false;
        synchronized (sQueueLock) {
            List<UploadQueueItem> queue = getCurrentQueue(context);
            for (UploadQueueItem item : queue) {
                if (cloud.equals(item.getCloudType()) && "settings".equals(item.getLastTryResult())) {
                    // Clearing the result is what lets uploadItem try the entry again, since it
                    // skips entries marked "settings".
                    item.setLastTryResult(null);
                    changed = true;
                }
            }
            if (changed) {
                updateQueue(context, queue);
            }
        }
        // Started outside the lock, after the queue was already written.
        if (changed) {
            checkConditionsAndStartUpload(context);
        }
    }

    /**
     * Enqueues the upload work, to run once the network (Wi-Fi only when so set) and charging
     * rules are met. Work that is already waiting is kept.
     */
    public static void checkConditionsAndStartUpload(Context context) {
        if (!hasFilesQueued(context)) {
            return;
        }
        boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
        boolean chargingOnly = PreferenceHelper.getBooleanPreference(context, "upload_charging_only");
        // UNMETERED is the WorkManager network type used for Wi-Fi only; otherwise any connected
        // network will do.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .setRequiresCharging(chargingOnly)
                .build();
        // Each Result.retry waits 1, then 2, then 4 minutes and so on, the delay doubling per
        // attempt.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PendingUploadWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();
        LogHelper.logDebug("Starting the upload of queued files, Wi-Fi only: " + wifiOnly + ", charging only: " + chargingOnly);
        // KEEP drops this request when the work is already pending or running, so changed Wi-Fi or
        // charging settings apply only from the next start.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    private static boolean isSameEntry(UploadQueueItem item, String filePath, String cloud) {
        // A null file path never matches, so queued items without a path are never replaced or
        // removed through this check.
        return filePath != null && filePath.equals(item.getFilePath()) && cloud.equals(item.getCloudType());
    }

    // endregion

    // region Work

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Returns retry so the backoff delays the uploads until the backup or restore is done,
        // instead of dropping them.
        if (BackupRestoreRunner.isOperationInProgress()) {
            LogHelper.logDebug("A backup or restore is running, the queued uploads wait");
            return Result.retry();
        }

        // A snapshot: files queued during the run wait for the next run, and entries changed
        // meanwhile are still tried from this copy.
        List<UploadQueueItem> queue = getCurrentQueue(context);
        if (queue.isEmpty()) {
            return Result.success();
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                LogHelper.logDebug("Cancelling the upload of queued files");
                mCancelRequested = true;
                CloudUploader.getInstance().cancelUpload(receiverContext);
            }
        };
        // Registered before the started broadcast and kept until finally, so a cancel sent at any
        // time during the run reaches this worker.
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_CANCEL_OPERATION));

        boolean retryLater = false;
        sUploadInProgress = true;
        try {
            // sendBroadcastSync delivers on this thread before returning, so listeners see the
            // start before the first upload begins.
            broadcastManager.sendBroadcastSync(new Intent(ACTION_UPLOAD_STARTED));
            LogHelper.logInfo("Uploading " + queue.size() + " queued file(s)");
            for (UploadQueueItem item : queue) {
                // Checked only between files; the file in progress is stopped by the receiver's
                // cancelUpload call.
                if (mCancelRequested || isStopped()) {
                    break;
                }
                // The |= keeps true once any file has asked for a retry, while the loop goes on
                // with the rest.
                retryLater |= uploadItem(context, item);
            }
        } finally {
            sUploadInProgress = false;
            broadcastManager.unregisterReceiver(receiver);
            // Runs even after a cancel or an exception, as part of finally.
            if (!PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
                BackupProcessor.clearUploadedCloudOnlyBackups(context);
            }
            broadcastManager.sendBroadcastSync(new Intent(ACTION_UPLOAD_FINISHED));
            LogHelper.logDebug("Upload of queued files finished, " + getFileCountInCurrentQueue(context)
                    + " still queued");
        }

        // A cancel yields success, so WorkManager does not run the work again by itself. Otherwise
        // one network failure retries the whole queue, from which the uploaded entries are already
        // gone.
        return retryLater && !mCancelRequested ? Result.retry() : Result.success();
    }

    /**
     * Uploads one queued file and updates its queue entry. Returns true when it failed for want
     * of a connection, so the work should run again later.
     */
    private boolean uploadItem(Context context, UploadQueueItem item) {
        String filePath = item.getFilePath();
        String cloudType = item.getCloudType();
        // A file whose settings failed waits until they are saved again.
        if ("settings".equals(item.getLastTryResult())) {
            return false;
        }
        // A file that no longer exists cannot be uploaded later either, so its entry is dropped
        // and no retry is asked.
        if (TextUtils.isEmpty(filePath) || !BackupFileHelper.Instance().backupExists(context, filePath)) {
            LogHelper.logWarn("Queued file " + filePath + " no longer exists, removing it from the queue");
            removeEntry(context, item, null, true);
            return false;
        }

        // The queued path names the file, a local path or a document URI.
        BackupFile backupFile = new BackupFile();
        backupFile.setUri(filePath);
        if (!BackupFileHelper.pathUsesDocumentProvider(filePath)) {
            // Keeps the text up to and including the last '/': "/a/SMS/sms-1.xml" gives "/a/SMS/",
            // and a path without '/' gives an empty folder.
            backupFile.setFolder(filePath.substring(0, filePath.lastIndexOf('/') + 1));
        }
        backupFile.setFileName(BackupFileHelper.Instance().getFileName(context, filePath));
        BackupFileHelper.Instance().setFileDetails(context, backupFile, BackupFileHelper.getEncryptionPassword(context));
        backupFile.setSize(BackupFileHelper.Instance().getFileSizeBytes(context, filePath));
        // The mode comes from the queue item, not from the file, and is only ever "calls" or
        // "sms".
        backupFile.setBackupMode(item.hasCalls() ? "calls" : "sms");

        CloudUploader.CloudUploadResult result = CloudUploader.getInstance().upload(context,
                BackupProcessor.createUploadData(backupFile, cloudType), null, backupFile);
        // A null result also ends the entry, so it is not tried again.
        if (result == null) {
            removeEntry(context, item, null, true);
            return false;
        }

        int status = result.getUploadStatus();
        if (status == 1) {
            LogHelper.logInfo("Uploaded queued file " + filePath + " to " + cloudType);
            removeEntry(context, item, null, true);
            return false;
        }
        // Status 4 leaves the entry as it is and asks for no retry.
        if (status == 4) {
            return false;
        }

        String lastTryResult = BackupProcessor.getLastTryResult(status);
        // shouldQueue decides between dropping the entry and keeping it with the new last-try
        // result; only a kept network failure asks for a retry.
        removeEntry(context, item, lastTryResult, !result.shouldQueue());
        return result.shouldQueue() && "network".equals(lastTryResult);
    }

    /**
     * Removes the entry of the item from the stored queue, or records its last try there. The
     * queue is read again, since files may have been queued meanwhile.
     */
    private static void removeEntry(Context context, UploadQueueItem item, String lastTryResult, boolean remove) {
        synchronized (sQueueLock) {
            List<UploadQueueItem> queue = getCurrentQueue(context);
            // Matches by path and cloud on the stored list, not by object identity, since the
            // snapshot's objects are not the ones just read.
            for (int i = queue.size() - 1; i >= 0; i--) {
                UploadQueueItem queued = queue.get(i);
                if (isSameEntry(queued, item.getFilePath(), item.getCloudType())) {
                    if (remove) {
                        queue.remove(i);
                    } else {
                        queued.setLastTryResult(lastTryResult);
                    }
                }
            }
            // Written even when no entry matched, for instance after removeCloudFromQueue dropped
            // it during the upload.
            updateQueue(context, queue);
        }
    }

    // endregion
}
