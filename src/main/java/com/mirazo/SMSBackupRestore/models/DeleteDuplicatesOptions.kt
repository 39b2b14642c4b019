package com.mirazo.SMSBackupRestore.models

import java.io.Serializable

class DeleteDuplicatesOptions : Serializable {
    // Which message families to deduplicate.
    var sms: Boolean = false
    var mms: Boolean = false

    // Optional date range.
    var startDate: Long = 0
    var endDate: Long = 0

    // Scope restriction: NO_THREAD (-1) means no thread filter, otherwise only this thread.
    var threadId: Long = NO_THREAD

    // Display name of the scoped conversation.
    var conversationName: String? = null

    /**
     * True for any thread id other than -1, including 0.
     */
    fun hasThreadFilter(): Boolean {
        return threadId != NO_THREAD
    }

    companion object {
        const val NO_THREAD: Long = -1L

        /**
         * Kept fixed so serialized instances stay readable after compatible class changes.
         */
        private const val serialVersionUID = 4137128364193857021L
    }
}
