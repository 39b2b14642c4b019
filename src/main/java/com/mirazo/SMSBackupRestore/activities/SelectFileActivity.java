/*
 * Runs the backup file browser and chooses what a picked file or folder does, based on the
 * "FileOperation" extra read through FileListActivityBase. The title and menu are fixed in
 * onCreate from that operation. The list fragments call back into onBackupFileSelected or
 * onFolderSelected. From there a file is either opened in a viewer activity or turned into content
 * URIs by getShareableUri and handed to a send chooser by sendFiles. A chosen folder is returned
 * as the activity result. The email and send menu items start another instance of this activity in
 * the Email operation, passing the share flag that its later steps read back.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupFileListFragmentBase;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The backup file browser, one tab per storage location. What it does with a file depends on the
 * "FileOperation" it was started with: 3 (View) opens the file's conversations or call logs,
 * 1 (Email) emails or shares the file, 9 (SelectFolder) returns the chosen folder under
 * "BackupFolder", and 11 (RestoreSelect) returns the ticked files through FileListActivityBase's
 * buttons. In the View mode its menu opens the search screen, and its email and send items pick a
 * local backup to email or share (operation 1).
 * <p>
 * The file list fragments report a tapped file through onBackupFileSelected and a chosen folder
 * through onFolderSelected.
 */
public class SelectFileActivity extends FileListActivityBase {
    /**
     * With operation 1, true shares the picked file with any app instead of emailing it.
     */
    private static final String SHARE_EXTRA_NAME = "share_file";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The share flag only changes the title in the Email operation. Operations this switch
        // does not name keep whatever title the base class set.
        switch (getFileOperation()) {
            case FileOperation.Email:
                setTitle(getIntent().getBooleanExtra(SHARE_EXTRA_NAME, false) ? R.string.send : R.string.email);
                break;
            case FileOperation.View:
                setTitle(R.string.view_backup);
                // Opened from the drawer's View item, so the drawer is offered here.
                setDrawerEnabled(true);
                setDrawerMenuItem(R.id.drawer_view_menu);
                break;
            case FileOperation.SelectFolder:
                setTitle(R.string.select_a_folder);
                break;
            case FileOperation.RestoreSelect:
                setTitle(R.string.select_a_backup);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the View operation gets the search, email and send items. The picker modes show
        // just the base class's items.
        if (getFileOperation() == FileOperation.View) {
            getMenuInflater().inflate(R.menu.select_file_list, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.select_file_menu_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (itemId == R.id.select_file_menu_email || itemId == R.id.select_file_menu_send) {
            // The file to send is picked from the local backups (operation 1).
            Intent intent = new Intent(this, SelectFileActivity.class);
            // The new instance reads both extras: onCreate uses them for the title, and
            // onBackupFileSelected uses them to choose between email and share.
            intent.putExtra("FileOperation", FileOperation.Email);
            intent.putExtra(SHARE_EXTRA_NAME, itemId == R.id.select_file_menu_send);
            startActivity(intent);
            return true;
        }

        // The list's own items (refresh, sort, folders) are left to the current fragment.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the file list when a backup file is tapped. A temporary file (a downloaded cloud
     * copy) is deleted by the screen that shows it once that screen closes.
     */
    public void onBackupFileSelected(BackupFile backupFile, boolean isTemporaryFile) {
        if (backupFile == null) {
            return;
        }

        switch (getFileOperation()) {
            case FileOperation.Email: {
                List<BackupFile> files = new ArrayList<>();
                files.add(backupFile);
                // The second argument means "email", so it is the inverse of the share flag. For
                // example, share_file=true passes false, which gives a generic share chooser.
                sendFiles(files, !getIntent().getBooleanExtra(SHARE_EXTRA_NAME, false));
                break;
            }
            case FileOperation.View:
                openBackupFile(backupFile, isTemporaryFile);
                break;
            default:
                // Folder selection reaches onFolderSelected instead, and restore selection goes
                // through getTickedFiles and the base class buttons, so a plain tap has nothing to
                // do in those modes.
                LogHelper.logDebug("No action for a selected file with operation " + getFileOperation());
                break;
        }
    }

    /**
     * Called by the file list in folder selection (operation 9): hands the folder back to the
     * caller under "BackupFolder".
     */
    public void onFolderSelected(BackupFolder folder) {
        if (folder == null) {
            return;
        }

        // The folder travels as an extra on an otherwise empty result intent, so the caller must
        // read "BackupFolder" from onActivityResult's data.
        setResult(RESULT_OK, new Intent().putExtra("BackupFolder", folder));
        finish();
    }

    /**
     * A messages backup opens its conversations, a call logs backup its calls summary.
     */
    protected void openBackupFile(BackupFile backupFile, boolean isTemporaryFile) {
        // A file is rejected only when it has neither messages nor calls.
        if (!backupFile.hasMessages() && !backupFile.hasCalls()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.invalid_backup_file));
            return;
        }

        // A file that has both messages and calls goes to ContactListActivity, because messages
        // are checked first.
        Intent intent = new Intent(this, backupFile.hasMessages() ? ContactListActivity.class : CallsSummaryActivity.class);
        intent.putExtra("CurrentBackupFile", backupFile);
        intent.putExtra("FileOperation", FileOperation.View);
        // The viewer receives the temporary flag so that it can delete a downloaded cloud copy
        // when it closes.
        intent.putExtra("delete_after_processing_finished", isTemporaryFile);
        startActivity(intent);
    }

