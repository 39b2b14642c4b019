package com.mirazo.SMSBackupRestore.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.models.BackupFile
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps track of temporary files written to the cache folders and deletes them in the background.
 *
 * Each in-use file can be marked with a timestamp so that it is not removed by the cleanup. Files that are left
 * behind and are no longer marked as in use are deleted once they are old enough.
 */
object TemporaryFileHelper {
    /** Folder name (relative to the cache directory) used for all temporary files. */
    const val TEMP_FOLDER_NAME = "temp"

    /** Name of the preferences used to track in-use files. */
    private const val IN_USE_PREFERENCES_NAME = "temporary_files_in_use"

    /**
     * Temporary files older than 1 hour that are not marked as in use are assumed to be orphaned and will be deleted
     * by the cleanup.
     */
    const val STALE_FILE_AGE_MS = 60 * 60 * 1000L

    /** Safety valve for in-use markers older than 1 day, which are assumed to be stale and will be ignored. */
    const val IN_USE_MAX_AGE_MS = 24 * 60 * 60 * 1000L

    /** Executor used to delete temporary files in the background, one at a time. */
    @JvmStatic
    @VisibleForTesting
    var deleteExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Gets the internal-cache folder where temporary files are stored.
     *
     * @param context Instance of activity.
     */
    @JvmStatic
    fun getInternalTempFolder(context: Context): File =
        ensureFolder(File(context.cacheDir, TEMP_FOLDER_NAME))

    /**
     * Gets the folder where email attachments are stored. The external cache is used when it is available, otherwise
     * the internal temporary folder.
     *
     * @param context Instance of activity.
     */
    @JvmStatic
    fun getAttachmentFolder(context: Context): File =
        context.externalCacheDir?.let { externalCacheFolder ->
            File(externalCacheFolder, TEMP_FOLDER_NAME).takeIf { it.isDirectory || it.mkdirs() }
        } ?: getInternalTempFolder(context)

    /**
     * Finds a folder with more than the requested number of free bytes to hold a temporary copy of a file. Prefers the
     * internal cache and falls back to the SD card cache when the internal storage does not have enough space. Returns
     * the folder path with a trailing separator, or [null] when no location has enough space.
     *
     * @param context Instance of activity.
     * @param bytesRequired Number of free bytes needed at the destination location.
     */
    @JvmStatic
    fun findLocationWithSpace(context: Context, bytesRequired: Long): String? {
        val internalTempFolder = getInternalTempFolder(context)
        // The free space must be strictly greater than bytesRequired.
        if (StorageHelper.getAvailableStorage(context, internalTempFolder.absolutePath) > bytesRequired) {
            return withTrailingSeparator(internalTempFolder)
        }

        // Fall back to the SD card cache directories, if any.
        val externalCacheDirs = context.externalCacheDirs
        // Index 0 of externalCacheDirs is the primary external storage and is skipped, so only
        // secondary volumes are tried. Entries are null for volumes that are not currently
        // available.
        for (index in 1 until externalCacheDirs.size) {
            val externalCacheDir = externalCacheDirs[index] ?: continue
            val externalTempFolder = ensureFolder(File(externalCacheDir, TEMP_FOLDER_NAME))
            if (StorageHelper.getAvailableStorage(context, externalTempFolder.absolutePath) > bytesRequired) {
                LogHelper.logDebug("Using the SD card cache for temporary files - " + externalTempFolder.absolutePath)
                return withTrailingSeparator(externalTempFolder)
            }
        }

        LogHelper.logWarn("Could not find a temp folder with $bytesRequired bytes free")
        return null
    }

    /**
     * Determines whether the specified path is one of our internal temporary files.
     *
     * @param context Instance of activity.
     * @param path Local path of the file.
     */
    @JvmStatic
    fun isTemporaryFile(context: Context, path: String?): Boolean {
        // Document provider paths are not file system paths, so they are never treated as
        // temporary files.
        if (path.isNullOrEmpty() || BackupFileHelper.pathUsesDocumentProvider(path)) return false

        val file = File(path)
        return getTempRoots(context).any { isInside(file, it) }
    }

