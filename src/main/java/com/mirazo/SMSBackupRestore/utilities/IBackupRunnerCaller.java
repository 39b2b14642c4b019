/*
 * Lets the runner show the caller's notification for an action and take it down again.
 */
package com.mirazo.SMSBackupRestore.utilities;

/**
 * The service or worker that runs an operation through BackupRestoreRunner and owns its ongoing
 * notification.
 */
public interface IBackupRunnerCaller {
    void showNotification(String action);

    void hideNotification();
}
