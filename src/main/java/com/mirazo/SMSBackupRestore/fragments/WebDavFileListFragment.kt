/*
 * Connects WebDAV to the shared backup file browser. WebDavHelper supplies the listings and the
 * settings check, and this class only adds how to start setup and how a listed folder becomes a
 * child folder.
 */
package com.mirazo.SMSBackupRestore.fragments

import android.content.Context
import com.mirazo.SMSBackupRestore.models.BackupFile
import com.mirazo.SMSBackupRestore.models.BackupFileListResult
import com.mirazo.SMSBackupRestore.models.BackupFolder
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider
import com.mirazo.SMSBackupRestore.utilities.ProductHelper
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper

/**
 * The WebDAV tab of the backup file browser.
 */
class WebDavFileListFragment : BackupFileListFragmentBase() {

    /**
     * The helper object itself is the list provider, so every instance shares it.
     */
    override fun getFileListProvider(): IFileListProvider = WebDavHelper

    override fun isConfigured(context: Context): Boolean = WebDavHelper.areSettingsValid(context)

    override fun startConfiguration() {
        // When no setup screen intent is available, nothing opens.
        ProductHelper.getWebDavActivityIntent(requireContext())?.let { startActivity(it) }
    }

    /**
     * A WebDAV folder is known by its path on the server, which is also its id.
     */
    override fun createChildFolder(parent: BackupFolder?, folderFile: BackupFile): BackupFolder {
        // The parent is not needed, because the child's cloud id already holds its full path.
        return BackupFolder(folderFile.cloudId, folderFile.cloudId)
    }

    companion object {
        fun newInstance(
            fileOperation: Int,
            initialFolder: BackupFolder?,
            backupMode: String?,
            selectedFiles: BackupFileListResult?
        ): WebDavFileListFragment {
            val fragment = WebDavFileListFragment()
            // The arguments are built by the base class, so the base class can read them back.
            fragment.arguments = createArguments(fileOperation, initialFolder, backupMode, selectedFiles)
            return fragment
        }
    }
}
