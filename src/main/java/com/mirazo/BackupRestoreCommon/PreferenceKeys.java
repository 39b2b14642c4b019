/*
 * Holds the string keys under which backup, restore, schedule and cloud settings are stored and
 * looked up. Some keys are spaced, mixed-case phrases and others are snake_case. Each value is the
 * literal identifier of a stored entry, so changing one leaves previously saved data under the old
 * key.
 */
package com.mirazo.BackupRestoreCommon;

public class PreferenceKeys {

	public static final String LastRestoreFileName = "last_restore_filename";
	public static final String LastRestoreMinimumDate = "last_restore_minimum_date";
	public static final String LastRestoreCheckDuplicates = "last_restore_check_duplicates";
	public static final String LastRestoreRecordCount = "last_restore_record_count";

	public static final String BackupFileSortOrder = "backup_file_sort_order";

	/**
	 * Holds a long that SchedulePreferences resets to 0 whenever the schedule is saved.
	 */
	public static final String LastScheduleDate = "Last Schedule Date";
	public static final String ScheduledBackupStarted = "Scheduled Backup Started";
	public static final String RestoreStarted = "restore_started";

	public static final String Password = "password";
	public static final String PasswordEnabled = "password_enabled";

	/**
	 * The schedule keys are written by SchedulePreferences. Repeat Type holds the spinner position
	 * as an int, while Time of Backup and Repeat Every hold the selected string.
	 */
	public static final String UseScheduledBackups = "Use Scheduled Backups";
	public static final String ScheduleTimeofBackup = "Time of Backup";
	public static final String ScheduleRepeatEvery = "Repeat Every";
	public static final String ScheduleRepeatType = "Repeat Type";
	public static final String DisableNotifications = "Disable Notifications";

	public static final String DisableVibration = "Disable Vibration";
	public static final String DisableRestoreDateDialog = "disable_restore_date_dialog";
	public static final String DisableRestoreFolderDialog = "disable_restore_folder_dialog";
    public static final String DisableInternalStorageWarning = "disable_internal_storage_warning";
	public static final String FilenameDateFormat = "Filename Date Format";

	/**
	 * Keys used with findPreference must match the keys in the preference XML, or the lookups in
	 * CloudBackupPreferencesActivity return null.
	 */
	public static final String CloudBackupPreferences = "cloud_backup_preferences";
	public static final String BackupFolder = "Backup Folder";
	public static final String DriveConnectorEnabled = "drive_connector_enabled";

	public static final String DriveConnectorSettings = "drive_connector_settings";

	public static final String ArchiveFilename = "Archive Filename";
	public static final String BackupSelectedConversationsOnly = "Selected Conversations Only";
	public static final String UseArchiveMode = "Use Archive Mode";
	public static final String DisableVerification = "Disable Verification";

	public static final String OtherCategory = "category_other";

	public static final String ReadableDateFormat = "Readable Date Format";
	public static final String LastBackupDate = "last_backup_date";
}
