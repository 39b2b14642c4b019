/*
 * Orders conversations by their ids, using the ids' own natural compareTo ordering.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

public class ConversationIdComparer implements Comparator<Conversation> {
    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        return lhs.getId().compareTo(rhs.getId());
    }
}
