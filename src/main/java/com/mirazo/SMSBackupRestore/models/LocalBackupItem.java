/*
 * Immutable record of one local backup file waiting for upload. The four values are set once in
 * the constructor and are only read after that; there are no setters.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * A backup file kept on the phone only until its cloud upload: its record type ("calls" or
 * "sms"), backup date, full path and folder.
 */
public class LocalBackupItem {
    private final String mBackupMode;
    private final long mDate;
    private final String mFilePath;
    private final String mFolder;

    public LocalBackupItem(String backupMode, long date, String filePath, String folder) {
        mBackupMode = backupMode;
        mDate = date;
        mFilePath = filePath;
        mFolder = folder;
    }

    public String getBackupMode() {
        return mBackupMode;
    }

    public long getDate() {
        return mDate;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFolder() {
        return mFolder;
    }
}
