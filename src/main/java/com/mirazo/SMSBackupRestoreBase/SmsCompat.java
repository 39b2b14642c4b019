/*
 * Handles the switch of the default SMS app that a restore on Android KitKat and later depends on:
 * before a restore it asks the user to make this app the default, and after it, it reminds them to
 * switch back. checkAndChangeToDefaultApp stores the package that was default in the
 * "previous_sms_app" preference, and checkAndRestoreDefaultApp reads it to name that app in its
 * reminder. Both return true when the caller can go on at once and false when a dialog was shown
 * instead. On older versions isDefaultSmsApp is always false and setDefaultSmsApp does nothing.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

// this class concentrates all the new Kitkat compatibility stuff
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SmsCompat {
    /**
     * Returns true only when this app is already the default. Otherwise it records the current
     * default, shows the prompt and returns false so the caller stops; the change request is sent
     * only from the dialog's button.
     */
    public static boolean checkAndChangeToDefaultApp(final Context context, String operation) {
        if (!isDefaultSmsApp(context)) {
            // save the current default app so it can be suggested again later
            final String previousApp = Telephony.Sms.getDefaultSmsPackage(context);
            PreferenceHelper.setStringPreference(
                    context,
                    "previous_sms_app",
                    previousApp);

            // A null or empty previous package is shown with a generic label; otherwise getAppName
            // turns it into a readable name.
            AlertDialogHelper.DisplayMessage(
                    context,
                    String.format(
                            context.getString(R.string.change_default_messaging_app_before_restore),
                            context.getString(R.string.app_name),
                            operation,
                            TextUtils.isEmpty(previousApp) ? "Messaging" : getAppName(context, previousApp)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SmsCompat.setDefaultSmsApp(context);
                        }
                    });

            return false;
        } else {
            return true;
        }
    }

    public static void checkAndRestoreDefaultApp(Context context) {
        checkAndRestoreDefaultApp(context, null);
    }

    /**
     * Shows the switch-back reminder only while this app is still the default and the user has not
     * ticked do-not-remind; it does not change the default itself. The given activity, if any, is
     * finished from the dialog's button, or at once when no dialog is needed. A false result means
     * the dialog is showing.
     */
    public static boolean checkAndRestoreDefaultApp(final Context context, final Activity activityToFinish) {
        if (isDefaultSmsApp(context) &&
                !PreferenceHelper.getBooleanPreference(
                        context, "disable_default_sms_app_reminder")) {
            final String previousApp = PreferenceHelper.getStringPreference(
                    context, "previous_sms_app");

            AlertDialogHelper.DisplayMessageWithCheckBox(
                    context,
                    String.format(context.getString(R.string.change_default_messaging_app_after_restore),
                            context.getString(R.string.app_name),
                            TextUtils.isEmpty(previousApp) ? "Messaging" : getAppName(context, previousApp)),
                    R.string.button_ok,
                    new AlertDialogHelper.CheckboxDialogOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            if (isChecked) {
                                // Ticking the box turns this reminder off for good, because the
                                // check above reads this preference.
                                PreferenceHelper.setBooleanPreference(
                                        context, "disable_default_sms_app_reminder", true);
                            }

                            if (activityToFinish != null)
                                activityToFinish.finish();
                        }
                    },
                    0,
                    null,
                    R.string.do_not_remind,
                    false
            );

            return false;
        } else {
            if (activityToFinish != null)
                activityToFinish.finish();

            return true;
        }
    }

    public static boolean isDefaultSmsApp(Context context) {
        if (SdkHelper.hasKitKat()) {
            // Compares package names, so a null default package simply gives false.
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }

        return false;
    }

    public static void setDefaultSmsApp(Context context) {
        setDefaultSmsApp(context, context.getPackageName());
    }

    public static void setDefaultSmsApp(Context context, String packageName) {
        if (SdkHelper.hasKitKat()) {
            // Asks the system to show its own change-default prompt; the default changes only if
            // the user accepts there.
            final Intent intent =
                    new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e){
                // On a device with no handler for this request, the exception text is shown in a
                // dialog instead of crashing the app.
                LogHelper.logError("Could not change default SMS app", e);
                AlertDialogHelper.DisplayMessage(context, e.getMessage());
            }
        }
    }

    private static String getAppName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {}
        // Falls back to the raw package name when the package is not found, for example when the
        // previous default app has since been removed.
        return (String)((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : packageName);
    }
}
