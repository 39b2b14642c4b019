package com.mirazo.SMSBackupRestore.utilities.duplicates

import android.content.Context
import android.database.Cursor
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * In-memory index of the device's SMS and MMS records, built once per restore
 * so the duplicate check can be answered without a provider query per record.
 *
 *  - SMS are read into parallel arrays sorted by date and id; the body is kept
 *    only as a hash and the address as a reference into a shared pool.
 *  - MMS are kept as (message id, transaction id) pairs grouped by date.
 *  - Records written by this restore are recorded as they are written
 *    ([noteSmsInserted]/[noteMmsInserted]) so later records of the same backup
 *    can find them.
 *
 * When the snapshot cannot be read or does not fit in the available heap, the
 * affected index is disabled and the caller falls back to a provider query per
 * record.
 */
class RestoreDuplicateIndex private constructor() {

    // SMS snapshot, as parallel arrays sorted by date, then id.
    private var smsDates = LongArray(0)
    private var smsIds = LongArray(0)
    private var smsBodyHashes = LongArray(0)

    /** Index into [addressPool]. */
    private var smsAddressRefs = IntArray(0)
    private val addressPool = ArrayList<String>()
    private val addressPoolIndex = HashMap<String, Int>()

    /** SMS written by this restore, keyed by their own parsed date. */
    private val insertedSms = HashMap<Long, MutableList<SmsCandidate>>()
    private var bodyDigest: MessageDigest? = null
    private var smsUsable = true
    private var smsUnusableReason: String? = null

    /** MMS identifier pairs known by date. See [mmsRecordsForDate]. */
    private val mmsByDate = HashMap<Long, MutableList<MmsIdentifiers>>()
    private var mmsUsable = true
    private var mmsUnusableReason: String? = null

    /** SMS rows recorded by [noteSmsInserted]. */
    private var insertedRows = 0

    /** How many inserted SMS rows the index may track. See [maxTrackableInsertedRows]. */
    private var maxInsertedRows = 0

    /** Why SMS matching went to the provider for every record, or null if the snapshot is complete. */
    val smsFallbackReason: String? get() = smsUnusableReason

    /** Why MMS matching went to the provider for every record, or null if the snapshot is complete. */
    val mmsFallbackReason: String? get() = mmsUnusableReason

    /**
     * Whether an SMS with this date (epoch milliseconds, as a string), body and
     * address already exists in the snapshot or was written by this restore.
     *
     * Returns null when the SMS index is disabled and the caller has to ask the
     * provider. A date that cannot be parsed, or a matching candidate without
     * an address, is answered with false.
     */
    fun findSmsDuplicate(date: String?, truncatedDate: String?, normalizedBody: String, address: String?): Boolean? {
        if (!smsUsable) {
            return null
        }

        // An unparseable date answers false rather than null, so the caller does not go to the
        // provider for this record.
        val time = parseDate(date) ?: return false
        val truncatedTime = parseDate(truncatedDate)
        val candidates = ArrayList<SmsCandidate>(4)
        collectSmsCandidates(time, candidates)

        // The truncated date is searched only when it differs, so the same candidates are never
        // collected twice.
        if (truncatedTime != null && truncatedTime != time) {
            collectSmsCandidates(truncatedTime, candidates)
        }

        if (candidates.isEmpty()) {
            return false
        }

        val bodyHash = hashBody(normalizedBody)

        for (candidate in candidates) {
            (bodyHash == candidate.bodyHash) || continue

            // A candidate with the same body but no address is not treated as a duplicate.
            val candidateAddress = addressPool[candidate.addressRef]
            // A same-body candidate with an empty address ends the whole lookup: later candidates
            // for this date are not checked.
            candidateAddress.isNotEmpty() || return false

            if (DuplicateMatching.smsAddressesMatch(candidateAddress, address)) {
                return true
            }
        }

        return false
    }

