/*
 * Delegates to ContactIdComparer.compareIds, so call contacts and message contacts sort by the
 * same rule, with a null id treated as an empty string.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders call contacts by contact id, ignoring case, so the numbers of one contact end up next to
 * each other.
 */
public class CallContactIdComparer implements Comparator<CallContact> {
    @Override
    public int compare(CallContact lhs, CallContact rhs) {
        return ContactIdComparer.compareIds(lhs.getId(), rhs.getId());
    }
}
