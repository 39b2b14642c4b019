package com.mirazo.SMSBackupRestore.utilities.restore

/**
 * A restore failure investigated: what failed and what it was trying to write,
 * plus the timings, the device state and the probe results.
 */
data class RestoreFailureReport(
    val operation: RestoreFailureOperation,
    val kind: RestoreRecordKind,
    val recordNumber: Int,
    val detail: String?,
    val shape: RecordShape,
    val marshalledSize: Int,
    val insertedSoFar: Int,
    val sinceRestoreStartedMs: Long,
    val sinceLastSuccessfulInsertMs: Long,
    val failingCallMs: Long,
    val device: DeviceState,
    val providerProbe: ProbeResult,
    val rowLanded: ProbeResult,
    val sdkInt: Int,
    val manufacturer: String
)