    /**
     * Records an SMS this restore just wrote, so a later record of the same
     * backup finds it without asking the provider.
     */
    fun noteSmsInserted(id: Long, date: String?, normalizedBody: String, address: String?) {
        if (!smsUsable) {
            return
        }

        val time = parseDate(date)

        if (time == null) {
            // The index could no longer account for this record.
            return disableSmsIndex("an inserted SMS had a non-numeric date")
        }

        // maxInsertedRows stays 0 until loadSms sets it, so without a snapshot the first insert
        // disables the index.
        if (insertedRows >= maxInsertedRows) {
            // Past the cap the inserted rows no longer fit in the heap budget.
            return disableSmsIndex("the restore inserted more than $maxInsertedRows " +
                    "record(s), past what the index can hold")
        }

        insertedRows += 1
        insertedSms.getOrPut(time) { ArrayList(1) }
            .add(SmsCandidate(id, hashBody(normalizedBody), addressRef(address)))
    }

    /** Every MMS pair known at [date] (epoch milliseconds). */
    fun mmsRecordsForDate(date: Long): List<MmsIdentifiers> {
        return mmsByDate[date].orEmpty()
    }

    /**
     * Records an MMS this restore just wrote. A record whose date cannot be
     * parsed is not recorded.
     */
    fun noteMmsInserted(date: String?, messageId: String?, transactionId: String?) {
        val time = parseDate(date) ?: return
        addMmsRecord(time, MmsIdentifiers(messageId, transactionId))
    }

    /**
     * Nothing in this class sets smsUsable back to true, so a disabled SMS index stays disabled
     * for the restore.
     */
    private fun disableSmsIndex(reason: String) {
        smsUsable = false
        smsUnusableReason = reason
        LogHelper.logWarn("Duplicate index: $reason, falling back to a provider query per SMS")
    }

    private fun disableMmsIndex(reason: String) {
        mmsUsable = false
        mmsUnusableReason = reason
        // Rows captured before the failure would form an incomplete index.
        mmsByDate.clear()
        LogHelper.logWarn("Duplicate index: $reason, falling back to a provider query per MMS")
    }

    private fun collectSmsCandidates(date: Long, out: MutableList<SmsCandidate>) {
        val start = out.size

        // binarySearch may land on any of several equal dates, so step back to the first one
        // before collecting.
        var index = smsDates.binarySearch(date)
        if (index >= 0) {
            while (index > 0 && smsDates[index - 1] == date) {
                index -= 1
            }

            while (index < smsDates.size && smsDates[index] == date) {
                out += SmsCandidate(smsIds[index], smsBodyHashes[index], smsAddressRefs[index])
                index += 1
            }
        }

        // Rows written by this restore follow the snapshot rows for the same date.
        insertedSms[date]?.let { out += it }

        // Only the candidates added by this call are sorted. The subList is a view, so sorting it
        // reorders out in place.
        if (out.size - start > 1) {
            val tail = out.subList(start, out.size)
            if (tail.size > 1) {
                // Keep the candidates added for this date in id order.
                tail.sortBy { it.id }
            }
        }
    }

    private fun hashBody(normalizedBody: String): Long {
        // A null digest returns 0, but load then disables the SMS index, so this 0 is never
        // compared.
        val digest = bodyDigest ?: return 0

        // One digest instance is reused for every hash, so calls must not overlap.
        digest.reset()

        // The first eight bytes of the SHA-256 digest, as a long.
        val bytes = digest.digest(normalizedBody.toByteArray(Charsets.UTF_8))

        var hash = 0L
        for (i in 0..7) {
            // The mask stops sign extension: byte -1 contributes 0xFF, not a run of ones.
            hash = (hash shl 8) or (bytes[i].toLong() and 0xFF)
        }

        return hash
    }

    private fun addressRef(address: String?): Int {
        // A null address is pooled as the empty string, which findSmsDuplicate treats as having no
        // address.
        val value = address ?: ""

        // Each distinct address is stored once; its ref is its position in addressPool.
        return addressPoolIndex.getOrPut(value) {
            addressPool += value
            addressPool.size - 1
        }
    }

    private fun addMmsRecord(date: Long, identifiers: MmsIdentifiers) {
        mmsByDate.getOrPut(date) { ArrayList(1) }.add(identifiers)
    }

    @VisibleForTesting
    fun setMaxInsertedRowsForTest(value: Int) {
        maxInsertedRows = value
    }

    private fun releaseSmsSnapshot() {
        smsDates = LongArray(0)
        smsIds = LongArray(0)
        smsBodyHashes = LongArray(0)
        smsAddressRefs = IntArray(0)
        // Also drops the rows recorded by noteSmsInserted, so none are left without a snapshot.
        addressPool.clear()
        addressPoolIndex.clear()
        insertedSms.clear()
    }

