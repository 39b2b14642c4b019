/*
 * Wraps ICloudHelper downloads and records every saved local path in one process-wide set.
 * shouldKeepFile answers from that set, and the delete methods prune it. The set lasts only as
 * long as the process, so after a restart earlier downloads are no longer listed. Every access
 * locks on the set itself. deleteDownloadedFiles copies it first, so the deletes run without
 * holding the lock.
 */
package com.mirazo.SMSBackupRestore.services;

import android.content.Context;

import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.TemporaryFileHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches backup files from a cloud to this phone for viewing or restoring, and keeps the list
 * of files fetched in this process. Until they are deleted, local cleanup keeps those files, and a
 * restore asked to delete its files afterwards removes them.
 */
public class DownloadService {
    /**
     * LinkedHashSet keeps download order, and a path downloaded twice is stored once.
     */
    private static final Set<String> sDownloadedFiles = new LinkedHashSet<>();

    /**
     * Downloads the file through its cloud helper into the folder, or a temporary folder with room
     * for it when the folder is null, and remembers the local copy. Returns null when nothing was
     * saved.
     */
    public static BackupFile downloadFile(Context context, ICloudHelper cloudHelper, BackupFile cloudFile,
                                          String localBackupFolder, IProgressUpdater progressUpdater)
            throws CustomException {
        // Initializes the helper on first use, so callers need not know whether it was set up.
        if (!cloudHelper.isInitialized()) {
            cloudHelper.initialize(context);
        }
        if (localBackupFolder == null) {
            // The folder is chosen by the cloud file's size, so it has room for that many bytes.
            localBackupFolder = TemporaryFileHelper.findLocationWithSpace(context, cloudFile.getSizeBytes());
        }
        BackupFile localFile = cloudHelper.downloadFile(context, cloudFile, localBackupFolder, progressUpdater);
        // Only a saved file is remembered; a null result leaves the set unchanged.
        if (localFile != null) {
            synchronized (sDownloadedFiles) {
                sDownloadedFiles.add(localFile.getFullPath());
            }
            LogHelper.logDebug("Downloaded " + cloudFile.getFileName() + " to " + localFile.getFullPath());
        }
        return localFile;
    }

    public static boolean shouldKeepFile(String path) {
        synchronized (sDownloadedFiles) {
            return sDownloadedFiles.contains(path);
        }
    }

    public static void removeFileFromDownloadedFilesList(String path) {
        synchronized (sDownloadedFiles) {
            sDownloadedFiles.remove(path);
        }
    }

    /**
     * Deletes a file that was downloaded or received only for viewing, when its screen closes. Only
     * IOException is caught, so a failed delete is just logged.
     */
    public static void deleteViewedFile(Context context, BackupFile file) {
        try {
            BackupFileHelper.Instance().deleteFile(context, file.getFullPath());
            // Removed from the list only after the delete has not thrown, so a file that may still
            // exist stays protected from cleanup.
            removeFileFromDownloadedFilesList(file.getFullPath());
        } catch (IOException e) {
            LogHelper.logError(context, "Could not delete file on finishing view", e);
        }
    }

    /**
     * A file that can't be deleted stays in the list, so cleanup still leaves it alone.
     */
    public static void deleteDownloadedFiles(Context context) {
        List<String> paths;
        synchronized (sDownloadedFiles) {
            // Copied under the lock, because removeFileFromDownloadedFilesList changes the set
            // during the loop.
            paths = new ArrayList<>(sDownloadedFiles);
        }
        for (String path : paths) {
            try {
                // The return value only decides the log line. The path leaves the list either way,
                // unless an IOException skips the removal.
                if (BackupFileHelper.Instance().deleteFile(context, path)) {
                    LogHelper.logDebug("Deleted downloaded file " + path);
                }
                removeFileFromDownloadedFilesList(path);
            } catch (IOException ex) {
                LogHelper.logError(context, "Could not delete downloaded file " + path, ex);
            }
        }
    }
}
