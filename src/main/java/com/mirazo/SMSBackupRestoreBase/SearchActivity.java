/*
 * Lists the backup files from the default folder as a multi-select list and searches the chosen
 * ones for the typed text. loadDataFromProvider replaces mBackupFiles, and setupDataInAdapter then
 * sorts it and copies it into the adapter, so list positions match indexes in mBackupFiles.Files.
 * A search click gathers the checked files, hands them to BackupFileHelper and the query to
 * SearchResultActivity, and leaves opening the result screen to the subclass.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupFileListAdapter;
import com.mirazo.BackupRestoreCommon.BackupFileListResult;
import com.mirazo.BackupRestoreCommon.ProtectedListActivity;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SearchActivity extends ProtectedListActivity {

	/**
	 * Starts as an empty result so the adapter and the menu loops have a list before loading;
	 * loadDataFromProvider replaces it whole.
	 */
	private BackupFileListResult mBackupFiles = null;
	private BackupFileListAdapter mAdapter;
	private EditText mSearchEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		mBackupFiles = new BackupFileListResult();

		// The adapter is built over the initial empty list; updateAdapter later clears it and adds
		// the loaded files one by one.
		mAdapter = new BackupFileListAdapter(this, R.layout.list_item_multiple,
				mBackupFiles.Files, true);

		setListAdapter(mAdapter);
		refreshView();

		// Multiple choice lets getCheckedItemPositions in startSearch report every ticked file.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		final ImageButton searchButton = (ImageButton) findViewById(R.id.search_view_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});

		mSearchEditText = (EditText) findViewById(R.id.search_view_search_edittext);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_search_select_all) {
			ListView list = this.getListView();

			// Counts from the backing list, which holds the same items as the adapter once
			// updateAdapter has run.
			for (int i = 0; i < mBackupFiles.Files.size(); i++) {
				list.setItemChecked(i, true);
			}

			return true;
		} else if (item.getItemId() == R.id.menu_search_unselect_all) {
			ListView list = this.getListView();

			for (int i = 0; i < mBackupFiles.Files.size(); i++) {
				list.setItemChecked(i, false);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getWaitMessage() {
		return this.getString(R.string.analysing_file);
	}

	@Override
	protected void loadDataFromProvider() throws CustomException {
		mBackupFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(this, false);
		LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
	}

	@Override
	protected void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void setupDataInAdapter() {
		updateAdapter();
	}

	/**
	 * Called only after the selected files and search text are stored, so the subclass can rely on
	 * both when opening its result screen.
	 */
	protected abstract void openSearchResult();

	private void startSearch() {
		// An empty query returns without any message.
		if (mSearchEditText.getText().length() == 0) {
			return;
		}

		SparseBooleanArray checkedPositions = getListView()
				.getCheckedItemPositions();

		List<BackupFile> selectedItems = new ArrayList<BackupFile>();

		if (checkedPositions.size() > 0) {
			for (int i = 0; i < checkedPositions.size(); i++) {
				// The array can keep false entries for boxes ticked and then cleared, so only true
				// values count; for example {0:true, 2:false, 3:true} selects files 0 and 3.
				if (checkedPositions.valueAt(i) == true) {
					selectedItems.add(mBackupFiles.Files.get(checkedPositions
							.keyAt(i)));
				}
			}
		}

		if (selectedItems.size() > 0) {
			BackupFileHelper.Instance().setSelectedFiles(selectedItems);

			SearchResultActivity.setSearchText(mSearchEditText.getText()
					.toString());
			openSearchResult();
		} else {
			// Shown when text was entered but no file is ticked.
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getText(R.string.app_name))
					.setMessage(getText(R.string.select_file_to_be_searched))
					.setPositiveButton(R.string.button_close, null).create()
					.show();
		}
	}

	private void updateAdapter() {
		mAdapter.clear();
		if ((mBackupFiles != null) && (mBackupFiles.Files.size() > 0)) {
			// Sorting before adding keeps adapter position i equal to Files index i, which
			// startSearch relies on when mapping checked positions back to files.
			Collections.sort(mBackupFiles.Files);
			int count = mBackupFiles.Files.size();
			for (int i = 0; i < count; i++) {
				mAdapter.add(mBackupFiles.Files.get(i));
			}
		}

		mAdapter.notifyDataSetChanged();
	}
}
