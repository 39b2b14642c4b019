/*
 * Holds the outcome of listing one folder and, on request, picks the files a restore would offer
 * by default. A caller fills Files and HasFiles and then calls setBackupFilesFromList. Until that
 * call, or when no file of a kind exists, both getters return null.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of one listing. HasFiles is set when the listing found backup files, not only folders.
 * setBackupFilesFromList picks from Files the newest calls backup and the newest messages backup.
 */
public class BackupFileListResult implements Serializable {
    private static final long serialVersionUID = -8125366390377316468L;

    public List<BackupFile> Files = new ArrayList<>();
    public boolean HasFiles;

    private BackupFile mCallsBackupFile;
    private BackupFile mMessagesBackupFile;

    /**
     * A file counts as a calls backup when it has calls, else as a messages backup when it has
     * messages. Of each kind the one with the latest backup date is kept; on equal dates the first
     * in the list.
     */
    public void setBackupFilesFromList() {
        // Both picks are reset first, so calling this again after Files changes never keeps a pick
        // from an earlier list.
        mCallsBackupFile = null;
        mMessagesBackupFile = null;

        if (Files == null) {
            return;
        }

        for (BackupFile file : Files) {
            // Null entries and folders are skipped, so a folder is never picked.
            if (file == null || file.isFolder()) {
                continue;
            }

            if (file.hasCalls()) {
                // The strict less-than keeps the earlier entry on a tie. For example, calls files
                // dated 100, 200 and 200 pick the second file.
                if (mCallsBackupFile == null || mCallsBackupFile.getBackupDate() < file.getBackupDate()) {
                    mCallsBackupFile = file;
                }
            } else if (file.hasMessages()) {
                if (mMessagesBackupFile == null || mMessagesBackupFile.getBackupDate() < file.getBackupDate()) {
                    mMessagesBackupFile = file;
                }
            }
        }
    }

    public BackupFile getCallsBackupFile() {
        return mCallsBackupFile;
    }

    public BackupFile getMessagesBackupFile() {
        return mMessagesBackupFile;
    }
}
