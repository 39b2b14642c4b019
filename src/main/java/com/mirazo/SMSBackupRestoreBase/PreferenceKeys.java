/*
 * Holds the string keys under which settings are stored and looked up; some also name entries in
 * the preference layout that are found by key, as BackupPreferencesActivity does. The values, not
 * the field names, are what persist, so changing a value orphans settings already saved under it.
 * Some values are snake_case and others contain spaces or a colon, and they must be kept exactly
 * as written.
 */
package com.mirazo.SMSBackupRestoreBase;

public class PreferenceKeys {
    public static final String BackupPreferences = "backup_preferences";
    public static final String EnableMmsBackup = "enable_mms_backup";
    public static final String AddContactNames = "add_contact_names";
    public static final String AddXslTag = "add_xsl_tag";
    public static final String StoreInvalidCharacters = "store_invalid_characters";
    public static final String AdjustTimezoneOnBackup = "adjust_timezone_backup";
    public static final String UseAlternateThreadProcessing = "alternate_thread_processing";
    public static final String DisableSlowMessageWarning = "disable_slow_message_warning";

    public static final String SchedulePreferences = "schedule_preferences";
    /**
     * The trailing colon is part of the stored key.
     */
    public static final String ScheduleBackupsToKeep = "Keep Old Backups:";

    /**
     * The checkbox keys record whether each upload target is on; the matching Settings keys name
     * the entries that open the add-on setup screens.
     */
    public static final String SendBackupToDropBox = "send_backup_dropbox";
    public static final String SendBackupToEmail = "send_backup_email";
    public static final String SendBackupToDrive = "send_backup_drive";
    public static final String SendBackupToDropboxSettings = "send_backup_dropbox_settings";
    public static final String SendBackupToEmailSettings = "send_backup_email_settings";
    public static final String SendBackupToDriveSettings = "send_backup_drive_settings";

    public static final String UseFtp = "use_ftp";
    public static final String FtpFolder = "ftp_folder";
    public static final String FtpServer = "ftp_server";
    public static final String FtpUserName = "ftp_user";
    public static final String FtpPassword = "ftp_password";

    public static final String PasswordEnabled = "password_enabled";
    /**
     * Holds the SHA-1 hash written by PasswordPreferences, or an empty string when protection is
     * off.
     */
    public static final String Password = "password";

    public static final String SelectConversations = "select_conversations";
    public static final String SelectedConversations = "Selected Conversations";
    public static final String AddReadableDate = "add_readable_date";
    public static final String AdjustTimezoneOnView = "On View";
    public static final String AdjustTimezoneOnRestore = "On Restore";
    public static final String SortMessageAscending = "Sort Message Ascending";
    public static final String DoNotRemindaboutDefaultSMSApp = "disable_default_sms_app_reminder";
    public static final String PreviousDefaultSMSApp = "previous_sms_app";

    public static final String Disclaimer = "disclaimer";
    public static final String DisclaimerShown = "disclaimer_shown";
    public static final String RestartRequired = "restart_required";

    public static final String LastBackupMessageId = "pref_last_backup_message_id";
    public static final String LastMmsId = "last_mms_id";
    public static final String LastBackupMessageDate = "Last Backup Message Date";

    public static final String PasswordPreferences = "password_preferences";
}
