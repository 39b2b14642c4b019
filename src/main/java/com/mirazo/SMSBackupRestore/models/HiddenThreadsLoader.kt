/*
 * Collects message threads that are absent from the conversation list by scanning the SMS and MMS
 * providers directly, and turns each into a Conversation for display. load passes the listed
 * thread ids to readThreads, which folds every matching SMS row and then every MMS row into one
 * HiddenThread per thread id. buildConversations then fetches preview text and display names for
 * those threads and returns them newest first. Sender addresses come from SMS rows and group names
 * from MMS transaction ids. Any exception along the way ends in an empty list.
 */
package com.mirazo.SMSBackupRestore.models

import android.content.Context
import android.net.Uri
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants
import com.mirazo.SMSBackupRestore.utilities.ContactNameHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.MissingMmsAddressResolver
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper
import com.mirazo.SMSBackupRestore.utilities.backup.MmsBackupAddressResolver
import kotlin.math.max

/**
 * Finds conversations whose messages are not in the conversation list,
 * reading them straight off the message providers instead.
 */
object HiddenThreadsLoader {

    /**
     * Column of the MMS part table that holds a text part's content.
     */
    private const val TEXT_COLUMN_NAME = "text"

    /**
     * @param listedThreadIds Thread ids the conversation list already shows.
     *     Only threads outside this set are queried.
     */
    @JvmStatic
    fun load(
        context: Context,
        listedThreadIds: Set<Long>,
        selectedThreadIds: Collection<Long>,
        contactNameHelper: ContactNameHelper
    ): List<Conversation> {
        // Both provider reads and the building of conversations sit inside one try, so a failure
        // at any step yields an empty list rather than a partial one.
        try {
            val threads = readThreads(context, listedThreadIds)

            LogHelper.logDebug("Threads hidden from the conversation list and found from their messages: " + threads.size)

            if (threads.isEmpty()) {
                return emptyList()
            }

            return buildConversations(context, threads, selectedThreadIds, contactNameHelper)
        } catch (exception: Exception) {
            // Any failure here just means there are no hidden threads to offer.
            LogHelper.logDebug("Could not list the threads hidden from the conversation list", exception)

            return emptyList()
        }
    }

    private fun readThreads(context: Context, listedThreadIds: Set<Long>): MutableMap<Long, HiddenThread> {
        // With nothing listed, null selects every row; the same clause filters both the SMS and
        // MMS queries, e.g. ids {4, 9} give "thread_id NOT IN (4,9)".
        val where = if (listedThreadIds.isEmpty()) {
            null
        } else {
            "thread_id NOT IN (" + listedThreadIds.joinToString(",") + ")"
        }

        // Keeps threads in first-seen order, though buildConversations re-sorts them by date.
        val threads = LinkedHashMap<Long, HiddenThread>()

        context.contentResolver.query(
            BackupRestoreConstants.SMS_CONTENT_URI,
            arrayOf("_id", "thread_id", "address", "date"),
            where,
            null,
            "date DESC"
        )?.use { cursor ->
            // Newest first, so the first message seen of a thread is its
            // newest one.
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 _id, 1 thread_id, 2 address, 3 date.
                val thread = threads.getOrPut(cursor.getLong(1)) { HiddenThread(cursor.getLong(1)) }

                thread.messageCount++

                if (thread.newestSmsId < 0) {
                    // Only the first row of a thread sets these, and with date DESC that is its
                    // newest SMS; -1 marks none seen yet.
                    thread.newestSmsId = cursor.getLong(0)
                    thread.newestSmsDate = cursor.getLong(3)
                }

                val address = cursor.getString(2)
                if (!address.isNullOrEmpty()) {
                    // A thread keeps one SMS address. The first non-empty one wins, and a later
                    // address replaces it only when it has the same comparison key and
                    // isPreferredForm ranks it above the current one, so a different number never
                    // displaces the newest message's address.
                    thread.smsAddress = thread.smsAddress.let { existing ->
                        if (existing == null
                            || (MissingMmsAddressResolver.getComparisonKey(address) == MissingMmsAddressResolver.getComparisonKey(existing)
                                && MissingMmsAddressResolver.isPreferredForm(address, existing))
                        ) {
                            address
                        } else {
                            existing
                        }
                    }
                }
            }
        }

