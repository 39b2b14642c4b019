/*
 * Copies settings from the Free app into this app's preferences, reading them through the Free
 * app's settings content provider. doInBackground calls importSettingsFromFreeApp, which loads
 * key/value rows with loadSettingsFromFreeApp, renames old keys with translateLegacyKeys, and
 * passes the map to storeNewSettings. storeNewSettings writes each known key through the typed
 * import helpers, converting it from its string form. When archive mode is set, transferFile first
 * copies the archive files from the Free app into the default backup folder. The outcome goes back
 * in one SettingsTransferResult: IsSuccessful, Message and NeedsFolderSelection.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.models.SettingsTransferResult;
import com.mirazo.SMSBackupRestore.utilities.preferences.ObsoletePreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.preferences.SettingsPortability;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Background task whose only work is the settings import, so the base fragment sees one
 * SettingsTransferResult as the task's result.
 */
public class ImportSettingsTask extends AsyncTaskFragment {
    
    public static final String SMS_BACKUP_RESTORE_PACKAGE_NAME = "com.mirazo.SMSBackupRestore";
    /**
     * Content URI of the settings provider. The authority is the package name and the path is
     * "/.utilities.SettingsProvider". Querying it returns the settings rows. transferFile adds a
     * "?file=" query to it to ask the same provider for a single archive file.
     */
    public static final String SMS_BACKUP_RESTORE_URI = "content://" + SMS_BACKUP_RESTORE_PACKAGE_NAME + "/.utilities.SettingsProvider";
    public static final String SMS_BACKUP_RESTORE_VERSION = "10.05.600";
    public static final int SMS_BACKUP_RESTORE_VERSION_CODE = 1005600;

    /**
     * Hands back the import outcome as a plain Object. Failures arrive inside the result as
     * IsSuccessful false and a Message, not as an exception.
     */
    @Override
    protected Object doInBackground(Object... objects) {
        SettingsTransferResult result = importSettingsFromFreeApp();

        return result;
    }

