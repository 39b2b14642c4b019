/*
 * Holds the two values as given, without checks, and only hands them out through its getters,
 * because nothing in the class changes them after construction.
 */
package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.BackupFile;

/**
 * Pairs a backup file with its password so both travel as one AsyncTask parameter.
 */
public class FilesPasswordHolder {
    private BackupFile mBackupFile;
    private String mPassword;

    public FilesPasswordHolder(BackupFile backupFile, String password) {
        mBackupFile = backupFile;
        mPassword = password;
    }

    public BackupFile getFile() {
        return mBackupFile;
    }

    public String getPassword() {
        return mPassword;
    }
}
