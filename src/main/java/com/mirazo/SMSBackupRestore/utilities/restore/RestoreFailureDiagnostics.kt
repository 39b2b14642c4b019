/*
 * Builds a report when a restore stops because a provider call returned null, logs it as an error
 * and, if the user opted in, sends it as a bucketed analytics event. reportNullResult drives the
 * flow. buildReport combines the record's shape, a snapshot of device state, and two provider
 * queries run one after the other on a single daemon executor, each capped at five seconds.
 * classify picks one cause from the finished report, and both format and analyticsParams call it,
 * so the log text and the event agree. logWarn and logError also feed the shared logListener hook,
 * and events leave through the replaceable analyticsSender.
 */
package com.mirazo.SMSBackupRestore.utilities.restore

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcel
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.annotation.VisibleForTesting

import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication
import com.mirazo.SMSBackupRestore.analytics.AnalyticsHelper
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper
import com.mirazo.SMSBackupRestore.utilities.LogHelper

import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Investigates restores that stop because a content provider call returned a null result
 * (an insert returning a null Uri, or a thread lookup returning no thread).
 *
 * Nothing in here may ever turn a diagnosable restore into a broken one. Every collection step
 * swallows its own exceptions and at worst logs that it could not collect. The probes run on a
 * daemon thread with a hard timeout because the provider being asked may not be answering.
 */
object RestoreFailureDiagnostics {

    /** Observable in tests: receives every message this class logs. */
    @JvmField
    @VisibleForTesting
    var logListener: ((String) -> Unit)? = null

    /** Marshalled ContentValues at or above this size are classified as oversized. */
    const val OVERSIZED_THRESHOLD_BYTES = 256 * 1024

    const val MAX_ADDR_WARNINGS_PER_FILE = 10

    /**
     * probe() waits at most this long per query. It is also stored as a timed-out probe's
     * duration, so the report reads "no answer within 5000ms".
     */
    private const val PROBE_TIMEOUT_MS = 5_000L

    /** Analytics parameter names. */
    const val PARAM_CAUSE = "cause"
    const val PARAM_OPERATION = "operation"
    const val PARAM_RECORD_TYPE = "record_type"
    const val PARAM_SDK = "sdk"
    const val PARAM_MANUFACTURER = "manufacturer"
    /**
     * These two parameters carry bucket strings from freeSpaceBucket and recordSizeBucket, never
     * raw byte counts.
     */
    const val PARAM_FREE_SPACE = "free_space"
    const val PARAM_RECORD_SIZE = "record_size"
    const val PARAM_PROVIDER_PROBE = "provider_probe"

    /**
     * classify returns exactly one of these cause strings per report, checked in the order it
     * lists them.
     */
    const val CAUSE_OVERSIZED = "oversized"
    const val CAUSE_ROW_LANDED_ANYWAY = "row-landed-anyway"
    const val CAUSE_PROVIDER_UNRESPONSIVE = "provider-unresponsive"
    const val CAUSE_SUBSCRIPTION_CHECK_FAILED = "subscription-check-failed"
    const val CAUSE_UNKNOWN = "unknown"

    /** Analytics event sent when a restore stops on a null result. */
    const val EVENT_NULL_RESULT = "restore_null_result"

    /**
     * The provider probe queries this table only when the failed operation was a thread lookup;
     * inserts probe the SMS or MMS table instead.
     */
    private val CANONICAL_ADDRESSES_URI =
        Uri.parse("content://mms-sms/canonical-addresses")

    /** Cap applied to free-text analytics values such as the manufacturer. */
    private const val MAX_ANALYTICS_VALUE_LENGTH = 100

    /**
     * The byte size [values] will occupy when marshalled into a Parcel. -1 means the
     * ContentValues could not be marshalled at all.
     */
    @JvmStatic
    fun marshalledSize(values: ContentValues): Int {
        // Parcel.obtain takes a pooled parcel, so the recycle in finally returns it whether or not
        // writeToParcel throws.
        val parcel = Parcel.obtain()
        return try {
            values.writeToParcel(parcel, 0)
            // dataSize is the byte count written so far, which here is just the ContentValues. For
            // example, 300000 is at least 262144 (256 * 1024), so that record counts as oversized.
            parcel.dataSize()
        } catch (e: RuntimeException) {
            -1
        } finally {
            parcel.recycle()
        }
    }

