package com.mirazo.SMSBackupRestore.utilities.restore

/** The shape of a record's values: type or box, date, body length and columns. */
data class RecordShape(
    val typeOrBox: String?,
    val date: String?,
    val bodyChars: Int?,
    val bodyUtf8Bytes: Int?,
    val columns: List<String>,
    val subIdInValues: Boolean
)
