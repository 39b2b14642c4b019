/*
 * Lists the non-folder backup files from the default backup folder in a multiple-choice list,
 * loaded on a background task behind a progress dialog, and lets the user tick files and enter
 * search text. The menu drives select all, unselect all and the search prompt. The prompt's search
 * button calls startSearch, which maps ticked positions to entries of mBackupFiles, stores them in
 * the shared BackupFileHelper instance and starts MessagesSearchResultActivity with the text in
 * the "SearchText" extra. mBackupFiles is the adapter's backing list: onLoaded refills it and then
 * notifies the adapter.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen: lists the backup files in the backup folder for the user to tick, asks for
 * the search text, and opens the message results for the ticked files. An empty search text or no
 * ticked file is refused with a message.
 */
public class SearchActivity extends ProtectedActivity {

    private static final String TAG_PROGRESS_DIALOG = "search_files_progress";

    /**
     * Backing list of mAdapter, so a row position in mListView is also an index into this list,
     * which is how checked positions map to files.
     */
    private final List<BackupFile> mBackupFiles = new ArrayList<>();
    private ArrayAdapter<BackupFile> mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        setTitle(R.string.button_search);
        setGoBackOnUp(true);

        mListView = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }

        // The adapter wraps mBackupFiles itself rather than a copy, so onLoaded can refill that
        // list and only needs to call notifyDataSetChanged.
        mAdapter = new BackupFileAdapter(this, mBackupFiles);
        mListView.setAdapter(mAdapter);
        // Multiple choice keeps a checked state per position, which startSearch reads back with
        // getCheckedItemPositions.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Called last so the adapter is already attached when onLoaded refills the list.
        loadBackupFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_search_search) {
            askForSearchText();
            return true;
        } else if (item.getItemId() == R.id.menu_search_select_all) {
            // Ticks positions 0 to size-1, the same rows the adapter shows from mBackupFiles.
            for (int i = 0; i < mBackupFiles.size(); i++) {
                mListView.setItemChecked(i, true);
            }

            return true;
        } else if (item.getItemId() == R.id.menu_search_unselect_all) {
            for (int i = 0; i < mBackupFiles.size(); i++) {
                mListView.setItemChecked(i, false);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void askForSearchText() {
        // Inflated with a null parent because the dialog provides the container for the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.edittext_dialog, null);
        final EditText searchEditText = dialogView.findViewById(R.id.edittext_dialog_editText);
        searchEditText.setHint(R.string.enter_search_text);

        new AlertDialog.Builder(this)
                .setTitle(R.string.button_search)
                .setView(dialogView)
                .setPositiveButton(R.string.button_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, so a whitespace-only entry still reaches
                        // startSearch and gets the prompt message there.
                        startSearch(searchEditText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Opens the results for the ticked files. The files go through BackupFileHelper's selected
     * files, which the result screens search.
     */
    void startSearch(String searchText) {
        // Whitespace-only text counts as empty: "   " trims to length 0 and is refused before any
        // file is looked at.
        if (searchText == null || searchText.trim().length() == 0) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.enter_search_text));
            return;
        }

        // Unticked positions can stay in this array with a false value, hence the valueAt test.
        // The size bound skips positions beyond the current list, for example after a refill.
        SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
        List<BackupFile> selectedItems = new ArrayList<>();

        if (checkedPositions != null) {
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i) && checkedPositions.keyAt(i) < mBackupFiles.size()) {
                    selectedItems.add(mBackupFiles.get(checkedPositions.keyAt(i)));
                }
            }
        }

        if (selectedItems.size() > 0) {
            ((AnalyticsApplication) getApplication()).sendEvent("UserAction", "Search button pressed");
            // Set before startActivity because the result screens read the files from this shared
            // helper, not from the intent.
            BackupFileHelper.Instance().setSelectedFiles(selectedItems);

            Intent intent = new Intent(this, MessagesSearchResultActivity.class);
            intent.putExtra("SearchText", searchText);
            startActivity(intent);
        } else {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_file_to_be_searched));
        }
    }

    private void loadBackupFiles() {
        runInBackground(getString(R.string.searching_for_backup_files), TAG_PROGRESS_DIALOG,
                new BackgroundLoad() {
                    // Written by load and read by onLoaded. It stays null when listing throws,
                    // which leaves the list empty.
                    private BackupFileListResult mLoadedFiles;

                    @Override
                    public void load() {
                        try {
                            mLoadedFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(SearchActivity.this, false);
                        } catch (Exception e) {
                            // The failure is only logged. The user sees the empty view rather than
                            // an error message.
                            LogHelper.logError(SearchActivity.this, "Could not list backup files for search", e);
                        }
                    }

                    @Override
                    public void onLoaded() {
                        // Cleared first so a repeated load does not duplicate entries. Folders are
                        // dropped so every row is a file that can be searched.
                        mBackupFiles.clear();
                        if (mLoadedFiles != null && mLoadedFiles.Files != null) {
                            for (BackupFile file : mLoadedFiles.Files) {
                                if (!file.isFolder()) {
                                    mBackupFiles.add(file);
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Uses the platform multiple-choice row layout so the ListView's checked state shows on each
     * row. Each row's text is the file name and the formatted backup date, joined by the
     * one_dash_two string.
     */
    private static class BackupFileAdapter extends ArrayAdapter<BackupFile> {
        private final LayoutInflater mInflater;

        BackupFileAdapter(Context context, List<BackupFile> files) {
            super(context, android.R.layout.simple_list_item_multiple_choice, files);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            // Reuses the recycled row when one is given. Otherwise it inflates a new row without
            // attaching it, because the ListView attaches rows itself.
            if (rowView == null) {
                rowView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            }

            BackupFile file = getItem(position);
            if (file != null) {
                ((TextView) rowView.findViewById(android.R.id.text1)).setText(
                        getContext().getString(R.string.one_dash_two, file.getFileName(),
                                Common.getDateTimeFormatToUse(getContext()).format(file.getBackupDate())));
            }

            return rowView;
        }
    }
}
