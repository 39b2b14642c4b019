/*
 * Lets the user pick where local backups live and applies the choice. The radio buttons and
 * mFolderOptions are built together, so child i of the group always maps to entry i of the list,
 * and null marks the picker option. OK either applies a listed path at once or starts the system
 * folder picker, whose result comes back later through processActivityResult. Both routes end in
 * changeFolder, which may first ask about moving backups and move them on a worker thread.
 * storeFolder is the only place that saves the folder, notifies the handler and closes the dialog.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog choosing the local backup folder: the app folder on the phone, the app folder on each SD
 * card, or a folder of the user's own picked through the system folder picker. The picker's
 * result reaches the host, which passes it to processActivityResult; the dialog stays open until
 * then. When the old folder holds backups, the user is asked whether to move them. The chosen
 * folder is stored as "backup_folder" and reported to the IBackupLocationSelectionHandler, the
 * parent fragment or else the activity.
 */
public class BackupLocationSelectionDialogFragment extends DialogFragmentCommon {

    /**
     * Each callback gets the fragment's tag, so one host can tell several of these dialogs apart.
     */
    public interface IBackupLocationSelectionHandler {
        /**
         * useStandardLocation is true when one of the app's own folders was chosen.
         */
        void onBackupLocationSelected(String tag, String path, boolean useStandardLocation);

        /**
         * Called for the Cancel button, Back, and a picker that returns no folder; a failed move
         * does not call it.
         */
        void onBackupLocationSelectionDialogCancelled(String tag);
    }

    /**
     * Chosen so that it does not match the request codes of the hosts that pass results on.
     */
    private static final int REQUEST_CODE_SELECT_FOLDER = 4321;
    private static final String ARGS_SELECT_FOLDER_FOR_RESTORE = "select_folder_for_restore";

    /**
     * Every use checks for null, so a result that arrives while removeParentHandler has cleared
     * this is dropped without a callback.
     */
    private IBackupLocationSelectionHandler mHandler;
    private boolean mSelectFolderForRestore;
    /**
     * Rebuilt by addFolderOptions in the same order as the radio buttons; a null entry means the
     * folder picker.
     */
    private final List<String> mFolderOptions = new ArrayList<>();
    private RadioGroup mOptionsRadioGroup;

    /**
     * With selectFolderForRestore the folder only tells where to look for backups, so existing
     * backups are never offered for moving.
     */
    public static BackupLocationSelectionDialogFragment createLocalBackupOptionsDialog(boolean selectFolderForRestore) {
        BackupLocationSelectionDialogFragment fragment = new BackupLocationSelectionDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so the flag is still there when the fragment
        // is recreated; initializeDialogComponents reads it back.
        args.putBoolean(ARGS_SELECT_FOLDER_FOR_RESTORE, selectFolderForRestore);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles the folder picker's result. Other request codes are ignored.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity host) {
        // Hosts can forward every result here, because any code other than
        // REQUEST_CODE_SELECT_FOLDER returns at once.
        if (requestCode != REQUEST_CODE_SELECT_FOLDER) {
            return;
        }

        // The picker can return a null Intent when the user backs out, so data is checked before
        // getData.
        Uri treeUri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || treeUri == null) {
            if (mHandler != null) {
                mHandler.onBackupLocationSelectionDialogCancelled(getTag());
            }
            // The fragment may have been removed while the picker was open. Dismissing does not
            // trigger onCancel, so the handler hears about the cancel only once.
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
            return;
        }

        try {
            // A persisted grant keeps access to the tree after the app restarts. If it fails, the
            // error is only logged and the write check below still decides.
            host.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            LogHelper.logError(host, "Could not keep access to " + treeUri, e);
        }

        DocumentFile folder = DocumentFile.fromTreeUri(host, treeUri);
        // Without write access, a message appears and the dialog stays open so the user can choose
        // again.
        if (folder == null || !folder.canWrite()) {
            AlertDialogHelper.DisplayMessage(host, host.getString(R.string.no_write_access_to_folder));
            return;
        }

