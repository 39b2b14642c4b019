/*
 * Sorts message contacts by id, and its package-level compareIds also backs CallContactIdComparer.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders message contacts by contact id, ignoring case, so the numbers of one contact end up next
 * to each other.
 */
public class ContactIdComparer implements Comparator<MessageContact> {
    @Override
    public int compare(MessageContact lhs, MessageContact rhs) {
        return compareIds(lhs.getId(), rhs.getId());
    }

    static int compareIds(String lhsId, String rhsId) {
        // Null ids become empty strings, so they sort before every other id instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(lhsId == null ? "" : lhsId, rhsId == null ? "" : rhsId);
    }
}
