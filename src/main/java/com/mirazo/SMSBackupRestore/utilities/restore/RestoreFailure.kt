package com.mirazo.SMSBackupRestore.utilities.restore

import android.content.ContentValues

/**
 * A failed provider call during a restore, with the record values it was
 * writing and the timings around it.
 */
class RestoreFailure(
    @JvmField val operation: RestoreFailureOperation,
    @JvmField val kind: RestoreRecordKind,
    @JvmField val recordNumber: Int,
    @JvmField val values: ContentValues,
    @JvmField val insertedSoFar: Int,
    @JvmField val sinceRestoreStartedMs: Long,
    @JvmField val sinceLastSuccessfulInsertMs: Long,
    @JvmField val failingCallMs: Long,
    @JvmField val detail: String?
)
