/*
 * Lists backups stored on the device, using BackupFileHelper as the provider. The tab counts as
 * configured only when the storage permission check passes for the currently set backup folder.
 * Otherwise it shows the location dialog as a child fragment. Activity results reach
 * onActivityResult here and are forwarded to that dialog by its tag. The chosen location is opened
 * through openFolder. Subfolders are resolved either through a document tree or by joining paths.
 * An empty list gains an inflated panel whose buttons ask the hosting activity to switch to a
 * cloud tab.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.FileListActivityBase;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;

/**
 * The tab of the backup file browser for the backups on this phone. Without access to the backup
 * folder it offers the folder choice. When the folder holds no backups, it offers the cloud tabs,
 * where backups may have been uploaded.
 */
public class LocalFileListFragment extends BackupFileListFragmentBase implements
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    /**
     * The same tag is used to show the dialog and to find it again in onActivityResult, so the two
     * must stay equal.
     */
    private static final String TAG_FOLDER_SELECTION_DIALOG = "backup_location_selection_dialog_fragment";

    /**
     * The file browser, which can bring another location's tab to the front.
     */
    public interface IBackupLocationsSwitcher {
        /**
         * Passing true for shouldStartConfiguration asks the target tab to begin its own setup as
         * well as coming to the front.
         */
        void switchBackupLocationTab(@FileListActivityBase.BackupLocationTabs int tabPosition,
                                     boolean shouldStartConfiguration);
    }

    /**
     * The panel with the cloud tab buttons, inflated lazily into the current view and cleared when
     * that view is destroyed.
     */
    private View mCloudCopiesLayout;

    public static LocalFileListFragment newInstance(int fileOperation, BackupFolder initialFolder, String backupMode,
                                                    BackupFileListResult selectedFiles) {
        LocalFileListFragment fragment = new LocalFileListFragment();
        fragment.setArguments(createArguments(fileOperation, initialFolder, backupMode, selectedFiles));
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog was shown through the child fragment manager, so it is looked up there;
        // activity results only reach this fragment.
        BackupLocationSelectionDialogFragment dialog = (BackupLocationSelectionDialogFragment)
                getChildFragmentManager().findFragmentByTag(TAG_FOLDER_SELECTION_DIALOG);
        // When the dialog is not present, for example because it was never shown or is already
        // gone, the result is ignored.
        if (dialog != null) {
            dialog.processActivityResult(requestCode, resultCode, data, requireActivity());
        }
    }

    @Override
    public void onBackupLocationSelected(String tag, String path, boolean useStandardLocation) {
        // The selected path serves as both the id and the name of the folder that is opened; the
        // tag and the standard-location flag are not used here.
        openFolder(new BackupFolder(path, path));
    }

    @Override
    public void onBackupLocationSelectionDialogCancelled(String tag) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The panel belongs to the destroyed view; clearing it makes showEmptyState inflate a new
        // one into the next view instead of reusing a detached view.
        mCloudCopiesLayout = null;
    }

    @Override
    protected IFileListProvider getFileListProvider() {
        return BackupFileHelper.Instance();
    }

    @Override
    protected boolean isConfigured(Context context) {
        // The check uses the folder currently set in the helper, so changing that setting can
        // change the result.
        return PermissionManager.checkPermissionsForLocalStorage(context,
                BackupFileHelper.Instance().getBackupFolder(context));
    }

    @Override
    protected void startConfiguration() {
        // It is shown as a child fragment under the tag that onActivityResult searches for.
        showDialogSafely(BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(true),
                TAG_FOLDER_SELECTION_DIALOG);
    }

    /**
     * Local folders are paths or document tree addresses.
     */
    @Override
    protected boolean isInitialFolderForThisLocation(BackupFolder folder) {
        String id = folder.getId();
        // A null id never matches. Ids starting with "/" are file system paths; any other id
        // matches only if the helper recognises it as a document-provider address.
        return id != null && (id.startsWith("/") || BackupFileHelper.pathUsesDocumentProvider(id));
    }

    /**
     * In a document tree a subfolder has its own address, found through the tree.
     */
    @Override
    protected BackupFolder createChildFolder(BackupFolder parent, BackupFile folderFile) {
        String parentId = parent.getId();
        // Document-tree children cannot be addressed by appending a name, so the child is looked
        // up in the resolved parent tree.
        if (BackupFileHelper.pathUsesDocumentProvider(parentId)) {
            DocumentFile parentDocument = BackupFileHelper.Instance().getDocumentFileFromTreeUri(requireContext(), parentId);
            DocumentFile childDocument = parentDocument != null ? parentDocument.findFile(folderFile.getFileName()) : null;
            // Returns null when the parent tree cannot be resolved or holds no entry with that
            // name.
            if (childDocument == null) {
                return null;
            }
            // The child's document URI string becomes both the id and the name.
            String childId = childDocument.getUri().toString();
            return new BackupFolder(childId, childId);
        }

        // The result always ends with one slash: parent "/sdcard/Backups" or "/sdcard/Backups/"
        // plus "Old" both give "/sdcard/Backups/Old/".
        String childPath = (parentId.endsWith("/") ? parentId : parentId + "/") + folderFile.getFileName() + "/";
        return new BackupFolder(childPath, childPath);
    }

    /**
     * Where the browser has cloud tabs, the empty list offers them.
     */
    @Override
    protected void showEmptyState(String message) {
        // The base class shows its empty message first; the cloud panel is then added below it.
        super.showEmptyState(message);

        int fileOperation = getFileOperation();
        View view = getView();
        // With no view there is nothing to attach to. Email and folder selection operations get
        // only the base message, not the cloud buttons.
        if (view == null || fileOperation == FileOperation.Email || fileOperation == FileOperation.SelectFolder) {
            return;
        }

        // The panel is inflated once per view; later calls only make it visible again.
        if (mCloudCopiesLayout == null) {
            ViewGroup topLayout = view.findViewById(R.id.file_list_fragment_top_layout);
            // The panel is inflated against the top layout for its layout parameters but not
            // attached, and then added explicitly.
            mCloudCopiesLayout = LayoutInflater.from(requireContext())
                    .inflate(R.layout.file_list_empty_layout, topLayout, false);
            topLayout.addView(mCloudCopiesLayout);

            // Each button switches to its cloud tab and asks that tab to start configuration.
            setupSwitchButton(R.id.restore_file_list_empty_login_to_google_drive_button,
                    FileListActivityBase.DRIVE_FRAGMENT_POSITION);
            setupSwitchButton(R.id.restore_file_list_empty_login_to_dropbox_button,
                    FileListActivityBase.DROPBOX_FRAGMENT_POSITION);
            setupSwitchButton(R.id.restore_file_list_empty_login_to_one_drive_button,
                    FileListActivityBase.ONE_DRIVE_FRAGMENT_POSITION);
            setupSwitchButton(R.id.restore_file_list_empty_login_to_web_dav_button,
                    FileListActivityBase.WEB_DAV_FRAGMENT_POSITION);
        }
        mCloudCopiesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideEmptyState() {
        super.hideEmptyState();
        // The panel is null when the empty state was never shown for the current view.
        if (mCloudCopiesLayout != null) {
            mCloudCopiesLayout.setVisibility(View.GONE);
        }
    }

    private void setupSwitchButton(int buttonId, @FileListActivityBase.BackupLocationTabs int tabPosition) {
        View button = mCloudCopiesLayout.findViewById(buttonId);
        // A button id missing from the layout is skipped rather than failing.
        if (button != null) {
            button.setOnClickListener(v -> {
                // The activity is read at click time, so a detached fragment or a host that is not
                // an IBackupLocationsSwitcher makes the click do nothing.
                FragmentActivity activity = getActivity();
                if (activity instanceof IBackupLocationsSwitcher) {
                    ((IBackupLocationsSwitcher) activity).switchBackupLocationTab(tabPosition, true);
                }
            });
        }
    }
}
