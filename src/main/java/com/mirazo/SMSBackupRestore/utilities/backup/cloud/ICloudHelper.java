/*
 * Declares the operations a cloud backup destination offers to the rest of the app. These are
 * checking its settings, initializing it and reporting whether that has happened, starting
 * authentication from an activity and fragment, and logging out. It also uploads, test-uploads and
 * downloads backup files with progress reporting, cancels an upload and deletes old files. It
 * extends IFileListProvider, so every implementation also supplies file listings.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;

import java.util.Set;

public interface ICloudHelper extends IFileListProvider {
    boolean areSettingsValid(Context context);

    void cancelUpload();

    int deleteOldFiles(int backupUploadMaxAge, boolean deleteOnlyFiles, Context context,
                       Set<String> fileNamesToDelete);

    BackupFile downloadFile(Context context, BackupFile file, String localBackupFolder,
                            IProgressUpdater progressUpdater) throws CustomException;

    void initialize(Context context);

    boolean isInitialized();

    void logOut(Context context);

    void startAuthentication(Activity activity, Fragment fragment);

    void testFileUpload(Context context, BackupFolder folderSetting) throws Exception;

    String uploadFile(Context context, String fileName, boolean isOverwrite, boolean isSilent,
                      ContentValues values, IProgressUpdater progressUpdater, BackupFile targetFile)
            throws Exception;
}