        context.contentResolver.query(
            BackupRestoreConstants.MMS_CONTENT_URI,
            arrayOf("_id", "thread_id", "date", "tr_id"),
            where,
            null,
            "date DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // The MMS pass adds to the same map, so a thread with both kinds gets one entry
                // and counts both; indexes here are 0 _id, 1 thread_id, 2 date, 3 tr_id.
                val thread = threads.getOrPut(cursor.getLong(1)) { HiddenThread(cursor.getLong(1)) }

                thread.messageCount++

                if (thread.newestMmsId < 0) {
                    thread.newestMmsId = cursor.getLong(0)
                    // MMS dates are epoch seconds, SMS dates are
                    // epoch milliseconds.
                    thread.newestMmsDate = cursor.getLong(2) * 1000
                }

                // Only the newest MMS whose transaction id decodes to a non-empty name sets the
                // group name; an empty name is stored as null, so later rows are still tried.
                if (thread.groupName == null) {
                    val groupIdentifier = RcsAddressHelper.decodeTransactionId(cursor.getString(3))
                    if (groupIdentifier != null) {
                        // The group name is carried in the transaction id.
                        thread.groupName = groupIdentifier.name?.takeIf { name -> name.isNotEmpty() }
                    }
                }
            }
        }

        return threads
    }

    private fun buildConversations(
        context: Context,
        threads: Map<Long, HiddenThread>,
        selectedThreadIds: Collection<Long>,
        contactNameHelper: ContactNameHelper
    ): List<Conversation> {
        // Bodies for all SMS-previewed threads come from one batched query, while MMS previews are
        // read per thread in getMmsText.
        val smsBodies = getSmsBodies(context, threads.values.filter { it.isNewestMessageSms }.map { it.newestSmsId })
        // Looked up only when a thread needs it.
        val ownerNumber = lazy { MmsBackupAddressResolver.findOwnerNumber(context)?.let(MissingMmsAddressResolver::getComparisonKey) }

        // Sorted by the later of each thread's newest SMS and MMS dates, both in milliseconds by
        // this point.
        return threads.values
            .sortedByDescending { it.date }
            .map { thread ->
                Conversation(
                    getDisplayName(context, thread, contactNameHelper) { ownerNumber.value },
                    if (thread.isNewestMessageSms) smsBodies[thread.newestSmsId] else getMmsText(context, thread.newestMmsId),
                    thread.threadId,
                    thread.messageCount,
                    selectedThreadIds.contains(thread.threadId),
                    thread.date
                )
            }
    }

    private fun getDisplayName(
        context: Context,
        thread: HiddenThread,
        contactNameHelper: ContactNameHelper,
        lazyOwnerNumber: () -> String?
    ): String {
        // Order matters: an SMS address wins over a group name, and the MMS recipient lookup runs
        // only when neither exists, which is also the only branch that asks for the owner number.
        val participants = when {
            thread.smsAddress != null -> listOf(thread.smsAddress!!)

            // A named group shows its name rather than its participants.
            thread.groupName != null -> return thread.groupName!!

            thread.newestMmsId >= 0 -> {
                val addresses = MmsBackupAddressResolver.queryAddrs(context, thread.newestMmsId, null)
                // The lambda picks, among the message's raw addresses sharing a comparison key,
                // the one isPreferredForm favours, folding left to right.
                MissingMmsAddressResolver.deriveParticipants(addresses, lazyOwnerNumber()) { key ->
                    addresses.filter { address -> MissingMmsAddressResolver.getComparisonKey(address) == key }
                        .reduce { best, candidate -> if (MissingMmsAddressResolver.isPreferredForm(candidate, best)) candidate else best }
                }
            }

            else -> emptyList()
        }

        // "(Unknown)" covers threads where no participant address could be found; otherwise each
        // participant is named separately and the names are joined with commas.
        return if (participants.isEmpty()) {
            "(Unknown)"
        } else {
            participants.joinToString(", ") { address ->
                ConversationProcessor.getRecipientDisplayName(context, thread.threadId, address, contactNameHelper)
            }
        }
    }

    private fun getSmsBodies(context: Context, smsIds: List<Long>): Map<Long, String?> {
        val bodies = HashMap<Long, String?>()

        if (smsIds.isNotEmpty()) {
            // A single query with an IN list of every id; ids that return no row stay absent from
            // the map, so their preview is null.
            context.contentResolver.query(
                BackupRestoreConstants.SMS_CONTENT_URI,
                arrayOf("_id", "body"),
                "_id IN (" + smsIds.joinToString(",") + ")",
                null,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    bodies[cursor.getLong(0)] = cursor.getString(1)
                }
            }
        }

        return bodies
    }

    private fun getMmsText(context: Context, mmsId: Long): String? {
        // An MMS can keep its text in several text/plain parts.
        val texts = ArrayList<String>()
        // The parts of one MMS live under its own part URI; every text/plain part with text is
        // kept, in cursor order.
        val partUri = Uri.parse("content://mms/" + mmsId + "/part")

        try {
            context.contentResolver.query(
                partUri,
                arrayOf("ct", TEXT_COLUMN_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val text = cursor.getString(1)

                    if ("text/plain".equals(cursor.getString(0), ignoreCase = true) && !text.isNullOrEmpty()) {
                        texts.add(text)
                    }
                }
            }
        } catch (exception: Exception) {
            // An unreadable message only leaves its own preview empty.
            LogHelper.logDebug("Could not read the text of MMS " + mmsId, exception)
        }

        // Several parts are joined with single spaces; no text gives null rather than an empty
        // string.
        return if (texts.isNotEmpty()) texts.joinToString(" ") else null
    }

    /**
     * What is known about one message thread. Only the newest message
     * is kept: that is the preview and the date.
     */
    private class HiddenThread(val threadId: Long) {
        var smsAddress: String? = null
        var groupName: String? = null

        /**
         * -1 means no message of this kind has been seen; the 0 date then lets the other kind win
         * both date and isNewestMessageSms.
         */
        var newestSmsId = -1L
        var newestSmsDate = 0L

        var newestMmsId = -1L
        var newestMmsDate = 0L

        var messageCount = 0

        /**
         * Thread date in epoch milliseconds, taken from whichever newest message is later.
         */
        val date: Long
            get() = max(newestSmsDate, newestMmsDate)

        /**
         * Ties go to SMS: an SMS at 4000 ms and an MMS stamped 4 s (4000 ms after conversion)
         * preview the SMS body. A thread with no SMS always uses MMS.
         */
        val isNewestMessageSms: Boolean
            get() = newestSmsId >= 0 && newestSmsDate >= newestMmsDate
    }
}