    /** Whether a snapshot of [rowCount] SMS fits in the free heap with headroom to spare. */
    private fun canHoldSnapshot(rowCount: Int): Boolean {
        if (rowCount <= 0) {
            return true
        }

        // Computed in Long. Example: 100,000 rows * 96 * 4 = 38,400,000 bytes must be free.
        return rowCount * ESTIMATED_BYTES_PER_SMS * SNAPSHOT_HEAP_HEADROOM < availableHeap()
    }

    /** How many inserted SMS fit in the heap budget left after a snapshot of [snapshotRowCount] rows. */
    private fun maxTrackableInsertedRows(snapshotRowCount: Int): Int {
        // Example: 67,108,864 free bytes / 4 = 16,777,216; minus 100,000 * 96 leaves 7,177,216; /
        // 120 gives 59,810 rows. A negative budget becomes 0.
        return ((availableHeap() / SNAPSHOT_HEAP_HEADROOM - snapshotRowCount * ESTIMATED_BYTES_PER_SMS) /
                ESTIMATED_BYTES_PER_INSERTED_SMS).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    }

    private fun availableHeap(): Long {
        val runtime = Runtime.getRuntime()
        // Heap the VM may still allocate: the unreached part of the maximum plus the free part of
        // what is already allocated.
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
    }

    private fun loadSms(context: Context) {
        val cursor = context.contentResolver.query(BackupRestoreConstants.SMS_CONTENT_URI,
                arrayOf("_id", "date", "address", "body"), null, null, null)

        if (cursor == null) {
            return disableSmsIndex("the SMS provider returned no cursor")
        }

        cursor.use {
            if (!canHoldSnapshot(cursor.count)) {
                return disableSmsIndex("a ${cursor.count}-message mailbox needs more heap than is free")
            }

            // Based on cursor.count, which includes rows later skipped for a null date.
            maxInsertedRows = maxTrackableInsertedRows(cursor.count)

            val rows = ArrayList<SmsRow>(cursor.count)

            while (cursor.moveToNext()) {
                // Rows without a date are left out of the snapshot.
                if (cursor.getType(COLUMN_DATE) == Cursor.FIELD_TYPE_NULL) {
                    continue
                }

                // Unlike MMS, a non-integer SMS date disables the whole SMS index. Returning
                // inside use still closes the cursor, and the arrays stay empty.
                if (cursor.getType(COLUMN_DATE) != Cursor.FIELD_TYPE_INTEGER) {
                    return disableSmsIndex("the SMS date column is type ${cursor.getType(COLUMN_DATE)}, not an integer")
                }

                if (cursor.getType(COLUMN_BODY) == Cursor.FIELD_TYPE_BLOB) {
                    return disableSmsIndex("the SMS body column is a blob")
                }

                rows += SmsRow(
                    date = cursor.getLong(COLUMN_DATE),
                    id = cursor.getLong(COLUMN_ID),
                    bodyHash = hashBody(DuplicateMatching.normalizeSmsBody(cursor.getString(COLUMN_BODY))),
                    addressRef = addressRef(cursor.getString(COLUMN_ADDRESS)))
            }

            // Sorted by date, then id, for the binary search in collectSmsCandidates.
            rows.sortWith(compareBy(SmsRow::date, SmsRow::id))

            val size = rows.size

            smsDates = LongArray(size)
            smsIds = LongArray(size)
            smsBodyHashes = LongArray(size)
            smsAddressRefs = IntArray(size)

            // The per-row objects are copied into primitive arrays, and the list is dropped when
            // loadSms returns.
            for (i in 0 until size) {
                val row = rows[i]
                smsDates[i] = row.date
                smsIds[i] = row.id
                smsBodyHashes[i] = row.bodyHash
                smsAddressRefs[i] = row.addressRef
            }
        }
    }

