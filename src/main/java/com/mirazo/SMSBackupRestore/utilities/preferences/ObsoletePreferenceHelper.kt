/*
 * Brings preferences saved under older key names and flags up to the current scheme.
 * removeObsoletePreferences first renames every key in RENAMED_KEYS through PreferenceHelper. It
 * then gives backup_type a value of 1 if it has none. Last, it turns the two legacy MMS flags into
 * enable_media_backup and deletes them. currentKeyFor uses the same table to translate a single
 * key.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences

import android.content.Context
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper

/**
 *  Contains logic to rename or delete preferences used in previous versions of the app and renaming them
 *  to the new names used in the current app.
 */
class ObsoletePreferenceHelper {

    companion object {

        /**
         * Legacy flag that is read and then deleted during migration.
         */
        const val ENABLE_MMS_BACKUP = "enable_mms_backup"
        const val BACKUP_TEXT_MMS_ONLY = "backup_text_mms_only"

        /**
         * Maps old keys to new ones. Old keys are matched exactly, including spaces and the
         * trailing colon in "Keep Old Backups:".
         */
        @JvmStatic
        val RENAMED_KEYS: Map<String, String> = mapOf(
            "On Restore" to "adjust_timezone_restore",
            "On View" to "adjust_timezone_view",
            "Backup Folder" to "backup_folder",
            "Selected Conversations Only" to "backup_selected_conversations_only",
            "Do not show Ads" to "disable_ads",
            "Disable Notifications" to "disable_notifications",
            "ErrorLog" to "error_log",
            "Filename Date Format" to "filename_date_format",
            "Last Schedule Date" to "last_schedule_date",
            "Archive Filename" to "archive_messages_filename",
            "Readable Date Format" to "readable_date_format",
            "Keep Old Backups:" to "schedule_backups_to_keep",
            "Repeat Every" to "schedule_repeat_every",
            "Repeat Type" to "schedule_repeat_type",
            "Time of Backup" to "schedule_hour",
            "Scheduled Backup Started" to "scheduled_backup_started",
            "Selected Conversations" to "selected_conversations",
            "Sort Message Ascending" to "sort_message_ascending",
            "Use Scheduled Backups" to "use_scheduled_backups",
            "Version" to "version"
        )

        @JvmStatic
        fun currentKeyFor(key: String): String {
            // A listed key is translated and any other key comes back unchanged: "Version" gives
            // "version", and "backup_folder" gives "backup_folder".
            return RENAMED_KEYS[key] ?: key
        }

        @JvmStatic
        fun removeObsoletePreferences(context: Context) {
            // rename obsolete preference keys to new names
            RENAMED_KEYS.forEach { (key, newKey) ->
                PreferenceHelper.renamePreference(context, key, newKey)
            }

            // handle the backup_type preference change
            if (!PreferenceHelper.preferenceExists(context, "backup_type")) {
                // This is written only when the key is absent, so an existing choice survives and
                // repeated calls don't overwrite it.
                PreferenceHelper.setIntPreference(context, "backup_type", 1)
            }

            // ...and handle the semantics changes for the settings related to media backup
            if (PreferenceHelper.preferenceExists(context, BACKUP_TEXT_MMS_ONLY) ||
                PreferenceHelper.preferenceExists(context, ENABLE_MMS_BACKUP)) {
                // migrate legacy settings to the new ones
                if (PreferenceHelper.getBooleanPreference(context, ENABLE_MMS_BACKUP)) {
                    // When MMS backup was on, media backup becomes the inverse of text-only:
                    // enable_mms_backup true with backup_text_mms_only false gives true.
                    PreferenceHelper.setBooleanPreference(
                        context,
                        "enable_media_backup",
                        !PreferenceHelper.getBooleanPreference(context, BACKUP_TEXT_MMS_ONLY)
                    )
                } else {
                    // With MMS backup off, media backup is off whatever the text-only flag says.
                    PreferenceHelper.setBooleanPreference(
                        context,
                        "enable_media_backup",
                        false
                    )
                }
                // Deleting both legacy keys makes the outer check false on later calls, so this
                // block and the RCS step take effect once.
                PreferenceHelper.removePreference(context, BACKUP_TEXT_MMS_ONLY)
                PreferenceHelper.removePreference(context, ENABLE_MMS_BACKUP)

                // on Samsung devices, existing users will automatically get RCS backup enabled
                if (Common.isSamsungDevice())
                {
                    // RCS backup is switched on only here, for installs that still held either
                    // legacy flag.
                    PreferenceHelper.setBooleanPreference(
                        context,
                        "enable_rcs_backup",
                        true
                    )
                }
            }
        }
    }
}
