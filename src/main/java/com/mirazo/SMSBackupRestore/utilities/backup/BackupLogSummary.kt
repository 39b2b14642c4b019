package com.mirazo.SMSBackupRestore.utilities.backup

import android.content.Context

import com.mirazo.SMSBackupRestore.utilities.LogHelper

/**
 * Accumulates per-record backup issues while a backup runs so that each distinct condition is
 * written to the backup log only once, plus a total number of occurrences.
 */
class BackupLogSummary {
    /**
     * Insertion-ordered, so the summary lists events in the order they were first counted.
     */
    private val counts = linkedMapOf<String, Int>()
    private val errorCounts = linkedMapOf<String, Int>()

    fun count(event: String) {
        counts[event] = (counts[event] ?: 0) + 1
    }

    /**
     * Records an error, but writes it (and its exception) to the backup log only the first time it
     * occurs.
     */
    @JvmOverloads
    fun logError(context: Context, message: String, exception: Throwable? = null, detail: String? = null) {
        val occurrences = errorCounts[message]
        if (occurrences == null) {
            errorCounts[message] = 1
            // The detail goes only into the logged line. Counting is keyed by message alone, so
            // repeats that differ only in detail are grouped under the first one logged.
            val detailedMessage = if (detail.isNullOrEmpty()) message else "$message ($detail)"
            LogHelper.logError(context, detailedMessage, exception)
        } else {
            errorCounts[message] = occurrences + 1
        }
    }

    fun logSummary() {
        counts.entries.forEach { LogHelper.logInfo("${it.key}: ${it.value}") }
        errorCounts.entries.forEach { (message, occurrences) ->
            if (occurrences > 1) {
                // A single occurrence is already in the log, so only repeats get a warning.
                LogHelper.logWarn("\"$message\" happened $occurrences times, only the first was logged")
            }
        }
        // Printing clears the counts, so a second call logs nothing until new events arrive.
        clear()
    }

    fun clear() {
        counts.clear()
        errorCounts.clear()
    }

    companion object {
        const val DROPPED_MMS_WITHOUT_TEXT = "MMS skipped since they have no text content and media backup is disabled"
        const val SKIPPED_MEDIA_PARTS = "MMS media parts skipped since media backup is disabled"
        const val SKIPPED_ALREADY_BACKED_UP = "Records skipped since they are already backed up"
    }
}