    /**
     * Writes the key only when the map holds it, so the current preference is kept when the Free
     * app did not export it. Boolean.valueOf gives true only for "true" in any letter case; any
     * other text becomes false.
     */
    private void importBooleanSetting(Context context, HashMap<String, String> settings, String settingName) {
        if (settings.containsKey(settingName)) {
            PreferenceHelper.setBooleanPreference(context, settingName,
                    Boolean.valueOf(settings.get(settingName)));
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on text such as "" or "1.5". That exception
     * leaves storeNewSettings and is caught in importSettingsFromFreeApp, which then reports the
     * whole import as failed.
     */
    private void importIntSetting(Context context, HashMap<String, String> settings, String settingName) {
        if (settings.containsKey(settingName)) {
            PreferenceHelper.setIntPreference(context, settingName,
                    Integer.parseInt(settings.get(settingName)));
        }
    }

    /**
     * Same rule as the int helper: the value must be a decimal long such as "1700000000000", or
     * the NumberFormatException aborts the rest of the import.
     */
    private void importLongSetting(Context context, HashMap<String, String> settings, String settingName) {
        if (settings.containsKey(settingName)) {
            PreferenceHelper.setLongPreference(context, settingName,
                    Long.parseLong(settings.get(settingName)));
        }
    }

    /**
     * Turns a load failure or a store exception into a failed result with a localized message.
     * Loading returns null when the provider is missing, the data is malformed or the read throws.
     */
    private SettingsTransferResult importSettingsFromFreeApp() {
        SettingsTransferResult result = new SettingsTransferResult();

        HashMap<String, String> freeAppSettings = loadSettingsFromFreeApp();

        // Key translation runs only on a loaded map. A null map falls through to the failure
        // branch below.
        if (freeAppSettings != null) {
            freeAppSettings = translateLegacyKeys(freeAppSettings);
        }

        if (freeAppSettings == null) {
            result.Message = getString(R.string.failed_to_load_settings_from_app,
                    getString(R.string.free_app_name));
            result.IsSuccessful = false;
            return result;
        }

        // Preference writes made by storeNewSettings before an exception are not rolled back here.
        // A parse error partway through leaves the earlier keys already set while the result
        // reports failure.
        try {
            result = storeNewSettings(freeAppSettings);
        } catch (Exception e) {
            LogHelper.logError(getContext(), "Could not process settings from Free app", e);
            result.Message = getString(R.string.failed_to_import_settings, e.getMessage());
            result.IsSuccessful = false;
        }

        return result;
    }

    /**
     * The value is stored as is, which includes an empty string. Only a missing key leaves the
     * preference unchanged.
     */
    private void importStringSetting(Context context, HashMap<String, String> settings, String settingName) {
        if (settings.containsKey(settingName)) {
            PreferenceHelper.setStringPreference(context, settingName,
                    settings.get(settingName));
        }
    }

    /**
     * Expects the text form of a Java Set, such as "[a, b]". The first and last characters (the
     * brackets) are removed, and the rest is split on ", " into {"a", "b"}. A null or empty value
     * writes nothing.
     */
    private void importStringSetSetting(Context context, HashMap<String, String> settings, String settingName) {
        if (settings.containsKey(settingName)) {
            String value = settings.get(settingName);
            if (!TextUtils.isEmpty(value)) {
                String strippedValue = value.substring(1, value.length() - 1);
                Set<String> valueSet = new HashSet<>(Arrays.asList(strippedValue.split(", ")));
                PreferenceHelper.setStringSet(context, settingName, valueSet);
            }
        }
    }

    /**
     * Builds a new map keyed by ObsoletePreferenceHelper.currentKeyFor of each old key, with
     * values kept as strings. If two old keys map to the same current key, the one HashMap
     * iteration reaches last wins, and that order is not defined.
     */
    private HashMap<String, String> translateLegacyKeys(HashMap<String, String> freeAppSettings) {
        HashMap<String, String> translatedSettings = new HashMap<>();

        for (Map.Entry<String, String> entry : freeAppSettings.entrySet()) {
            translatedSettings.put(ObsoletePreferenceHelper.currentKeyFor(entry.getKey()), entry.getValue());
        }

        return translatedSettings;
    }

    /**
     * Returns null when the query yields no cursor, when rows do not have exactly two columns, or
     * when the read throws. Returns an empty map when the provider answers with zero rows, and
     * storeNewSettings then writes nothing and reports success.
     */
    private HashMap<String, String> loadSettingsFromFreeApp() {
        // Retrieve settings from the Free app
        HashMap<String, String> settings = null;

        Uri settingsUri = Uri.parse(SMS_BACKUP_RESTORE_URI);
        ContentResolver cr = getContext().getContentResolver();

        // Starts as an empty map, not null, so a cursor with no rows is treated as "nothing to
        // import" rather than as a failure.
        settings = new HashMap<String, String>();

        Cursor cursor = null;
        try {
            // Null projection, selection and sort: the provider decides which rows and columns to
            // return, and only the column count is checked.
            cursor = cr.query(settingsUri, null, null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    LogHelper.logInfo("No settings were retrieved from the Free app, it is probably not set up.");
                }
                else if (cursor.getColumnCount() != 2) {
                    LogHelper.logInfo("Invalid data retrieved from the Free app. Not proceeding with transfer.");
                    settings = null;
                }
                else {
                    LogHelper.logInfo("Starting to read settings from Free App…");

                    int count = 0;
                    // Column 0 is the key and column 1 is the value. A repeated key keeps the
                    // value from its last row.
                    do {
                        settings.put(cursor.getString(0), cursor.getString(1));
                        count++;
                    } while (cursor.moveToNext());

                    LogHelper.logInfo("Got " + count + " settings from Free App");
                }
            }
            else {
                settings = null;
            }
        } catch (Exception e) {
            LogHelper.logError(getContext(), "Could not read settings from Free app ", e);
            settings = null;
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null)
                cursor.close();
        }
        return settings;
    }

