/*
 * Holds the content provider URIs and the placeholder caller numbers used across backup and
 * restore; it is a holder of constants that cannot be instantiated.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.net.Uri;
import android.provider.CallLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provider addresses and fixed values shared by backup, restore and the message tools.
 */
public final class BackupRestoreConstants {
    /**
     * The SMS and MMS providers are addressed by these base URIs for queries and inserts.
     */
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
    /**
     * Queried with one "recipient" parameter per address, it returns the id of the thread for
     * those recipients, creating the thread when there is none yet.
     */
    public static final Uri THREADS_CONTENT_URI = Uri.parse("content://mms-sms/threadID");
    /**
     * The platform's own call log URI, kept here so all provider addresses are in one place.
     */
    public static final Uri CALL_LOGS_CONTENT_URI = CallLog.Calls.CONTENT_URI;

    /**
     * Numbers that old call logs stored in place of a hidden caller: -1 unknown, -2 private and -3
     * payphone. Newer call logs leave the number empty and say why in the presentation column.
     */
    public static final List<String> LEGACY_UNKNOWN_NUMBERS =
            Collections.unmodifiableList(Arrays.asList("-1", "-2", "-3"));

    /**
     * Private so that no instance can be made.
     */
    private BackupRestoreConstants() {
    }
}