        // A picked folder is saved as the tree Uri's string, not as a file path, with
        // useStandardLocation false.
        changeFolder(host, treeUri.toString(), false);
    }

    @Override
    protected AlertDialog createAlertDialog(Context context, Bundle savedInstanceState) {
        View layout = LayoutInflater.from(context).inflate(R.layout.backup_location_selection_dialog, null);
        mOptionsRadioGroup = layout.findViewById(R.id.local_backup_location_options_radioGroup);
        // mOptionsRadioGroup must be set before this, because addFolderOptions fills it.
        addFolderOptions(context);

        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.local_backup_location)
                .setView(layout)
                // Replaced once shown, so that choosing a folder of one's own keeps the dialog open.
                .setPositiveButton(R.string.button_ok, null)
                .setNegativeButton(R.string.button_cancel, (negativeDialog, which) -> negativeDialog.cancel())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // getButton returns null until the dialog is shown, so the OK listener can only be
        // attached here.
        dialog.setOnShowListener(shownDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> onOptionChosen(context)));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancel and Back both arrive here, because the negative button calls cancel();
        // dismissAllowingStateLoss does not.
        super.onCancel(dialog);
        if (mHandler != null) {
            mHandler.onBackupLocationSelectionDialogCancelled(getTag());
        }
    }

    @Override
    protected void initializeDialogComponents(Bundle arguments) {
        mSelectFolderForRestore = arguments.getBoolean(ARGS_SELECT_FOLDER_FOR_RESTORE, false);
    }

    @Override
    protected void removeParentHandler() {
        mHandler = null;
    }

    @Override
    protected void setupParentHandler(Context context) {
        // A parent fragment that implements the interface wins over the activity. If neither does,
        // mHandler is left unchanged.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IBackupLocationSelectionHandler) {
            mHandler = (IBackupLocationSelectionHandler) parentFragment;
        } else if (context instanceof IBackupLocationSelectionHandler) {
            mHandler = (IBackupLocationSelectionHandler) context;
        }
    }

    /**
     * One option per folder: the app folder on the phone, the app folder on each mounted SD card,
     * then a folder of one's own. The option holding the current folder is checked.
     */
    private void addFolderOptions(Context context) {
        // Options are matched to this by exact string equality, so an SD path must match the
        // stored value, trailing slash included.
        String currentFolder = BackupFileHelper.Instance().getBackupFolder(context);
        // Clearing both the list and the group keeps their indexes aligned when the dialog is
        // built again.
        mFolderOptions.clear();
        mOptionsRadioGroup.removeAllViews();

        addOption(context, context.getString(R.string.default_app_folder_on_phone),
                BackupFileHelper.Instance().getDefaultBackupFolder(context), currentFolder);

        File[] appFolders = context.getExternalFilesDirs(null);
        // Index 0 is the phone's shared storage; the others are SD cards, null when not mounted.
        for (int i = 1; i < appFolders.length; i++) {
            if (appFolders[i] != null) {
                addOption(context, context.getString(R.string.app_folder_on_external_sd),
                        appFolders[i].getAbsolutePath() + "/", currentFolder);
            }
        }

        // Null stands for a folder picked through the system picker.
        addOption(context, context.getString(R.string.your_own_folder), null, currentFolder);
        // With one SD card there are three buttons: phone, SD and own folder. If the stored value
        // is a tree Uri, or nothing matched, no button is checked yet, so the last one is checked.
        if (mOptionsRadioGroup.getCheckedRadioButtonId() == View.NO_ID) {
            // The current folder is one of the user's own.
            ((RadioButton) mOptionsRadioGroup.getChildAt(mOptionsRadioGroup.getChildCount() - 1)).setChecked(true);
        }
    }

    private void addOption(Context context, String text, String folder, String currentFolder) {
        RadioButton radioButton = new RadioButton(context);
        // A generated id lets the RadioGroup track which button is checked, and lets
        // onOptionChosen find it.
        radioButton.setId(View.generateViewId());
        // Listed folders show the label and path through the one_dash_two string; the picker
        // option shows only its label.
        radioButton.setText(folder == null ? text : context.getString(R.string.one_dash_two, text, folder));
        mOptionsRadioGroup.addView(radioButton);
        mFolderOptions.add(folder);
        if (folder != null && folder.equals(currentFolder)) {
            radioButton.setChecked(true);
        }
    }

    private void onOptionChosen(Context context) {
        int checkedId = mOptionsRadioGroup.getCheckedRadioButtonId();
        // The button's position in the group is used as the index into mFolderOptions; -1 means
        // nothing is checked and OK does nothing.
        int index = mOptionsRadioGroup.indexOfChild(mOptionsRadioGroup.findViewById(checkedId));
        if (index < 0) {
            return;
        }

        // For example, index 1 with one SD card gives that card's path, which is applied with
        // useStandardLocation true.
        String folder = mFolderOptions.get(index);
        if (folder != null) {
            changeFolder(requireActivity(), folder, true);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The dialog stays open while the picker runs, and its result goes to
        // processActivityResult.
        try {
            // A parent fragment passes its own results on, so it starts the picker; otherwise the
            // activity does.
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                parentFragment.startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
            } else {
                requireActivity().startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
            }
        } catch (Exception e) {
            // Starting the picker can fail, for example when no app handles the intent; the user
            // sees a message and the dialog stays open.
            LogHelper.logError(context, "Could not open the folder picker", e);
            AlertDialogHelper.DisplayMessage(context, context.getString(R.string.app_to_open_not_installed));
        }
    }

    /**
     * Asks first whether backups in the old folder should move along, unless the folder is only
     * used for restoring or nothing would move.
     */
    private void changeFolder(FragmentActivity host, String newFolder, boolean useStandardLocation) {
        BackupFileHelper helper = BackupFileHelper.Instance();
        String oldFolder = helper.getBackupFolder(host);

        // The question is skipped when the folder is only for restoring, when it has not changed,
        // or when the old folder holds no files.
        if (mSelectFolderForRestore || newFolder.equals(oldFolder) || !helper.folderContainsFiles(host, oldFolder)) {
            storeFolder(host, newFolder, useStandardLocation);
            return;
        }

        // Yes moves and then stores; No stores without moving. The dialog stays open until one of
        // them finishes.
        AlertDialogHelper.DisplayMessage(host, host.getString(R.string.confirm_move_backup_files_to_new_folder),
                R.string.button_yes, (dialog, which) -> moveFiles(host, oldFolder, newFolder, useStandardLocation),
                R.string.button_no, (dialog, which) -> storeFolder(host, newFolder, useStandardLocation));
    }

    /**
     * The move runs off the UI thread. If it fails, the old folder stays the backup folder.
     */
    private void moveFiles(FragmentActivity host, String oldFolder, String newFolder, boolean useStandardLocation) {
        // Only the application context is used on the worker thread; host is touched only in
        // runnables posted to the main thread.
        Context appContext = host.getApplicationContext();
        Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                BackupFileHelper.Instance().moveFolderAndUpdateQueues(appContext, oldFolder, newFolder);
                // The folder is stored only after the move succeeds, and on the main thread,
                // because storeFolder notifies the handler and dismisses the dialog.
                uiHandler.post(() -> storeFolder(host, newFolder, useStandardLocation));
            } catch (IOException e) {
                LogHelper.logError(appContext, "Could not move backup files to " + newFolder, e);
                uiHandler.post(() -> {
                    // By the time the move fails the host may be finishing, in which case no
                    // message is shown.
                    if (!host.isFinishing()) {
                        AlertDialogHelper.DisplayMessage(host, host.getString(R.string.cant_move_backup_files_to_new_folder));
                    }
                    // On failure the dialog closes without storing anything or calling the
                    // handler, so the previous folder stays in effect.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                });
            }
        }, "moveBackupFiles").start();
    }

    /**
     * Every successful path ends here, whether it comes from a listed folder, the picker or a
     * move.
     */
    private void storeFolder(Context context, String folder, boolean useStandardLocation) {
        PreferenceHelper.setStringPreference(context, "backup_folder", folder);
        LogHelper.logDebug("Backup folder set to " + folder);
        if (mHandler != null) {
            mHandler.onBackupLocationSelected(getTag(), folder, useStandardLocation);
        }
        // This can run from a posted runnable after the fragment was removed or its state saved,
        // hence the isAdded check and dismissAllowingStateLoss.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