    /**
     * Package-visible so tests can pass a ready map directly. Order matters in this method: folder
     * checks and archive transfers come first and may return early, before any other key is
     * written.
     */
    @VisibleForTesting
    SettingsTransferResult storeNewSettings(HashMap<String, String> settings) {
        SettingsTransferResult result = new SettingsTransferResult();

        // Stays true unless an archive file copy fails. NeedsFolderSelection can be set while the
        // import still counts as successful.
        result.IsSuccessful = true;

        Context context = getContext();

        // The backup folder is copied only when it equals this app's default folder. Any other
        // path is not stored, and the caller is asked to make the user choose a folder again.
        if (settings.containsKey("backup_folder")) {
            // If this is the standard folder, then we are OK storing it,
            // else ask the user to verify.

            String backupFolderPath = settings.get("backup_folder");
            String defaultBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
            if (backupFolderPath.equals(defaultBackupFolder)) {
                PreferenceHelper.setStringPreference(context, "backup_folder", backupFolderPath);
            }
            else {
                LogHelper.logDebug("Free app has the backup folder set to \"" + backupFolderPath + "\", user will need to re-select folder.");
                result.NeedsFolderSelection = true;
            }
        }

        // Archive and incremental keys are imported only inside this block, so they are skipped
        // entirely when the map has no backup_type. A non-numeric backup_type throws and fails the
        // import.
        if (settings.containsKey("backup_type")) {
            // If this is archive mode (2), then if possible, we need to move files across
            int backupType = Integer.parseInt(settings.get("backup_type"));
            // In archive mode (value 2) existing archive files must move too, because archive
            // filenames and status keys below refer to files that would otherwise stay in the Free
            // app's folder.
            if (backupType == 2) {

                // Files are copied only when the Free app's last-used folder is known and is not
                // already the default folder. In that case the files already sit where this app
                // will look.
                String oldBackupFolder = settings.get("last_used_backup_folder");
                if (!TextUtils.isEmpty(oldBackupFolder)) {

                    String defaultBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);

                    // Only attempt to transfer files IF this is a different folder!
                    // and also if it looks like a "File" path

                    if (!oldBackupFolder.equals(defaultBackupFolder)) {
                        // A document-provider (tree URI) source cannot be read as a file path
                        // here, so no copy is tried and the user is asked to select a folder.
                        if (BackupFileHelper.pathUsesDocumentProvider(oldBackupFolder)) {
                            // We'll need to have the user do a manual transfer
                            result.NeedsFolderSelection = true;
                        }
                        else
                        {
                            // Despite the variable name, this tests backup_call_logs. A missing
                            // key parses as false and skips the call log archive copy.
                            boolean isArchiveEnabled = Boolean.parseBoolean(settings.get("backup_call_logs"));

                            if (isArchiveEnabled) {
                                String callLogFilename = settings.get("calls_archive_filename");
                                // The target is the default folder, not the stored backup_folder.
                                // transferFile refuses to overwrite, so an existing file with the
                                // same name makes the import stop here.
                                if (!transferFile(context, callLogFilename, defaultBackupFolder)) {
                                    result.IsSuccessful = false;
                                    result.Message = getString(R.string.failed_archive_mode_file_transfer, getString(R.string.free_app_name));
                                    // Returning at this point skips every remaining key, so a
                                    // failed copy leaves this app's preferences untouched apart
                                    // from a backup_folder already stored above.
                                    return result;
                                }
                            }

                            isArchiveEnabled = Boolean.parseBoolean(settings.get("backup_text_messages"));
                            if (isArchiveEnabled) {
                                String messageFilename = settings.get("archive_messages_filename");
                                if (!transferFile(context, messageFilename, defaultBackupFolder)) {
                                    result.IsSuccessful = false;
                                    result.Message = getString(R.string.failed_archive_mode_file_transfer, getString(R.string.free_app_name));
                                    return result;
                                }
                            }
                        }
                    }
                }
            }

            if (!result.IsSuccessful) {
                return result;
            }

            // These names and status strings are written only after the file copies succeed, so
            // they match files that now exist in the default folder.
            importStringSetting(context, settings, "archive_messages_filename");
            importStringSetting(context, settings, "calls_archive_filename");

            importIntSetting(context, settings, "backup_type");
            importIntSetting(context, settings, "archive_split_after_days");
            importIntSetting(context, settings, "archive_split_type");

            importIntSetting(context, settings, "incremental_full_after_days");
            importIntSetting(context, settings, "incremental_force_full_type");
            importBooleanSetting(context, settings, "incremental_force_full_on_next");

            importBooleanSetting(context, settings, "archive_force_split_on_next");

            importStringSetting(context, settings, "incremental_messages_status");
            importStringSetting(context, settings, "incremental_calls_status");
            importStringSetting(context, settings, "incremental_conversations_not_backed_up");
            importStringSetting(context, settings, "incremental_conversations_not_backed_up_exclude");
            importStringSetting(context, settings, "archive_messages_status");
            importStringSetting(context, settings, "archive_calls_status");
        }

