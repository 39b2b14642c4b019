/*
 * Orders conversations by id, using the id type's own compareTo.
 */
package com.mirazo.SMSBackupRestoreBase;

import java.util.Comparator;

public class ConversationIdComparer implements Comparator<Conversation> {

	public int compare(Conversation lhs, Conversation rhs) {
		return lhs.getId().compareTo(rhs.getId());
	}

}
