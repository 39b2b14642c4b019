/*
 * Sorts backup listings so that folders come first whatever the mode, then applies the mode fixed
 * at construction: a case-insensitive name order or a backup date order. The descending modes swap
 * the two arguments instead of negating the result.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.Comparator;

/**
 * Orders backup files by name or by backup date. Folders always come before files.
 */
public class BackupFileComparer implements Comparator<BackupFile> {
    public static final int SORT_NAME_ASCENDING = 0;
    public static final int SORT_NAME_DESCENDING = 1;
    public static final int SORT_DATE_DESCENDING = 2;
    public static final int SORT_DATE_ASCENDING = 3;

    /**
     * Set once and never changed, so one comparer always gives the same order.
     */
    private final int mSortMode;

    public BackupFileComparer(int sortMode) {
        mSortMode = sortMode;
    }

    @Override
    public int compare(BackupFile lhs, BackupFile rhs) {
        // When exactly one side is a folder, the folder wins before the mode is checked, so
        // folders stay on top even under descending sorts.
        if (lhs.isFolder() != rhs.isFolder()) {
            return lhs.isFolder() ? -1 : 1;
        }

        switch (mSortMode) {
            case SORT_NAME_DESCENDING:
                return compareNames(rhs, lhs);
            case SORT_DATE_DESCENDING:
                return rhs.getBackupDate().compareTo(lhs.getBackupDate());
            case SORT_DATE_ASCENDING:
                return lhs.getBackupDate().compareTo(rhs.getBackupDate());
            case SORT_NAME_ASCENDING:
            // Any unknown mode value falls through to ascending name order.
            default:
                return compareNames(lhs, rhs);
        }
    }

    private static int compareNames(BackupFile first, BackupFile second) {
        // A null name is compared as an empty string, so unnamed entries sort first in ascending
        // order and last in descending order.
        String firstName = first.getFileName() == null ? "" : first.getFileName();
        String secondName = second.getFileName() == null ? "" : second.getFileName();
        return firstName.compareToIgnoreCase(secondName);
    }
}
