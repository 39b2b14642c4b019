/*
 * Holds a single total, read from the stored JSON. Subclasses such as CallsBackupStatus add no
 * fields of their own.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * What an archive or incremental backup of one record type recorded about itself, stored as JSON
 * in the "*_calls_status" and "*_messages_status" preferences.
 */
public class BackupStatus {
    public int TotalCount;
}
