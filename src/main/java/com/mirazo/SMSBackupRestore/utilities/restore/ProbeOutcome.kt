package com.mirazo.SMSBackupRestore.utilities.restore

/** The outcome of a probe. */
enum class ProbeOutcome(val analyticsValue: String) {
    OK("ok"),
    NO_CURSOR("no_cursor"),
    /**
     * FAILED is reported as "exception", not as its own name.
     */
    FAILED("exception"),
    TIMED_OUT("timed_out"),
    NOT_RUN("not_run")
}
