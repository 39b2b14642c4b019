package com.mirazo.SMSBackupRestore.utilities

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.mirazo.SMSBackupRestore.models.BackupFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

/**
 * Derives conversation addresses for MMS messages whose `address` attribute is empty.
 *
 * The backup file is scanned for the `<addr>` parts of each `<mms>` record with a missing address.
 * The owner number is taken from the sender (`type` 137) of the first sent message; it is excluded
 * from the derived participants. Records are looked up by their ordinal, with the record date as
 * fallback.
 */
class MissingMmsAddressResolver private constructor(
    private val recordsByOrdinal: Map<Int, DerivedRecord>, val ownerNumber: String?
) {
    // Derived addresses by date, used as fallback when the ordinal does not match a scanned record
    private val addressByDate: Map<String, String?> = HashMap<String, String?>().also { result ->
        val ambiguous = HashSet<String>()
        for (record in recordsByOrdinal.values) {
            val date = record.date ?: continue
            // Once a date is marked ambiguous, it is removed at the end even if later records
            // agree with one of its addresses.
            if (result.containsKey(date) && result[date] != record.address) {
                // Two different addresses at the same time - cannot trust the date fallback
                ambiguous.add(date)
            }

            result[date] = record.address
        }

        ambiguous.forEach { result.remove(it) }
    }

    /**
     * This counts every record with an empty address, including those whose derived address is
     * null.
     */
    val missingAddressCount
        get() = recordsByOrdinal.size

    /**
     * Returns the derived MMS address for the record identified by its (scanned) ordinal - the n-th
     * `<mms>` element in the file - and its date, or null when it is not derivable.
     */
    fun getDerivedAddress(mmsOrdinal: Int, date: String?): String? {
        // An ordinal hit counts only when its date also matches. A null date matches a record
        // whose date is null.
        recordsByOrdinal[mmsOrdinal]?.takeIf { it.date == date }?.let { return it.address }
        // The ordinal does not match the scanned record - use the date only when it maps to a single address
        if (date == null) return null
        LogHelper.logDebug("MMS ordinal $mmsOrdinal does not match the scanned record, looking it up by date")
        // This is null for ambiguous or unknown dates, and also for records that had no
        // participants.
        return addressByDate[date]
    }

    private class DerivedRecord(val date: String?, val address: String?)

    /**
     * Resolver wrapper that scans the backup file lazily, only when an MMS with an empty address is
     * actually read.
     */
    class Lazy(private val context: Context, private val backupFile: BackupFile) {
        private var resolver: MissingMmsAddressResolver? = null

        /**
         * The file is scanned at most once per Lazy. A failed scan caches EMPTY and is not
         * retried.
         */
        fun get(): MissingMmsAddressResolver = resolver ?: scan(context, backupFile)
            .also { resolver = it }

        fun getDerivedAddress(mmsOrdinal: Int, date: String?): String? {
            return get().getDerivedAddress(mmsOrdinal, date)
        }

        /**
         * Returns the address for the current `<mms>` element, using the derived address when the
         * original attribute is empty.
         */
        fun getAddress(parser: KXmlParser, mmsOrdinal: Int): String? {
            val address = parser.getAttributeValue("address")

            return if (isMissing(address)) getDerivedAddress(
                mmsOrdinal, parser.getAttributeValue("date")
            ) else address
        }
    }

    companion object {
        private val EMPTY = MissingMmsAddressResolver(emptyMap(), null)

        /**
         * An address is missing when it is absent or empty.
         */
        @JvmStatic
        fun isMissing(address: String?) = address.isNullOrEmpty()

        /**
         * Scans the backup file, returning an empty resolver when it cannot be read.
         */
        @JvmStatic
        fun scan(context: Context, backupFile: BackupFile): MissingMmsAddressResolver {
            LogHelper.logDebug("Found an MMS with no address, scanning the file for its participants")
            // An empty password on the backup file falls back to the stored encryption password.
            val password = backupFile.password?.takeIf { it.isNotEmpty() }
                ?: BackupFileHelper.getEncryptionPassword(context)

            return try {
                BackupFileHelper.Instance()
                    .createInputStream(context, backupFile.fileName, backupFile.fullPath, password)
                    .use { inputStream ->
                        scan(inputStream).also {
                            LogHelper.logDebug("MMS with no address: ${it.missingAddressCount}, owner found: ${it.ownerNumber != null}")
                        }
                    }
            } catch (e: Exception) {
                LogHelper.logError(context, "Could not scan the file for MMS participants", e)
                // EMPTY returns null for every lookup, so addresses stay missing instead of
                // aborting the caller.
                EMPTY
            }
        }

        /**
         * Scans the backup xml to build the resolver. Only the lightweight KXmlParser is used.
         */
        @JvmStatic
        @VisibleForTesting
        @Throws(IOException::class, XmlPullParserException::class)
        fun scan(inputStream: InputStream): MissingMmsAddressResolver {
            val parser: KXmlParser = KXmlParser().also { it.setIgnoreBinaryData(true); it.setInput(inputStream, null) }
            val rawRecords = LinkedHashMap<Int, Pair<String?, List<String>>>()
            // Starts at -1 so the first `<mms>` element gets ordinal 0, matching the ordinals used
            // by getDerivedAddress.
            var mmsOrdinal = -1
            var ownerNumber: String? = null
            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name.equals("mms", ignoreCase = true)) {
                    mmsOrdinal++

                    val emptyAddress = isMissing(parser.getAttributeValue("address"))
                    val date = parser.getAttributeValue("date")
                    val isSent = "2" == parser.getAttributeValue("msg_box")
                    // `<addr>` parts are read only for records with an empty address, or for sent
                    // records while the owner is still unknown.
                    if (emptyAddress || (isSent && ownerNumber == null)) {
                        val addresses = readAddrs(parser)
                        if (isSent && ownerNumber == null) {
                            // This only sets the owner when the sent record has a `type` 137 addr.
                            // Otherwise ownerNumber stays null and the next sent record is tried.
                            ownerNumber = addresses.firstOrNull { it.second == "137" }?.first
                        }

                        if (emptyAddress) {
                            rawRecords[mmsOrdinal] = date to addresses.map { it.first }
                        }

                        // The parser stopped on the next `<mms>` or `<sms>` start tag, so skip
                        // next() and let the loop handle that tag. eventType still holds
                        // START_TAG, which matches the parser's current event.
                        if (parser.eventType == XmlPullParser.START_TAG) continue
                    }
                }

                eventType = parser.next()
            }

            return build(rawRecords, ownerNumber)
        }

        /**
         * Reads the `<addr>` elements of an `<mms>` record. Leaves the parser on the closing `</mms>`
         * tag or on the next `<mms>`/`<sms>` start tag so that the caller can continue parsing.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        private fun readAddrs(parser: KXmlParser): List<Pair<String, String?>> {
            val addrs = ArrayList<Pair<String, String?>>()
            var event = parser.next()

            while (event != XmlPullParser.END_DOCUMENT) {
                val name = parser.name

                if (event == XmlPullParser.START_TAG) {
                    when {
                        name.equals("addr", ignoreCase = true) -> {
                            val address = parser.getAttributeValue("address")
                            if (!address.isNullOrEmpty() && address != "insert-address-token") {
                                addrs.add(address to parser.getAttributeValue("type"))
                            }
                        }

                        // Without a closing `</mms>`, the next record's start tag ends this one.
                        // The tag is left for the caller so its ordinal is still counted.
                        name.equals("mms", ignoreCase = true) -> return addrs
                        name.equals("sms", ignoreCase = true) -> return addrs
                    }
                } else if (event == XmlPullParser.END_TAG && name.equals("mms", ignoreCase = true)) {
                    return addrs
                }

                event = parser.next()
            }

            return addrs
        }

        private fun build(
            rawRecords: Map<Int, Pair<String?, List<String>>>, ownerNumber: String?
        ): MissingMmsAddressResolver {
            // Pick one canonical form for each comparison key across all records
            val ownerKey = ownerNumber?.let { getComparisonKey(it) }
            val canonical = HashMap<String, String>()
            for (record in rawRecords.values) {
                for (address in record.second) {
                    val key = getComparisonKey(address)
                    val existing = canonical[key]
                    // One spelling per key across all records, so a number has the same form in
                    // every derived address.
                    if (existing == null || isPreferredForm(address, existing)) {
                        canonical[key] = address
                    }
                }
            }

            val recordsByOrdinal = LinkedHashMap<Int, DerivedRecord>()
            for ((ordinal, record) in rawRecords) {
                // Every comparison key was put into canonical by the loop above, because readAddrs
                // already dropped empty and token addresses.
                val participants = deriveParticipants(record.second, ownerKey) { canonical[it]!! }
                recordsByOrdinal[ordinal] = DerivedRecord(
                    date = record.first,
                    address = participants.takeIf { it.isNotEmpty() }?.joinToString("~")
                )
            }

            return MissingMmsAddressResolver(recordsByOrdinal, ownerNumber)
        }

        /**
         * Derives the conversation participants from the addresses of an MMS record:
         * - empty addresses and the insert-address-token marker are dropped
         * - the owner is excluded
         * - duplicates are removed and each address is replaced by the caller-supplied canonical form
         * - the participants are sorted
         */
        @JvmStatic
        fun deriveParticipants(
            addresses: List<String>,
            ownerKey: String?,
            canonicalForm: (String) -> String
        ): List<String> {
            // The second distinct() is needed because canonicalForm may map different keys to the
            // same string. Sorting makes the result independent of the `<addr>` order.
            return addresses.filter { it.isNotEmpty() && it != "insert-address-token" }
                .map { getComparisonKey(it) }.filter { it != ownerKey }.distinct().map(canonicalForm).distinct()
                .sorted()
        }

        /**
         * Comparison key for a single address: `@`-addresses are kept as is, phone numbers are
         * normalized with ContactNameHelper.fixNumber.
         */
        @JvmStatic
        fun getComparisonKey(address: String): String = if (address.contains("@")) address
        else ContactNameHelper.fixNumber(address) ?: address

        /**
         * Comparison key for an address or a group address (`~`-joined). `@`-addresses are kept as
         * is, phone numbers use the same rules as getComparisonKey.
         */
        @JvmStatic
        fun getGroupComparisonKey(address: String): String = address.split("~").filter { it.isNotEmpty() }
            .map(::getComparisonKey).distinct().sorted().takeIf { it.isNotEmpty() }?.joinToString("~")
            ?: address

        /**
         * Tie breaker when the same normalized number appears in different forms - keep the
         * internationalized form, then the longer one, then a stable ordering.
         */
        @JvmStatic
        fun isPreferredForm(candidate: String, current: String): Boolean {
            val candidateInternational = candidate.startsWith("+")
            val currentInternational = current.startsWith("+")
            // A "+" prefix wins over length, e.g. "+4412" is preferred to "001234".
            if (candidateInternational != currentInternational) return candidateInternational
            if (candidate.length != current.length) return candidate.length > current.length

            // This is lexicographic String order, so the same form is chosen whatever order the
            // records are read in.
            return candidate < current
        }
    }
}
