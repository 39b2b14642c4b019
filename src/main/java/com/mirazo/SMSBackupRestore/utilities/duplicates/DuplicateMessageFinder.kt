package com.mirazo.SMSBackupRestore.utilities.duplicates

import android.content.Context
import android.net.Uri
import android.os.SystemClock

import androidx.annotation.VisibleForTesting

import com.mirazo.SMSBackupRestore.models.DeleteDuplicatesOptions
import com.mirazo.SMSBackupRestore.models.DuplicateScanResult
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants
import com.mirazo.SMSBackupRestore.utilities.Common
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater
import com.mirazo.SMSBackupRestore.utilities.LogHelper

import kotlin.math.min

/**
 * Finds and deletes duplicate SMS and MMS messages already present in the device's provider.
 *
 * Duplicates are found by scanning the provider in (date, _id) order. Consecutive rows sharing
 * the same date key (the date truncated to the second for SMS, the raw date for MMS) form small
 * windows that are then verified pairwise against the match rules in [DuplicateMatching].
 */
class DuplicateMessageFinder(
    private val context: Context,
    /** Monotonic clock in millis, used to time delete batches. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    /** An SMS row read during a scan. */
    private class SmsRow(
        override val id: Long,
        val date: String?,
        val address: String?,
        val body: String?,
        val type: String?,
        val threadId: String?
    ) : ScannedRow

    /** An MMS row read during a scan. */
    private class MmsRow(
        override val id: Long,
        val date: String?,
        val messageId: String?,
        val transactionId: String?,
        val messageBox: String?,
        val threadId: String?
    ) : ScannedRow

    /**
     * Scans the provider per the given options and collects the ids of the duplicates found.
     */
    fun findDuplicates(
        options: DeleteDuplicatesOptions,
        progress: IProgressUpdater?,
        isActive: () -> Boolean
    ): DuplicateScanResult {
        val result = DuplicateScanResult()
        LogHelper.logInfo("Duplicate scan starting: sms=${options.sms} mms=${options.mms} " +
            "startDate=${LogHelper.getDateTimeForLogging(options.startDate)} " +
            "endDate=${LogHelper.getDateTimeForLogging(options.endDate)} " +
            "threadId=${options.threadId}")

        if (options.sms) {
            scanSms(options, result, progress, isActive)
        }

        // The MMS scan is skipped once the SMS scan was cancelled.
        if (options.mms && !result.cancelled) {
            scanMms(options, result, progress, isActive)
        }

        LogHelper.logInfo("Duplicate scan finished: scanned ${result.smsScanned} SMS / " +
            "${result.mmsScanned} MMS, found ${result.smsDuplicateCount} SMS / " +
            "${result.mmsDuplicateCount} MMS duplicates" +
            "${if (result.cancelled) " (cancelled)" else ""}")

        return result
    }

    /**
     * Deletes the duplicates collected by [findDuplicates] in batches, then cleans up
     * obsolete conversations once.
     */
    fun deleteDuplicates(
        scanResult: DuplicateScanResult,
        progress: IProgressUpdater?,
        isActive: () -> Boolean
    ): OperationResult {
        val contentResolver = context.contentResolver
        val result = OperationResult(18)
        // The progress maximum is at least 1, so nothing to delete still gives a valid range.
        progress?.setMaxProgressValue(scanResult.totalDuplicateCount.coerceAtLeast(1))

        var processed = 0
        var smsDeleted = 0
        var mmsDeleted = 0

        LogHelper.logInfo("Duplicate delete starting: ${scanResult.smsDuplicateCount} SMS / " +
            "${scanResult.mmsDuplicateCount} MMS in batches of $DELETE_BATCH_SIZE_INITIAL to $DELETE_BATCH_SIZE_MAX")

        var cancelled = false
        var failure: Exception? = null

        try {
            cancelled = !deleteInBatches(BackupRestoreConstants.SMS_CONTENT_URI, "SMS",
                scanResult.smsIdsToDelete, isActive) { attempted, deleted ->
                smsDeleted += deleted
                // Progress counts attempted ids, not deleted ones, so it reaches the total even
                // when the provider removes fewer rows.
                processed += attempted
                progress?.setProgressValue(processed)
            }

            if (!cancelled) {
                // MMS deletion runs only if the SMS pass was not cancelled. An exception from
                // either pass skips the rest.
                cancelled = !deleteInBatches(BackupRestoreConstants.MMS_CONTENT_URI, "MMS",
                    scanResult.mmsIdsToDelete, isActive) { attempted, deleted ->
                    mmsDeleted += deleted
                    processed += attempted
                    progress?.setProgressValue(processed)
                }
            }
        } catch (exception: Exception) {
            failure = exception
            LogHelper.logError(context, "Could not delete duplicate messages after removing " +
                "$smsDeleted SMS / $mmsDeleted MMS", exception)
        }

        // Conversation cleanup runs even after a cancel or failure, as long as something was
        // deleted.
        if (smsDeleted > 0 || mmsDeleted > 0) {
            // Delete any unnecessary conversations
            try {
                contentResolver.delete(OBSOLETE_CONVERSATIONS_URI, null, null)
                contentResolver.notifyChange(OBSOLETE_CONVERSATIONS_URI, null)
            } catch (exception: Exception) {
                // A cleanup failure is only logged and does not mark the result as failed.
                LogHelper.logError(context, "Could not clear obsolete conversations", exception)
            }

            if (smsDeleted > 0) {
                contentResolver.notifyChange(BackupRestoreConstants.SMS_CONTENT_URI, null)
            }

            if (mmsDeleted > 0) {
                contentResolver.notifyChange(BackupRestoreConstants.MMS_CONTENT_URI, null)
            }
        }

        LogHelper.logInfo("Duplicate delete finished: removed $smsDeleted SMS / $mmsDeleted MMS" +
            "${if (cancelled) " (cancelled)" else ""}${if (failure != null) " (failed)" else ""}")

        result.setDuplicatesDeleted(smsDeleted, mmsDeleted)
        result.setCancelled(cancelled)
        if (failure != null) {
            result.setExceptionMessage(failure)
        }

        return result
    }

    @VisibleForTesting
    internal fun buildSelection(
        options: DeleteDuplicatesOptions,
        forMms: Boolean
    ): Pair<String?, Array<String>?> {
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        if (options.hasThreadFilter()) {
            selectionParts.add("thread_id = ?")
            selectionArgs.add(options.threadId.toString())
        }

        if (options.startDate > 0) {
            // Bounds are strict, so messages dated exactly at the start or end are excluded. A
            // zero or negative date means no bound.
            selectionParts.add("date > ?")
            // MMS dates are stored in seconds, SMS dates in milliseconds
            val startValue = if (forMms) options.startDate / 1000 else options.startDate
            selectionArgs.add(startValue.toString())
        }

        if (options.endDate > 0) {
            selectionParts.add("date < ?")
            val endValue = if (forMms) options.endDate / 1000 else options.endDate
            selectionArgs.add(endValue.toString())
        }

        // With no filters, null selection and args make the query return every row.
        if (selectionParts.isEmpty()) {
            return Pair(null, null)
        }

        return Pair(selectionParts.joinToString(" AND "), selectionArgs.toTypedArray())
    }

    private fun scanSms(
        options: DeleteDuplicatesOptions,
        result: DuplicateScanResult,
        progress: IProgressUpdater?,
        isActive: () -> Boolean
    ) {
        val projection = arrayOf("_id", "date", "address", "body", "type", "thread_id")
        val selection = buildSelection(options, false)

        val cursor = context.contentResolver.query(
            BackupRestoreConstants.SMS_CONTENT_URI,
            projection,
            selection.first,
            selection.second,
            SORT_ORDER
        )

        if (cursor == null) {
            LogHelper.logWarn("Duplicate scan: SMS provider returned no cursor")
            return
        }

        cursor.use {
            // Each scan resets the progress maximum to its own row count.
            progress?.setMaxProgressValue(cursor.count.coerceAtLeast(1))

            // Rows arrive in date order: all rows sharing a truncated
            // second come in consecutive runs
            val window = ArrayList<SmsRow>()
            // This flag is needed because a null date key is a real key and cannot also mean "no
            // previous row".
            var hasPrevious = false
            var previousDate: String? = null

            while (cursor.moveToNext()) {
                if (!isActive()) {
                    result.cancelled = true
                    // Leaving here skips resolving the open window, so its rows add no ids, but
                    // ids from earlier windows stay in the result.
                    return@use
                }

                // Column indexes follow the projection order.
                val row = SmsRow(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
                )

                // Rows with different milliseconds in the same second share a window, and the full
                // dates are compared later.
                val currentDate = DuplicateMatching.truncateSmsDateToSecond(row.date)

                // Adjacent rows with different date seconds can never be duplicates
                if (hasPrevious && currentDate != previousDate) {
                    resolveWindow(window, result.smsIdsToDelete, ::isSmsDuplicate)
                    window.clear()
                }

                window.add(row)
                previousDate = currentDate
                hasPrevious = true
                result.smsScanned++
                progress?.setProgressValue(result.smsScanned)
            }
            resolveWindow(window, result.smsIdsToDelete, ::isSmsDuplicate)
        }
    }

    // Thread and type must match exactly before the date, body and address checks run.
    private fun isSmsDuplicate(kept: SmsRow, candidate: SmsRow): Boolean =
        kept.threadId == candidate.threadId &&
            kept.type == candidate.type &&
            DuplicateMatching.smsDatesMatch(kept.date, candidate.date) &&
            DuplicateMatching.smsBodiesMatch(kept.body, candidate.body) &&
            DuplicateMatching.smsAddressesMatch(kept.address, candidate.address)

    private fun scanMms(
        options: DeleteDuplicatesOptions,
        result: DuplicateScanResult,
        progress: IProgressUpdater?,
        isActive: () -> Boolean
    ) {
        val projection = arrayOf(
            "_id",
            "date",
            "m_id",
            "tr_id",
            "msg_box",
            "thread_id"
        )

        val selection = buildSelection(options, true)

        val cursor = context.contentResolver.query(
            BackupRestoreConstants.MMS_CONTENT_URI,
            projection,
            selection.first,
            selection.second,
            SORT_ORDER
        )

        if (cursor == null) {
            LogHelper.logWarn("Duplicate scan: MMS provider returned no cursor")
            return
        }

        cursor.use {
            progress?.setMaxProgressValue(cursor.count.coerceAtLeast(1))

            // Rows arrive in date order: all rows sharing a date come
            // in consecutive runs
            val window = ArrayList<MmsRow>()
            var hasPrevious = false
            var previousDate: String? = null

            while (cursor.moveToNext()) {
                if (!isActive()) {
                    result.cancelled = true
                    return@use
                }

                val row = MmsRow(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
                )

                // MMS windows use the raw date, since MMS dates are already in seconds.
                val currentDate = row.date

                if (hasPrevious && currentDate != previousDate) {
                    resolveWindow(window, result.mmsIdsToDelete, ::isMmsDuplicate)
                    window.clear()
                }

                window.add(row)
                previousDate = currentDate
                hasPrevious = true
                result.mmsScanned++
                progress?.setProgressValue(result.mmsScanned)
            }
            resolveWindow(window, result.mmsIdsToDelete, ::isMmsDuplicate)
        }
    }

    /**
     * Two MMS rows match when date, thread and box agree and either their message ids are equal,
     * or their transaction ids match and their message ids do not contradict each other.
     */
    private fun isMmsDuplicate(kept: MmsRow, candidate: MmsRow): Boolean {
        if (kept.date == null || kept.date != candidate.date ||
            kept.threadId != candidate.threadId ||
            kept.messageBox != candidate.messageBox
        ) {
            // Rows without a date never match, even though rows with null dates fall into one
            // window.
            return false
        }

        val keptIdMissing = Common.isNullOrEmpty(kept.messageId)
        val candidateIdMissing = Common.isNullOrEmpty(candidate.messageId)
        // Equal non-empty message ids are enough on their own.
        if (!keptIdMissing && !candidateIdMissing && kept.messageId == candidate.messageId) {
            return true
        }

        // Without a message-id match, both transaction ids must be present.
        if (Common.isNullOrEmpty(kept.transactionId) || Common.isNullOrEmpty(candidate.transactionId)) {
            return false
        }

        if (!DuplicateMatching.mmsTransactionIdsMatch(kept.transactionId, candidate.transactionId)) {
            return false
        }

        // Matching transaction ids still fail when both message ids are present and differ, for
        // example "A" against "B".
        return keptIdMissing || candidateIdMissing || kept.messageId == candidate.messageId
    }

    /**
     * Deletes [ids] from [uri] in batches, adapting the batch size to how fast the
     * provider responds: fast batches get larger (up to [DELETE_BATCH_SIZE_MAX]), slow ones get
     * smaller again (down to [DELETE_BATCH_SIZE_INITIAL]).
     *
     * @param onBatchDeleted invoked with each batch's size and its successful deletions.
     * @return false if the operation was cancelled.
     */
    private fun deleteInBatches(
        uri: Uri,
        provider: String,
        ids: List<Long>,
        isActive: () -> Boolean,
        onBatchDeleted: (Int, Int) -> Unit
    ): Boolean {
        var batchSize = DELETE_BATCH_SIZE_INITIAL
        var index = 0
        var batchNumber = 0

        while (index < ids.size) {
            // Cancellation is checked only between batches, so a batch already sent to the
            // provider always finishes.
            if (!isActive()) {
                return false
            }

            // The last batch may be short: 120 ids at size 50 give batches of 50, 50 and 20.
            val batch = ids.subList(index, min(index + batchSize, ids.size))
            batchNumber++
            val batchStart = clock()

            val deleted = try {
                deleteBatch(uri, batch)
            } catch (exception: Exception) {
                // Log how far the deletes got before rethrowing
                LogHelper.logInfo("Duplicate delete $provider batch $batchNumber of ${batch.size} " +
                    "failed after ${clock() - batchStart} ms ($index/${ids.size} done)")
                // The failed batch is not passed to the callback, so counts cover only batches
                // that completed.
                throw exception
            }

            val batchTime = clock() - batchStart
            // The index moves on only after a successful delete, so the logged "done" count on
            // failure excludes the failed batch.
            index += batch.size
            if (batchNumber == 1 || batchNumber % DELETE_LOG_EVERY == 0) {
                LogHelper.logInfo("Duplicate delete $provider batch $batchNumber: removed $deleted of " +
                    "${batch.size} in $batchTime ms ($index/${ids.size} done)")
            }

            // The attempted size and the deleted count can differ when the provider removes fewer
            // rows than requested.
            onBatchDeleted(batch.size, deleted)
            batchSize = nextBatchSize(batchSize, batchTime)
        }

        return true
    }

    /** Deletes the given ids from [uri] with a single "_id IN (...)" statement. */
    private fun deleteBatch(uri: Uri, ids: List<Long>): Int {
        val placeholders = ids.joinToString(",") { "?" }
        val selectionArgs = Array(ids.size) { ids[it].toString() }
        // There is one placeholder per id: three ids give "_id IN (?,?,?)". The loop never passes
        // an empty list.
        return context.contentResolver.delete(uri, "_id IN ($placeholders)", selectionArgs)
    }

    /**
     * Adds to [idsToDelete] the ids of the rows in [window] (all sharing the same date key)
     * that duplicate another row.
     *
     * Rows are visited in ascending id order and each is compared only against the rows kept
     * so far, so the lowest id of each group of duplicates is kept.
     */
    private fun <T : ScannedRow> resolveWindow(
        window: List<T>,
        idsToDelete: MutableList<Long>,
        isDuplicate: (T, T) -> Boolean
    ) {
        // A window of zero or one row has nothing to compare, so no id is added.
        if (window.size < 2) {
            return
        }

        val kept = ArrayList<T>()
        // Sorting by id is needed because SMS windows group by truncated second, so rows arrive by
        // full date first. Ids 9 at ...100 ms and 7 at ...500 ms arrive as 9, 7; sorting keeps 7
        // and deletes 9.
        for (row in window.sortedBy { it.id }) {
            // A row is checked against every kept row, not just the first, so several distinct
            // messages in one window each keep their own duplicates.
            val duplicateOf = kept.firstOrNull { isDuplicate(it, row) }
            if (duplicateOf != null) {
                idsToDelete.add(row.id)
            } else {
                kept.add(row)
            }
        }
    }

    /** A row exposing its provider id, for window delete-id collection. */
    private interface ScannedRow {
        val id: Long
    }

    companion object {
        @VisibleForTesting
        internal const val DELETE_BATCH_SIZE_INITIAL: Int = 50

        @VisibleForTesting
        internal const val DELETE_BATCH_SIZE_MAX: Int = 400

        @VisibleForTesting
        internal const val DELETE_LOG_EVERY: Int = 5

        // Batches faster than FAST_BATCH_MS grow, batches slower than SLOW_BATCH_MS shrink
        @VisibleForTesting
        internal const val FAST_BATCH_MS: Long = 500L

        @VisibleForTesting
        internal const val SLOW_BATCH_MS: Long = 2000L

        private val SORT_ORDER: String = "date ASC, _id ASC"

        private val OBSOLETE_CONVERSATIONS_URI: Uri =
            Uri.parse("content://mms-sms/conversations/obsolete")

        @VisibleForTesting
        internal fun nextBatchSize(current: Int, elapsedMs: Long): Int {
            return when {
                // Fast batches double up to the cap: 50, 100, 200, 400, 400. Exactly 500 ms or
                // exactly 2000 ms leaves the size unchanged.
                elapsedMs < FAST_BATCH_MS -> (current * 2).coerceAtMost(DELETE_BATCH_SIZE_MAX)
                // Slow batches halve but never drop below the initial size: 400 becomes 200, and
                // 50 stays 50.
                elapsedMs > SLOW_BATCH_MS -> (current / 2).coerceAtLeast(DELETE_BATCH_SIZE_INITIAL)
                else -> current
            }
        }
    }
}