        // Cloud send flags are written first, and SettingsPortability.applyCloudReconnectFlags
        // then receives the same result object that this method returns.
        importBooleanSetting(context, settings, "send_backup_dropbox");
        importBooleanSetting(context, settings, "send_backup_drive");
        importBooleanSetting(context, settings, "send_backup_one_drive");
        importBooleanSetting(context, settings, "send_backup_email");

        SettingsPortability.applyCloudReconnectFlags(context, result);
        importBooleanSetting(context, settings, "add_xsl_tag");
        importBooleanSetting(context, settings, "add_readable_date");
        importBooleanSetting(context, settings, "add_contact_names");
        importBooleanSetting(context, settings, "adjust_timezone_backup");
        importBooleanSetting(context, settings, "adjust_timezone_view");
        importBooleanSetting(context, settings, "adjust_timezone_restore");
        importBooleanSetting(context, settings, "use_dark_theme");
        importBooleanSetting(context, settings, "disable_notifications");
        importBooleanSetting(context, settings, "backup_date_filter_enabled");
        importBooleanSetting(context, settings, "backup_last_days_enabled");
        importBooleanSetting(context, settings, "backup_as_default_sms_app");
        importBooleanSetting(context, settings, "full_backup_only_when_new_records");
        importBooleanSetting(context, settings, "disable_keep_screen_awake");
        importBooleanSetting(context, settings, "export_sort_ascending");
        importBooleanSetting(context, settings, "backup_selected_conversations_only");
        importBooleanSetting(context, settings, "backup_reminder_2_days_shown");
        importBooleanSetting(context, settings, "backup_reminder_1_week_shown");
        importBooleanSetting(context, settings, "backup_reminder_1_month_shown");

        // These two keys also guided the archive copies above. Here they become this app's
        // preferences.
        importBooleanSetting(context, settings, "backup_call_logs");
        importBooleanSetting(context, settings, "backup_text_messages");
        importBooleanSetting(context, settings, "delete_dialog_sms_checked");
        importBooleanSetting(context, settings, "delete_dialog_mms_checked");
        importBooleanSetting(context, settings, "delete_dialog_rcs_checked");
        importBooleanSetting(context, settings, "delete_dialog_calls_checked");
        importBooleanSetting(context, settings, "delete_duplicates_sms_checked");
        importBooleanSetting(context, settings, "delete_duplicates_mms_checked");

        importBooleanSetting(context, settings, "disable_large_file_warning");
        importBooleanSetting(context, settings, "disable_local_only_backup_warning");
        importBooleanSetting(context, settings, "disable_samsung_filter");
        importBooleanSetting(context, settings, "disable_default_sms_app_reminder");
        importBooleanSetting(context, settings, "disable_textra_warning");
        importBooleanSetting(context, settings, "do_not_keep_last_backup_locally");
        importBooleanSetting(context, settings, "email_use_authentication");
        // enable_media_backup can be overwritten later by the enable_mms_backup conversion near
        // the end of this method.
        importBooleanSetting(context, settings, "enable_media_backup");