    /**
     * An `<addr>` insert that returned a null Uri. Deliberately NOT a failure: the message is
     * kept without that address.
     */
    @JvmStatic
    fun warnNullAddrInsert(recordNumber: Int, addrType: String?) {
        // A null addrType prints as "null". The warning does not stop the restore.
        logWarn(
            "MMS record no: $recordNumber: an <addr> insert (type $addrType) returned no Uri; " +
                    "the message is kept without it"
        )
    }

    @JvmStatic
    fun logFileTotals(nullAddrInserts: Int) {
        if (nullAddrInserts > 0) {
            logWarn(
                "$nullAddrInserts <addr> insert(s) in this file returned no Uri; " +
                        "those MMS were kept without them"
            )
        }
    }

    /** Logs and reports a restore that stopped on a null result. */
    @JvmStatic
    fun reportNullResult(context: Context, failure: RestoreFailure) {
        // Building, formatting and sending all sit in one try, so a throw at any step ends in a
        // single logged error for the caller.
        try {
            val report = buildReport(context, failure)
            logError(context, format(report))
            sendAnalytics(context, EVENT_NULL_RESULT, analyticsParams(report))
        } catch (e: Exception) {
            // Diagnostics must never make a failure worse than the failure itself.
            LogHelper.logError(context, "Could not collect the restore failure diagnostics", e)
        }
    }

