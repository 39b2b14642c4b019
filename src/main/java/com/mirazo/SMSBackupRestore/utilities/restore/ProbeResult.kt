package com.mirazo.SMSBackupRestore.utilities.restore

/** The result of a probe plus its duration. */
data class ProbeResult(
    val outcome: ProbeOutcome,
    val durationMs: Long = 0,
    val rows: Int? = null,
    val detail: String? = null
)
