/*
 * Sets the details of one backup file on a background thread and hands the result back on the UI
 * thread. The file and its encryption password arrive together in a FilesPasswordHolder passed to
 * execute. The same holder goes back to the task holder, so the caller can tell which file was
 * loaded.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.FilesPasswordHolder;

public class LoadFilesDetailsTask extends AsyncTask<FilesPasswordHolder, Void, Boolean> {
    private final ITaskHolder mTaskHolder;
    private FilesPasswordHolder mFilesPasswordHolder;

    public LoadFilesDetailsTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
    }

    @Override
    protected Boolean doInBackground(FilesPasswordHolder... params) {
        // With no holder there is no context or callback, so verification is skipped.
        if (mTaskHolder == null) {
            return Boolean.FALSE;
        }

        // Only the first holder is read; executing with no arguments throws here.
        String encryptionPassword = params[0].getPassword();
        // Stored so onPostExecute, on the UI thread, can pass the same holder back.
        mFilesPasswordHolder = params[0];
        BackupFile backupFile = mFilesPasswordHolder.getFile();
        // Runs on the background thread with the holder's context; the helper reports whether it
        // could set the details of the file using the password.
        boolean success = BackupFileHelper.Instance().setFileDetails(mTaskHolder.getHolderContext(),
                backupFile, encryptionPassword);
        // The primitive result is mapped to the matching Boolean constant.
        return success ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // With a null holder, doInBackground returned early and mFilesPasswordHolder was never
        // set, so nothing is reported.
        if (mTaskHolder != null) {
            mTaskHolder.onFilesDetailsLoaded(result, mFilesPasswordHolder);
        }
    }

    public interface ITaskHolder {

        void onFilesDetailsLoaded(boolean success, FilesPasswordHolder filesPasswordHolder);

        Context getHolderContext();
    }
}
