package com.mirazo.SMSBackupRestore.utilities.restore

// Which kind of record a restore operation currently handles.
enum class RestoreRecordKind(
    val label: String,
    val analyticsValue: String
) {
    SMS("SMS", "sms"),
    /**
     * Only MMS changes label for inserts.
     */
    MMS("MMS", "mms");

    // Label used when inserting records; MMS records are inserted as PDUs.
    val insertLabel: String
        get() = if (this == MMS) "MMS PDU" else label
}
