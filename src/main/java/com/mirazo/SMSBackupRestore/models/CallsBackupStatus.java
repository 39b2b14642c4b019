package com.mirazo.SMSBackupRestore.models;

/**
 * The status of an archive or incremental call log backup.
 */
public class CallsBackupStatus extends BackupStatus {
}
