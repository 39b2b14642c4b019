/*
 * Snapshot of one queued upload, with its details copied from a BackupFile when it is queued, so
 * the item does not hold the file object. Only the path and the last-try result can change
 * afterwards, through their setters; the cloud, date, count, size and content flags stay fixed.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * One file waiting for its upload to one cloud: the file's path and details, and the outcome of
 * the last try ("network", "settings" or "unknown"; null before any failed try).
 */
public class UploadQueueItem {
    private final String mCloudType;
    private final long mDate;
    /**
     * Not final, so callers can point the item at another path while the cloud and the copied
     * details stay the same.
     */
    private String mFilePath;
    /**
     * Starts as the value the constructor is given and is replaced through setLastTryResult.
     */
    private String mLastTryResult;
    private final int mRecords;
    private final long mSize;
    private final boolean mHasCalls;
    private final boolean mHasMessages;

    /**
     * The date is the file's backup date, or the time it was queued when the file has none.
     */
    public UploadQueueItem(BackupFile backupFile, String filePath, String cloudType, String lastTryResult) {
        mCloudType = cloudType;
        long backupDate = backupFile.getBackupDate();
        // A backup date of 0 or less counts as missing. For example, -1 is replaced by the current
        // time, so the item always carries a positive date.
        mDate = backupDate > 0 ? backupDate : System.currentTimeMillis();
        mFilePath = filePath;
        mLastTryResult = lastTryResult;
        mRecords = backupFile.getRecordCount();
        mSize = backupFile.getSizeBytes();
        mHasCalls = backupFile.hasCalls();
        mHasMessages = backupFile.hasMessages();
    }

    public String getCloudType() {
        return mCloudType;
    }

    public long getDate() {
        return mDate;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getLastTryResult() {
        return mLastTryResult;
    }

    public void setLastTryResult(String lastTryResult) {
        mLastTryResult = lastTryResult;
    }

    public int getRecords() {
        return mRecords;
    }

    /**
     * In bytes.
     */
    public long getSize() {
        return mSize;
    }

    public boolean hasCalls() {
        return mHasCalls;
    }

    public boolean hasMessages() {
        return mHasMessages;
    }
}
