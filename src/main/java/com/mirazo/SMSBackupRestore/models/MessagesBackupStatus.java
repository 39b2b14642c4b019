/*
 * Adds a per-thread map to BackupStatus. A thread missing from Conversations has no newest date
 * recorded for it.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.HashMap;

/**
 * The status of an archive or incremental messages backup. Conversations maps the thread id of
 * each conversation backed up to the date of its newest message in the backup.
 */
public class MessagesBackupStatus extends BackupStatus {
    public HashMap<Long, Long> Conversations = new HashMap<>();
}
