/*
 * Gives the screens one set of calls for every storage place: find backup files, start from an
 * initial folder, list a folder with or without its subfolders, create folders, delete files and
 * name the provider and its folders for display. Listing a folder and creating one may throw, so
 * callers must catch; deleting reports through an OperationResult instead.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.OperationResult;

import java.util.List;

/**
 * A place that holds backup files, on the phone or in a cloud, that the file and folder screens
 * can list, browse and manage.
 */
public interface IFileListProvider {
    void cancelSearch();

    BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception;

    OperationResult deleteFiles(Context context, List<BackupFile> backupFiles);

    BackupFileListResult findBackupFiles(Context context);

    BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder folder, boolean includeFolders) throws Exception;

    String getFolderForDisplay(Context context, String folder, String parentFolder);

    BackupFolder getInitialFolder(Context context);

    boolean isFolderCreationSupported();

    String getProviderName(Context context);
}