        importBooleanSetting(context, settings, "enqueue_archive_files_on_next_backup");
        importBooleanSetting(context, settings, "drive_delete_old_files_permanently");
        importBooleanSetting(context, settings, "drive_own_files_access_only");
        importBooleanSetting(context, settings, "google_analytics_pref");
        importBooleanSetting(context, settings, "keep_backups_locally");
        importBooleanSetting(context, settings, "last_backup_had_errors");
        importBooleanSetting(context, settings, "last_backup_had_files_queued");
        importBooleanSetting(context, settings, "one_drive_folder_access_only");
        importBooleanSetting(context, settings, "restore_first_time_shown");
        importBooleanSetting(context, settings, "exclude_selected_conversations");
        importBooleanSetting(context, settings, "shown_schedule_backup_recommendation");
        importBooleanSetting(context, settings, "shown_schedule_storage_update");
        importBooleanSetting(context, settings, "show_unsafe_location_card");
        importBooleanSetting(context, settings, "show_storage_management_card");

        importBooleanSetting(context, settings, "schedule_reminder_1_week_shown");
        importBooleanSetting(context, settings, "schedule_reminder_1_month_shown");
        importBooleanSetting(context, settings, "sort_message_ascending");
        importBooleanSetting(context, settings, "suppress_intro_screens");
        importBooleanSetting(context, settings, "upload_wifi_only");
        importBooleanSetting(context, settings, "upload_charging_only");
        importBooleanSetting(context, settings, "suppress_privacy_card");

        // Written only when the device check passes. On other devices any stored value for this
        // key is left unchanged.
        if (Common.isSamsungDevice()) {
            importBooleanSetting(context, settings, "enable_rcs_backup");
        }

        importStringSetting(context, settings, "archive_conversations_not_backed_up");
        importStringSetting(context, settings, "archive_conversations_not_backed_up_exclude");
        importStringSetting(context, settings, "cloud_only_local_backup_list");

        importStringSetting(context, settings, "dropbox_folder");
        importStringSetting(context, settings, "dropbox_history");
        importStringSetting(context, settings, "email_server");
        importStringSetting(context, settings, "email_port");
        importStringSetting(context, settings, "email_username");
        // Copied as a plain string like the other email fields. This is the same path used for
        // every string setting.
        importStringSetting(context, settings, "email_password");
        importStringSetting(context, settings, "email_subject");
        importStringSetting(context, settings, "email_body");
        importStringSetting(context, settings, "email_sender");
        importStringSetting(context, settings, "email_recipient");
        importStringSetting(context, settings, "filename_date_format");

        importStringSetting(context, settings, "drive_folder");
        importStringSetting(context, settings, "drive_folder_id");
        importStringSetting(context, settings, "drive_history");
        importStringSetting(context, settings, "last_used_backup_folder");
        importStringSetting(context, settings, "last_backup_result");

        importStringSetting(context, settings, "one_drive_folder");
        importStringSetting(context, settings, "one_drive_folder_id");
        importStringSetting(context, settings, "one_drive_history");
        importStringSetting(context, settings, "primary_backup_location");
        importStringSetting(context, settings, "readable_date_format");
        importStringSetting(context, settings, "selected_conversations");
        importStringSetting(context, settings, "selected_language");
        importStringSetting(context, settings, "selected_language_name");
        importStringSetting(context, settings, "upload_queue");

        // Long values hold epoch-millisecond style numbers, and a value that is not a decimal long
        // aborts the import through the exception path.
        importLongSetting(context, settings, "first_run_date");
        importLongSetting(context, settings, "backup_date_filter_start");
        importLongSetting(context, settings, "backup_date_filter_end");

