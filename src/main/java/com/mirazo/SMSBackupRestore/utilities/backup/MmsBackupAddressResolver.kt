package com.mirazo.SMSBackupRestore.utilities.backup

import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.provider.Telephony

import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.MissingMmsAddressResolver

/**
 * Resolves the thread address for an MMS to write to the backup when the thread cannot be looked up
 * from the conversation list. If a thread has no entry in [threads], the address is derived from
 * that MMS's own `addr` rows instead.
 *
 * The device owner's number is looked up at most once, when a derivation first needs it.
 *
 * This class is not thread-safe; it must be used from a single thread.
 */
class MmsBackupAddressResolver(
    /** thread _id to address, exactly as the backup's conversation list reports them */
    private val threads: Map<String, String>,

    /** The addresses of an MMS's addr rows */
    private val readAddrs: (mmsId: Long) -> List<String>,

    /** Looks up the device owner's number from the MMS table */
    private val findOwner: () -> String?
) {
    /**
     * key -> number exactly as the backup's own conversation list writes it; the first form seen
     * for a key wins. Only built when first needed.
     */
    private val threadNumbers: Map<String, String> by lazy {
        val numbers = HashMap<String, String>()
        // Empty pieces from the "~" split are skipped, such as those left by a trailing or doubled
        // "~".
        threads.values.forEach { thread ->
            thread.split("~").filter { it.isNotEmpty() }.forEach { number ->
                numbers.getOrPut(MissingMmsAddressResolver.getComparisonKey(number)) { number }
            }
        }
        numbers
    }

    /** participant set key to thread address; the first thread seen for a key wins */
    private val threadsByParticipants: Map<String, String> by lazy {
        val byParticipants = HashMap<String, String>()
        threads.values.forEach { thread ->
            byParticipants.getOrPut(getParticipantSetKey(thread.split("~"))) { thread }
        }
        byParticipants
    }

    /** key -> number that appeared in this run, so a number is only formatted once */
    private val backupForms = HashMap<String, String>()

    private var ownerKey: String? = null
    private var ownerLoaded = false
    private var loggedFirstMiss = false

    private val derivedIds = HashSet<Long>()
    private val unresolvedIds = HashSet<Long>()
    private val missedIds = HashSet<Long>()

    /** MMS records written with an address derived from their own participants */
    val derivedCount get() = derivedIds.size

    /** MMS records for which no address could be derived from their addr rows */
    val unresolvedCount get() = unresolvedIds.size

    /**
     * The thread address of [threadId], or one derived from the addr rows of [mmsId] when the
     * thread is not in the conversation list. Only the first miss is logged.
     */
    fun resolve(mmsId: Long, threadId: String?): String? {
        if (!threadId.isNullOrEmpty()) {
            val backupAddress = threads[threadId]
            if (backupAddress != null) return backupAddress
        }

        val derived = derive(mmsId)
        // Every miss is recorded here, and discard() never removes it. The summary total can
        // therefore exceed the derived plus unresolved records that were written.
        missedIds += mmsId

        if (!loggedFirstMiss) {
            loggedFirstMiss = true
            LogHelper.logWarn(
                if (threadId.isNullOrEmpty()) {
                    "MMS $mmsId has no thread id, address derived from its addr rows: ${derived != null}"
                } else {
                    "Thread $threadId of MMS $mmsId was not found in the conversation list, " +
                        "address derived from its addr rows: ${derived != null}"
                } + ". Further misses are only counted in the summary."
            )
        }

        // Both branches return the same value. Only the counter that records the outcome differs.
        return if (derived == null) {
            unresolvedIds += mmsId
            derived
        } else {
            derivedIds += mmsId
            derived
        }
    }

    /**
     * Call for an MMS record that did not reach the backup file, so it is no longer counted as
     * derived or unresolved.
     */
    fun discard(mmsId: Long) {
        // missedIds is left untouched here, so the summary still reports the miss.
        derivedIds -= mmsId
        unresolvedIds -= mmsId
    }

    fun logSummary() {
        // Nothing is logged when every MMS was found in the conversation list.
        if (missedIds.isEmpty()) return

        LogHelper.logWarn(
            "MMS thread lookup failed for ${missedIds.size} record(s), " +
                "${derivedIds.size + unresolvedIds.size} of them written: ${derivedIds.size} " +
                "derived from their addr rows, ${unresolvedIds.size} with no usable addr rows"
        )
    }

    private fun readAddrsSafely(mmsId: Long): List<String> {
        return try {
            readAddrs(mmsId)
        } catch (throwable: Exception) {
            LogHelper.logDebug("Could not read the addr rows of MMS $mmsId", throwable)
            emptyList()
        }
    }

    private fun deriveParticipants(mmsId: Long): List<String> {
        val addrs = readAddrsSafely(mmsId)
        if (addrs.isEmpty()) return emptyList()

        // Keep one preferred form of each number per comparison key
        val collapsed = LinkedHashMap<String, String>()
        addrs.forEach { address ->
            val key = MissingMmsAddressResolver.getComparisonKey(address)
            val previous = collapsed[key]
            // Among this MMS's own addresses, one form per key is kept: the first seen, unless a
            // later one is preferred by isPreferredForm.
            if (previous == null || MissingMmsAddressResolver.isPreferredForm(address, previous)) {
                collapsed[key] = address
            }
        }

        return MissingMmsAddressResolver.deriveParticipants(
            addrs,
            resolveOwnerKey()
        ) { key ->
            threadNumbers[key] ?: backupForms.getOrPut(key) { collapsed[key]!! }
        }
    }

    /**
     * The thread address to write for [mmsId], or null when its addr rows yield no participants.
     * An existing thread with the same participant set is preferred.
     */
    private fun derive(mmsId: Long): String? {
        val participants = deriveParticipants(mmsId)
        if (participants.isEmpty()) return null

        // An existing thread's exact address string is reused when the participant set matches.
        // Otherwise participants are joined in the order deriveParticipants returns them.
        return threadsByParticipants[getParticipantSetKey(participants)]
            ?: participants.joinToString("~")
    }

    /**
     * The device owner's comparison key, looked up at most once per backup. A failed or empty
     * lookup is remembered too, so a device that has never sent an MMS does not re-query the table
     * on every miss.
     */
    private fun resolveOwnerKey(): String? {
        if (!ownerLoaded) {
            // Set before the lookup so that any outcome, including null or a caught exception, is
            // never retried.
            ownerLoaded = true
            ownerKey = try {
                findOwner()
            } catch (throwable: Exception) {
                LogHelper.logDebug("Could not look up the device owner's number", throwable)
                null
            }?.let { MissingMmsAddressResolver.getComparisonKey(it) }
            LogHelper.logDebug("Device owner found for MMS address fallback: ${ownerKey != null}")
        }
        return ownerKey
    }

    private fun getParticipantSetKey(participants: List<String>): String {
        return participants
            .filter(String::isNotEmpty)
            .map { MissingMmsAddressResolver.getComparisonKey(it) }
            .distinct()
            .sorted()
            .joinToString("~")
    }

    companion object {
        /**
         * How many of the device's most recent sent MMS to check when looking up the device
         * owner's number.
         */
        private const val MAX_SENT_MMS_FOR_OWNER = 50

        @JvmStatic
        fun create(context: Context, threads: Map<String, String>): MmsBackupAddressResolver {
            // The lambdas hold the application context so a short-lived context is not retained.
            // The passed context is used if there is none.
            val appContext = context.applicationContext ?: context
            return MmsBackupAddressResolver(
                threads = threads,
                readAddrs = { mmsId -> queryAddrs(appContext, mmsId, null) },
                findOwner = { findOwnerNumber(appContext) }
            )
        }

        /**
         * Reads the non-empty addresses of the addr rows of [mmsId], only those of [type] when it
         * is given.
         */
        internal fun queryAddrs(context: Context, mmsId: Long, type: String?): List<String> {
            val uri = Uri.parse("content://mms/$mmsId/addr")
            val selection = if (type == null) null else "type = ?"
            val selectionArgs = if (type == null) null else arrayOf(type)
            val addresses = mutableListOf<String>()

            context.contentResolver.query(uri, arrayOf(Telephony.Mms.Addr.ADDRESS), selection, selectionArgs, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val address = cursor.getString(0)
                    // Null and empty addresses are dropped, so an MMS whose addr rows are all
                    // empty yields no participants and counts as unresolved.
                    if (!address.isNullOrEmpty()) {
                        addresses += address
                    }
                }
            }

            return addresses
        }

        /**
         * Looks up the device owner's number from the sender addr rows of the most recently sent
         * MMS.
         */
        internal fun findOwnerNumber(context: Context): String? {
            val recentSentMms = mutableListOf<Long>()

            context.contentResolver.query(
                Uri.parse("content://mms"),
                arrayOf(BaseColumns._ID),
                "${Telephony.Mms.MESSAGE_BOX} = ?",
                arrayOf(Telephony.Mms.MESSAGE_BOX_SENT.toString()),
                "${Telephony.Mms.DATE} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext() && recentSentMms.size < MAX_SENT_MMS_FOR_OWNER) {
                    recentSentMms += cursor.getLong(0)
                }
            }

            recentSentMms.forEach { mmsId ->
                // Type 137 is the sender address, which is the owner's own number.
                val owner = queryAddrs(context, mmsId, "137")
                    .firstOrNull { it != "insert-address-token" }
                if (owner != null) return owner
            }

            return null
        }
    }
}
