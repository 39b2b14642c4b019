package com.mirazo.SMSBackupRestore.utilities

import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Builds a human-readable report of the files in the app's own storage folders.
 */
object AppStorageReport {
    /**
     * Roots count as depth 1, so files are listed one by one down to four folder levels.
     */
    const val MAX_DEPTH = 4
    const val MAX_LISTED_ENTRIES = 100

    private const val TEMPORARY_FLAG = "temporary"

    // The number of entries that are looked at at most before the scan stops. Tests lower
    // this limit.
    @VisibleForTesting
    internal var maxScannedEntries: Int = 100000

    @JvmStatic
    fun build(context: Context): String {
        val report = StringBuilder("\n== App Storage Start ==\n")

        // Any exception ends the report with its message instead of reaching the caller. The end
        // marker is still added.
        try {
            report.append(
                buildReport(
                    getRoots(context),
                    getLocalBackupFolder(context),
                    TemporaryFileHelper.getTempRootPaths(context)
                )
            )
        } catch (e: Exception) {
            report.append("Could not list the app's storage: ").append(e.message).append("\n")
        }

        report.append("== App Storage End ==\n")
        return report.toString()
    }

    @VisibleForTesting
    internal fun buildReport(
        roots: List<Root>,
        backupFolder: File?,
        tempRootPaths: List<String>
    ): String {
        // The backup folder is made canonical so it can equal the canonical paths the scan walks.
        // Temporary root paths are compared as given.
        val scan = Scan(
            backupFolderPath = backupFolder?.let { getCanonicalPath(it) },
            tempRootPaths = tempRootPaths
        )

        val report = StringBuilder()

        for (root in roots) {
            report.append(root.label).append(": ").append(root.folder.absolutePath).append("\n")

            if (root.folder.isDirectory) {
                val rootPath = getCanonicalPath(root.folder)
                // The root is checked for temporary status once, and its subfolders inherit the
                // result through isTempFolder.
                scanFolder(rootPath, root.label, 1, scan, isInTempFolder(rootPath, scan))
            } else {
                report.append("  (does not exist)\n")
            }
        }

        val listedEntries = scan.entries.sortedByDescending { it.size }.take(MAX_LISTED_ENTRIES)

        report.append(
            String.format(
                Locale.US, "Largest entries (%d of %d):\n",
                listedEntries.size, scan.entries.size
            )
        )

        for (entry in listedEntries) {
            // The size is right-aligned in a 10-character column.
            report.append(String.format(Locale.US, "  %10s  %s", StorageHelper.getSizeDisplay(entry.size), entry.path))

            if (entry.isFolder) {
                report.append(String.format(Locale.US, " (%d files below the depth limit)", entry.fileCount))
            }

            for (flag in entry.flags) {
                report.append(" [").append(flag).append("]")
            }

            report.append("\n")
        }

        report.append(
            String.format(
                Locale.US, "Total: %d files, %s\n",
                scan.totalFiles, StorageHelper.getSizeDisplay(scan.totalBytes)
            )
        )

        val notListedEntryCount = scan.entries.size - listedEntries.size

        if (notListedEntryCount > 0) {
            // For example, a total of 500 MB with 450 MB listed reports 50 MB as not listed.
            val notListedBytes = scan.totalBytes - listedEntries.sumOf { it.size }
            report.append(
                String.format(
                    Locale.US, "Not listed: %d entries, %s\n",
                    notListedEntryCount, StorageHelper.getSizeDisplay(notListedBytes)
                )
            )
        }

        for (path in scan.unreadable) {
            report.append("Could not read: ").append(path).append("\n")
        }

        if (scan.stopped) {
            report.append(
                String.format(
                    Locale.US, "Scan stopped after %d entries, totals are incomplete\n",
                    scan.scannedEntries
                )
            )
        }

        return report.toString()
    }

    // Adds the files of a folder to the scan, recursing down to MAX_DEPTH; deeper folders are
    // added as one entry with their aggregated size. entry.path is relative to the scan root.
    private fun scanFolder(
        folderPath: String, relativePath: String, depth: Int,
        scan: Scan, isTempFolder: Boolean
    ) {
        // listFiles returns null when the folder cannot be listed. The folder is then recorded by
        // its relative path and skipped.
        val children = File(folderPath).listFiles() ?: run {
            scan.unreadable.add(relativePath)
            return
        }

        // Only direct children of the backup folder can get the backup file name flag, because the
        // flag is not passed down to subfolders.
        val isBackupFolder = folderPath == scan.backupFolderPath

        for (child in children) {
            // The entry is counted before the link check, so skipped links also count against the
            // limit.
            if (!countScannedEntry(scan)) {
                return
            }

            // A path that does not resolve to itself is a symbolic link and is skipped
            val childPath = getRealPath(folderPath, child) ?: continue
            // Relative paths always use "/" and start with the root label, for example
            // "internal/files/a.db".
            val childRelativePath = "$relativePath/${child.name}"

            if (child.isDirectory) {
                val isChildTempFolder = isTempFolder || isInTempFolder(childPath, scan)

                // For example, a folder met inside a depth 4 folder is not entered but is measured
                // as one entry.
                if (depth < MAX_DEPTH) {
                    scanFolder(childPath, childRelativePath, depth + 1, scan, isChildTempFolder)
                } else {
                    // Below the depth limit, only the aggregated size is listed
                    val totals = LongArray(2)
                    measureFolder(childPath, scan, totals)
                    // Measured files count in the totals but make up a single entry, and the count
                    // cannot exceed maxScannedEntries, so toInt loses nothing.
                    scan.totalFiles += totals[0].toInt()
                    scan.totalBytes += totals[1]
                    scan.entries.add(
                        Entry(
                            path = "$childRelativePath/",
                            size = totals[1],
                            fileCount = totals[0].toInt(),
                            isFolder = true,
                            flags = if (isChildTempFolder) listOf(TEMPORARY_FLAG) else emptyList()
                        )
                    )
                }
            } else {
                val sizeInBytes = child.length()
                scan.totalFiles += 1
                scan.totalBytes += sizeInBytes
                scan.entries.add(
                    Entry(
                        path = childRelativePath,
                        size = sizeInBytes,
                        fileCount = 1,
                        isFolder = false,
                        flags = getFlags(child, isInBackupFolder = isBackupFolder, isInTempFolder = isTempFolder)
                    )
                )
            }
        }
    }

