/*
 * Builds Material dialogs with optional titles and buttons, a variant with a checkbox, and the
 * dialog that shows the outcome of a file operation. Every DisplayMessage overload fills in
 * defaults and ends in the seven-argument form. That form alone decides which buttons exist and
 * whether the dialog can be cancelled. The result dialog is created but left unshown, so the
 * caller decides when to display it.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupLocationPreferencesActivity;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;

/**
 * Plain message and confirmation dialogs that need no fragment. A dialog whose buttons have
 * listeners can only be closed with a button, so the caller always hears back; a button text id
 * of 0 or less leaves that button out.
 */
public class AlertDialogHelper {
    /**
     * A button of a dialog with a checkbox, told the checkbox state.
     */
    public interface ICheckboxDialogOnClickListener {
        /**
         * whichButton is the button id the dialog passes to its click listener, and isChecked is
         * the checkbox state at the moment of the click.
         */
        void onClick(DialogInterface dialog, int whichButton, boolean isChecked);
    }

    public static void DisplayMessage(Context context, CharSequence message) {
        // With no listener the dialog can be cancelled, and no one is told when it closes.
        DisplayMessage(context, message, null);
    }

    public static void DisplayMessage(Context context, CharSequence message,
                                      DialogInterface.OnClickListener okClickListener) {
        // Only an OK button is added, because a negative text id of 0 leaves that button out.
        DisplayMessage(context, message, R.string.button_ok, okClickListener, 0, null);
    }

    public static void DisplayMessage(Context context, CharSequence message,
                                      int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener) {
        DisplayMessage(context, message, positiveButtonTextId, positiveClickListener, 0, null);
    }

    public static void DisplayMessage(Context context, CharSequence message,
                                      int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener,
                                      int negativeButtonTextId, DialogInterface.OnClickListener negativeClickListener) {
        // A title id of 0 gives a dialog with no title.
        DisplayMessage(context, 0, message, positiveButtonTextId, positiveClickListener,
                negativeButtonTextId, negativeClickListener);
    }

