package com.mirazo.SMSBackupRestore.utilities

import android.content.Context

import androidx.annotation.PluralsRes

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.exceptions.CustomException

import java.util.GregorianCalendar

import kotlin.jvm.JvmStatic

/**
 * Resolves backup retention ("Keep a copy") preferences into concrete
 * cleanup actions. Each storage destination has its own independent setting
 * stored as a {@code *_cleanup_mode} / {@code *_cleanup_days} / {@code *_cleanup_count}
 * preference triple.
 */
object BackupCleanupHelper {
    /**
     * Mode values are persisted in preferences, so these numbers must not change. MODE_LEGACY is
     * never stored; getMode returns it only when the mode key is absent.
     */
    const val MODE_LEGACY = -1
    const val MODE_DO_NOT_DELETE = 0
    const val MODE_DAYS = 1
    const val MODE_COUNT = 2

    const val DEFAULT_DAYS = 30
    const val DEFAULT_COUNT = 10

    private const val STORAGE_DO_NOT_DELETE = 0

    /**
     * Reads the cleanup mode for a destination. Returns {@link #MODE_LEGACY}
     * if no mode has been stored for this destination yet.
     */
    @JvmStatic
    fun getMode(context: Context, modeKey: String): Int {
        // The existence check tells "never set" apart from a stored 0 (MODE_DO_NOT_DELETE), which
        // a plain read with a default could not do.
        return if (!PreferenceHelper.preferenceExists(context, modeKey)) MODE_LEGACY
        else PreferenceHelper.getIntPreference(context, modeKey, STORAGE_DO_NOT_DELETE)
    }

    /**
     * One-line summary shown inside the "Automatic Cleanup" card.
     */
    @JvmStatic
    fun getRetentionSummary(
        context: Context, modeKey: String, daysKey: String, countKey: String
    ): String {
        // MODE_LEGACY and any unrecognised stored value fall through to the generic summary.
        return when (getMode(context, modeKey)) {
            MODE_DO_NOT_DELETE -> context.getString(R.string.do_not_delete)
            MODE_DAYS -> formatQuantity(
                context, positiveOrDefault(context, daysKey, DEFAULT_DAYS),
                R.plurals.cleanup_days_unit
            )
            MODE_COUNT -> formatQuantity(
                context, positiveOrDefault(context, countKey, DEFAULT_COUNT),
                R.plurals.cleanup_backups_unit
            )
            else -> context.getString(R.string.automatic_cleanup_summary)
        }
    }

    /**
     * Unset, zero or negative values are replaced by the default, e.g. a stored -5 days reads as
     * 30.
     */
    private fun positiveOrDefault(context: Context, key: String, defaultValue: Int): Int {
        val value = PreferenceHelper.getIntPreference(context, key)
        return if (value > 0) value else defaultValue
    }

    /**
     * The same value is both the format argument and the plural selector, so the number and the
     * unit form always agree.
     */
    private fun formatQuantity(context: Context, value: Int, @PluralsRes unitPluralsId: Int): String {
        return context.getString(
            R.string.cleanup_retention_summary,
            value,
            context.resources.getQuantityString(unitPluralsId, value)
        )
    }

    const val PROMPT_NONE = 0
    const val PROMPT_REVIEW = 1
    const val PROMPT_SETUP = 2

    /**
     * Decides which cleanup prompt the backup screen should show. Existing
     * users who already use a retention setting get a one-time "review your
     * automation" prompt; users who let backups pile up get the informational
     * setup prompt.
     */
    @JvmStatic
    fun getCardPromptType(context: Context): Int {
        // Review is checked first. The two cases cannot both hold anyway, because the setup check
        // returns false whenever legacy retention is configured.
        return when {
            shouldShowReviewPrompt(context) -> PROMPT_REVIEW
            shouldShowSetupPrompt(context) -> PROMPT_SETUP
            else -> PROMPT_NONE
        }
    }

    /**
     * Whether the informational "set up automatic cleanup" prompt should be
     * shown, for a user whose backups are piling up with no cleanup of any
     * kind configured.
     */
    @JvmStatic
    fun shouldShowSetupPrompt(context: Context): Boolean {
        // Both prompts share the "cleanup_prompt_shown" flag, so once it is set neither prompt
        // appears again.
        if (PreferenceHelper.getBooleanPreference(context, "cleanup_prompt_shown")) {
            return false
        }

        if (hasAnyCleanupConfigured(context)) {
            return false
        }

        // Only worth nudging once the user is actually backing up.
        return PreferenceHelper.getLongPreference(context, "last_backup_date") > 0
    }

    /**
     * Whether the one-time prompt should be shown, prompting a user who used
     * any of the pre-existing retention settings to review the new Automatic
     * Cleanup screen.
     */
    @JvmStatic
    fun shouldShowReviewPrompt(context: Context): Boolean {
        if (PreferenceHelper.getBooleanPreference(context, "cleanup_prompt_shown")) {
            return false
        }

        return hasLegacyRetentionConfigured(context)
    }

    /**
     * Returns whether the user has configured cleanup (either legacy auto-cleanup
     * or the new per-type retention) for at least one storage destination.
     * Used to decide whether the "set up automatic cleanup" prompt is worth
     * showing.
     */
    @JvmStatic
    fun hasAnyCleanupConfigured(context: Context): Boolean {
        if (hasLegacyRetentionConfigured(context)) {
            return true
        }

        // Only the presence of a mode key counts, not its value. A user who explicitly chose
        // MODE_DO_NOT_DELETE is therefore treated as configured.
        return PreferenceHelper.preferenceExists(context, "local_cleanup_mode")
                || PreferenceHelper.preferenceExists(context, "drive_cleanup_mode")
                || PreferenceHelper.preferenceExists(context, "dropbox_cleanup_mode")
                || PreferenceHelper.preferenceExists(context, "one_drive_cleanup_mode")
                || PreferenceHelper.preferenceExists(context, "web_dav_cleanup_mode")
    }

