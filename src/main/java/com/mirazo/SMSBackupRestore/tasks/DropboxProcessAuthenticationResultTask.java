/*
 * Reads the Dropbox sign-in result on a background thread and then reports whether it succeeded.
 * The holder supplies the context and fragment manager when the task starts. A progress dialog is
 * shown first when a fragment manager is available, and it is closed before the holder's callback
 * runs.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;

/**
 * Reads the result of the Dropbox sign-in in the background (storing the credential and asking
 * Dropbox for the account) while a progress dialog is shown, then tells the holder.
 */
public class DropboxProcessAuthenticationResultTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Tag under which the progress dialog is added to the holder's fragment manager.
     */
    private static final String PROGRESS_DIALOG_TAG = "dropbox_authentication_progress";

    private final ITaskHolder mTaskHolder;
    private final Context mApplicationContext;
    private ProgressDialogFragment mProgressDialog;

    public DropboxProcessAuthenticationResultTask(ITaskHolder taskHolder) {
        mTaskHolder = taskHolder;
        // Only the application context reaches the background call, so the work holds no reference
        // to the screen's context.
        mApplicationContext = taskHolder.getContext().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        FragmentManager fragmentManager = mTaskHolder.getFragmentManager();
        // Showing a dialog fragment after the state has been saved throws IllegalStateException,
        // so the task then runs with no dialog and mProgressDialog stays null.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            mProgressDialog = new ProgressDialogFragment.Builder(mTaskHolder.getContext())
                    .setMessage(mTaskHolder.getContext().getString(R.string.please_wait))
                    .setCancelable(false)
                    .setShowCancelButton(false)
                    .build();
            mProgressDialog.show(fragmentManager, PROGRESS_DIALOG_TAG);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return DropboxHelper.getInstance().processAuthenticationResult(mApplicationContext);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (mProgressDialog != null) {
            // The screen may have saved its state while the work ran, so the dismissal is allowed
            // to lose state instead of throwing.
            mProgressDialog.dismissAllowingStateLoss();
        }

        // A null result counts as a failure, so the holder always gets a plain boolean.
        mTaskHolder.onAuthenticationResultProcessed(Boolean.TRUE.equals(result));
    }

    public interface ITaskHolder {
        Context getContext();

        FragmentManager getFragmentManager();

        void onAuthenticationResultProcessed(boolean result);
    }
}
