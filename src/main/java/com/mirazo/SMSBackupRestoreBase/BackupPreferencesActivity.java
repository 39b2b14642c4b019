/*
 * Builds the backup settings screen from a preference resource and links each upload target
 * (email, Dropbox, Drive) to a separate add-on package. Each target has a settings entry whose
 * intent opens the matching add-on screen, and a checkbox whose listener asks allowCheckChange to
 * compare the add-on's installed version with a per-target minimum. When the add-on is missing,
 * the user is offered its store page and the checkbox refuses the change. When no add-on version
 * is found at all, the three upload checkboxes are cleared each time the screen is created.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.mirazo.ActionBarCommon.ActionBarPreferenceActivity;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LogHelper;

public class BackupPreferencesActivity extends ActionBarPreferenceActivity {

	/**
	 * Used both to look up the add-on's installed version and to build explicit intents to its
	 * setup activities.
	 */
	private static final String AddOnPackageName = "com.mirazo.SMSBackupRestoreNetworkAddon";
	/**
	 * Minimum add-on versionCode values; email needs only 1. Example: an add-on at versionCode 250
	 * passes the Dropbox check (250 ≥ 200) but fails Drive (250 < 300).
	 */
	private static final int mMinimumVersionForDrive = 300;
	private static final int mMinimumVersionForDropBox = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.backup_preferences);

		setTitle(R.string.backup_settings);

		final EditTextPreference archiveFileName = (EditTextPreference) this
				.findPreference("Archive Filename");

		archiveFileName
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The default name is passed along so that an unusable entry can fall back
						// to it.
						String newText = BackupFileHelper.Instance().fixFileName(
								newValue.toString(), getString(R.string.archive_default_filename));

						((EditTextPreference) preference).setText(newText);
						// Returning false stops the framework from saving the raw typed text, so
						// only the cleaned name saved by setText persists.
						return false;
					}
				});

		final Preference emailSettings = this
				.findPreference(PreferenceKeys.SendBackupToEmailSettings);

		// The intent is attached once here and read back by both the click handler and the
		// checkbox listener.
		emailSettings.setIntent(this.createAddOnActivityIntent("EmailSetupActivity"));

		emailSettings
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The add-on or this activity may be absent, so a failed start becomes the
						// install prompt instead of a crash.
						try {
							BackupPreferencesActivity.this.startActivity(preference.getIntent());
						} catch (ActivityNotFoundException ex) {
							BackupPreferencesActivity.this.showAddOnNotFoundDialog(R.string.email_backup_cannot_be_enabled);
						}

						return true;
					}
				});

		final CheckBoxPreference sendBackupToEmail = (CheckBoxPreference) this
				.findPreference(PreferenceKeys.SendBackupToEmail);

		sendBackupToEmail
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						return allowCheckChange((Boolean) newValue, 1, R.string.email_backup_cannot_be_enabled,
								emailSettings.getIntent(), R.string.send_backup_email_settings);
					}
				});

		final Preference dropboxSettings = this
				.findPreference(PreferenceKeys.SendBackupToDropboxSettings);

		dropboxSettings.setIntent(this.createAddOnActivityIntent("DropboxSetupActivity"));

		dropboxSettings
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							BackupPreferencesActivity.this.startActivity(preference.getIntent());
						} catch (ActivityNotFoundException ex) {
							BackupPreferencesActivity.this.showAddOnNotFoundDialog(R.string.dropbox_backup_cannot_be_enabled);
						}

						return true;
					}
				});

		final CheckBoxPreference sendBackupToDropbox = (CheckBoxPreference) this
				.findPreference(PreferenceKeys.SendBackupToDropBox);

		sendBackupToDropbox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						return allowCheckChange((Boolean) newValue, mMinimumVersionForDropBox,
								R.string.dropbox_backup_cannot_be_enabled, dropboxSettings.getIntent(), R.string.send_backup_dropbox_settings);
					}
				});

		final Preference driveSettings = this
				.findPreference(PreferenceKeys.SendBackupToDriveSettings);

		driveSettings.setIntent(this.createAddOnActivityIntent("DriveSetupActivity"));

		driveSettings
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							BackupPreferencesActivity.this.startActivity(preference.getIntent());
						} catch (ActivityNotFoundException ex) {
							BackupPreferencesActivity.this.showAddOnNotFoundDialog(R.string.drive_backup_cannot_be_enabled);
						}

						return true;
					}
				});

		final CheckBoxPreference sendBackupToDrive = (CheckBoxPreference) this
				.findPreference(PreferenceKeys.SendBackupToDrive);

		sendBackupToDrive
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						return allowCheckChange((Boolean) newValue, mMinimumVersionForDrive,
								R.string.drive_backup_cannot_be_enabled, driveSettings.getIntent(), R.string.send_backup_drive_settings);
					}
				});

		// Flags saved earlier are turned off whenever this screen opens without any version of the
		// add-on.
		if (!this.isAddOnInstalled(1)) // Mininum allowed
		{
			sendBackupToEmail.setChecked(false);
			sendBackupToDropbox.setChecked(false);
			sendBackupToDrive.setChecked(false);
		}

		// Runs last, so a subclass sees all base preferences already loaded and wired.
		addAdditionalPreferences();
	}

	/**
	 * Empty hook for subclasses to add their own preferences.
	 */
	protected void addAdditionalPreferences() {
	}

	/**
	 * True only when the package is found and its versionCode is at least minimumVersion; a
	 * missing package throws NameNotFoundException, which yields false.
	 */
	private boolean isAddOnInstalled(int minimumVersion) {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					AddOnPackageName, PackageManager.GET_ACTIVITIES);

			return ((info != null) && (info.versionCode >= minimumVersion));
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Returns whether the checkbox may take its new value. Unchecking is always allowed, with no
	 * dialog. Checking is allowed when the add-on meets minimumVersion, and a message naming the
	 * settings screen offers to open startActivityIntent. Otherwise the install prompt appears and
	 * false keeps the box unchecked.
	 */
	private boolean allowCheckChange(boolean isChecked, int minimumVersion, int messageResourceId, final Intent startActivityIntent, int settingsScreenName) {
		boolean result = true;
		if (isChecked) {
			Boolean addOnInstalled = isAddOnInstalled(minimumVersion);

			if (addOnInstalled) {
				AlertDialogHelper.DisplayMessage(this,
						String.format(getString(R.string.connector_settings_screen_will_open), getString(settingsScreenName)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								startActivity(startActivityIntent);
							}
						});
			}
			else
			{
				showAddOnNotFoundDialog(messageResourceId);

				result = false;
			}
		}
		return result;
	}

	/**
	 * Builds an explicit intent to a class inside the add-on: "DriveSetupActivity" becomes the
	 * package name plus ".DriveSetupActivity". The current logging flag goes along as the
	 * "DebugEnabled" extra.
	 */
	private Intent createAddOnActivityIntent(String activityName) {
		Intent intent =  new Intent().setComponent(new ComponentName(AddOnPackageName,
				AddOnPackageName + "." + activityName));
		intent.putExtra("DebugEnabled", LogHelper.getLoggingEnabled());

		return intent;
	}

	/**
	 * Yes opens the add-on's store listing through an ACTION_VIEW intent; no just closes the
	 * dialog.
	 */
	private void showAddOnNotFoundDialog(int messageId) {
		AlertDialogHelper.DisplayMessage(this,
				getString(messageId),
				R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						Uri uri = Uri
								.parse("https://market.android.com/details?id="
										+ AddOnPackageName);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}, R.string.button_no, null);
	}
}
