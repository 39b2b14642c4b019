package com.mirazo.SMSBackupRestore.utilities.restore

/** Which provider call a record failed on. */
enum class RestoreFailureOperation(
    val label: String,
    val analyticsValue: String
) {
    INSERT("insert", "insert"),
    /**
     * label is display text; analyticsValue swaps the space for an underscore.
     */
    THREAD_LOOKUP("thread lookup", "thread_lookup")
}