    // Adds the file count (index 0) and size (index 1) of all files below a folder to the
    // given totals array.
    private fun measureFolder(folderPath: String, scan: Scan, totals: LongArray) {
        // Unlike in scanFolder, an unreadable folder here is left out without being recorded.
        val children = File(folderPath).listFiles() ?: return

        for (child in children) {
            // Stopping here leaves partial totals, which the caller still adds.
            if (!countScannedEntry(scan)) {
                return
            }

            // A path that does not resolve to itself is a symbolic link and is skipped
            val childPath = getRealPath(folderPath, child) ?: continue

            if (child.isDirectory) {
                measureFolder(childPath, scan, totals)
            } else {
                totals[0] += 1
                totals[1] += child.length()
            }
        }
    }

    // Returns the canonical path of a child, or null if it is a symbolic link or cannot be resolved
    private fun getRealPath(folderPath: String, child: File): String? {
        // The parent path is already canonical, so any difference between the two paths comes from
        // the child itself.
        val childFile = File(folderPath, child.name)

        return try {
            val realPath = childFile.canonicalPath // a link is resolved here
            if (realPath == childFile.absolutePath) realPath else null
        } catch (e: IOException) {
            null
        }
    }

    private fun isInTempFolder(path: String, scan: Scan): Boolean {
        return scan.tempRootPaths.any {
            // The separator is appended so that a root "/tmp" does not match "/tmp2".
            path == it || path.startsWith(it + File.separator)
        }
    }

    // Returns false (and marks the scan as stopped) once the maximum number of looked at entries is reached
    private fun countScannedEntry(scan: Scan): Boolean {
        // The limit is checked before counting, so at most maxScannedEntries entries are looked
        // at.
        if (scan.scannedEntries >= maxScannedEntries) {
            scan.stopped = true
            return false
        }

        scan.scannedEntries += 1
        return true
    }

    // Marks files in the backup folder without a backup file name, and files in temporary folders
    private fun getFlags(file: File, isInBackupFolder: Boolean, isInTempFolder: Boolean): List<String> {
        val flags = mutableListOf<String>()

        if (isInBackupFolder && !BackupFileHelper.hasSupportedFilenameSuffix(file.name)) {
            flags.add("not a backup file name")
        }

        if (isInTempFolder) {
            flags.add(TEMPORARY_FLAG)
        }

        return flags
    }

    private fun getRoots(context: Context): List<Root> {
        // dataDir exists only from Nougat on. On older versions the parent of filesDir is used
        // instead.
        val dataFolder = if (SdkHelper.hasNougat()) context.dataDir else context.filesDir.parentFile
        val roots = mutableListOf<Root>()

        if (dataFolder != null) {
            roots.add(Root("internal", dataFolder))
        }

        // Entries can be null for an unavailable volume. Labels follow the volume index, for
        // example index 1 gives "external-2", so a missing volume leaves a gap in the numbering.
        context.getExternalFilesDirs(null).forEachIndexed { index, externalFilesDir ->
            // The parent of each external files folder is the app's folder on that volume
            val externalRoot = externalFilesDir?.parentFile

            if (externalRoot != null) {
                val label = if (index == 0) "external" else "external-${index + 1}"
                roots.add(Root(label, externalRoot))
            }
        }

        return roots
    }

    private fun getLocalBackupFolder(context: Context): File? {
        val backupFolderPath = BackupFileHelper.Instance().getBackupFolder(context)

        // Document provider folders have no local path to compare against
        return if (BackupFileHelper.pathUsesDocumentProvider(backupFolderPath))
            null
        else
            File(backupFolderPath)
    }

    private fun getCanonicalPath(file: File): String {
        return try {
            file.canonicalPath
        } catch (e: IOException) {
            // If resolution fails, the absolute path is used, and it may then not match the
            // canonical paths.
            file.absolutePath
        }
    }

    @VisibleForTesting
    internal class Root(val label: String, val folder: File)

    /**
     * Holds the mutable state of a single buildReport call.
     */
    private class Scan(
        val backupFolderPath: String?,
        val tempRootPaths: List<String>,
        val entries: MutableList<Entry> = mutableListOf(),
        val unreadable: MutableList<String> = mutableListOf(),
        var totalFiles: Int = 0,
        var totalBytes: Long = 0,
        var scannedEntries: Int = 0,
        var stopped: Boolean = false
    )

    /**
     * fileCount is 1 for a file. For a folder it is the number of files measured below the depth
     * limit.
     */
    private class Entry(
        val path: String,
        val size: Long,
        val fileCount: Int,
        val isFolder: Boolean,
        val flags: List<String>
    )
}
