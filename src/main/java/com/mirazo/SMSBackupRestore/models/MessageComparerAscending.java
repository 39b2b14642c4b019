/*
 * Comparator that sorts messages by getDate() alone.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders messages oldest first, the reverse of their natural order.
 */
public class MessageComparerAscending implements Comparator<Message> {
    @Override
    public int compare(Message lhs, Message rhs) {
        // For example, dates 100 and 200 give a negative result, so 100 sorts first.
        return lhs.getDate().compareTo(rhs.getDate());
    }
}
