/*
 * Takes each start request on the main thread. It shows the foreground notification, refuses the
 * request if the runner already has an operation in progress, and otherwise marks the operation
 * started and queues it on a single-thread executor. When the executor task ends, its finally
 * block clears the runner's state and posts stopWhenIdle back to the main thread. Because
 * onStartCommand and stopWhenIdle both run there, mLastStartId and mRunningStartId are only
 * touched on that thread. The static start methods pack files and options into intent extras that
 * runOperation reads back.
 */
package com.mirazo.SMSBackupRestore.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.IBackupRunnerCaller;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.workers.BackupWorker;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that runs a backup, a backup for a phone-to-phone transfer or a restore
 * through BackupRestoreRunner, on its own thread, and owns the ongoing notification meanwhile.
 * Progress and the result go out as the runner's local broadcasts. A scheduled backup is handed
 * to workers.BackupWorker instead, which builds its own file names.
 */
public class BackupRestoreService extends Service implements IBackupRunnerCaller {
    /**
     * Each action also serves as the operation id passed to the runner and to the notification, so
     * each restore kind gets its own text.
     */
    private static final String ACTION_BACKUP = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup";
    private static final String ACTION_BACKUP_TRANSFER = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer";
    private static final String ACTION_RESTORE = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore";
    private static final String ACTION_RESTORE_CALLS_CONVERSATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_calls_conversation";
    private static final String ACTION_RESTORE_MESSAGES_CONVERSATION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.restore_messages_conversation";

    /**
     * Backups carry single files and restores carry file lists; startRestore with single files
     * wraps each file into a one-item list.
     */
    private static final String EXTRA_CALLS_FILE = "calls_file";
    private static final String EXTRA_MESSAGES_FILE = "messages_file";
    private static final String EXTRA_CALLS_FILES = "calls_files";
    private static final String EXTRA_MESSAGES_FILES = "messages_files";
    private static final String EXTRA_RESTORE_OPTIONS = "restore_options";
    private static final String EXTRA_TRANSFER_SET_ID = "transfer_set_id";
    private static final String EXTRA_REMOTE_DEVICE_NAME = "remote_device_name";

    /**
     * With KEEP, a request is also dropped while work under this name is already running.
     */
    private static final String SCHEDULED_BACKUP_WORK_NAME = "scheduled_backup";

    /**
     * The ongoing notification, the same id the runner and BackupWorker use.
     */
    private static final int NOTIFICATION_ID = 5;

    /**
     * One operation at a time; the runner's in-progress flag refuses the others.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in onDestroy on the main thread and read by showNotification and hideNotification,
     * which the runner may call from the executor thread.
     */
    private volatile boolean mDestroyed;
    /**
     * The newest startId seen. stopSelf with it stops the service only if no later start has
     * arrived.
     */
    private int mLastStartId;
    /**
     * startId of the operation now on the executor, or 0 when none is running. A refused start
     * checks it to learn whether a finishing operation will stop the service.
     */
    private int mRunningStartId;

