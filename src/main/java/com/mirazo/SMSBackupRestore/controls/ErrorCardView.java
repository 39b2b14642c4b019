/*
 * Rebuilds the failure card from stored preferences each time it is shown. updateDisplay decodes
 * the last backup result from JSON and fills the date, error and pending-upload lines.
 * setupSecondaryAction then picks one secondary button and stores its action. The click listeners
 * set in setupView never change: one calls the holder directly, and the other runs whatever action
 * is stored at tap time, so each refresh retargets the secondary button without rebinding it.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

/**
 * Card describing the failure of the last backup, read from the stored "last_backup_result". The
 * primary action retries the backup. The secondary action leads to what most likely fixes the
 * failure: the upload queue, the old archive password, the app permissions, the local folder or
 * the settings of a cloud whose upload failed.
 */
public class ErrorCardView extends CustomCardView {
    /**
     * Cloud names as openCloudSettings takes them, each with the preference that enables it.
     */
    private static final String[][] CLOUDS = {
            {"GoogleDrive", "send_backup_drive"},
            {"Dropbox", "send_backup_dropbox"},
            {"OneDrive", "send_backup_one_drive"},
            {"WebDAV", "send_backup_web_dav"},
            {"Email", "send_backup_email"}};

    private TextView mTitleTextView;
    private TextView mLine2TextView;
    private TextView mLine3TextView;
    private TextView mLine4TextView;
    private TextView mPrimaryActionTextView;
    private TextView mSecondaryActionTextView;
    /**
     * Chosen by setupSecondaryAction and run by the fixed click listener. It is null whenever the
     * button is hidden.
     */
    private Runnable mSecondaryAction;
    private boolean mShowingQueueAction;

    public ErrorCardView(Context context) {
        super(context);
    }

    public ErrorCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True while the secondary action opens the upload queue, so the holder need not show the
     * pending uploads card as well.
     */
    public boolean isShowingQueueAction() {
        return mShowingQueueAction;
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.error_card_view, this);

        mTitleTextView = findViewById(R.id.error_title_textView);
        mLine2TextView = findViewById(R.id.error_line_2_textView);
        mLine3TextView = findViewById(R.id.error_line_3_textView);
        mLine4TextView = findViewById(R.id.error_line_4_textView);
        mPrimaryActionTextView = findViewById(R.id.error_primary_action_textView);
        mSecondaryActionTextView = findViewById(R.id.error_secondary_action_textView);

