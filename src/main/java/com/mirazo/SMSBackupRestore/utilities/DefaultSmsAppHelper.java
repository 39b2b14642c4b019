/*
 * Checks whether this app holds the default SMS role and, when it does not, stores the current
 * default package under "previous_sms_app" and shows a confirmation dialog held in the shared
 * static sExistingChangeDialog. onChangeSmsAppDialogPositiveButtonClick saves that package again
 * and starts the system role request with CHANGE_SMS_APP_REQUEST_CODE, and
 * defaultSmsAppOperationsAllowed then judges the response code. notifyAboutDefaultSmsApp reads the
 * saved package later to remind the user to switch back, and can launch that app. Package-private
 * @VisibleForTesting predicates take plain booleans, while the public wrappers gather SDK level,
 * preferences and role state.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.BaseFragment;

public class DefaultSmsAppHelper
{
    /**
     * Both show paths use this tag, so the Fragment and Activity variants register the dialog
     * under the same name.
     */
    public static final String CHANGE_SMS_APP_DIALOG_TAG = "change_sms_app";
    /**
     * Request code passed to startActivityForResult for the role request, so the result handler
     * must compare against this value.
     */
    public static final int CHANGE_SMS_APP_REQUEST_CODE = 5000;

    /**
     * Existing dialog to change SMS app
     */
    private static AlertDialogFragment sExistingChangeDialog;

    /**
     * Change to default system app, if needed
     * <p>
     * Display dialog to confirm users willingness, if needed
     */
    public static boolean checkAndChangeToDefaultApp(@NonNull Fragment activeFragment, String operationName)
    {
        // Reuses operationName as the details argument, so the message shows the same text in both
        // placeholders.
        return checkAndChangeToDefaultApp(activeFragment, operationName, operationName);
    }

    public static boolean checkAndChangeToDefaultApp(@NonNull Fragment activeFragment, String operationName, String operationDetails)
    {
        Context context = activeFragment.getContext();
        BaseFragment baseFragment;
        DialogFragmentCommon commonFragment;

        // Any fragment that is not a BaseFragment is cast to DialogFragmentCommon, so the caller
        // must pass one of these two types or the cast fails.
        if (activeFragment instanceof BaseFragment)
        {
            baseFragment = (BaseFragment)activeFragment;
            commonFragment = null;
        }
        else
        {
            baseFragment = null;
            commonFragment = (DialogFragmentCommon)activeFragment;
        }

        // If the app is already the default, it returns true at once without writing preferences
        // or showing a dialog. Otherwise it records the previous package first, because the
        // message and the later reminder both read it.
        if (!isDefaultSmsApp(context))
        {
            String previousPackage = getDefaultSmsPackage(context);
            // The same key is read by getPreviousDefaultSmsAppName,
            // isGoogleMessagesTheMessagingApp and getPreviousDefaultSmsAppLaunchIntent.
            PreferenceHelper.setStringPreference(context, "previous_sms_app", previousPackage);

            // Safely dismiss any existing dialog
            if (sExistingChangeDialog != null && sExistingChangeDialog.isVisible())
            {
                // A visible earlier dialog is dismissed through the same host that shows the new
                // one, so two change dialogs never stack.
                if (baseFragment != null)
                {
                    baseFragment.dismissDialogSafely(sExistingChangeDialog);
                }
                else
                {
                    commonFragment.dismissDialogSafely(sExistingChangeDialog);
                }
            }

            CharSequence message = buildChangeDefaultSmsAppMessage(context, operationName, operationDetails, previousPackage);

            // The new dialog replaces the static reference and has no title, only the built
            // message and OK/Cancel labels.
            sExistingChangeDialog = AlertDialogFragment.newInstance(
                null,
                message,
                context.getString(R.string.button_ok),
                context.getString(R.string.button_cancel));

            if (baseFragment != null)
            {
                baseFragment.showDialogSafely(sExistingChangeDialog, CHANGE_SMS_APP_DIALOG_TAG);
            }
            else
            {
                commonFragment.showDialogSafely(sExistingChangeDialog, CHANGE_SMS_APP_DIALOG_TAG);
            }
            // False tells the caller to stop for now. Any follow-up happens only through the
            // dialog and the role request result.
            return false;
        }

        return true;
    }

    /**
     * Change to default system app, if needed
     * <p>
     * Display dialog to confirm users willingness, if needed
     */
    public static boolean checkAndChangeToDefaultApp(@NonNull CustomActionBarActivity activity, String operationName)
    {
        return checkAndChangeToDefaultApp(activity, operationName, operationName);
    }

    public static boolean checkAndChangeToDefaultApp(@NonNull CustomActionBarActivity activity, String operationName, String operationDetails)
    {
        // Same flow as the Fragment variant, with the activity acting as both context and dialog
        // host.
        if (!isDefaultSmsApp(activity))
        {
            String previousPackage = getDefaultSmsPackage(activity);
            PreferenceHelper.setStringPreference(activity, "previous_sms_app", previousPackage);

            // Safely dismiss any existing dialog
            if (sExistingChangeDialog != null && sExistingChangeDialog.isVisible())
            {
                activity.dismissDialogSafely(sExistingChangeDialog);
            }

            CharSequence message = buildChangeDefaultSmsAppMessage(activity, operationName, operationDetails, previousPackage);

            sExistingChangeDialog =
                AlertDialogFragment.newInstance(
                    null,
                    message,
                    activity.getString(R.string.button_ok),
                    activity.getString(R.string.button_cancel));

            activity.showDialogSafely(sExistingChangeDialog, CHANGE_SMS_APP_DIALOG_TAG);

            return false;
        }

        return true;
    }

    /**
     * Build the change default SMS app message
     */
    @VisibleForTesting
    static CharSequence buildChangeDefaultSmsAppMessage(Context context, String operationName, String operationDetails, String previousPackage)
    {
        String appName;

        // A null or empty package falls back to the generic string. Otherwise getAppName returns
        // the app label, or the package name itself if the package is not installed.
        if (TextUtils.isEmpty(previousPackage))
        {
            // Unknown previous app; use generic text

            appName = context.getString(R.string.your_preferred_messaging_app);
        }
        else
        {
            appName = getAppName(context, previousPackage);
        }

        // On Android 10 and later a different string is used. Its format arguments are, in order,
        // this app's name, the operation name, the previous app's name and the operation details,
        // and the result is parsed as HTML.
        return Common.fromHtml(
            context.getString(
                SdkHelper.hasAndroid10() ? R.string.change_default_sms_app_android10 : R.string.change_default_sms_app,
                context.getString(R.string.app_name),
                operationName,
                appName,
                operationDetails));
    }

    /**
     * Check if a default SMS app operation is allowed to proceed
     * @param context Application context
     * @param responseCode Response code from change default apps dialog
     * @return True if further processing is allowed
     */
    public static boolean defaultSmsAppOperationsAllowed(Context context, int responseCode)
    {
        // Allow the operation to proceed if User clicked on OK
        if (responseCode == Activity.RESULT_OK)
        {
            // OK allows the operation whether or not the default actually changed.
            return true;
        }

        String currentDefaultPackage = DefaultSmsAppHelper.getDefaultSmsPackage(context);

        // A cancel result with a non-null default package always ends in false. Only the
        // null-package case is examined further.
        if (currentDefaultPackage == null)
        {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;

            LogHelper.logDebug("Received Cancel result for changing default SMS app and package name is null, Manufacturer: " + manufacturer + ", Brand: " + brand);

            // The brand check ignores case, so "OnePlus" and "ONEPLUS" both match. Any other brand
            // falls through to false.
            if (brand.equalsIgnoreCase("oneplus"))
            {
                // On OnePlus phones a cancel result with no default package is still allowed to proceed

                LogHelper.logDebug("Proceeding with Default SMS app operation...");

                return true;
            }
        }

        return false;
    }

    /**
     * Get name of default SMS app
     */
    public static String getDefaultSmsAppDetails(Context context)
    {
        // Produces the label followed by the package in parentheses. For example, label X and
        // package p.q give "X (p.q)".
        String packageName = getDefaultSmsPackage(context);
        String appName = getAppName(context, packageName);

        return appName + " (" + packageName + ")";
    }

    public static String getPreviousDefaultSmsAppName(Context context)
    {
        String defaultApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");
        if (TextUtils.isEmpty(defaultApp))
        {
            // Unknown previous app; use generic text

            return context.getString(R.string.your_preferred_messaging_app);
        }

        return getAppName(context, defaultApp);
    }

    public static boolean isGoogleMessagesTheMessagingApp(Context context)
    {
        return isGoogleMessagesTheMessagingApp(getDefaultSmsPackage(context), context.getPackageName(), PreferenceHelper.getStringPreference(context, "previous_sms_app"));
    }

    @VisibleForTesting
    static boolean isGoogleMessagesTheMessagingApp(@Nullable String defaultSmsPackage, String currentApp, @Nullable String previousApp)
    {
        // The saved previous app is used when there is no default or this app itself is the
        // default; otherwise the current default is used. Example: default equals currentApp and
        // previousApp is "com.google.android.apps.messaging", so the result is true.
        String messagingPackage = TextUtils.isEmpty(defaultSmsPackage) || defaultSmsPackage.equals(currentApp) ? previousApp : defaultSmsPackage;

        return "com.google.android.apps.messaging".equals(messagingPackage);
    }

    /**
     * Check if this app is currently the active default messaging app
     */
    public static boolean isDefaultSmsApp(Context context)
    {
        // From Android 14 the role must be both available and held. Earlier versions compare this
        // app's package with the system default package.
        if (SdkHelper.hasAndroid14())
        {
            RoleManager roleManager = (RoleManager)context.getSystemService(Context.ROLE_SERVICE);
            return roleManager.isRoleAvailable(RoleManager.ROLE_SMS) && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }
        else
        {
            return context.getPackageName().equals(getDefaultSmsPackage(context));
        }
    }

    public static boolean shouldPromptToBackupAsDefaultSmsApp(Context context)
    {
        // True only on Android 16 with both backup preferences on and this app not the default.
        return shouldPromptToBackupAsDefaultSmsApp(
            SdkHelper.hasAndroid16(),
            PreferenceHelper.getBooleanPreference(context, "backup_as_default_sms_app"),
            PreferenceHelper.getBooleanPreference(context, "backup_text_messages"),
            isDefaultSmsApp(context));
    }

    public static boolean shouldPromptToTransferAsDefaultSmsApp(Context context)
    {
        // Transfer prompts depend only on the SDK level and the role state, not on any preference.
        return SdkHelper.hasAndroid16() && !isDefaultSmsApp(context);
    }

    public static boolean shouldWarnAboutMmsWithoutAddress(Context context, int mmsWithoutAddressCount)
    {
        // A zero or negative count returns false before the role state is queried.
        if (mmsWithoutAddressCount <= 0)
        {
            return false;
        }

        return shouldWarnAboutMmsWithoutAddress(SdkHelper.hasAndroid16(), mmsWithoutAddressCount, DefaultSmsAppHelper.isDefaultSmsApp(context));
    }

    public static boolean shouldOfferDefaultSmsAppForConversationList(Context context)
    {
        return shouldOfferDefaultSmsAppForConversationList(SdkHelper.hasAndroid16(), isDefaultSmsApp(context));
    }

    public static void notifyAboutDefaultSmsApp(Context context, Runnable runAfterDialogDismissed)
    {
        // When no reminder is due, because this app is not the default or the user opted out, the
        // continuation runs immediately instead of after a dialog.
        if (!shouldNotifyAboutDefaultSmsApp(
            isDefaultSmsApp(context),
            PreferenceHelper.getBooleanPreference(context, "disable_default_sms_app_reminder")))
        {
            if (runAfterDialogDismissed != null)
            {
                runAfterDialogDismissed.run();
            }
            return;
        }

        // Comes from the saved previous package, or the generic phrase if none was saved.
        String messagingAppName = getPreviousDefaultSmsAppName(context);
        String message =
            context.getString(
                R.string.change_default_sms_app_after_process,
                context.getString(R.string.app_name),
                messagingAppName);

        // Shared by the plain OK button in both dialog layouts. It stores the checkbox state and
        // then runs the continuation.
        AlertDialogHelper.ICheckboxDialogOnClickListener callback =
            (dialog, whichButton, isChecked) ->
            {
                saveDoNotRemindAboutDefaultSmsApp(context, isChecked);

                if (runAfterDialogDismissed != null)
                {
                    runAfterDialogDismissed.run();
                }
            };

        // If the previous app can be launched, the first button opens it and OK becomes the second
        // button. Otherwise only OK with the shared callback is offered.
        if (canOpenPreviousDefaultSmsApp(context))
        {
            AlertDialogHelper.DisplayMessageWithCheckBox(
                context,
                message,
                R.string.change_default_sms_app_action,
                (dialog, whichButton, isChecked) ->
                {
                    saveDoNotRemindAboutDefaultSmsApp(context, isChecked);
                    // The order is to store the opt-out, launch the previous app, then run the
                    // continuation.
                    openPreviousDefaultSmsApp(context);

                    if (runAfterDialogDismissed != null)
                    {
                        runAfterDialogDismissed.run();
                    }
                },
                R.string.button_ok,
                callback,
                R.string.do_not_remind,
                false);
            return;
        }

        AlertDialogHelper.DisplayMessageWithCheckBox(
            context,
            message,
            R.string.button_ok,
            callback,
            0,
            null,
            R.string.do_not_remind,
            false);
    }

    public static void openPreviousDefaultSmsApp(Context context)
    {
        Intent intent = getPreviousDefaultSmsAppLaunchIntent(context);
        if (intent == null)
        {
            LogHelper.logDebug("Asked to open the previous default SMS app but it is not known or not installed");
            return;
        }

        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try
        {
            // Launch failures are logged and swallowed, so callers continue normally.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException | SecurityException e)
        {
            LogHelper.logError(context, "Could not open the previous default SMS app", e);
        }
    }

    public static boolean canOpenPreviousDefaultSmsApp(Context context)
    {
        return getPreviousDefaultSmsAppLaunchIntent(context) != null;
    }

    @Nullable
    private static Intent getPreviousDefaultSmsAppLaunchIntent(Context context)
    {
        String previousDefaultSmsApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");
        // Returns null when nothing was saved or the saved package is this app, so the app never
        // tries to launch itself. getLaunchIntentForPackage also yields null for a package with no
        // launch activity.
        if (TextUtils.isEmpty(previousDefaultSmsApp) || context.getPackageName().equals(previousDefaultSmsApp))
        {
            return null;
        }

        return context.getPackageManager().getLaunchIntentForPackage(previousDefaultSmsApp);
    }

    private static void saveDoNotRemindAboutDefaultSmsApp(Context context, boolean isChecked)
    {
        // An unchecked box never clears an opt-out that was stored earlier.
        if (isChecked)
        {
            PreferenceHelper.setBooleanPreference(context, "disable_default_sms_app_reminder", true);
        }
    }

    @VisibleForTesting
    static boolean shouldNotifyAboutDefaultSmsApp(boolean isDefaultSmsApp, boolean disableDefaultSmsAppReminder)
    {
        // For example, (true, false) gives true, while a disabled reminder or not being the
        // default gives false.
        return isDefaultSmsApp && !disableDefaultSmsAppReminder;
    }

    @VisibleForTesting
    static boolean shouldOfferDefaultSmsAppForConversationList(boolean hasAndroid16, boolean isDefaultSmsApp)
    {
        return hasAndroid16 && !isDefaultSmsApp;
    }

    @VisibleForTesting
    static boolean shouldPromptToBackupAsDefaultSmsApp(
        boolean hasAndroid16,
        boolean backupAsDefaultPreference,
        boolean shouldBackupTextMessages,
        boolean isAppDefaultSmsApp)
    {
        // All four conditions must hold. Any single false input, including the app already being
        // the default, suppresses the prompt.
        return hasAndroid16 && backupAsDefaultPreference && shouldBackupTextMessages && !isAppDefaultSmsApp;
    }

    @VisibleForTesting
    static boolean shouldWarnAboutMmsWithoutAddress(
        boolean hasAndroid16,
        int mmsWithoutAddressCount,
        boolean isDefaultSmsApp)
    {
        // The count check repeats the wrapper's guard, so direct callers with a zero count also
        // get false.
        return hasAndroid16 && mmsWithoutAddressCount > 0 && !isDefaultSmsApp;
    }

    public static void onChangeSmsAppDialogPositiveButtonClick(Activity activity, Fragment fragment)
    {
        // The fragment's context is preferred, and the activity is used only when no fragment is
        // given.
        Context context = fragment != null ? fragment.getContext() : activity;

        // Preemptively save the current default SMS app
        PreferenceHelper.setStringPreference(context, "previous_sms_app", getDefaultSmsPackage(context));

        // The preference is overwritten just before the request, so it reflects the default at
        // click time rather than when the dialog was built.
        Intent intent;
        // Android 10 and later use the RoleManager request intent, and older versions use
        // ACTION_CHANGE_DEFAULT. The package extra is added to either intent.
        if (SdkHelper.hasAndroid10())
        {
            RoleManager roleManager = (RoleManager)context.getSystemService(Context.ROLE_SERVICE);
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        }
        else
        {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        }

        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());

        try
        {
            // The result goes to the fragment when one is given, otherwise to the activity, under
            // the same request code.
            if (fragment != null)
            {
                fragment.startActivityForResult(intent, CHANGE_SMS_APP_REQUEST_CODE);
            }
            else
            {
                activity.startActivityForResult(intent, CHANGE_SMS_APP_REQUEST_CODE);
            }
        }
        catch (ActivityNotFoundException e)
        {
            LogHelper.logError(context, "Could not change default SMS app", e);
        }

        // Clearing the reference makes the next check build a fresh dialog. This runs even when
        // starting the request failed.
        sExistingChangeDialog = null; // Force recreate
    }

    /**
     * Get application name for a particular package
     * Defaults to package name if unable to determine
     */
    private static String getAppName(Context context, String packageName)
    {
        String appName = packageName;

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo;
        try
        {
            // A package that is not found leaves appInfo null, and the method then returns the
            // package name unchanged.
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInfo = null;
        }

        return (String)(appInfo != null ? packageManager.getApplicationLabel(appInfo) : appName);
    }

    /**
     * Get the package name of the current default SMS app
     */
    private static String getDefaultSmsPackage(Context context)
    {
        // The system call can return null when no default SMS app is set, which callers such as
        // defaultSmsAppOperationsAllowed check for.
        return Telephony.Sms.getDefaultSmsPackage(context);
    }
}
