/*
 * Drives one location's backup list. On each resume it checks whether the location is configured,
 * then shows either the setup prompt or the open folder, which it lists on a background thread,
 * filters, sorts and shows. Navigation state is the open folder plus a stack of the folders opened
 * before it. Ticked files are kept in a map keyed by cloud id or path, so ticks survive folder
 * changes and are saved with the instance state. Each listing takes a generation number, and only
 * the newest one's result reaches the list. Subclasses supply the provider, the configured check
 * and the setup screen.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.controls.EditTextDialogFragment;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.TemporaryFileHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One tab of the backup file browser: the backups and folders of one storage location, listed by
 * its IFileListProvider. Folders open on a tap and the header goes back up. What a tap on a file
 * does depends on the FileOperation: operations 11 and 6 tick it, for restore or deletion,
 * operation 9 lists folders only and returns the open one, and the other operations hand the file
 * to SelectFileActivity, downloading a cloud file to a temporary copy first. A long tap ticks a
 * file in any mode.
 */
public abstract class BackupFileListFragmentBase extends BaseFragment implements
        DialogFragmentCommon.IEditTextDialogOnClickHandler {
    /**
     * Argument keys are read once in onCreate; after a recreation the state keys below take over.
     */
    private static final String ARGS_FILE_OPERATION = "file_operation";
    private static final String ARGS_INITIAL_FOLDER = "initial_folder";
    private static final String ARGS_BACKUP_MODE = "backup_mode";
    /**
     * Same text as STATE_SELECTED_FILES, which does not clash because arguments and saved state
     * live in separate bundles.
     */
    private static final String ARGS_SELECTED_FILES = "selected_files";
    private static final String STATE_CURRENT_FOLDER = "current_folder";
    private static final String STATE_FOLDER_STACK = "folder_stack";
    private static final String STATE_SELECTED_FILES = "selected_files";
    private static final String STATE_SORT_BY_NAME = "sort_by_name";
    private static final String TAG_CREATE_FOLDER_DIALOG = "create_folder_dialog";
    private static final String TAG_DOWNLOAD_PROGRESS_DIALOG = "download_progress_dialog";

    /**
     * One thread shared by every instance, so listings, downloads and folder creation from all
     * tabs run one at a time in the order they were submitted; a long download holds back a
     * listing started after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Carries background results back to the main thread, where all the fields below are read and
     * written.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private int mFileOperation;
    private String mBackupMode;
    /**
     * The folder shown now; it joins mFolderStack only when a child folder is opened from it.
     */
    private BackupFolder mCurrentFolder;
    /**
     * Folders to return to, newest last; navigateUp pops this stack before it falls back to the
     * open folder's parent link.
     */
    private ArrayList<BackupFolder> mFolderStack = new ArrayList<>();
    // Ticked files by path, kept while other folders are open
    private LinkedHashMap<String, BackupFile> mSelectedFiles = new LinkedHashMap<>();
    /**
     * Backs the adapter, so it changes only on the main thread and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<BackupFile> mFiles = new ArrayList<>();
    private boolean mSortByName;
    /**
     * A one-time request used up by checkConfigurationAndLoad, which clears it whether it opens
     * the setup screen or finds the location already configured.
     */
    private boolean mShouldStartConfiguration;
    /**
     * True once a listing result has arrived for the open folder; onResume then only redraws
     * instead of listing again.
     */
    private boolean mLoaded;
    // Tells results of an older listing apart from the current one
    private int mLoadGeneration;
    /**
     * Error text of the newest listing; when set, showFiles shows it in place of the no-backups
     * message.
     */
    private String mErrorMessage;
    /**
     * Dialog of the download in progress; the background task keeps its own reference, so clearing
     * this field does not affect that task.
     */
    private ProgressDialogFragment mDownloadProgressDialog;

    private View mMainLayout;
    private ListView mListView;
    private TextView mEmptyTextView;
    private TextView mCurrentFolderTextView;
    private View mUpButton;
    private View mConfigureLayout;
    private TextView mConfigureTextView;
    private TextView mConfigureButton;
    private ArrayAdapter<BackupFile> mAdapter;

    /**
     * Both Serializable values may be null; onCreate then uses the provider's initial folder and
     * starts with no ticked files.
     */
    protected static Bundle createArguments(int fileOperation, BackupFolder initialFolder, String backupMode,
                                            BackupFileListResult selectedFiles) {
        Bundle args = new Bundle();
        args.putInt(ARGS_FILE_OPERATION, fileOperation);
        args.putSerializable(ARGS_INITIAL_FOLDER, initialFolder);
        args.putString(ARGS_BACKUP_MODE, backupMode);
        args.putSerializable(ARGS_SELECTED_FILES, selectedFiles);
        return args;
    }

    /**
     * The ticked files of all folders, in the order they were ticked.
     */
    public List<BackupFile> getSelectedFiles() {
        // A copy, so callers can keep it while the user goes on ticking.
        return new ArrayList<>(mSelectedFiles.values());
    }

    /**
     * When set, a location that is not set up opens its setup screen as soon as it shows.
     */
    public void setShouldStartConfiguration(boolean shouldStartConfiguration) {
        mShouldStartConfiguration = shouldStartConfiguration;
        // While the fragment is not resumed the flag just waits, since onResume runs the same
        // check and uses it up.
        if (shouldStartConfiguration && isResumed()) {
            checkConfigurationAndLoad();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to add the refresh, sort and create-folder items.
        setHasOptionsMenu(true);

        Bundle args = requireArguments();
        mFileOperation = args.getInt(ARGS_FILE_OPERATION);
        mBackupMode = args.getString(ARGS_BACKUP_MODE);

        // Saved state wins over the arguments, so ticks and navigation made after creation survive
        // recreation.
        if (savedInstanceState != null) {
            mCurrentFolder = (BackupFolder) savedInstanceState.getSerializable(STATE_CURRENT_FOLDER);
            mFolderStack = (ArrayList<BackupFolder>) savedInstanceState.getSerializable(STATE_FOLDER_STACK);
            mSelectedFiles = (LinkedHashMap<String, BackupFile>) savedInstanceState.getSerializable(STATE_SELECTED_FILES);
            mSortByName = savedInstanceState.getBoolean(STATE_SORT_BY_NAME);
        } else {
            BackupFileListResult selectedFiles = (BackupFileListResult) args.getSerializable(ARGS_SELECTED_FILES);
            if (selectedFiles != null && selectedFiles.Files != null) {
                for (BackupFile file : selectedFiles.Files) {
                    // Keyed the same way as toggleSelection, so preselected files show as ticked
                    // and a second tap unticks them.
                    mSelectedFiles.put(getFileKey(file), file);
                }
            }
        }

        // The caller's folder is used only when it belongs to this location.
        if (mCurrentFolder == null) {
            BackupFolder initialFolder = (BackupFolder) args.getSerializable(ARGS_INITIAL_FOLDER);
            mCurrentFolder = initialFolder != null && isInitialFolderForThisLocation(initialFolder)
                    ? initialFolder : getFileListProvider().getInitialFolder(requireContext());
        }
        // Covers saved state that lacks these entries, where getSerializable returns null.
        if (mFolderStack == null) {
            mFolderStack = new ArrayList<>();
        }
        if (mSelectedFiles == null) {
            mSelectedFiles = new LinkedHashMap<>();
        }

        Fragment downloadDialog = getChildFragmentManager().findFragmentByTag(TAG_DOWNLOAD_PROGRESS_DIALOG);
        if (downloadDialog instanceof ProgressDialogFragment) {
            // The download that showed it did not survive the recreation.
            dismissDialogSafely((ProgressDialogFragment) downloadDialog);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_list_fragment, container, false);

        mMainLayout = view.findViewById(R.id.file_list_main_layout);
        mListView = view.findViewById(android.R.id.list);
        mEmptyTextView = view.findViewById(R.id.file_list_empty_textView);
        mCurrentFolderTextView = view.findViewById(R.id.file_list_header_current_folder_textView);
        mUpButton = view.findViewById(R.id.file_list_header_up_imageButton);
        mConfigureLayout = view.findViewById(R.id.file_list_configure_layout);
        mConfigureTextView = view.findViewById(R.id.file_list_configure_textView);
        mConfigureButton = view.findViewById(R.id.file_list_configure_button);

        // mFiles itself backs the adapter, so clearing or sorting it changes the rows once
        // notifyDataSetChanged is called.
        mAdapter = new ArrayAdapter<BackupFile>(requireContext(), R.layout.backup_list_row,
                R.id.backup_list_row_title_textView, mFiles) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The base adapter fills only the title, from toString; bindRow then sets it to
                // the file name and fills the other views.
                bindRow(row, getItem(position));
                return row;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, row, position, id) -> onFileClicked(mFiles.get(position)));
        mListView.setOnItemLongClickListener((parent, row, position, id) -> {
            BackupFile file = mFiles.get(position);
            // Folders, and every row while picking a folder, cannot be ticked, so the long press
            // is left unhandled.
            if (file.isFolder() || mFileOperation == FileOperation.SelectFolder) {
                return false;
            }
            toggleSelection(file);
            return true;
        });
        mUpButton.setOnClickListener(v -> navigateUp());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the tab comes back, so a setup finished on another screen is picked up;
        // a folder already loaded is only redrawn.
        checkConfigurationAndLoad();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listed rows are not saved, so a recreated fragment starts with mLoaded false and
        // lists again.
        outState.putSerializable(STATE_CURRENT_FOLDER, mCurrentFolder);
        outState.putSerializable(STATE_FOLDER_STACK, mFolderStack);
        outState.putSerializable(STATE_SELECTED_FILES, mSelectedFiles);
        outState.putBoolean(STATE_SORT_BY_NAME, mSortByName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Results still on their way are dropped.
        mLoadGeneration++;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.file_list, menu);
        MenuItem createFolderItem = menu.findItem(R.id.select_file_menu_create_folder);
        if (createFolderItem != null) {
            createFolderItem.setVisible(mFileOperation == FileOperation.SelectFolder && getFileListProvider().isFolderCreationSupported());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.select_file_menu_refresh_list) {
            // Lists again from the provider, dropping the current rows and any error.
            loadFiles();
            return true;
        } else if (itemId == R.id.select_file_menu_sort_date) {
            mSortByName = false;
            // Re-sorts the rows already loaded, without listing again.
            sortAndShowFiles();
            return true;
        } else if (itemId == R.id.select_file_menu_sort_alphabetically) {
            mSortByName = true;
            sortAndShowFiles();
            return true;
        } else if (itemId == R.id.select_file_menu_create_folder) {
            showDialogSafely(EditTextDialogFragment.newInstance(getString(R.string.create_folder),
                    getString(R.string.enter_folder_name), getString(R.string.button_ok),
                    getString(R.string.button_cancel)), TAG_CREATE_FOLDER_DIALOG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, String enteredText) {
        if (!TAG_CREATE_FOLDER_DIALOG.equals(tag)) {
            return;
        }

        // Example: an entry of " Old " becomes Old, while blank input or a/b is rejected with a
        // message.
        String folderName = enteredText == null ? "" : enteredText.trim();
        if (TextUtils.isEmpty(folderName) || folderName.contains("/")) {
            AlertDialogHelper.DisplayMessage(requireContext(), getString(R.string.please_enter_valid_folder_name));
            return;
        }
        // Dismissed only after the name has passed the check.
        dialog.dismiss();
        createFolder(folderName);
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    /**
     * Cancelling a download asks the cloud helper to stop; the download then ends without a file.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        if (TAG_DOWNLOAD_PROGRESS_DIALOG.equals(tag)) {
            BackupFileHelper.Instance().cancelDownload();
        }
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    protected int getFileOperation() {
        return mFileOperation;
    }

    protected abstract IFileListProvider getFileListProvider();

    /**
     * True when the location can be listed; a cloud must be set up first.
     */
    protected abstract boolean isConfigured(Context context);

    /**
     * Opens the location's setup screen.
     */
    protected abstract void startConfiguration();

    /**
     * Whether a folder handed in by the caller is one of this location's folders. A cloud takes it
     * only in folder selection, where the caller names the location.
     */
    protected boolean isInitialFolderForThisLocation(BackupFolder folder) {
        // Gives the same answer for any folder, so only the operation decides; subclasses can
        // override it to inspect the folder.
        return mFileOperation == FileOperation.SelectFolder;
    }

    /**
     * Lists the folder from the start, forgetting the folders opened before.
     */
    protected void openFolder(BackupFolder folder) {
        // With the stack cleared, the up button depends only on the new folder's own parent link.
        mFolderStack.clear();
        mCurrentFolder = folder;
        mLoaded = false;
        // When not resumed, the listing waits for onResume, which finds mLoaded false and lists.
        if (isResumed()) {
            checkConfigurationAndLoad();
        }
    }

    /**
     * The folder that a folder row opens. By default a cloud folder is known by its id and named
     * by its path.
     */
    protected BackupFolder createChildFolder(BackupFolder parent, BackupFile folderFile) {
        // Example: parent Backups and folder Old give Backups/Old, a parent named / gives /Old,
        // and a missing or nameless parent gives Old.
        String parentName = parent == null || parent.getName() == null ? "" : parent.getName();
        String name = parentName.isEmpty() || parentName.endsWith("/")
                ? parentName + folderFile.getFileName() : parentName + "/" + folderFile.getFileName();
        return new BackupFolder(folderFile.getCloudId(), name);
    }

    /**
     * Called after a listing with no backups. The default shows the empty message.
     */
    protected void showEmptyState(String message) {
        mEmptyTextView.setText(message);
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the list shows files again, so that showEmptyState's views can be hidden.
     */
    protected void hideEmptyState() {
        mEmptyTextView.setVisibility(View.GONE);
    }

    private void checkConfigurationAndLoad() {
        // The views are set in onCreateView, so a call made before the view exists does nothing
        // and onResume repeats it later.
        if (mMainLayout == null) {
            return;
        }

        Context context = requireContext();
        if (!isConfigured(context)) {
            mMainLayout.setVisibility(View.GONE);
            mConfigureLayout.setVisibility(View.VISIBLE);
            mConfigureTextView.setText(getString(R.string.login_required));
            mConfigureButton.setText(R.string.button_configure);
            mConfigureButton.setOnClickListener(v -> startConfiguration());
            // Makes the location list afresh once it becomes configured.
            mLoaded = false;
            if (mShouldStartConfiguration) {
                // Cleared before the setup screen starts, so coming back from it does not open it
                // again.
                mShouldStartConfiguration = false;
                startConfiguration();
            }
            return;
        }

        // A configured location uses up the request too, so if the configuration is lost later,
        // setup does not open unasked.
        mShouldStartConfiguration = false;
        mMainLayout.setVisibility(View.VISIBLE);
        if (mFileOperation == FileOperation.SelectFolder) {
            // The open folder is the one handed back.
            mConfigureLayout.setVisibility(View.VISIBLE);
            mConfigureTextView.setText(R.string.folder_selection_hint_2);
            mConfigureButton.setText(R.string.use_folder);
            // The listener reads mCurrentFolder at tap time, so it hands back whichever folder is
            // open then, not the one open when the button was set up.
            mConfigureButton.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof SelectFileActivity) {
                    ((SelectFileActivity) activity).onFolderSelected(mCurrentFolder);
                }
            });
        } else {
            mConfigureLayout.setVisibility(View.GONE);
        }

        if (mLoaded) {
            showFiles();
        } else {
            loadFiles();
        }
    }

    /**
     * Lists the open folder off the UI thread. Only the newest listing is shown.
     */
    private void loadFiles() {
        // The application context stays valid off the UI thread even if the fragment is detached
        // meanwhile.
        final Context context = requireContext().getApplicationContext();
        final IFileListProvider provider = getFileListProvider();
        // Copied now, so navigating away mid-listing does not change which folder this task lists.
        final BackupFolder folder = mCurrentFolder;
        // Taking a new number makes the result of any listing still running stale.
        final int generation = ++mLoadGeneration;

        mErrorMessage = null;
        // Rows are emptied at once, so the old folder's files cannot be tapped while the new one
        // loads.
        mFiles.clear();
        mAdapter.notifyDataSetChanged();
        hideEmptyState();
        mEmptyTextView.setText(R.string.loading);
        mEmptyTextView.setVisibility(View.VISIBLE);
        updateHeader();

        EXECUTOR.execute(() -> {
            BackupFileListResult result = null;
            String errorMessage = null;
            try {
                // A cloud helper is initialized here, off the UI thread, and only while it is not
                // initialized yet.
                if (provider instanceof ICloudHelper && !((ICloudHelper) provider).isInitialized()) {
                    ((ICloudHelper) provider).initialize(context);
                }
                result = provider.getBackupFilesInFolder(context, folder, true);
            } catch (Exception e) {
                LogHelper.logError(context, "Could not list the backups of " + provider.getProviderName(context), e);
                // An exception without a message still gives text, so showFiles always has
                // something to show for a failure.
                errorMessage = TextUtils.isEmpty(e.getMessage())
                        ? context.getString(R.string.unknown_error) : e.getMessage();
            }

            final BackupFileListResult finalResult = result;
            final String finalErrorMessage = errorMessage;
            mUiHandler.post(() -> {
                // Dropped when a newer listing has started, when onDestroy has raised the
                // generation, or when the fragment is no longer added.
                if (generation != mLoadGeneration || !isAdded()) {
                    return;
                }
                mLoaded = true;
                mErrorMessage = finalErrorMessage;
                mFiles.clear();
                // A failed listing leaves finalResult null, so the list stays empty and showFiles
                // shows the error instead.
                if (finalResult != null && finalResult.Files != null) {
                    for (BackupFile file : finalResult.Files) {
                        if (isListed(file)) {
                            mFiles.add(file);
                        }
                    }
                }
                sortAndShowFiles();
            });
        });
    }

    /**
     * Folder selection lists folders only, and a restore selection only the backups of its mode.
     */
    private boolean isListed(BackupFile file) {
        if (file.isFolder()) {
            return true;
        }
        if (mFileOperation == FileOperation.SelectFolder) {
            return false;
        }
        if (mFileOperation == FileOperation.RestoreSelect && !TextUtils.isEmpty(mBackupMode)) {
            // An empty mode lists every backup; with mode calls a backup whose hasCalls is false
            // is hidden, and any other mode keeps only backups with messages.
            return "calls".equals(mBackupMode) ? file.hasCalls() : file.hasMessages();
        }
        return true;
    }

    /**
     * Folders come first, then the files, newest first or by name.
     */
    private void sortAndShowFiles() {
        // A null name sorts as empty text, so it comes first in its group and causes no
        // NullPointerException.
        Comparator<BackupFile> byName = (lhs, rhs) -> String.CASE_INSENSITIVE_ORDER.compare(
                lhs.getFileName() == null ? "" : lhs.getFileName(), rhs.getFileName() == null ? "" : rhs.getFileName());
        Collections.sort(mFiles, (lhs, rhs) -> {
            if (lhs.isFolder() != rhs.isFolder()) {
                // Example: a folder compared with a file gives -1, so folders always come first.
                return lhs.isFolder() ? -1 : 1;
            }
            // Folders are ordered by name in both sort modes.
            if (mSortByName || lhs.isFolder()) {
                return byName.compare(lhs, rhs);
            }
            // The arguments are swapped for descending order: a backup dated 200 comes before one
            // dated 100.
            return Long.compare(rhs.getBackupDate(), lhs.getBackupDate());
        });
        showFiles();
    }

    private void showFiles() {
        // mAdapter exists only after onCreateView; before that there is nothing to draw.
        if (mAdapter == null) {
            return;
        }

        mAdapter.notifyDataSetChanged();
        updateHeader();

        // Only non-folders count, so a folder that holds subfolders but no backups still shows the
        // no-backups message.
        boolean hasFiles = false;
        for (BackupFile file : mFiles) {
            if (!file.isFolder()) {
                hasFiles = true;
                break;
            }
        }

        if (mErrorMessage != null) {
            showEmptyState(mErrorMessage);
        } else if (!hasFiles && mFileOperation != FileOperation.SelectFolder) {
            showEmptyState(getString(R.string.no_backups_yet));
        } else {
            hideEmptyState();
        }
    }

    private void updateHeader() {
        Context context = requireContext();
        String folderName = mCurrentFolder != null ? mCurrentFolder.getName() : null;
        // The provider turns the folder name into display text; a null name is passed on when no
        // folder is open.
        mCurrentFolderTextView.setText(getFileListProvider().getFolderForDisplay(context, folderName, null));
        // INVISIBLE rather than GONE keeps the button's space, so the header does not shift when
        // it appears.
        mUpButton.setVisibility(canNavigateUp() ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean canNavigateUp() {
        // Up works from the stack or, once the stack is empty, through the parent link set when a
        // folder was opened or created.
        return !mFolderStack.isEmpty() || (mCurrentFolder != null && mCurrentFolder.getParent() != null);
    }

    private void navigateUp() {
        // Example: opening Old from Backups and then New from Old pushes Backups and then Old;
        // going up from New returns to Old, then to Backups, then to Backups' own parent link if
        // it has one.
        if (!mFolderStack.isEmpty()) {
            mCurrentFolder = mFolderStack.remove(mFolderStack.size() - 1);
        } else if (mCurrentFolder != null && mCurrentFolder.getParent() != null) {
            mCurrentFolder = mCurrentFolder.getParent();
        } else {
            return;
        }
        // Always lists again, since the rows of the folder left earlier were not kept.
        loadFiles();
    }

    private void onFileClicked(BackupFile file) {
        if (file.isFolder()) {
            BackupFolder childFolder = createChildFolder(mCurrentFolder, file);
            // A subclass may return null for a folder it cannot open, and the tap is then ignored.
            if (childFolder == null) {
                return;
            }
            // The link lets navigateUp still return here after the stack has been cleared.
            childFolder.setParent(mCurrentFolder);
            mFolderStack.add(mCurrentFolder);
            mCurrentFolder = childFolder;
            loadFiles();
            return;
        }

        // In these two modes a tap only ticks the file; the chosen set is read later through
        // getSelectedFiles.
        if (mFileOperation == FileOperation.RestoreSelect || mFileOperation == FileOperation.DeleteBackups) {
            toggleSelection(file);
            return;
        }

        FragmentActivity activity = getActivity();
        // Outside SelectFileActivity nothing receives a chosen file, so the tap does nothing.
        if (!(activity instanceof SelectFileActivity)) {
            return;
        }

        IFileListProvider provider = getFileListProvider();
        // A local file is handed over at once with false; a cloud file is handed over with true
        // only after its copy exists.
        if (provider instanceof ICloudHelper) {
            downloadAndOpen((ICloudHelper) provider, file);
        } else {
            ((SelectFileActivity) activity).onBackupFileSelected(file, false);
        }
    }

    private void toggleSelection(BackupFile file) {
        String key = getFileKey(file);
        // Example: tapping a cloud file with id X stores it under X, and tapping it again removes
        // it, so the row redraws with or without the check.
        if (mSelectedFiles.containsKey(key)) {
            mSelectedFiles.remove(key);
        } else {
            mSelectedFiles.put(key, file);
        }
        // Redraws every row, since a tick changes only what bindRow shows, not mFiles.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A cloud backup is viewed from a temporary copy, which the screen showing it deletes.
     */
    private void downloadAndOpen(ICloudHelper helper, BackupFile file) {
        final Context context = requireContext().getApplicationContext();
        // The file's size decides where the copy can go; null means no temporary location has that
        // much room.
        final String folder = TemporaryFileHelper.findLocationWithSpace(context, file.getSizeBytes());
        if (folder == null) {
            AlertDialogHelper.DisplayMessage(requireContext(), getString(R.string.not_enough_space_to_download));
            return;
        }

        // Cancelling needs no confirmation and goes to onDialogCancel, which stops the download.
        mDownloadProgressDialog = new ProgressDialogFragment.Builder(requireContext())
                .setMessage(getString(R.string.downloading_files))
                .setShowCancelButton(true)
                .setConfirmCancel(false)
                .build();
        // The same dialog is also the progress target passed to downloadFile below.
        showDialogSafely(mDownloadProgressDialog, TAG_DOWNLOAD_PROGRESS_DIALOG);
        final ProgressDialogFragment progressDialog = mDownloadProgressDialog;

        EXECUTOR.execute(() -> {
            BackupFile downloadedFile = null;
            String errorMessage = null;
            try {
                if (!helper.isInitialized()) {
                    helper.initialize(context);
                }
                // A null result without an exception, as after a cancel, ends quietly: neither a
                // file nor an error is shown.
                downloadedFile = helper.downloadFile(context, file, folder, progressDialog);
                if (downloadedFile != null) {
                    // The copy is read like any local backup, so its details are filled in here.
                    BackupFileHelper.Instance()
                            .setFileDetails(context, downloadedFile, null);
                }
            } catch (Exception e) {
                LogHelper.logError(context, "Could not download " + file.getFileName(), e);
                // The message may be null, and then the posted task shows nothing, as after a
                // cancel.
                errorMessage = e.getMessage();
            }

            final BackupFile finalFile = downloadedFile;
            final String finalErrorMessage = errorMessage;
            mUiHandler.post(() -> {
                // Once the fragment is no longer added, nothing here is dismissed or opened, and
                // the downloaded copy stays where it was written.
                if (!isAdded()) {
                    return;
                }
                dismissDialogSafely(progressDialog);
                mDownloadProgressDialog = null;
                FragmentActivity activity = getActivity();
                // Opening needs both a file and SelectFileActivity; with a file but another
                // activity, nothing happens.
                if (finalFile != null && activity instanceof SelectFileActivity) {
                    ((SelectFileActivity) activity).onBackupFileSelected(finalFile, true);
                } else if (finalErrorMessage != null) {
                    AlertDialogHelper.DisplayMessage(requireContext(),
                            getString(R.string.error_downloading, finalErrorMessage));
                }
            });
        });
    }

    private void createFolder(String folderName) {
        final Context context = requireContext().getApplicationContext();
        final IFileListProvider provider = getFileListProvider();
        // Captured now, so the folder is created inside the one open at the time of the tap.
        final BackupFolder parent = mCurrentFolder;

        EXECUTOR.execute(() -> {
            BackupFolder newFolder = null;
            try {
                // A null return and an exception both end in the same could-not-create message.
                newFolder = provider.createFolder(context, parent, folderName);
            } catch (Exception e) {
                LogHelper.logError(context, "Could not create folder " + folderName, e);
            }

            final BackupFolder finalFolder = newFolder;
            mUiHandler.post(() -> {
                if (!isAdded()) {
                    return;
                }
                if (finalFolder == null) {
                    AlertDialogHelper.DisplayMessage(requireContext(), getString(R.string.could_not_create_folder));
                    return;
                }
                // The new folder opens at once, with its parent pushed, so up returns to where it
                // was created.
                finalFolder.setParent(parent);
                mFolderStack.add(parent);
                mCurrentFolder = finalFolder;
                loadFiles();
            });
        });
    }

    private void bindRow(View row, BackupFile file) {
        Context context = row.getContext();
        TextView subtitleTextView = row.findViewById(R.id.backup_list_row_subtitle_textView);
        TextView detailsTextView = row.findViewById(R.id.backup_list_row_details_textView);
        TextView highlightTextView = row.findViewById(R.id.backup_list_row_highlight_textView);
        ImageView imageView = row.findViewById(R.id.backup_list_row_imageView);
        View checkableLayout = row.findViewById(R.id.backup_list_row_top_checkable_layout);
        View button = row.findViewById(R.id.backup_list_row_button);

        ((TextView) row.findViewById(R.id.backup_list_row_title_textView)).setText(file.getFileName());
        // Rows are recycled, so every view is set again on each bind, including hiding the button
        // this list never uses.
        button.setVisibility(View.GONE);

        if (file.isFolder()) {
            subtitleTextView.setVisibility(View.GONE);
            detailsTextView.setVisibility(View.GONE);
            highlightTextView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_folder_black);
            // Folders cannot be ticked, so a recycled row must drop any tick it carried.
            checkableLayout.setActivated(false);
            return;
        }

        boolean selected = mSelectedFiles.containsKey(getFileKey(file));
        checkableLayout.setActivated(selected);
        if (selected) {
            imageView.setImageResource(R.drawable.ic_check);
        } else {
            // Any backup without calls gets the messages icon.
            imageView.setImageResource(file.hasCalls() ? R.drawable.ic_calls_complete : R.drawable.ic_messages_complete);
        }

        long backupDate = file.getBackupDate();
        // A date of zero or less counts as unknown and hides the subtitle.
        if (backupDate > 0) {
            subtitleTextView.setText(Common.getDateTimeFormattedForDisplay(context, backupDate));
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }

        String records = file.getRecordsCountForDisplay();
        long sizeBytes = file.getSizeBytes();
        String size = sizeBytes > 0 ? StorageHelper.getSizeDisplay(sizeBytes) : null;
        String details;
        // With both a size and records text, they are combined through one_dash_two with the size
        // first; either one alone is shown by itself, and with neither the line is hidden.
        if (TextUtils.isEmpty(records)) {
            details = size;
        } else {
            details = size == null ? records : context.getString(R.string.one_dash_two, size, records);
        }
        detailsTextView.setText(details);
        detailsTextView.setVisibility(TextUtils.isEmpty(details) ? View.GONE : View.VISIBLE);

        if (file.hasWrongPassword()) {
            highlightTextView.setText(R.string.wrong_password);
            highlightTextView.setVisibility(View.VISIBLE);
        } else {
            highlightTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Cloud files are told apart by their cloud id, local files by their path.
     */
    private static String getFileKey(BackupFile file) {
        // An empty cloud id counts as none, so such a file falls back to its full path.
        return !TextUtils.isEmpty(file.getCloudId()) ? file.getCloudId() : file.getFullPath();
    }
}
