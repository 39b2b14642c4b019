package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.FilePasswordHolder;

public class FileVerifierTask extends AsyncTask<FilePasswordHolder, Void, Boolean> {
    private final ITaskHolder mTaskHolder;
    private BackupFile mBackupFile;

    public FileVerifierTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
    }

    @Override
    protected Boolean doInBackground(FilePasswordHolder... params) {
        // With no holder there is no context or callback, so verification is skipped.
        if (mTaskHolder == null) {
            return Boolean.FALSE;
        }

        // Only the first holder is read; executing with no arguments throws here.
        String encryptionPassword = params[0].getPassword();
        // Stored so onPostExecute, on the UI thread, can pass the same file back to the holder.
        mBackupFile = params[0].getBackupFile();
        boolean success = BackupFileHelper.Instance().setFileDetails(mTaskHolder.getHolderContext(),
                mBackupFile, encryptionPassword);
        return success ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (mTaskHolder != null) {
            mTaskHolder.onFileVerificationComplete(result, mBackupFile);
        }
    }

    public interface ITaskHolder {

        void onFileVerificationComplete(boolean success, BackupFile file);

        Context getHolderContext();
    }
}