    /**
     * Determines whether the specified folder is one of our internal temporary file folders.
     *
     * @param context Instance of activity.
     * @param folder Local path of folder.
     */
    @JvmStatic
    fun isTemporaryFolder(context: Context, folder: String?): Boolean {
        if (folder.isNullOrEmpty() || BackupFileHelper.pathUsesDocumentProvider(folder)) return false

        val file = File(folder)
        val folderPath = getCanonicalPath(file)
        return getTempRoots(context).any { tempRoot ->
            getCanonicalPath(tempRoot) == folderPath || isInside(file, tempRoot)
        }
    }

    /**
     * Gets a user-friendly message for a file that could not be found, telling apart removed temporary files.
     *
     * @param context Instance of activity.
     * @param fullPath Local path of the file.
     */
    @JvmStatic
    fun getFileNotFoundMessage(context: Context, fullPath: String?): String {
        if (isTemporaryFile(context, fullPath)) {
            // fullPath is non-null here because isTemporaryFile returns false for null or empty
            // paths.
            return context.getString(R.string.temporary_file_removed, File(fullPath!!).name)
        }
        return context.getString(R.string.file_not_found, fullPath)
    }

    /**
     * Gets a user-friendly message for an operation that failed because its temporary file is gone. Returns [null]
     * when the file is not a temporary file or still exists.
     *
     * @param context Instance of activity.
     * @param backupFile Original backup file.
     */
    @JvmStatic
    fun getMissingTemporaryFileMessage(context: Context, backupFile: BackupFile?): String? {
        val fullPath = backupFile?.fullPath
        if (!isTemporaryFile(context, fullPath)) return null

        return if (File(fullPath!!).exists()) null
            else context.getString(R.string.temporary_file_removed, backupFile!!.fileName)
    }

    /**
     * Marks the specified file as currently in use so that it will not be deleted by the cleanup operation.
     *
     * @param context Instance of activity.
     * @param path Path of file.
     */
    @JvmStatic
    fun markInUse(context: Context, path: String) {
        // Marking again overwrites the timestamp, which restarts the 24-hour limit.
        getInUsePreferences(context).edit().putLong(getInUseKey(path), System.currentTimeMillis()).apply()
    }

    /**
     * Removes the in-use marker for the specified file so that it can be deleted by the cleanup operation.
     *
     * @param context Instance of activity.
     * @param path Path of file.
     */
    @JvmStatic
    fun clearInUse(context: Context, path: String) {
        getInUsePreferences(context).edit().remove(getInUseKey(path)).apply()
    }

    /**
     * Queues the specified temporary file to be deleted in the background.
     *
     * @param context Instance of activity.
     * @param path Path of file to be deleted.
     */
    @JvmStatic
    fun deleteInBackground(context: Context, path: String) {
        // The marker is cleared first so that, if this delete fails, the stale-file cleanup can
        // still remove the file later.
        clearInUse(context, path)
        deleteExecutor.execute {
            if (File(path).delete()) LogHelper.logDebug("Deleted temporary file $path")
        }
    }

    /**
     * Queues the deletion of any stale temporary files in the background.
     *
     * @param context Instance of activity.
     */
    @JvmStatic
    fun deleteStaleFilesInBackground(context: Context) {
        // The application context is used so the queued task does not keep a shorter-lived
        // context, such as an activity, reachable.
        val appContext = context.applicationContext ?: context
        deleteExecutor.execute { deleteStaleFiles(appContext) }
    }

    /**
     * Blocks until all queued deletes have run, waiting at most 10 seconds. Intended to be used by unit tests.
     */
    @JvmStatic
    @VisibleForTesting
    @Throws(InterruptedException::class)
    fun awaitQueuedDeletes() {
        val queuedWork = CountDownLatch(1)
        // With a single-thread executor, this task runs only after every earlier queued task has
        // finished. The wait returns after 10 seconds even if the queue has not drained.
        deleteExecutor.execute { queuedWork.countDown() }
        queuedWork.await(10, TimeUnit.SECONDS)
    }

    /**
     * Deletes temporary files that are old enough to be assumed unused and not currently marked as in use.
     *
     * @param context Instance of activity.
     */
    @JvmStatic
    fun deleteStaleFiles(context: Context): Int {
        return deleteStaleFiles(context, System.currentTimeMillis())
    }