    public static void startBackup(Context context, BackupFile callsBackupFile, BackupFile messagesBackupFile) {
        Intent intent = new Intent(context, BackupRestoreService.class).setAction(ACTION_BACKUP)
                .putExtra(EXTRA_CALLS_FILE, callsBackupFile)
                .putExtra(EXTRA_MESSAGES_FILE, messagesBackupFile);
        // startForegroundService requires the service to call startForeground soon, which
        // onStartCommand does through showNotification.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The transfer screen stays in front while its files are made, so this runs as a plain
     * started service without a notification.
     */
    public static void startBackupForTransfer(Context context, BackupFile callsBackupFile, BackupFile messagesBackupFile,
                                              String transferSetId, String remoteDeviceName) {
        Intent intent = new Intent(context, BackupRestoreService.class).setAction(ACTION_BACKUP_TRANSFER)
                .putExtra(EXTRA_CALLS_FILE, callsBackupFile)
                .putExtra(EXTRA_MESSAGES_FILE, messagesBackupFile)
                .putExtra(EXTRA_TRANSFER_SET_ID, transferSetId)
                .putExtra(EXTRA_REMOTE_DEVICE_NAME, remoteDeviceName);
        context.startService(intent);
    }

    public static void startRestore(Context context, BackupFile callsBackupFile, BackupFile messagesBackupFile,
                                    RestoreOptions restoreOptions) {
        // A null file gives a null list for that kind.
        startRestore(context, createFileList(callsBackupFile), createFileList(messagesBackupFile), restoreOptions);
    }

    /**
     * A restore of one conversation goes under the conversation action of its kind, so the
     * progress and result say so.
     */
    public static void startRestore(Context context, BackupFileListResult callsFiles, BackupFileListResult messagesFiles,
                                    RestoreOptions restoreOptions) {
        String action = ACTION_RESTORE;
        if (restoreOptions.ConversationToRestore != null) {
            // For example, ConversationToRestore set with Sms true picks the messages-conversation
            // action; with Sms false, it picks the calls one.
            action = restoreOptions.Sms ? ACTION_RESTORE_MESSAGES_CONVERSATION : ACTION_RESTORE_CALLS_CONVERSATION;
        }
        Intent intent = new Intent(context, BackupRestoreService.class).setAction(action)
                .putExtra(EXTRA_CALLS_FILES, callsFiles)
                .putExtra(EXTRA_MESSAGES_FILES, messagesFiles)
                .putExtra(EXTRA_RESTORE_OPTIONS, restoreOptions);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Enqueues BackupWorker. A backup type of 0 or less leaves the type to the worker, which then
     * reads the "backup_type" preference. A request made while one is still waiting is dropped.
     * requestedByApp is false when another app (a Locale or Tasker plug-in) asked for the backup.
     */
    public static void startScheduledBackup(Context context, int backupType, boolean requestedByApp) {
        Data.Builder inputData = new Data.Builder();
        // For example, type 2 is put into the input data, while 0 puts nothing, so the worker
        // finds no key.
        if (backupType > 0) {
            inputData.putInt(BackupWorker.BACKUP_TYPE_INPUT_NAME, backupType);
        }
        LogHelper.logInfo("Scheduled backup of type " + backupType + " requested"
                + (requestedByApp ? " by the app" : " by another app"));
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(inputData.build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(SCHEDULED_BACKUP_WORK_NAME,
                ExistingWorkPolicy.KEEP, request);
    }

    private static BackupFileListResult createFileList(BackupFile backupFile) {
        if (backupFile == null) {
            return null;
        }
        BackupFileListResult result = new BackupFileListResult();
        result.Files = new ArrayList<>();
        result.Files.add(backupFile);
        result.HasFiles = true;
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Saved before any early return, so stopWhenIdle always stops with the newest id.
        mLastStartId = startId;
        final String action = intent == null ? null : intent.getAction();
        // Nothing to run without an action. stopSelf(startId) stops the service only if this is
        // the latest start.
        if (action == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A service started in the foreground must show its notification at once, even when it
        // refuses the work.
        if (!ACTION_BACKUP_TRANSFER.equals(action)) {
            showNotification(action);
        }

        if (BackupRestoreRunner.isOperationInProgress()) {
            LogHelper.logWarn(this, "Skipping " + action + " as there is a backup/restore operation in progress.");
            // If none of this service's own operations is running, no finally block will stop the
            // service, so this start stops it. Otherwise the running operation's stopWhenIdle
            // will.
            if (mRunningStartId == 0) {
                stopWhenIdle(startId);
            }
            return START_NOT_STICKY;
        }

        // Marks the operation as running before this returns, so a second start is refused.
        BackupRestoreRunner.Instance().prepareOperation(action, this);
        // Set on the main thread before the task is queued; stopWhenIdle compares it with the
        // finishing startId.
        mRunningStartId = startId;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runOperation(intent, action);
                } catch (RuntimeException ex) {
                    LogHelper.logError(BackupRestoreService.this, "Operation " + action + " failed", ex);
                } finally {
                    // Runs whatever happened, so a failed operation does not leave the in-progress
                    // flag set and refuse every later start.
                    BackupRestoreRunner.Instance().unregisterBroadcastReceiver();
                    BackupRestoreRunner.setOperationInProgress(false);
                    stopWhenIdle(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void runOperation(Intent intent, String action) {
        BackupRestoreRunner runner = BackupRestoreRunner.Instance();
        String className = MainActivity.class.getName();
        switch (action) {
            case ACTION_BACKUP:
            case ACTION_BACKUP_TRANSFER: {
                BackupFile callsFile = (BackupFile) intent.getSerializableExtra(EXTRA_CALLS_FILE);
                BackupFile messagesFile = (BackupFile) intent.getSerializableExtra(EXTRA_MESSAGES_FILE);
                boolean transfer = ACTION_BACKUP_TRANSFER.equals(action);
                // A backup started here is a new full backup; archive and incremental backups go
                // through startScheduledBackup.
                OperationResult result = runner.performBackup(callsFile, messagesFile, 1, transfer,
                        intent.getStringExtra(EXTRA_TRANSFER_SET_ID), intent.getStringExtra(EXTRA_REMOTE_DEVICE_NAME),
                        false, true, action, this, false);
                // Runs on the same executor thread, straight after the backup returns.
                runner.processBackupResult(result, callsFile, messagesFile, this, true, className);
                break;
            }
            default: {
                BackupFileListResult callsFiles = (BackupFileListResult) intent.getSerializableExtra(EXTRA_CALLS_FILES);
                BackupFileListResult messagesFiles = (BackupFileListResult) intent.getSerializableExtra(EXTRA_MESSAGES_FILES);
                RestoreOptions restoreOptions = (RestoreOptions) intent.getSerializableExtra(EXTRA_RESTORE_OPTIONS);
                // A missing options extra falls back to default options instead of failing the
                // restore.
                if (restoreOptions == null) {
                    restoreOptions = new RestoreOptions();
                }
                runner.performRestore(callsFiles, messagesFiles, restoreOptions, action, this, className);
                break;
            }
        }
    }

    /**
     * Stops the service once its last started operation is over.
     */
    private void stopWhenIdle(final int startId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The running operation has finished, so stop with the newest startId. For
                // example, with 3 running and latest 5, stopSelf(5) stops the service only if no
                // start 6 has arrived in the meantime; if one has, the service stays up for it.
                if (mRunningStartId == startId) {
                    mRunningStartId = 0;
                    stopSelf(mLastStartId);
                } else {
                    // Reached by a start that was refused or had no action, whose id never matches
                    // the running one.
                    stopSelf(startId);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Set first, so notification calls made by the runner after this point do nothing.
        mDestroyed = true;
        // shutdown lets a queued or running task finish but accepts no new ones.
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Shows the operation's ongoing notification and keeps the service in the foreground with it.
     */
    @Override
    public void showNotification(String action) {
        if (mDestroyed) {
            return;
        }
        Notification notification = NotificationHelper.buildNotification(this,
                BackupRestoreRunner.createPendingIntent(this, MainActivity.class.getName(), action),
                R.drawable.notification,
                getString(R.string.operation_in_progress, BackupRestoreRunner.getOperationForDisplay(this, action)),
                true);
        try {
            // Android 14 and later need a foreground service type, so data sync is given; older
            // versions get 0.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    SdkHelper.hasAndroid14() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        } catch (IllegalStateException ex) {
            LogHelper.logError(this, "Could not set Backup Restore Service to foreground", ex);
        }
    }

    @Override
    public void hideNotification() {
        if (mDestroyed) {
            return;
        }
        // Removes the notification as well as leaving the foreground state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }
}