        mPrimaryActionTextView.setText(R.string.retry);
        // Retry always goes straight to the holder, whatever the failure type.
        mPrimaryActionTextView.setOnClickListener(view -> getCardHolder().startBackup());
        mSecondaryActionTextView.setOnClickListener(view -> {
            if (mSecondaryAction != null) {
                mSecondaryAction.run();
            }
        });
    }

    @Override
    protected void onHide() {
    }

    @Override
    protected void onShow() {
        updateDisplay();
    }

    @Override
    public void updateDisplay() {
        Context context = getContext();
        // Null when nothing is stored or the JSON cannot be parsed. Each line below then falls
        // back to a default.
        OperationResult result = getLastBackupResult(context);

        mTitleTextView.setText(R.string.error_during_backup);

        // The result's own date is preferred. Without a result, the stored last backup date is
        // used, and a value of 0 or less hides the line.
        long date = result != null ? result.getDate()
                : PreferenceHelper.getLongPreference(context, "last_backup_date");
        if (date > 0) {
            mLine2TextView.setText(Common.getDateTimeFormattedForDisplay(context, date));
            mLine2TextView.setVisibility(VISIBLE);
        } else {
            mLine2TextView.setVisibility(GONE);
        }

        // Error text wins. If it is blank after trimming, the result's message is used instead,
        // and if both are empty the generic unknown error string is shown.
        String errors = result != null ? result.getErrors().trim() : "";
        if (TextUtils.isEmpty(errors) && result != null && !TextUtils.isEmpty(result.getMessage())) {
            errors = result.getMessage();
        }
        mLine3TextView.setText(TextUtils.isEmpty(errors) ? context.getString(R.string.unknown_error) : errors);

        // Both conditions must hold: the preference says the last backup left files queued, and
        // the worker still finds some. A queue emptied since then shows neither the line nor the
        // queue action.
        boolean filesQueued = PreferenceHelper.getBooleanPreference(context, "last_backup_had_files_queued")
                && PendingUploadWorker.hasFilesQueued(context);
        if (filesQueued) {
            mLine4TextView.setText(R.string.backup_pending_upload);
            mLine4TextView.setVisibility(VISIBLE);
        } else {
            mLine4TextView.setVisibility(GONE);
        }

        setupSecondaryAction(context, result, filesQueued);
    }

    /**
     * The first matching case wins. Failure type 5 is a wrong encryption password, 4 a missing
     * permission and 2 a local storage problem.
     */
    private void setupSecondaryAction(Context context, OperationResult result, boolean filesQueued) {
        // Both are reset first so an earlier refresh's choice cannot linger when this pass picks
        // another branch or hides the button.
        mShowingQueueAction = false;
        mSecondaryAction = null;

        // Branch order sets priority. For example, a type 5 failure with files still queued shows
        // the queue action, not the password entry.
        if (filesQueued) {
            mShowingQueueAction = true;
            showSecondaryAction(context.getString(R.string.view_upload_queue),
                    () -> getCardHolder().openPendingUploadsActivity());
        } else if (result != null && result.getFailureType() == 5) {
            showSecondaryAction(context.getString(R.string.password_enter),
                    () -> getCardHolder().getOldPasswordAndRetryArchiveModeBackup());
        } else if (result != null && result.getFailureType() == 4) {
            showSecondaryAction(context.getString(R.string.settings), () -> {
                try {
                    context.startActivity(Common.createSettingsIntent(context));
                } catch (Exception e) {
                    LogHelper.logError(context, "Could not open the app settings", e);
                }
            });
        } else if (result != null && (result.getFailureType() == 2 || result.showBackupFolderSettingsButton())) {
            showSecondaryAction(context.getString(R.string.change_backup_folder),
                    () -> getCardHolder().changeBackupLocation(false));
        } else {
            // Reached with no queued files and none of the listed failure types. A missing result
            // also lands here, and getFailedCloud returns null for it.
            String failedCloud = getFailedCloud(context, result);
            if (failedCloud != null) {
                showSecondaryAction(context.getString(R.string.settings),
                        () -> getCardHolder().openCloudSettings(failedCloud));
            } else {
                // mSecondaryAction stays null from the reset above.
                mSecondaryActionTextView.setVisibility(GONE);
            }
        }
    }

    private void showSecondaryAction(String text, Runnable action) {
        mSecondaryActionTextView.setText(text);
        mSecondaryActionTextView.setVisibility(VISIBLE);
        mSecondaryAction = action;
    }

    /**
     * Returns the first enabled cloud whose upload did not succeed, or null.
     */
    private static String getFailedCloud(Context context, OperationResult result) {
        // Without upload details no cloud can be blamed, so the settings shortcut is not offered.
        UploadBackupTaskResult uploadResult = result != null ? result.getUploadBackupTaskResult() : null;
        if (uploadResult == null) {
            return null;
        }

        // CLOUDS order sets priority: if the second and fifth rows are both enabled and failed,
        // the second row's name is returned. A disabled cloud is never returned, whatever its
        // upload result says.
        for (String[] cloud : CLOUDS) {
            if (PreferenceHelper.getBooleanPreference(context, cloud[1])
                    && !uploadResult.wasCloudBackupSuccessful(cloud[0])) {
                return cloud[0];
            }
        }

        return null;
    }

    private static OperationResult getLastBackupResult(Context context) {
        String lastResult = PreferenceHelper.getStringPreference(context, "last_backup_result");
        // A missing or empty preference means there is no result to decode.
        if (TextUtils.isEmpty(lastResult)) {
            return null;
        }

        try {
            return new Gson().fromJson(lastResult, OperationResult.class);
        } catch (JsonSyntaxException e) {
            LogHelper.logError(context, "Could not read the last backup result", e);
            return null;
        }
    }
}
