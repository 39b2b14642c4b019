/*
 * Supplies the SMS processors and help screen to the shared task runner and adds SMS checks around
 * a restore. Before a restore, a pending restart flag aborts it with an error. After a restore it
 * chains dialogs, each started from the previous one's button: the slow-messaging warning unless
 * turned off, then a note if drafts were restored, then a warning if one particular messaging
 * package is installed. On KitKat and later it also asks for the default SMS app to be switched
 * back.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.CustomActionBarActivity;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public class SmsTaskRunner extends TaskRunner {

    public SmsTaskRunner(CustomActionBarActivity activity) {
        super(activity);
    }

    @Override
    protected Intent createHelpActivityIntent(Context context) {
        return new Intent(context, Help.class);
    }

    @Override
    protected BackupProcessor getBackupProcessor() {
        return SmsBackupProcessor.Instance();
    }

    @Override
    protected RestoreProcessor getRestoreProcessor() {
        return SmsRestoreProcessor.Instance();
    }

    @Override
    protected void performActionsAfterRestore(final Context context) {
        // inform about slow messaging
        if (PreferenceHelper.getBooleanPreference(context, "disable_slow_message_warning")) {
            // With the warning turned off, the chain goes straight to the drafts step.
            showDraftsMessage(context);
        } else {
            AlertDialogHelper.DisplayMessageWithCheckBox(
                    context,
                    context.getString(R.string.slow_messaging_warning),
                    R.string.button_ok,
                    new AlertDialogHelper.CheckboxDialogOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.setBooleanPreference(
                                        context, "disable_slow_message_warning", true);
                            }

                            showDraftsMessage(context);
                        }
                    },
                    R.string.button_help,
                    new AlertDialogHelper.CheckboxDialogOnClickListener() {
                        // The help button also saves a ticked do-not-remind, opens a help page in
                        // a browser and still continues the chain.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.setBooleanPreference(
                                        context, "disable_slow_message_warning", true);
                            }

                            Uri uri = Uri.parse("http://backup-app.example/misc/faqs-about-sms-backup-restore#q23");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

                            showDraftsMessage(context);
                        }
                    },
                    R.string.do_not_remind,
                    false);
        }

        // restore default app in KitKat
        if (SdkHelper.hasKitKat()) {
            // Called right after the first dialog is requested rather than from its buttons, so
            // this reminder is not part of the chain above.
            SmsCompat.checkAndRestoreDefaultApp(context);
        }
    }

    @Override
    protected void performActionsBeforeRestore(Context context) throws CustomException {
        // Throwing hands the restart message back to the caller as a CustomException.
        if (PreferenceHelper.getBooleanPreference(context, "restart_required")) {
            LogHelper.logDebug("Phone needs to be restarted for restore to work");
            throw new CustomException(
                    context.getString(R.string.restart_required_for_restore));
        }
    }

    private void showDraftsMessage(final Context context) {
        // Reads whether SmsRestoreProcessor recorded restoring drafts. The next step runs from the
        // note's button, or directly when there were no drafts.
        if (SmsRestoreProcessor.Instance().getDraftsRestored()) {
            AlertDialogHelper.DisplayMessage(context,
                    context.getString(R.string.draft_messages_restored),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            warnAboutTextra(context);
                        }
                    });
        } else {
            warnAboutTextra(context);
        }
    }

    private void warnAboutTextra(final Context context) {
        // Returns early when the user has ticked do-not-remind before, and below when the package
        // is not installed.
        if (PreferenceHelper.getBooleanPreference(context, "disable_textra_warning")) {
            return;
        }

        String packageName = "com.textra";
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) { }

        // A missing package throws NameNotFoundException and leaves packageInfo null, which ends
        // the check without a dialog.
        if (packageInfo == null) {
            return;
        }

        // This is the last step of the chain, so its button only saves the do-not-remind choice.
        AlertDialogHelper.DisplayMessageWithCheckBox(
                context,
                context.getString(R.string.textra_warning),
                R.string.button_ok,
                new AlertDialogHelper.CheckboxDialogOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        if (isChecked) {
                            PreferenceHelper.setBooleanPreference(
                                    context, "disable_textra_warning", true);
                        }
                    }
                },
                0,
                null,
                R.string.do_not_remind,
                false
        );
    }
}