        importIntSetting(context, settings, "backup_file_sort_order");
        importIntSetting(context, settings, "dropbox_delete_old_files");
        importIntSetting(context, settings, "drive_delete_old_files");
        importIntSetting(context, settings, "one_drive_delete_old_files");
        importIntSetting(context, settings, "email_security_type");
        importIntSetting(context, settings, "email_service_type");
        importIntSetting(context, settings, "storage_threshold_value");
        importIntSetting(context, settings, "backup_last_days");
        importIntSetting(context, settings, "local_cleanup_mode");
        importIntSetting(context, settings, "local_cleanup_count");
        importIntSetting(context, settings, "local_cleanup_days");
        importBooleanSetting(context, settings, "local_cleanup_delete_not_uploaded");
        importIntSetting(context, settings, "drive_cleanup_mode");
        importIntSetting(context, settings, "drive_cleanup_count");
        importIntSetting(context, settings, "dropbox_cleanup_mode");
        importIntSetting(context, settings, "dropbox_cleanup_count");
        importIntSetting(context, settings, "one_drive_cleanup_mode");
        importIntSetting(context, settings, "one_drive_cleanup_count");
        importBooleanSetting(context, settings, "cleanup_prune_incremental_before_last_full");
        importBooleanSetting(context, settings, "cleanup_prompt_shown");

        // Stored as string sets using the bracket-and-comma parsing in importStringSetSetting.
        importStringSetSetting(context, settings, "last_backup_locations");
        importStringSetSetting(context, settings, "orphaned_files");

        // Schedule hour, repeat interval and backups-to-keep are copied as strings, while repeat
        // type, weekday and minute are parsed as ints. A string in an int key fails the import.
        importBooleanSetting(context, settings, "use_scheduled_backups");
        importStringSetting(context, settings, "schedule_hour");
        importStringSetting(context, settings, "schedule_repeat_every");
        importStringSetting(context, settings, "schedule_backups_to_keep");
        importIntSetting(context, settings, "schedule_repeat_type");
        importLongSetting(context, settings, "last_schedule_date");
        importLongSetting(context, settings, "next_scheduled_backup_date");
        importIntSetting(context, settings, "schedule_day_of_week");
        importIntSetting(context, settings, "schedule_minute");

        // Keeps the newer of the two dates. For example, imported 1000 against current 2000 keeps
        // 2000, and imported 3000 replaces it. This way a later backup made by this app is not
        // hidden.
        if (settings.containsKey("last_backup_date")) {
            long lastBackupDateImported = Long.parseLong(settings.get("last_backup_date"));

            long lastBackupDateCurrent = PreferenceHelper.getLongPreference(context, "last_backup_date");

            if (lastBackupDateImported > lastBackupDateCurrent) {
                importLongSetting(context, settings, "last_backup_date");
            }
        }

        // Only the Free app's MMS keys are mapped here. enable_media_backup becomes true only when
        // enable_mms_backup is "true" and backup_text_mms_only is missing or false. Every other
        // combination stores false.
        if (settings.containsKey("enable_mms_backup")) {
            // Convert the Free App MMS settings into enable_media_backup
            boolean enableMMS = Boolean.parseBoolean(settings.get("enable_mms_backup"));
            boolean backupTextMMSOnly = false;

            if (settings.containsKey("backup_text_mms_only")) {
                backupTextMMSOnly = Boolean.parseBoolean(settings.get("backup_text_mms_only"));
            }

            if (enableMMS) {

                if (!backupTextMMSOnly) {
                    PreferenceHelper.setBooleanPreference(context, "enable_media_backup", true);
                }
                else {
                    PreferenceHelper.setBooleanPreference(context, "enable_media_backup", false);
                }
            }
            else {
                PreferenceHelper.setBooleanPreference(context, "enable_media_backup", false);
            }
        }

