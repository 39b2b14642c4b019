/*
 * Builds the cloud backup preference screen, which has a Google Drive connector checkbox and a
 * connector settings entry. Both controls call allowCheckChange. That method checks that the
 * separate connector package is installed at a minimum version. If it is, it launches the
 * connector's setup activity. If not, it offers to open the store page and vetoes the checkbox.
 * Subclasses supply the client app name passed to the connector and can add preferences through
 * the hook called at the end of onCreate.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.mirazo.ActionBarCommon.ActionBarPreferenceActivity;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LogHelper;

public abstract class CloudBackupPreferencesActivity extends ActionBarPreferenceActivity {

    private static final String DriveConnectorPackageName = "com.mirazo.CloudBackupDriveConnector";
    private static final String DriveConnectorSetupActivityName = "DriveSetupActivity";
    /**
     * Compared against the connector's versionCode scaled by 100, so 1.0 requires versionCode 100
     * or higher.
     */
    private static final double mMinimumVersionForDrive = 1.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.cloud_backup_preferences);
        setTitle(R.string.backup_settings);
        // The key must exist in cloud_backup_preferences, because findPreference would otherwise
        // return null and the setTitle call would throw.
        CheckBoxPreference sendBackupToDrive = (CheckBoxPreference)findPreference(PreferenceKeys.DriveConnectorEnabled);

        sendBackupToDrive.setTitle(String.format(getString(R.string.connector_send_backup), "Google Drive"));
        sendBackupToDrive.setSummary(String.format(getString(R.string.connector_send_backup_summary), "Google Drive"));
        sendBackupToDrive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Returning false rejects the checkbox change, so the box cannot be ticked while
                // the connector is missing. Unticking passes false and is always allowed.
                return allowCheckChange((Boolean) newValue, DriveConnectorPackageName, DriveConnectorSetupActivityName, mMinimumVersionForDrive, "Google Drive");
            }
        });

        Preference driveSettings = (Preference)findPreference(PreferenceKeys.DriveConnectorSettings);
        driveSettings.setTitle(String.format(getString(R.string.connector_send_backup_settings), "Google Drive"));
        driveSettings.setSummary(String.format(getString(R.string.connector_send_backup_settings_summary), "Google Drive"));
        driveSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Passes true so that a click always runs the install check and opens the
                // connector's setup when it is present.
                allowCheckChange(true, DriveConnectorPackageName, DriveConnectorSetupActivityName, mMinimumVersionForDrive, "Google Drive");
                return true;
            }
        });

        // Runs after the built-in preferences are set up, so subclasses can add to or adjust them.
        addAdditionalPreferences();
    }

    // Method that can be overridden to add more preferences
    protected void addAdditionalPreferences()
    {
    }

    /**
     * Returns true at once when isEnabled is false. Otherwise it returns true only if the
     * connector is installed at the required version, in which case it also starts the connector
     * activity. If the connector is missing or too old, it shows the install prompt and returns
     * false.
     */
    private boolean allowCheckChange(boolean isEnabled, final String packageName, String settingsActivityName, final double minimumVersion, String connectorName)
    {
        boolean result = true;
        if (isEnabled)
        {
            PackageManager pm = getPackageManager();

            // Check if the connector is installed.
            boolean connectorIsInstalled;
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                // Example: with minimumVersion 1.0, versionCode 99 fails and 100 passes.
                connectorIsInstalled = (info != null) && (info.versionCode >= 100 * minimumVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed is treated the same as one that is too old.
                connectorIsInstalled = false;
            }

            if (connectorIsInstalled) {
                // Let the user update the settings for the connector.
                startActivity(createConnectorActivityIntent(packageName, settingsActivityName));
            }
            else {
                // The message is filled with the connector name and the minimum version. Only the
                // yes button gets a listener, which opens the connector's store listing.
                AlertDialogHelper.DisplayMessage(this,
                        String.format(getString(R.string.connector_backup_cannot_be_enabled), connectorName, minimumVersion),
                        R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Uri address = Uri.parse("https://market.android.com/details?id=" + packageName);
                                Intent i = new Intent(android.content.Intent.ACTION_VIEW, address);
                                startActivity(i);
                            }
                        },
                        R.string.button_no, null);

                result = false;
            }
        }
        return result;
    }

    // Create the intent that opens the given activity of the connector package.
    private Intent createConnectorActivityIntent(String packageName, String activityName)
    {
        // The activity class is assumed to sit directly in the connector package, giving
        // com.mirazo.CloudBackupDriveConnector.DriveSetupActivity here.
        Intent intent = new Intent().setComponent(new ComponentName(packageName, packageName + "." + activityName));

        // Passes the app's current logging state and the subclass-provided client name to the
        // connector activity.
        intent.putExtra("DebugEnabled", LogHelper.getLoggingEnabled());
        intent.putExtra("ClientAppName", getClientAppName());
        return intent;
    }

    protected abstract String getClientAppName();
}
