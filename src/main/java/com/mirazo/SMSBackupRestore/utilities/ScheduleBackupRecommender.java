package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;

/**
 * Static helper that offers scheduled backups once to users who have not turned them on.
 */
public final class ScheduleBackupRecommender {

    /**
     * Interface through which clients can receive dialog callback. The callback is always invoked, even if dialog is
     * not shown.
     */
    public interface IDialogCallback {

        /**
         * Called when scheduled backup recommendation dialog is closed or its logic is finished otherwise.
         */
        void onComplete();
    }

    /**
     * Recommends user to setup scheduled backups if likely appropriate.
     *
     * @param context
     *            The context where the dialog will be displayed
     * @param dialogCallback
     *            Callback through which clients can receive dialog callback
     */
    public static void recommendScheduledBackups(final Context context, final IDialogCallback dialogCallback) {
        // If scheduled backup is not already on and has not been previously recommended, prompt user
        if (!PreferenceHelper.getBooleanPreference(context, "use_scheduled_backups") &&
                !PreferenceHelper.getBooleanPreference(context, "shown_schedule_backup_recommendation")) {
            // The callback fires only from a button click here, after the user answers.
            AlertDialogHelper.DisplayMessage(context, context.getString(R.string.scheduled_backup_recommendation),
                    R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the schedule settings before reporting completion.
                            context.startActivity(new Intent(context, ScheduleSettingsActivity.class));

                            if (dialogCallback != null) {
                                dialogCallback.onComplete();
                            }
                        }
                    }, R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialogCallback != null) {
                                dialogCallback.onComplete();
                            }
                        }
                    });

            // Marked as shown as soon as the dialog is displayed, so it is not offered again even
            // if the user never answers.
            PreferenceHelper.setBooleanPreference(context, "shown_schedule_backup_recommendation", true);
        } else if (dialogCallback != null) {
            // With no dialog to show, completes immediately so callers can carry on.
            dialogCallback.onComplete();
        }
    }
}