    private fun loadMmsRecords(context: Context) {
        val cursor = context.contentResolver.query(BackupRestoreConstants.MMS_CONTENT_URI,
                arrayOf("date", "m_id", "tr_id"), null, null, null)

        if (cursor == null) {
            return disableMmsIndex("the MMS provider returned no cursor")
        }

        cursor.use {
            var skipped = 0

            while (cursor.moveToNext()) {
                // MMS rows with a non-integer date are skipped and counted, without disabling the
                // MMS index.
                if (cursor.getType(0) != Cursor.FIELD_TYPE_INTEGER) {
                    skipped += 1
                    continue
                }

                addMmsRecord(cursor.getLong(0), MmsIdentifiers(cursor.getString(1), cursor.getString(2)))
            }

            if (skipped > 0) {
                LogHelper.logWarn("Duplicate index: skipped $skipped MMS row(s) with a non-numeric date")
            }
        }
    }

    companion object {
        // Positions in the SMS projection used by loadSms.
        private const val COLUMN_ID = 0
        private const val COLUMN_DATE = 1
        private const val COLUMN_ADDRESS = 2
        private const val COLUMN_BODY = 3

        /** Factor of the estimated snapshot size that has to be free on the heap. */
        private const val SNAPSHOT_HEAP_HEADROOM = 4L

        /** Estimated heap cost of one SMS in the snapshot. */
        private const val ESTIMATED_BYTES_PER_SMS = 96L

        /** Estimated heap cost of one SMS recorded by [noteSmsInserted]. */
        private const val ESTIMATED_BYTES_PER_INSERTED_SMS = 120L

        /**
         * Builds the index from the SMS and MMS providers. Any part that cannot
         * be read is disabled, and its fallback reason is set.
         */
        @JvmStatic
        fun load(context: Context): RestoreDuplicateIndex {
            val index = RestoreDuplicateIndex()
            // elapsedRealtime is monotonic, so the logged duration is not affected by wall-clock
            // changes.
            val start = SystemClock.elapsedRealtime()

            index.bodyDigest = createDigest()

            if (index.bodyDigest == null) {
                // Without a digest the SMS bodies cannot be hashed.
                index.disableSmsIndex("SHA-256 is unavailable")
            } else {
                try {
                    index.loadSms(context)
                } catch (_: OutOfMemoryError) {
                    // Drop whatever part of the snapshot was built.
                    index.releaseSmsSnapshot()
                    index.disableSmsIndex("the SMS snapshot did not fit in memory")
                } catch (error: Exception) {
                    // The restore goes on with a provider query per record.
                    index.releaseSmsSnapshot()
                    index.disableSmsIndex("the SMS provider failed with ${error.javaClass.simpleName}")
                    LogHelper.logDebug("Duplicate index: SMS snapshot failed", error)
                }
            }

            // MMS loading runs even when the SMS index is disabled; the two fall back
            // independently.
            try {
                index.loadMmsRecords(context)
            } catch (_: OutOfMemoryError) {
                // disableMmsIndex clears any rows already added, so no partial MMS index is left.
                index.disableMmsIndex("the MMS snapshot did not fit in memory")
            } catch (error: Exception) {
                index.disableMmsIndex("the MMS provider failed with ${error.javaClass.simpleName}")
                LogHelper.logDebug("Duplicate index: MMS snapshot failed", error)
            }

            // smsDates.size is 0 when the SMS snapshot was disabled before it was built.
            LogHelper.logDebug("Duplicate index loaded in ${SystemClock.elapsedRealtime() - start}ms: " +
                    "${index.smsDates.size} SMS (usable: ${index.smsUsable}, ${index.addressPool.size} " +
                    "distinct address(es)), ${index.mmsByDate.size} MMS date(s)")

            return index
        }

        /**
         * The epoch-millisecond date of a textual date, or null if it is
         * missing, empty or not an integer.
         */
        @JvmStatic
        fun parseDate(date: String?): Long? {
            if (date.isNullOrEmpty()) {
                return null
            }

            // Example: "12345" gives 12345, while "12.5" or " 12345" give null.
            return date.toLongOrNull()
        }

        private fun createDigest(): MessageDigest? {
            return try {
                MessageDigest.getInstance("SHA-256")
            } catch (_: NoSuchAlgorithmException) {
                null
            }
        }
    }

    class MmsIdentifiers(@JvmField val messageId: String?, @JvmField val transactionId: String?)

    private class SmsRow(val date: Long, val id: Long, val bodyHash: Long, val addressRef: Int)

    private class SmsCandidate(val id: Long, val bodyHash: Long, val addressRef: Int)
}
