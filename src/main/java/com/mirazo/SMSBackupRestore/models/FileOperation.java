/*
 * Holds the integer codes naming file operations and the ExtraName key string. The codes skip 5
 * and 7, so they are not contiguous.
 */
package com.mirazo.SMSBackupRestore.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileOperation {
    public static final String ExtraName = "FileOperation";

    public static final int None = 0;
    public static final int Email = 1;
    public static final int Restore = 2;
    public static final int View = 3;
    public static final int Backup = 4;
    public static final int DeleteBackups = 6;
    public static final int RemoveConversation = 8;
    public static final int SelectFolder = 9;
    public static final int AskViewRestore = 10;
    public static final int RestoreSelect = 11;
    public static final int Transfer = 12;
    public static final int Upload = 13;
    public static final int Print = 14;
    public static final int Export = 15;
    public static final int DeleteRecords = 16;
    public static final int UnrestrictMessages = 17;
    public static final int DeleteDuplicates = 18;

    /**
     * Has source retention only, so it leaves nothing at run time, and it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Operation {
    }
}
