/*
 * Gathers one upload run's results and answers questions over them. Statuses sit in one map keyed
 * by "type|cloud", next to the error texts and a queued flag. The queries cover per-cloud success,
 * any success, all success, cancellation and a display string. A pair that was never set reads as
 * not uploaded, so a cloud nothing was sent to counts as neutral. The class is Serializable, so
 * the whole result can travel as one value.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cloud uploads of one backup run: the upload status of each backup type ("calls", "sms") on
 * each cloud ("GoogleDrive", "Dropbox", "OneDrive", "WebDAV", "Email"), the error messages, and
 * whether files were queued for a later upload. Statuses are the upload codes: -3 entity too
 * large, -2 storage full, -1 needs authentication, 0 failed, 1 success, 2 not uploaded, 3 network
 * lost, 4 cancelled.
 */
public class UploadBackupTaskResult implements Serializable {
    private static final long serialVersionUID = 1905638874416285412L;

    /**
     * Only the codes branched on by name here; the negative codes are matched as literals in
     * getCloudBackupResultForDisplay.
     */
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_NOT_UPLOADED = 2;
    private static final int STATUS_NETWORK_LOST = 3;
    private static final int STATUS_CANCELLED = 4;
    /**
     * The per-cloud queries check only these two types. A status stored under any other type still
     * counts in the map-wide queries.
     */
    private static final String[] BACKUP_TYPES = {"calls", "sms"};

    /**
     * Keyed by getKey, so a second setCloudBackupStatus for the same type and cloud replaces the
     * first status.
     */
    private final HashMap<String, Integer> mCloudBackupStatuses = new HashMap<>();
    private final List<String> mErrors = new ArrayList<>();
    private boolean mHasQueuedFiles;

    public void setCloudBackupStatus(String backupType, String cloud, int status) {
        mCloudBackupStatuses.put(getKey(backupType, cloud), status);
    }

    /**
     * 2 (not uploaded) when this type was not uploaded to this cloud.
     */
    public int getCloudBackupStatus(String backupType, String cloud) {
        Integer status = mCloudBackupStatuses.get(getKey(backupType, cloud));
        return status == null ? STATUS_NOT_UPLOADED : status;
    }

    public void addError(String error) {
        // Null and empty messages are dropped, so they never make hasErrors true.
        if (!TextUtils.isEmpty(error)) {
            mErrors.add(error);
        }
    }

    /**
     * The error messages, one per line; empty when there were none.
     */
    public String getErrors() {
        return TextUtils.join(System.lineSeparator(), mErrors);
    }

    public boolean hasErrors() {
        return !mErrors.isEmpty();
    }

    public void setHasQueuedFiles(boolean hasQueuedFiles) {
        mHasQueuedFiles = hasQueuedFiles;
    }

    public boolean hasQueuedFiles() {
        return mHasQueuedFiles;
    }

    public boolean isCancelled() {
        // Scans every type and cloud, so one cancelled upload anywhere marks the whole run
        // cancelled.
        return mCloudBackupStatuses.containsValue(STATUS_CANCELLED);
    }

    /**
     * True when something was uploaded to this cloud and nothing sent to it failed.
     */
    public boolean wasCloudBackupSuccessful(String cloud) {
        // For example, for "Dropbox" with calls 1 and sms 2 the result is true. With calls 1 and
        // sms 3 it is false. With both at 2 it is false, since nothing went up.
        boolean anySuccess = false;
        for (String backupType : BACKUP_TYPES) {
            int status = getCloudBackupStatus(backupType, cloud);
            if (status == STATUS_SUCCESS) {
                anySuccess = true;
            } else if (status != STATUS_NOT_UPLOADED) {
                return false;
            }
        }

        return anySuccess;
    }

    public boolean wasAnyCloudBackupSuccessful() {
        // Map-wide: a success on any cloud and any type is enough.
        return mCloudBackupStatuses.containsValue(STATUS_SUCCESS);
    }

    /**
     * True when no upload that was tried failed, including when none was tried.
     */
    public boolean wereAllCloudBackupsSuccessful() {
        // Every other code fails this check, including network lost (3) and cancelled (4).
        for (int status : mCloudBackupStatuses.values()) {
            if (status != STATUS_SUCCESS && status != STATUS_NOT_UPLOADED) {
                return false;
            }
        }

        return true;
    }

    /**
     * The outcome on one cloud for the result dialog. A failure of either type wins over a
     * cancel, a cancel over a queued upload, and a queued upload over a success.
     */
    public String getCloudBackupResultForDisplay(Context context, String cloud) {
        boolean success = false;
        boolean cancelled = false;
        boolean queued = false;
        for (String backupType : BACKUP_TYPES) {
            int status = getCloudBackupStatus(backupType, cloud);
            // A failure of either type returns at once. Both over-quota codes give the quota
            // message, -1 gives the sign-in message, and 0 or any unknown code gives the plain
            // failure text.
            switch (status) {
                case STATUS_SUCCESS:
                    success = true;
                    break;
                case STATUS_NOT_UPLOADED:
                    break;
                case STATUS_NETWORK_LOST:
                    queued = true;
                    break;
                case STATUS_CANCELLED:
                    cancelled = true;
                    break;
                case -3:
                case -2:
                    return context.getString(R.string.cloud_over_quota,
                            Common.getBackupLocationNameForDisplay(context, cloud));
                case -1:
                    return context.getString(R.string.authenticate_again,
                            Common.getBackupLocationNameForDisplay(context, cloud));
                default:
                    return context.getString(R.string.failed);
            }
        }

        if (cancelled) {
            return context.getString(R.string.upload_cancelled);
        }

        // The run-wide queued flag shows as queued only when this cloud had no success. For
        // example, calls 1 and sms 2 with the flag set still show as uploaded.
        if (queued || (!success && mHasQueuedFiles)) {
            return context.getString(R.string.upload_queued);
        }

        // Empty when nothing was tried on this cloud and nothing is queued.
        return success ? context.getString(R.string.uploaded) : "";
    }

    private static String getKey(String backupType, String cloud) {
        // For example, "sms" and "Dropbox" give "sms|Dropbox".
        return backupType + "|" + cloud;
    }
}