        // Reached only when no archive copy failed. NeedsFolderSelection is left as the folder
        // checks set it.
        result.IsSuccessful = true;
        return result;
    }

    /**
     * Copies one named file from the Free app's provider into backupPath and returns true on
     * success. It returns false when the source cannot be opened, the target already exists or
     * cannot be created, or any copy step throws.
     */
    private boolean transferFile(Context context, String fileName, String backupPath) {
        LogHelper.logDebug("Starting to transfer " + fileName + " to " + backupPath);

        // The file name goes into the "file" query parameter without encoding. This is the form
        // the provider is queried with.
        String archivePath = SMS_BACKUP_RESTORE_URI + "?file=" + fileName;

        Uri uri = Uri.parse(archivePath);

        FileInputStream in = null;
        OutputStream out = null;
        ParcelFileDescriptor input = null;

        try {

            try {
                // A FileNotFoundException from the provider means the file is not available, and
                // nothing has been created at the target yet.
                input = context.getContentResolver().openFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
                LogHelper.logError(context, "Could not read file for file: " + uri);
                return false;
            }
            if (input == null) {
                LogHelper.logError(context, "Could not get a fileDescriptor for file: " + uri);
                return false;
            }

            String targetPath;
            // Tree-URI destinations go through DocumentFile, and plain paths go through
            // java.io.File. Both branches end with a target string that
            // BackupFileHelper.createOutputStream accepts.
            if (BackupFileHelper.pathUsesDocumentProvider(backupPath)) {

                DocumentFile dir = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupPath);
                // Refuses to transfer when a file of that name already exists, so an existing
                // archive in the target folder is never overwritten.
                DocumentFile existingFile = dir.findFile(fileName);
                if (existingFile != null && existingFile.exists()) {
                    LogHelper.logDebug(fileName + " already exists, cannot transfer");
                    return false;
                }

                // The file is created as "text/xml" under the given name before any data is
                // copied. A later copy error can therefore leave an empty or partial file behind.
                DocumentFile archiveFile = dir.createFile("text/xml", fileName);
                if (archiveFile == null) {
                    LogHelper.logWarn("Could not create file at: " + backupPath);
                    return false;
                }

                targetPath = archiveFile.getUri().toString();
            }
            else {
                File backupDirectory = new File(backupPath);
                if (!backupDirectory.exists()) {
                    // A failure to create the folders is only logged. Writing into the missing
                    // folder then throws inside the outer try, and the method returns false.
                    boolean success = backupDirectory.mkdirs();
                    if (!success) {
                        LogHelper.logWarn("Failed to create folders");
                    }
                }

                // Same no-overwrite rule as the document branch: an existing file makes the
                // transfer fail.
                File archiveFile = new File(backupDirectory, fileName);
                if (archiveFile.exists()) {
                    LogHelper.logDebug(fileName + " already exists, cannot transfer");
                    return false;
                }

                targetPath = archiveFile.getAbsolutePath();
            }

            // The descriptor comes from the provider, and the stream reads it directly so the copy
            // does not depend on the source's path.
            FileDescriptor fd = input.getFileDescriptor();
            in = new FileInputStream(fd);
            out = BackupFileHelper.Instance().createOutputStream(context, targetPath);

            // Copies in 4096-byte chunks until read returns -1 at end of stream, writing only the
            // bytes each read filled.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Flushed inside the try so a flush failure still takes the false return.
            out.flush();
        } catch (Exception e) {
            // Any failure after the descriptor opens, such as an unwritable target, lands here. A
            // target file already created is not removed.
            LogHelper.logError(context, "Could not transfer file: " + uri + " to: " + backupPath);
            return false;
        } finally {
            // Closes the output, then the stream, then the provider descriptor. An IOException
            // while closing is only logged, so it does not change a true or false the method has
            // already decided.
            try {
                if (out != null)
                    out.close();

                if (in != null)
                    in.close();

                if (input != null)
                    input.close();
            } catch (IOException e) {
                LogHelper.logError(context, "Could not close streams during transfer");
            }
        }

        // Reached only when the copy loop and flush finished without an exception.
        LogHelper.logDebug("Finished transfer of " + fileName + " to " + backupPath);

        return true;
    }
}
