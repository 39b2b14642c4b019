/*
 * Picks and measures the storage used for backups. findLocationWithMostSpace compares the internal
 * backup folder with the app folder on each mounted shared volume. getAvailableStorage and
 * getTotalStorage measure a volume with StatFs, after getExistingFolder has walked up to a folder
 * that exists. shouldShowStorageManagementCard combines these sizes with the backup preferences.
 * The remaining methods keep no state: they find card roots from the app folders, format readable
 * sizes and compute how far the backups exceed the megabyte limit.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Storage locations for backups and their free space.
 */
public class StorageHelper {
    /**
     * Binary megabyte: the limit preference is counted in these units, so a limit of 100 means
     * 104,857,600 bytes.
     */
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    /**
     * The storage card is offered when less than this share of the backup storage is free.
     */
    private static final double LOW_STORAGE_RATIO = 0.1;

    /**
     * Of the app's own folders (the internal backup folder and the app folder on each mounted
     * shared volume, SD cards included), the one with the most free space, with a trailing "/".
     * The internal folder wins a tie, which is the usual case when the shared storage is on the
     * same partition.
     */
    public static String findLocationWithMostSpace(Context context) {
        String bestFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
        long bestSpace = getAvailableStorage(context, bestFolder);

        // Entries can be null for a volume that is not available now, hence the check below. Only
        // strictly more free space replaces the current choice.
        for (File externalFilesDir : context.getExternalFilesDirs(null)) {
            if (externalFilesDir == null
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(externalFilesDir))) {
                continue;
            }
            long space = getAvailableStorage(context, externalFilesDir.getAbsolutePath());
            if (space > bestSpace) {
                bestSpace = space;
                // Only these folders get the "/" added; the default folder is returned exactly as
                // BackupFileHelper gives it.
                bestFolder = externalFilesDir.getAbsolutePath() + "/";
            }
        }
        return bestFolder;
    }

    /**
     * Root folders of the removable volumes (SD cards), without the primary shared storage, or
     * null when there is none.
     */
    public static File[] getExternalStorageCardPaths(Context context) {
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        List<File> cardPaths = new ArrayList<>();
        // Index 0 is the primary shared storage; null entries are volumes not available now.
        for (int i = 1; i < externalFilesDirs.length; i++) {
            if (externalFilesDirs[i] == null) {
                continue;
            }
            String path = externalFilesDirs[i].getAbsolutePath();
            // For example, /storage/1234-5678/Android/data/x/files becomes /storage/1234-5678. A
            // path without that segment, or one that starts with it at index 0, is kept whole.
            int appFolderIndex = path.indexOf("/Android/data/");
            cardPaths.add(appFolderIndex > 0 ? new File(path.substring(0, appFolderIndex)) : externalFilesDirs[i]);
        }
        // Callers get null rather than an empty array and must check for it.
        return cardPaths.isEmpty() ? null : cardPaths.toArray(new File[0]);
    }

    /**
     * For example 512 B, 2.0 KB or 1.5 MB, counted in units of 1024.
     */
    public static String getSizeDisplay(long sizeBytes) {
        if (sizeBytes < 1024) {
            return String.format(Locale.getDefault(), "%d B", sizeBytes);
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // The value is already in KB here. Each pass of the loop moves up one unit, so 1,572,864
        // bytes is 1536.0 KB and one pass makes it 1.5 MB. The loop stops at TB, so 2^50 bytes
        // shows as 1024.0 TB.
        double size = sizeBytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Uses the default locale, so the decimal separator can be a comma.
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /**
     * Offered while local backups are kept on a storage that is nearly full, no size limit for the
     * backups is set and the card was not dismissed.
     */
    public static boolean shouldShowStorageManagementCard(Context context) {
        // The dismiss flag defaults to true, so the card can show until it is turned off. Any
        // positive megabyte limit hides the card.
        if (!PreferenceHelper.getBooleanPreference(context, "show_storage_management_card", true)
                || !PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")
                || PreferenceHelper.getIntPreference(context, "storage_threshold_value") > 0) {
            return false;
        }

        String path = getLocalPath(BackupFileHelper.Instance().getBackupFolder(context));
        long totalBytes = getTotalStorage(path);
        // With 64 GB in total, the card shows once less than 6.4 GB is free. A total of 0 means
        // the volume could not be measured, and the card stays hidden.
        return totalBytes > 0 && getAvailableStorage(context, path) < totalBytes * LOW_STORAGE_RATIO;
    }

    /**
     * Free bytes on the storage that holds the path. A path that does not exist yet is measured
     * at its nearest existing parent. 0 when it cannot be measured.
     */
    public static long getAvailableStorage(Context context, String path) {
        File folder = getExistingFolder(path);
        if (folder == null) {
            return 0;
        }
        try {
            // StatFs throws IllegalArgumentException when it cannot read the path.
            return new StatFs(folder.getAbsolutePath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            LogHelper.logError(context, "Could not read the free space of " + path, e);
            return 0;
        }
    }

    /**
     * How far the local backups exceed the size limit "storage_threshold_value" (in megabytes),
     * that is, how many bytes the cleanup has to free. Zero or less means within the limit.
     */
    public static long getTotalBytesOverThreshold(Context context) {
        // The int preference is multiplied by a long, so the product is computed in long. Example:
        // a 100 MB limit is 104,857,600 bytes, and 110,000,000 used bytes give 5,142,400.
        long thresholdBytes = PreferenceHelper.getIntPreference(context, "storage_threshold_value", 0) * BYTES_PER_MEGABYTE;
        long usedBytes = BackupFileHelper.Instance().getBackupFileUsage(context).getTotalBytes();
        return usedBytes - thresholdBytes;
    }

    private static long getTotalStorage(String path) {
        File folder = getExistingFolder(path);
        if (folder == null) {
            return 0;
        }
        try {
            return new StatFs(folder.getAbsolutePath()).getTotalBytes();
        } catch (IllegalArgumentException e) {
            // Nothing is logged here. A 0 makes shouldShowStorageManagementCard hide the card.
            return 0;
        }
    }

    /**
     * A document-provider folder has no file path; its volume is taken to be the primary shared
     * storage, where such folders usually are.
     */
    private static String getLocalPath(String folder) {
        if (BackupFileHelper.pathUsesDocumentProvider(folder)) {
            return BackupFileHelper.getExternalStorageDirectory();
        }
        return folder;
    }

    private static File getExistingFolder(String path) {
        // A null or empty path gives null, which both measuring methods turn into 0.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File folder = new File(path);
        // A relative path can run out of parents, and the result is then null.
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        return folder;
    }
}
