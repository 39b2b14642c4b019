/*
 * Checks through the package manager whether the old network add-on package is installed and, if
 * it is, shows a confirm dialog through the hosting activity. The activity's click handler for the
 * dialog tag then calls openAddOnInfoScreen, which opens the system app-details page for that same
 * package so the user can remove it.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * The cloud uploads used to run in a separate network add-on app. They are built in now, so an
 * installed add-on is obsolete and the user is asked to uninstall it.
 */
public class AddOnHelper {
    /**
     * The one package name used both by the install check and in the app-details URI, so the two
     * always refer to the same app.
     */
    private static final String SMS_NETWORK_ADD_ON_PACKAGE = "com.mirazo.SMSBackupRestoreNetworkAddon";

    /**
     * The tag the hosting activities answer in their dialog click handlers: its positive button
     * opens the add-on's info screen.
     */
    private static final String UNINSTALL_ADD_ON_DIALOG_TAG = "uninstall_add_on";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AddOnHelper() {
    }

    /**
     * Shows the uninstall prompt when the add-on is installed, and does nothing otherwise.
     */
    public static void checkAndUninstallAddOn(Activity activity) {
        // With a null activity or no add-on there is no dialog and nothing is logged.
        if (activity == null || !isSmsNetworkAddonInstalled(activity)) {
            return;
        }

        LogHelper.logDebug("Obsolete network add-on is installed, asking the user to uninstall it");
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                activity.getString(R.string.uninstall_add_on),
                activity.getString(R.string.please_uninstall_network_addon),
                activity.getString(R.string.uninstall_addon_button_text),
                activity.getString(R.string.button_cancel));

        // CustomActionBarActivity shows the dialog through its own showDialogSafely. A plain
        // FragmentActivity shows it only while its state is not saved, because committing a dialog
        // after onSaveInstanceState throws IllegalStateException. Any other activity type gets no
        // dialog.
        if (activity instanceof CustomActionBarActivity) {
            ((CustomActionBarActivity) activity).showDialogSafely(dialog, UNINSTALL_ADD_ON_DIALOG_TAG);
        } else if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            if (!fragmentActivity.getSupportFragmentManager().isStateSaved()) {
                dialog.show(fragmentActivity.getSupportFragmentManager(), UNINSTALL_ADD_ON_DIALOG_TAG);
            }
        }
    }

    /**
     * Opens the system app info screen of the add-on, where the user can uninstall it.
     */
    public static void openAddOnInfoScreen(Activity activity) {
        // The settings screen expects a "package:<name>" URI, which Uri.fromParts builds from the
        // scheme and the package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", SMS_NETWORK_ADD_ON_PACKAGE, null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the settings action, the failure is only logged and the
            // user sees nothing.
            LogHelper.logError(activity, "Could not open the add-on info screen", e);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. The flags
     * value 0 asks for no extra package details.
     */
    public static boolean isSmsNetworkAddonInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SMS_NETWORK_ADD_ON_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
