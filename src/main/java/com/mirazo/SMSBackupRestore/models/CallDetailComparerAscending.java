/*
 * Compares dates with Long.compare in argument order, so earlier calls sort first and calls with
 * equal dates compare as 0.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders calls oldest first, the reverse of their natural order.
 */
public class CallDetailComparerAscending implements Comparator<CallDetail> {
    @Override
    public int compare(CallDetail lhs, CallDetail rhs) {
        return Long.compare(lhs.getDate(), rhs.getDate());
    }
}