    /**
     * The number of days configured for the automatic scheduler's own
     * retention setting, or 0 when it is unset or not a positive number.
     */
    @JvmStatic
    fun getLegacyScheduledBackupDays(context: Context): Int {
        // The value is stored as a string. " 7 " gives 7; blank, non-numeric or negative text
        // gives 0.
        val days = PreferenceHelper.getStringPreference(
            context, "schedule_backups_to_keep"
        )?.trim()?.toIntOrNull() ?: 0
        return if (days > 0) days else 0
    }

    /**
     * Returns whether any of the pre-existing retention settings is actually
     * configured to delete something.
     */
    @JvmStatic
    fun hasLegacyRetentionConfigured(context: Context): Boolean {
        // Each legacy setting counts only when it is positive; 0 or unset means it is off.
        return PreferenceHelper.getIntPreference(context, "storage_threshold_value") > 0
                || getLegacyScheduledBackupDays(context) > 0
                || PreferenceHelper.getIntPreference(context, "drive_delete_old_files") > 0
                || PreferenceHelper.getIntPreference(context, "dropbox_delete_old_files") > 0
                || PreferenceHelper.getIntPreference(context, "one_drive_delete_old_files") > 0
                || PreferenceHelper.getIntPreference(context, "web_dav_delete_old_files") > 0
    }

    /**
     * Whether the opt-in "prune files older than the last full backup" safety
     * net is enabled. Only meaningful when the backup type is incremental.
     */
    @JvmStatic
    fun isPruneBeforeLastFullEnabled(context: Context): Boolean {
        // Only a stored backup_type of 3 enables this; when unset it defaults to 1, so the flag is
        // ignored.
        if (PreferenceHelper.getIntPreference(
                context, "backup_type", 1
            ) != 3
        ) {
            return false
        }

        return PreferenceHelper.getBooleanPreference(
            context, "cleanup_prune_incremental_before_last_full"
        )
    }

    /**
     * Deletes local backups according to the configured local retention
     * setting. Returns the number of files deleted. Falls back to the legacy
     * storage threshold cleanup when no local mode has been stored yet.
     */
    @JvmStatic
    fun performLocalCleanup(context: Context, backupType: Int): Int {
        var deletedFiles = 0
        val mode = getMode(context, "local_cleanup_mode")

        // The archive check comes first, so archives skip even the legacy size cleanup. Days and
        // count modes run only for backupType 1; other types get only the safety net below.
        if (isArchiveInUse(context, backupType)) {
            // Retention settings are not applied to archives.
            LogHelper.logDebug("Archive mode is in use, skipping the local retention cleanup")
        } else if (mode == MODE_LEGACY) {
            deletedFiles += performLegacyLocalSizeCleanup(context)
        } else if (backupType == 1) {
            when (mode) {
                // An unset or non-positive day count deletes nothing here.
                MODE_DAYS -> deletedFiles += deleteLocalOlderThanDays(
                    context, PreferenceHelper.getIntPreference(context, "local_cleanup_days")
                )
                MODE_COUNT -> {
                    val keepCount = PreferenceHelper.getIntPreference(
                        context, "local_cleanup_count"
                    )
                    deletedFiles += BackupFileHelper.Instance().deleteOldFilesKeepingLastPerType(
                        context, keepCount
                    )
                }
            }
        }

        // The safety net applies regardless of which retention mode is set.
        if (isPruneBeforeLastFullEnabled(context)) {
            // This runs even when the retention step above was skipped, and its deletions are
            // added to the total.
            deletedFiles += BackupFileHelper.Instance().deleteFilesBeforeLastFullBackup(context)
        }

        return deletedFiles
    }

    private fun isArchiveInUse(context: Context, backupType: Int): Boolean {
        // The archive is in use if either the passed type or the stored preference is 2.
        return backupType == 2 ||
                PreferenceHelper.getIntPreference(
                    context, "backup_type", 1
                ) == 2
    }

    private fun deleteLocalOlderThanDays(context: Context, days: Int): Int {
        if (days <= 0) {
            return 0
        }

        // The cutoff keeps the current time of day rather than midnight: days=30 at 14:00 gives
        // 14:00 thirty days earlier.
        val oldestFileDate = GregorianCalendar()
        oldestFileDate.add(GregorianCalendar.DATE, -days)

        return try {
            BackupFileHelper.Instance().deleteOldFiles(
                oldestFileDate.timeInMillis, context, true
            ).toInt()
        } catch (e: CustomException) {
            LogHelper.logError(context, "Exception deleting old local files by age", e)
            0
        }
    }

    private fun performLegacyLocalSizeCleanup(context: Context): Int {
        // A non-positive threshold means the legacy size cleanup is off.
        if (PreferenceHelper.getIntPreference(context, "storage_threshold_value", 0) <= 0) {
            return 0
        }

        val bytesToFree = StorageHelper.getTotalBytesOverThreshold(context)
        // When nothing is over the threshold, there is nothing to free.
        if (bytesToFree <= 0) {
            return 0
        }

        return BackupFileHelper.Instance().deleteOldFilesToFreeUpSpace(context, bytesToFree)
    }
}
