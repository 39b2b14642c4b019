package com.mirazo.SMSBackupRestore.utilities.restore

import java.util.Locale

/**
 * Per-phase totals for one restore loop, in nanoseconds.
 */
class RestorePhaseTimings {

    /** Pulling the next record off the XML reader. */
    @JvmField var xmlParse: Long = 0L
    /** Checking whether a record already exists. */
    @JvmField var duplicateCheck: Long = 0L
    /** Looking up thread ids. */
    @JvmField var threadLookup: Long = 0L
    /** Display-name lookups. */
    @JvmField var personLookup: Long = 0L
    /** Provider insert calls. */
    @JvmField var insert: Long = 0L
    /** MMS part-row writes. */
    @JvmField var mmsParts: Long = 0L
    /** Media bytes, counted within the mms parts time. */
    @JvmField var mmsMedia: Long = 0L
    /** The MMS recipient rows. */
    @JvmField var mmsAddrs: Long = 0L
    /** Re-threading RCS messages. */
    @JvmField var rcsRethread: Long = 0L

    /** Thread lookups queried. */
    @JvmField var threadLookupCount: Int = 0
    /** MMS parts written. */
    @JvmField var partCount: Int = 0

    /** Clears between restores, so describe() always covers its own pass. */
    fun reset() {
        // Every counter must be cleared here, or describe() mixes in an earlier restore.
        xmlParse = 0L
        duplicateCheck = 0L
        threadLookup = 0L
        personLookup = 0L
        insert = 0L
        mmsParts = 0L
        mmsMedia = 0L
        mmsAddrs = 0L
        rcsRethread = 0L
        threadLookupCount = 0
        partCount = 0
    }

    /**
     * The timings as text: each phase as a share of the total restore-loop
     * time, biggest first, followed by the time no phase accounts for.
     */
    fun describe(totalNanos: Long, records: Int): String {
        // Zero records or zero time would divide by zero below, in the per-record average and in
        // every percentage.
        if (records <= 0 || totalNanos <= 0) return "Phase timing: nothing to report"
        val phases = listOf(
            "provider insert" to insert,
            "mms parts" to mmsParts,
            "thread lookup" to threadLookup,
            "xml parse" to xmlParse,
            "mms addrs" to mmsAddrs,
            "person lookup" to personLookup,
            "duplicate check" to duplicateCheck,
            "rcs re-thread" to rcsRethread
        )
        // The remainder of the total after the timed phases is reported as unaccounted.
        val timedTotal = phases.sumOf { it.second }
        val s = StringBuilder()
        // For example, 10,000,000ns over 4 records gives 2.5ms a record.
        s.append(
            String.format(
                Locale.US,
                "Phase timing for %d record(s), %.1fms a record:",
                records,
                (totalNanos / 1e6) / records
            )
        )
        // The sort is stable, so phases with equal times keep their listOf order.
        phases.sortedByDescending { it.second }.forEach { (name, nanos) ->
            s.append(line(name, nanos, totalNanos))
            // Media bytes are counted inside the mms parts time.
            if (name == "mms parts" && mmsMedia > 0) {
                // Not added to timedTotal, since it is already inside mms parts and would be
                // counted twice.
                s.append(line("  of which media bytes", mmsMedia, totalNanos))
            }
        }
        // Goes negative if the timed phases add up to more than totalNanos.
        s.append(line("unaccounted", totalNanos - timedTotal, totalNanos))
        s.append(
            String.format(
                Locale.US,
                "%n  (%d thread lookup(s) queried, %d mms part(s) written)",
                threadLookupCount,
                partCount
            )
        )
        return s.toString()
    }

    /**
     * Each line starts with %n, so the text has no trailing newline; 3,000,000 of 10,000,000ns
     * prints 3ms (30.0%).
     */
    private fun line(name: String, nanos: Long, totalNanos: Long): String = String.format(
        Locale.US,
        "%n  %-24s %9.0fms (%5.1f%%)",
        name,
        nanos / 1e6,
        nanos * 100.0 / totalNanos
    )
}