    /**
     * The record shape and device state are read on the calling thread. Only the two provider
     * queries are bounded by the probe timeout, so the worst case is about ten seconds: the first
     * probe answers just under five, then the second times out.
     */
    private fun buildReport(context: Context, failure: RestoreFailure): RestoreFailureReport {
        val shape = describeRecord(failure.kind, failure.values)
        val device = readDeviceState(context)
        val resolver = context.contentResolver

        // A fresh single-thread executor per report runs the probes strictly in sequence. The
        // daemon flag keeps a worker stuck in a provider call from holding the process open.
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "restore-failure-probe").apply { isDaemon = true }
        }
        val providerProbe: ProbeResult
        val rowLanded: ProbeResult
        try {
            // A provider that timed out on the first probe is not asked again.
            providerProbe = probe(executor) { probeProvider(resolver, failure) }
            // Only a timeout skips the second probe. A first probe that FAILED or got NO_CURSOR
            // still lets the row-landed query run.
            rowLanded = if (providerProbe.outcome == ProbeOutcome.TIMED_OUT) {
                ProbeResult(
                    ProbeOutcome.NOT_RUN,
                    detail = "the provider did not answer the first probe"
                )
            } else {
                probe(executor) { probeRowLanded(resolver, failure) }
            }
        } finally {
            // shutdownNow interrupts any probe still running and runs even if probe() throws. It
            // does not wait for the worker to finish.
            executor.shutdownNow()
        }

        // marshalledSize is measured only for inserts. Thread lookups carry -1, which
        // recordSizeBucket shows as "n/a" and classify never counts as oversized. The manufacturer
        // falls back to "" so later take() calls get a non-null string.
        return RestoreFailureReport(
            operation = failure.operation,
            kind = failure.kind,
            recordNumber = failure.recordNumber,
            detail = failure.detail,
            shape = shape,
            marshalledSize = if (failure.operation == RestoreFailureOperation.INSERT) {
                marshalledSize(failure.values)
            } else {
                -1
            },
            insertedSoFar = failure.insertedSoFar,
            sinceRestoreStartedMs = failure.sinceRestoreStartedMs,
            sinceLastSuccessfulInsertMs = failure.sinceLastSuccessfulInsertMs,
            failingCallMs = failure.failingCallMs,
            device = device,
            providerProbe = providerProbe,
            rowLanded = rowLanded,
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER ?: ""
        )
    }

    /** Column names and value lengths only - never contents, which are message bodies. */
    @JvmStatic
    fun describeRecord(kind: RestoreRecordKind, values: ContentValues): RecordShape {
        // SMS rows keep their kind in "type", MMS rows in "msg_box". The body is read only for
        // SMS, so an MMS report always has null body lengths.
        val isSms = kind == RestoreRecordKind.SMS
        val typeOrBox = values.getAsString(if (isSms) "type" else "msg_box")
        val body = if (isSms) values.getAsString("body") else null
        // bodyChars counts UTF-16 chars and bodyUtf8Bytes counts encoded bytes: "héllo" gives 5
        // and 6. Columns are sorted so the log order does not depend on ContentValues ordering.
        return RecordShape(
            typeOrBox = typeOrBox,
            date = values.getAsString("date"),
            bodyChars = body?.length,
            bodyUtf8Bytes = body?.toByteArray(Charsets.UTF_8)?.size,
            columns = values.keySet().sorted(),
            subIdInValues = values.containsKey("sub_id")
        )
    }

    /** Matches no rows: a responsive provider answers with a cursor and no error. */
    private fun probeProvider(resolver: ContentResolver, failure: RestoreFailure): ProbeResult {
        // A thread lookup always probes canonical addresses, whatever the record kind. An insert
        // probes the table it was writing to.
        val uri = when {
            failure.operation == RestoreFailureOperation.THREAD_LOOKUP ->
                CANONICAL_ADDRESSES_URI
            failure.kind == RestoreRecordKind.SMS -> BackupRestoreConstants.SMS_CONTENT_URI
            else -> BackupRestoreConstants.MMS_CONTENT_URI
        }
        // The query's duration is the useful figure here. A healthy provider answers OK with zero
        // rows.
        return countRows(resolver, uri, "_id = -1", null)
    }

    /**
     * Counts rows matching the failed record (date and address for SMS, date, box and thread for
     * MMS), to tell whether the insert landed despite the null result. Only ever counted.
     */
    private fun probeRowLanded(resolver: ContentResolver, failure: RestoreFailure): ProbeResult {
        // Only an insert can leave a row behind, so lookups report NOT_RUN rather than querying.
        if (failure.operation != RestoreFailureOperation.INSERT) {
            return ProbeResult(
                ProbeOutcome.NOT_RUN,
                detail = "not applicable to a thread lookup"
            )
        }
        val values = failure.values
        // getAsString turns a numeric date into decimal text, so it can be passed as a selection
        // argument.
        val date = values.getAsString("date")
            ?: return ProbeResult(ProbeOutcome.NOT_RUN, detail = "the record has no date")
        return if (failure.kind == RestoreRecordKind.SMS) {
            val address = values.getAsString("address")
                ?: return ProbeResult(
                    ProbeOutcome.NOT_RUN, detail = "the record has no address"
                )
            countRows(
                resolver, BackupRestoreConstants.SMS_CONTENT_URI,
                "date = ? AND address = ?", arrayOf(date, address)
            )
        } else {
            val msgBox = values.getAsString("msg_box")
            val threadId = values.getAsString("thread_id")
            // Both values are required. A missing one skips the probe instead of widening the
            // match to fewer columns.
            if (msgBox == null || threadId == null) {
                ProbeResult(
                    ProbeOutcome.NOT_RUN,
                    detail = "the record has no msg_box or thread_id"
                )
            } else {
                countRows(
                    resolver, BackupRestoreConstants.MMS_CONTENT_URI,
                    "date = ? AND msg_box = ? AND thread_id = ?",
                    arrayOf(date, msgBox, threadId)
                )
            }
        }
    }

    /**
     * The timer starts before the query, so durationMs covers the query and, on success, reading
     * the cursor's count. use closes the cursor. A null cursor becomes NO_CURSOR, and any
     * exception becomes FAILED with its class name and message.
     */
    private fun countRows(
        resolver: ContentResolver, uri: Uri, selection: String, args: Array<String>?
    ): ProbeResult {
        val start = SystemClock.elapsedRealtime()
        return try {
            resolver.query(uri, arrayOf("_id"), selection, args, null)?.use {
                ProbeResult(
                    ProbeOutcome.OK, SystemClock.elapsedRealtime() - start, rows = it.count
                )
            } ?: ProbeResult(ProbeOutcome.NO_CURSOR, SystemClock.elapsedRealtime() - start)
        } catch (e: Exception) {
            ProbeResult(
                ProbeOutcome.FAILED, SystemClock.elapsedRealtime() - start,
                detail = "${e.javaClass.simpleName}: ${e.message}"
            )
        }
    }

    /**
     * Callable(block) adapts the lambda for submit. On timeout, cancel(true) interrupts the worker
     * and the result records PROBE_TIMEOUT_MS. Any other exception from waiting, such as a wrapped
     * throw or an interrupt, becomes FAILED.
     */
    private fun probe(executor: ExecutorService, block: () -> ProbeResult): ProbeResult {
        val future = executor.submit(Callable(block))
        return try {
            future.get(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            ProbeResult(ProbeOutcome.TIMED_OUT, PROBE_TIMEOUT_MS)
        } catch (e: Exception) {
            ProbeResult(
                ProbeOutcome.FAILED,
                detail = "${e.javaClass.simpleName}: ${e.message}"
            )
        }
    }

    /** Every read is independent: one device refusing one question must not cost the rest. */
    @SuppressLint("MissingPermission")
    private fun readDeviceState(context: Context): DeviceState {
        // SmsManager reports -1 when there is no default SMS subscription, and
        // subscriptionCheckFailed tests for exactly that value.
        val defaultSmsSubId = attempt { SmsManager.getDefaultSmsSubscriptionId() }
        var activeSubCount: Int? = null
        var defaultSubActive: Boolean? = null
        var subscriptionError: String? = null
        // The subscription read has its own try so that a SecurityException is kept as readable
        // text, which format prints instead of the count. A missing service or list reads as zero
        // active subscriptions.
        try {
            val active = context.getSystemService(SubscriptionManager::class.java)
                ?.activeSubscriptionInfoList ?: emptyList()
            activeSubCount = active.size
            defaultSubActive = active.any { it.subscriptionId == defaultSmsSubId }
        } catch (e: SecurityException) {
            subscriptionError = "no permission to read subscriptions"
        } catch (e: Exception) {
            subscriptionError = "${e.javaClass.simpleName}: ${e.message}"
        }

        // One UserManager lookup serves both user flags. If it fails, both flags come out null.
        val userManager = attempt { context.getSystemService(Context.USER_SERVICE) as UserManager }
        // getMemoryInfo fills the MemoryInfo in place, so also returns that filled object.
        val memory = attempt {
            ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getMemoryInfo(it)
            }
        }
        // The SIM state is named only if reading it succeeded; otherwise simState stays null.
        val simState = attempt {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState
        }?.let { simStateName(it) }
        // The default of 0 means a device with no such setting reads as airplane mode off.
        val airplane = attempt {
            Settings.Global.getInt(
                context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0
            ) != 0
        }

        return DeviceState(
            defaultSmsSubId = defaultSmsSubId,
            defaultSubActive = defaultSubActive,
            activeSubCount = activeSubCount,
            subscriptionError = subscriptionError,
            simState = simState,
            airplaneMode = airplane,
            user = attempt { Process.myUserHandle().toString() },
            systemUser = attempt { userManager?.isSystemUser },
            managedProfile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Below Android R this field stays null, and format prints "unknown".
                attempt { userManager?.isManagedProfile }
            } else {
                null
            },
            freeDataBytes = attempt { StatFs(Environment.getDataDirectory().path).availableBytes },
            availMemBytes = memory?.availMem,
            lowMemory = memory?.lowMemory,
            defaultSmsApp = attempt { DefaultSmsAppHelper.isDefaultSmsApp(context) }
        )
    }

    /**
     * Catches Exception but not Error. A null DeviceState field therefore means that read threw.
     */
    private fun <T> attempt(read: () -> T): T? =
        try {
            read()
        } catch (e: Exception) {
            null
        }

    /**
     * A later constant such as 13 would print as "STATE_13".
     */
    private fun simStateName(state: Int) =
        when (state) {
            TelephonyManager.SIM_STATE_UNKNOWN -> "UNKNOWN"
            TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
            TelephonyManager.SIM_STATE_READY -> "READY"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN_REQUIRED"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
            TelephonyManager.SIM_STATE_NOT_READY -> "NOT_READY"
            TelephonyManager.SIM_STATE_PERM_DISABLED -> "PERM_DISABLED"
            TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "CARD_IO_ERROR"
            TelephonyManager.SIM_STATE_CARD_RESTRICTED -> "CARD_RESTRICTED"
            else -> "STATE_$state" // anything Android adds later
        }

    /**
     * One reading per failure, checked in order: the row landed anyway, the provider did not
     * answer, the record was oversized, the subscription check failed, otherwise unknown.
     */
    @JvmStatic
    fun classify(report: RestoreFailureReport): String = when {
        // Order decides ties. A record marshalled at 300 KB whose row-landed probe found one row
        // is row-landed-anyway. A NOT_RUN row probe never matches this first branch.
        report.rowLanded.outcome == ProbeOutcome.OK && report.rowLanded.rows.orZero() > 0 ->
            CAUSE_ROW_LANDED_ANYWAY
        // Any provider outcome other than OK counts here: NO_CURSOR, FAILED or TIMED_OUT.
        report.providerProbe.outcome != ProbeOutcome.OK -> CAUSE_PROVIDER_UNRESPONSIVE
        report.marshalledSize >= OVERSIZED_THRESHOLD_BYTES -> CAUSE_OVERSIZED
        subscriptionCheckFailed(report) -> CAUSE_SUBSCRIPTION_CHECK_FAILED
        else -> CAUSE_UNKNOWN
    }

    /** An insert on SDK 34+ with no default SMS subscription, or one that is not active. */
    private fun subscriptionCheckFailed(report: RestoreFailureReport): Boolean {
        // This reads the SDK level captured in the report, not the live Build value.
        if (report.operation == RestoreFailureOperation.INSERT && report.sdkInt >= 34) {
            // An unreadable subscription list leaves defaultSubActive null, which does not count
            // as failed; only an explicit false does.
            return report.device.defaultSmsSubId == -1 ||
                    report.device.defaultSubActive == false
        }
        return false
    }

    /**
     * A missing row count is treated as zero matching rows.
     */
    private fun Int?.orZero() = this ?: 0

    @JvmStatic
    fun format(report: RestoreFailureReport): String = buildString {
        if (report.operation == RestoreFailureOperation.INSERT) {
            append("Restore stopped: ${report.kind.insertLabel} insert returned a null Uri " +
                    "(restore_interrupted_null_uri)")
        } else {
            append("Restore stopped: thread lookup for an ${report.kind.label} record returned " +
                    "no thread (restore_failed_restart)")
        }
        // The caller's detail, when present, is appended to the headline after " - ".
        report.detail?.let { append(" - $it") }

        with(report.shape) {
            append(
                "\n  where: record no: ${report.recordNumber} in the file, " +
                        "${if (report.kind == RestoreRecordKind.SMS) "type" else "msg_box"}=$typeOrBox, " +
                        "date=$date"
            )
        }
        // A negative sinceLastSuccessfulInsertMs means no insert had succeeded yet, and it is
        // worded that way instead of formatted.
        append(
            "\n  progress: ${report.insertedSoFar} row(s) inserted this restore, " +
                    "${RestoreProcessor.formatDuration(report.sinceRestoreStartedMs)} since it started, " +
                    if (report.sinceLastSuccessfulInsertMs < 0) "no successful insert yet"
                    else "${RestoreProcessor.formatDuration(report.sinceLastSuccessfulInsertMs)} " +
                            "since the last successful insert"
        )
        append("\n  failing call took: ${RestoreProcessor.formatDuration(report.failingCallMs)}")

        if (report.operation == RestoreFailureOperation.INSERT) {
            with(report.shape) {
                // A 300000-byte record renders as "293.0 KB (300000 bytes) marshalled (over the
                // 256.0 KB (262144 bytes) oversized threshold)". A negative size renders as "size
                // unknown", and MMS records always show "no body column".
                append(
                    "\n  record: " +
                            (bodyChars?.let { "body $it chars / $bodyUtf8Bytes UTF-8 bytes" }
                                ?: "no body column") +
                            ", ContentValues ${report.marshalledSize.takeIf { it >= 0 }
                                ?.let { formatBytes(it.toLong()) } ?: "size unknown"} marshalled" +
                            if (report.marshalledSize >= OVERSIZED_THRESHOLD_BYTES)
                                " (over the ${formatBytes(OVERSIZED_THRESHOLD_BYTES.toLong())} oversized threshold)"
                            else ""
                )
                append("\n  columns: ${columns.joinToString(", ")}")
            }
        }

        with(report.device) {
            // Shows either why the subscriptions could not be read, or how many are active and
            // whether the default is among them.
            append(
                "\n  subscription: sub_id in values=${report.shape.subIdInValues}, " +
                        "default SMS sub=$defaultSmsSubId" +
                        if (subscriptionError != null)
                            " (active subscriptions could not be read: $subscriptionError)"
                        else " (in the $activeSubCount active subscription(s): $defaultSubActive)"
            )
            append(", SIM state=$simState, airplane mode=$airplaneMode")
            append(
                "\n  user: $user, system user=$systemUser, " +
                        "managed profile=${managedProfile?.toString() ?: "unknown"}"
            )
            append(
                "\n  device: ${formatNullableBytes(freeDataBytes)} free on /data, " +
                        "available memory ${formatNullableBytes(availMemBytes)}, " +
                        "low memory=$lowMemory, default SMS app=$defaultSmsApp, " +
                        "Android SDK ${report.sdkInt}, ${report.manufacturer}"
            )
        }

        // The provider probe's selection matches nothing, so its row count is not shown. The
        // row-landed probe passes true so its count is printed.
        append("\n  probe - provider answering: ${describeProbe(report.providerProbe, false)}")
        append("\n  probe - row landed anyway: ${describeProbe(report.rowLanded, true)}")
        // classify runs again here. It is pure on the report, so it matches the cause sent to
        // analytics.
        append("\n  likely cause: " + classify(report))
    }

    /**
     * With true and 2 rows in 12 ms this prints "yes, 2 matching row(s) (12ms)"; with zero rows it
     * prints "no (12ms)".
     */
    private fun describeProbe(probe: ProbeResult, knowsTriesToLand: Boolean) =
        when (probe.outcome) {
            ProbeOutcome.OK ->
                if (knowsTriesToLand)
                    "${if (probe.rows.orZero() > 0) "yes, ${probe.rows} matching row(s)" else "no"} " +
                            "(${probe.durationMs}ms)"
                else "yes (${probe.durationMs}ms)"

            ProbeOutcome.NO_CURSOR -> "no - the query returned no cursor (${probe.durationMs}ms)"
            ProbeOutcome.FAILED -> "no - the query threw ${probe.detail} (${probe.durationMs}ms)"
            ProbeOutcome.TIMED_OUT -> "no - no answer within ${probe.durationMs}ms"
            ProbeOutcome.NOT_RUN -> "not run (${probe.detail})"
        }

    // --- Analytics -------------------------------------------------------------------------

    /**
     * Everything a field report is categorized by: the classification, which kind of failure it
     * is, the record's size bucket, and coarse device context. Free space and record size are
     * bucketed and the manufacturer truncated.
     */
    @JvmStatic
    fun analyticsParams(report: RestoreFailureReport): Map<String, Any> = linkedMapOf(
        PARAM_CAUSE to classify(report),
        PARAM_OPERATION to report.operation.analyticsValue,
        PARAM_RECORD_TYPE to report.kind.analyticsValue,
        PARAM_SDK to report.sdkInt,
        PARAM_MANUFACTURER to
                report.manufacturer.take(MAX_ANALYTICS_VALUE_LENGTH),
        PARAM_FREE_SPACE to freeSpaceBucket(report.device.freeDataBytes),
        PARAM_RECORD_SIZE to recordSizeBucket(report.marshalledSize),
        PARAM_PROVIDER_PROBE to report.providerProbe.outcome.analyticsValue
    )

    /** Coarse on purpose. A null or negative value means the free space could not be read. */
    @JvmStatic
    fun freeSpaceBucket(freeBytes: Long?): String {
        // Upper bounds are exclusive: 300 MiB gives "100mb_500mb", and exactly 100 MiB also gives
        // "100mb_500mb".
        if (freeBytes == null || freeBytes < 0) return "unknown"
        val mb = 1024 * 1024L
        return when {
            freeBytes < 100 * mb -> "lt_100mb"
            freeBytes < 500 * mb -> "100mb_500mb"
            freeBytes < 1024 * mb -> "500mb_1gb"
            freeBytes < 5 * 1024 * mb -> "1gb_5gb"
            else -> "gte_5gb"
        }
    }

    /** Buckets the marshalled record size; a negative size means it is not known. */
    @JvmStatic
    fun recordSizeBucket(size: Int): String {
        // The 256 KiB boundary equals OVERSIZED_THRESHOLD_BYTES, so every oversized record falls
        // in "256kb_512kb" or above. For example, 300000 gives "256kb_512kb" and -1 gives "n/a".
        val kib = 1024
        return when {
            size < 0 -> "n/a"
            size < 16 * kib -> "lt_16kb"
            size < 64 * kib -> "16kb_64kb"
            size < 256 * kib -> "64kb_256kb"
            size < 512 * kib -> "256kb_512kb"
            size < 1024 * kib -> "512kb_1mb"
            else -> "gte_1mb"
        }
    }

    /** Sent only when the user has opted in to analytics; failures are logged at debug level. */
    internal fun sendAnalytics(context: Context, name: String, params: Map<String, Any>) {
        try {
            // The opt-in check comes first, so without consent no Bundle is built.
            if (!AnalyticsHelper.hasOptedInForAnalytics(context)) return

            val bundle = Bundle()
            // Int and Long keep their types in the Bundle; any other value is stored as its
            // toString.
            for ((key, value) in params) {
                when (value) {
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
            // The event leaves through the replaceable hook so tests can capture it.
            analyticsSender(context, name, bundle)
        } catch (e: Exception) {
            // Failures here are kept at debug level and never reach reportNullResult's error log.
            LogHelper.logDebug("Could not send the $name analytics event", e)
        }
    }

    @JvmField
    @VisibleForTesting
    var analyticsSender: (Context, String, Bundle) -> Unit = { context, event, params ->
        (context.applicationContext as? AnalyticsApplication)?.sendEvent(event, params)
    }

    internal fun logError(context: Context, message: String) {
        // The listener receives the same text after LogHelper has logged it.
        LogHelper.logError(context, message)
        logListener?.invoke(message)
    }

    internal fun logWarn(message: String) {
        LogHelper.logWarn(message)
        logListener?.invoke(message)
    }

    @JvmStatic
    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes bytes"
        bytes < 1024 * 1024 -> "%.1f KB (%d bytes)".format(Locale.US, bytes / 1024.0, bytes)
        bytes < 1024 * 1024 * 1024 -> "%.1f MB (%d bytes)".format(
            Locale.US, bytes / (1024.0 * 1024), bytes
        )
        else -> "%.2f GB (%d bytes)".format(Locale.US, bytes / (1024.0 * 1024 * 1024), bytes)
    }

    /**
     * A value that could not be read prints as "unknown".
     */
    private fun formatNullableBytes(bytes: Long?) =
        bytes?.let { formatBytes(it) } ?: "unknown"
}