    @VisibleForTesting
    internal fun deleteStaleFiles(context: Context, now: Long): Int {
        // For example, with now = 10,000,000 ms the cutoff is 6,400,000 ms, and only files last
        // modified before that are candidates.
        val cutOffTime = now - STALE_FILE_AGE_MS
        val filesInUse = getFilesInUse(context, now)
        // Index 0 counts the deleted files and index 1 adds up their bytes, shared across all
        // roots and recursion levels.
        val totalValues = longArrayOf(0L, 0L)
        getTempRoots(context).forEach { tempRoot ->
            try {
                deleteStaleFilesIn(tempRoot, cutOffTime, filesInUse, totalValues)
            } catch (error: Exception) {
                LogHelper.logError(context, "Could not clean up temporary files in " + tempRoot.absolutePath, error)
            }
        }
        totalValues[0].toInt().let {
            if (it > 0) LogHelper.logDebug(String.format(Locale.US, "Deleted %d stale temporary file(s), %s", it,
                StorageHelper.getSizeDisplay(totalValues[1])))
            return it
        }
    }

    private fun deleteStaleFilesIn(folder: File, cutOffTime: Long, filesInUse: Set<String>, totalValues: LongArray) {
        folder
            .listFiles()
            ?.forEach { file ->
                if (file.isDirectory) {
                    deleteStaleFilesIn(file, cutOffTime, filesInUse, totalValues)
                    // A folder is deleted only once it is empty, so folders that still hold in-use
                    // or recent files survive. Empty subfolders are removed whatever their age,
                    // but the roots themselves are never deleted because only their children are
                    // visited.
                    file.delete()
                } else if (file.lastModified() < cutOffTime &&
                    !filesInUse.contains(getInUseKey(file.absolutePath))) {
                    // The size must be read before deleting, because length() returns 0 once the
                    // file is gone.
                    val fileSize = file.length()
                    if (file.delete()) {
                        totalValues[0] += 1
                        totalValues[1] += fileSize
                    }
                }
            }
    }

    /**
     * Paths of files currently marked as in use. Any malformed entries or entries referencing a deleted file, or
     * marked too long ago, are cleared up as a side effect.
     */
    private fun getFilesInUse(context: Context, now: Long): Set<String> {
        val preferences = getInUsePreferences(context)
        val filesInUse = mutableSetOf<String>()
        val editor = preferences.edit()
        preferences.all.forEach { (path, startTime) ->
            if (startTime !is Long ||
                now - startTime >= IN_USE_MAX_AGE_MS ||
                !File(path).exists()) {
                editor.remove(path)
            } else {
                filesInUse.add(path)
            }
        }
        editor.apply()
        return filesInUse
    }

    private fun getInUsePreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(IN_USE_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * In-use markers are stored against a file's absolute path.
     */
    private fun getInUseKey(path: String): String = File(path).absolutePath

    /**
     * List of canonical paths where our temporary files could exist.
     *
     * @param context Instance of activity.
     */
    @JvmStatic
    fun getTempRootPaths(context: Context): List<String> =
        getTempRoots(context).map { getCanonicalPath(it) }

    private fun getTempRoots(context: Context): List<File> {
        val tempRoots = mutableListOf(File(context.cacheDir, TEMP_FOLDER_NAME))
        context.externalCacheDirs.forEach { dir ->
            if (dir != null) tempRoots.add(File(dir, TEMP_FOLDER_NAME))
        }
        return tempRoots
    }

    private fun isInside(file: File, folder: File): Boolean {
        // The separator is appended so a sibling such as "temp2" does not count as inside "temp",
        // and the root folder itself does not count as a file inside it.
        return getCanonicalPath(file).startsWith(getCanonicalPath(folder) + File.separator)
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a path cannot escape a root by using
     * them.
     */
    private fun getCanonicalPath(file: File): String {
        return try {
            file.canonicalPath
        } catch (e: IOException) {
            // Fall back to the absolute path if the canonical path cannot be resolved.
            file.absolutePath
        }
    }

    private fun ensureFolder(folder: File): File {
        // The folder is returned even if it could not be created. Only a warning is logged.
        if (!folder.isDirectory && !folder.mkdirs()) {
            LogHelper.logWarn("Could not create temp folder " + folder.absolutePath)
        }
        return folder
    }

    private fun withTrailingSeparator(folder: File): String {
        var path = folder.absolutePath
        // Callers can append a file name directly to the returned path.
        if (!path.endsWith(File.separator)) path += File.separator
        return path
    }
}
