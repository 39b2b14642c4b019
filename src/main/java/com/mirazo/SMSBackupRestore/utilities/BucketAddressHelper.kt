package com.mirazo.SMSBackupRestore.utilities

import android.content.Context

import com.mirazo.SMSBackupRestore.R

import kotlin.jvm.JvmStatic

/**
 * Resolves provider addresses for conversations that have no real
 * recipient: message drafts (type=3) and unaddressed messages.
 */
object BucketAddressHelper {
    /**
     * DRAFTS and NO_RECIPIENT both start with PREFIX; isBucketAddress depends on that.
     */
    const val PREFIX = "bucket:"
    const val DRAFTS = "bucket:drafts"
    const val NO_RECIPIENT = "bucket:no-recipient"

    /**
     * Resolves the conversation address for a message's raw address and
     * message-box type. An empty address resolves to the drafts bucket for
     * drafts and to the no-recipient bucket otherwise.
     */
    @JvmStatic
    fun getConversationAddress(address: String?, typeOrMessageBox: String?): String {
        // A non-empty address is returned unchanged.
        if (!address.isNullOrEmpty()) {
            return address
        }
        // The type is compared as the string "3". A null or other type resolves to the
        // no-recipient bucket.
        return if ("3" == typeOrMessageBox) {
            DRAFTS
        } else {
            NO_RECIPIENT
        }
    }

    /**
     * Current-parser convenience variant; SMS and MMS use different
     * attribute names for the message-box type.
     */
    @JvmStatic
    fun getConversationAddress(address: String?, parser: KXmlParser, isMms: Boolean): String {
        // MMS stores the box in "msg_box" and SMS in "type".
        return getConversationAddress(address, parser.getAttributeValue(if (isMms) "msg_box" else "type"))
    }

    @JvmStatic
    fun isBucketAddress(address: String?): Boolean {
        return address != null && address.startsWith(PREFIX)
    }

    /**
     * Friendly name for bucket addresses shown in place of a phone number.
     * Returns null for regular addresses.
     */
    @JvmStatic
    fun getDisplayName(context: Context, address: String?): String? {
        // Only exact matches are named; other addresses that start with PREFIX return null.
        return when (address) {
            DRAFTS -> context.getString(R.string.conversation_drafts)
            NO_RECIPIENT -> context.getString(R.string.conversation_no_recipient)
            else -> null
        }
    }
}
