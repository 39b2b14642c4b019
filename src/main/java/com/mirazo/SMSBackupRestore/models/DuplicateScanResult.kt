/*
 * Holds the message ids a duplicate scan marked for deletion, along with scan counts and a cancel
 * flag. Each duplicate count is the size of its id list.
 */
package com.mirazo.SMSBackupRestore.models

class DuplicateScanResult {
    val smsIdsToDelete: MutableList<Long> = ArrayList()
    val mmsIdsToDelete: MutableList<Long> = ArrayList()

    var smsScanned: Int = 0
    var mmsScanned: Int = 0
    var cancelled: Boolean = false

    val smsDuplicateCount: Int
        get() = smsIdsToDelete.size
    val mmsDuplicateCount: Int
        get() = mmsIdsToDelete.size
    val totalDuplicateCount: Int
        get() = smsIdsToDelete.size + mmsIdsToDelete.size

    fun hasDuplicates(): Boolean {
        return totalDuplicateCount > 0
    }
}