    /**
     * The cloud helper of a backup location, or null for a file on this phone.
     */
    static ICloudHelper getCloudHelper(String backupLocation) {
        if (backupLocation == null) {
            return null;
        }

        // The strings must match the stored backup location names exactly. "Local", an empty
        // string or any unknown value falls through to null.
        switch (backupLocation) {
            case "GoogleDrive":
                return GoogleDriveHelper.getInstance();
            case "Dropbox":
                return DropboxHelper.getInstance();
            case "OneDrive":
                return OneDriveHelper.getInstance();
            case "WebDAV":
                return WebDavHelper.INSTANCE;
            default:
                return null;
        }
    }

    /**
     * Returns an empty list instead of null when there is no fragment or no selection, so callers
     * can iterate without checks.
     */
    protected List<BackupFile> getTickedFiles() {
        BackupFileListFragmentBase currentFragment = getCurrentFragment();
        if (currentFragment == null || currentFragment.getSelectedFiles() == null) {
            return new ArrayList<>();
        }

        return currentFragment.getSelectedFiles();
    }

    /**
     * Emails or shares the files that are on this phone. Cloud files have to be downloaded first.
     */
    private void sendFiles(List<BackupFile> files, boolean email) {
        // Files that cannot be shared (folders, cloud files, unresolved paths) are dropped
        // silently here. The user is warned only when nothing is left.
        ArrayList<Uri> uris = new ArrayList<>();
        for (BackupFile file : files) {
            Uri uri = getShareableUri(file);
            if (uri != null) {
                uris.add(uri);
            }
        }

        if (uris.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_at_least_one_file));
            return;
        }

        Intent sendIntent;
        // One URI goes out as ACTION_SEND with a single EXTRA_STREAM. Two or more use
        // ACTION_SEND_MULTIPLE with a list, which is the form receiving apps expect for each
        // action.
        if (uris.size() == 1) {
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // message/rfc822 limits the chooser mostly to email apps. application/octet-stream lets
        // any app that accepts files appear.
        sendIntent.setType(email ? "message/rfc822" : "application/octet-stream");
        // The subject names only the first file in the list, even when several are attached or
        // that file was dropped above.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + files.get(0).getFileName());
        // Without this grant, the receiving app could not read the content URIs that come from
        // FileProvider or the document provider.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // createChooser is wrapped because starting it can throw when no app can handle the
        // intent. That case is logged and reported to the user.
        try {
            startActivity(Intent.createChooser(sendIntent,
                    getString(email ? R.string.select_email_app : R.string.menu_share)));
        } catch (Exception e) {
            LogHelper.logError(this, "Could not send backup files", e);
            AlertDialogHelper.DisplayMessage(this, getString(R.string.app_to_open_not_installed));
        }
    }

    private Uri getShareableUri(BackupFile file) {
        if (file.isFolder()) {
            return null;
        }

        String location = file.getBackupLocation();
        // An empty or missing location counts as a file on this phone, as does "Local". Anything
        // else is a cloud file and is skipped.
        if (!TextUtils.isEmpty(location) && !"Local".equals(location)) {
            return null;
        }

        try {
            // A folder picked through the Storage Access Framework has no file path, so the
            // document is found by name inside the tree. Null comes back if the tree or the file
            // cannot be found.
            if (BackupFileHelper.pathUsesDocumentProvider(file.getFolder())) {
                DocumentFile folder = BackupFileHelper.Instance().getDocumentFileFromTreeUri(this, file.getFolder());
                DocumentFile documentFile = folder != null ? folder.findFile(file.getFileName()) : null;
                return documentFile != null ? documentFile.getUri() : null;
            }

            // Plain paths are wrapped in a FileProvider content URI whose authority is the package
            // name plus ".provider". getUriForFile throws if the path is outside the provider's
            // configured roots, and that is caught below.
            return FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(file.getFullPath()));
        } catch (Exception e) {
            // Any failure for one file is logged and returns null, so the other files can still be
            // sent.
            LogHelper.logError(this, "Could not share file " + file.getFullPath(), e);
            return null;
        }
    }
}
