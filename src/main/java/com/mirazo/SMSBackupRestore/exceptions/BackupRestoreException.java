/*
 * Adds two extras to the message: a fixed flag chosen at construction, and an optional
 * RestoreResult attached later by whoever handles the failure.
 */
package com.mirazo.SMSBackupRestore.exceptions;

import com.mirazo.SMSBackupRestore.models.RestoreResult;

/**
 * A backup or restore failure that stops the run. It tells whether offering to send the logs
 * makes sense, and during a restore it carries the counts of the file that failed, so they can be
 * added to the overall result.
 */
public class BackupRestoreException extends CustomException {
    private static final long serialVersionUID = -2064783420317845267L;

    private final boolean mAllowSendLogs;
    /**
     * Not final and null until setRestoreResult is called, so anyone reading it must allow for
     * null.
     */
    private RestoreResult mRestoreResult;

    public BackupRestoreException(String message, boolean allowSendLogs) {
        super(message);
        mAllowSendLogs = allowSendLogs;
    }

    public boolean allowSendLogs() {
        return mAllowSendLogs;
    }

    public RestoreResult getRestoreResult() {
        return mRestoreResult;
    }

    public void setRestoreResult(RestoreResult restoreResult) {
        mRestoreResult = restoreResult;
    }
}
