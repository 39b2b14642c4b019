package com.mirazo.SMSBackupRestore.utilities

import android.content.Context

import java.util.GregorianCalendar

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Shared parsing/resolution for the optional "included backup date range"
 * settings.
 */
object BackupDateFilterHelper {
    /**
     * Bounds for the "last N days" setting; every parsed or stored value is clamped into 1..999.
     */
    const val MIN_DAYS = 1
    const val MAX_DAYS = 999
    const val DEFAULT_DAYS = 30

    @JvmStatic
    fun clampDays(days: Int): Int = days.coerceIn(MIN_DAYS, MAX_DAYS)

    /**
     * Blank, non-numeric or sub-1 text falls back to the clamped default. " 12 " gives 12, "0"
     * gives the default, "5000" gives 999.
     */
    @JvmStatic
    fun parseDays(text: CharSequence?, defaultValue: Int): Int {
        val value = text?.toString()?.trim()
        if (value.isNullOrEmpty()) return clampDays(defaultValue)

        val parsed = value.toIntOrNull() ?: return clampDays(defaultValue)
        if (parsed < MIN_DAYS) return clampDays(defaultValue)

        return clampDays(parsed)
    }

    /**
     * Epoch millis marking the first included moment for a "last N days"
     * range (inclusive of today), anchored at midnight.
     */
    @JvmStatic
    fun getLastDaysCutoff(days: Int, now: Long): Long {
        // Midnight in the default time zone. days=1 gives today's midnight; days=7 gives midnight
        // six days earlier, covering today plus six prior days.
        val cutoff = GregorianCalendar()
        cutoff.timeInMillis = now
        cutoff.set(GregorianCalendar.HOUR_OF_DAY, 0)
        cutoff.set(GregorianCalendar.MINUTE, 0)
        cutoff.set(GregorianCalendar.SECOND, 0)
        cutoff.set(GregorianCalendar.MILLISECOND, 0)
        cutoff.add(GregorianCalendar.DATE, -(clampDays(days) - 1))

        return cutoff.timeInMillis
    }

    /**
     * Resolves the effective date filter currently configured in
     * preferences. Presets always take precedence over a stored custom
     * range.
     */
    @JvmStatic
    fun resolveDateFilter(context: Context, now: Long): DateFilter {
        // The preset is checked first, so a stored custom range is ignored while it is enabled.
        if (PreferenceHelper.getBooleanPreference(context, "backup_last_days_enabled")) {
            val days = clampDays(
                PreferenceHelper.getIntPreference(context, "backup_last_days", DEFAULT_DAYS)
            )
            // For the preset, endDate is 0 and lastDays carries the clamped count.
            return DateFilter(true, getLastDaysCutoff(days, now), 0, days)
        }

        if (PreferenceHelper.getBooleanPreference(context, "backup_date_filter_enabled")) {
            return DateFilter(
                true,
                PreferenceHelper.getLongPreference(context, "backup_date_filter_start"),
                PreferenceHelper.getLongPreference(context, "backup_date_filter_end"),
                0
            )
        }

        return DateFilter(false, 0, 0, 0)
    }

    /**
     * Represents a resolved date filter.
     */
    data class DateFilter(
        @JvmField val enabled: Boolean,
        @JvmField val startDate: Long,
        @JvmField val endDate: Long,
        @JvmField val lastDays: Int
    )
}