    public static void DisplayMessage(Context context, int titleId, CharSequence message,
                                      int positiveButtonTextId, DialogInterface.OnClickListener positiveClickListener,
                                      int negativeButtonTextId, DialogInterface.OnClickListener negativeClickListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context).setMessage(message);
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        if (positiveButtonTextId > 0) {
            builder.setPositiveButton(positiveButtonTextId, positiveClickListener);
        }
        if (negativeButtonTextId > 0) {
            builder.setNegativeButton(negativeButtonTextId, negativeClickListener);
        }
        // For example, a dialog with only a positive listener cannot be dismissed by back or an
        // outside tap, so that listener is sure to run.
        builder.setCancelable(positiveClickListener == null && negativeClickListener == null);
        builder.show();
    }

    public static void DisplayMessageWithCheckBox(Context context, CharSequence message,
                                                  int positiveButtonTextId, ICheckboxDialogOnClickListener positiveClickListener,
                                                  int negativeButtonTextId, ICheckboxDialogOnClickListener negativeClickListener,
                                                  int checkBoxTextId, boolean checked) {
        // The layout is inflated with no parent because the dialog builder attaches it as the
        // dialog's view.
        View layout = LayoutInflater.from(context).inflate(R.layout.alert_with_checkbox, null);
        TextView textView = layout.findViewById(R.id.alert_with_checkbox_textView);
        textView.setText(message);
        CheckBox checkBox = layout.findViewById(R.id.alert_with_checkbox_checkbox);
        // checkBoxTextId is passed straight to setText, so it must name a string resource; unlike
        // the button ids, 0 is not treated as "none".
        checkBox.setText(checkBoxTextId);
        checkBox.setChecked(checked);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setView(layout)
                .setCancelable(false);
        if (positiveButtonTextId > 0) {
            builder.setPositiveButton(positiveButtonTextId,
                    createCheckboxClickListener(checkBox, positiveClickListener));
        }
        if (negativeButtonTextId > 0) {
            builder.setNegativeButton(negativeButtonTextId,
                    createCheckboxClickListener(checkBox, negativeClickListener));
        }
        builder.show();
    }

    /**
     * The result table of an operation, with the errors when there were any. OK calls the click
     * listener; so do the extra buttons, after sending the logs (offered when the operation
     * failed and allows it) or opening the backup location settings (when the result asks for
     * it). The dialog is returned unshown.
     */
    public static AlertDialog createDialogFromResult(final Activity activity, final OperationResult result,
                                                     final DialogInterface.OnClickListener clickListener) {
        View layout = result.generateOperationResultDialogView(activity);
        // A cancelled operation shows no error text, and the send-logs button then sends an empty
        // string.
        final String errors = result.isCancelled() ? "" : result.getErrors();
        // When there are no errors, the message view keeps whatever visibility the layout gives
        // it.
        if (!TextUtils.isEmpty(errors)) {
            TextView messageTextView = layout.findViewById(R.id.operation_result_message_textView);
            messageTextView.setText(errors.trim());
            messageTextView.setVisibility(View.VISIBLE);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(getResultTitle(activity, result))
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, clickListener);

        if (result.hasFailed() && result.showSendLogButton()) {
            builder.setNeutralButton(R.string.send_logs_to_developer, (dialog, which) -> {
                // The same error text shown in the dialog goes with the logs.
                LogHelper.sendLogs(activity, errors);
                // The caller hears the neutral button's id, so it can tell which button closed the
                // dialog.
                notifyClick(clickListener, dialog, which);
            });
        }
        if (result.showBackupFolderSettingsButton()) {
            builder.setNegativeButton(R.string.change_backup_location, (dialog, which) -> {
                // The settings screen is started first; the caller's listener then runs with the
                // negative button's id.
                activity.startActivity(new Intent(activity, BackupLocationPreferencesActivity.class));
                notifyClick(clickListener, dialog, which);
            });
        }
        return builder.create();
    }

    private static DialogInterface.OnClickListener createCheckboxClickListener(
            final CheckBox checkBox, final ICheckboxDialogOnClickListener listener) {
        // The checkbox and listener are captured here; a null listener makes the button simply
        // close the dialog.
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(dialog, which, checkBox.isChecked());
            }
        };
    }

    /**
     * A null listener is allowed, since createDialogFromResult passes its clickListener through
     * unchecked.
     */
    private static void notifyClick(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * For example "Restore completed". File operations: 2 restore, 6 delete backups, 12 transfer,
     * 17 unrestrict messages, 18 delete duplicates, anything else a backup.
     */
    private static String getResultTitle(Context context, OperationResult result) {
        int operationNameId;
        // The cases are compile-time int constants of FileOperation; any other value, including an
        // unknown one, falls to the backup name.
        switch (result.getFileOperation()) {
            case FileOperation.Restore:
                operationNameId = R.string.restore;
                break;
            case FileOperation.DeleteBackups:
                operationNameId = R.string.delete_backups;
                break;
            case FileOperation.Transfer:
                operationNameId = R.string.transfer;
                break;
            case FileOperation.UnrestrictMessages:
                operationNameId = R.string.unrestrict_messages;
                break;
            case FileOperation.DeleteDuplicates:
                operationNameId = R.string.delete_duplicate_messages;
                break;
            default:
                operationNameId = R.string.backup;
                break;
        }

        int titleId;
        // Cancellation is checked before failure, so a cancelled operation that also failed is
        // titled as cancelled.
        if (result.isCancelled()) {
            titleId = R.string.operation_cancelled;
        } else if (result.hasFailed()) {
            titleId = R.string.operation_failed;
        } else {
            titleId = R.string.operation_completed;
        }
        // The operation name fills the status string's format argument, for example
        // operation_completed with the restore name.
        return context.getString(titleId, context.getString(operationNameId));
    }
}
