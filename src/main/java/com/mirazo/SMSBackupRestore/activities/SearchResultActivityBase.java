/*
 * Drives a search result screen. onCreate reads the search text, sets up the list, its empty text,
 * and the click and context-menu listeners, then calls performActionsOnCreation before
 * startSearch, so subclass setup is done before loading begins. Subclasses supply the data through
 * the abstract hooks: loadDataFromProvider runs in the background and may throw CustomException,
 * then setupDataInAdapter binds the result. mProgressDialog holds whichever progress dialog is
 * current, either the search's or the one from showProgressDialog.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

/**
 * Base of the search result screens. It shows the search_results layout, reads the search text
 * from the extra "SearchText", and runs the subclass's search on a background thread behind a
 * progress dialog: loadDataFromProvider there, then setupDataInAdapter on the UI thread. The files
 * searched are the ones set in BackupFileHelper.setSelectedFiles.
 */
public abstract class SearchResultActivityBase extends ProtectedActivity {
    private static final String TAG_PROGRESS_DIALOG = "search_progress_dialog";

    /**
     * Holds the dialog returned by runInBackground during the search, or the one built by
     * showProgressDialog. Both are shown under the same fragment tag.
     */
    protected ProgressDialogFragment mProgressDialog;
    protected TextView mViewOtherButton;

    private ListView mListView;
    private String mSearchText;

    public ListView getListView() {
        return mListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    protected String getSearchText() {
        return mSearchText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_results);
        setTitle(R.string.search_results);
        setGoBackOnUp(true);

        // A missing extra becomes an empty string, so getSearchText never returns null to
        // subclasses.
        mSearchText = getIntent().getStringExtra("SearchText");
        if (mSearchText == null) {
            mSearchText = "";
        }

        mListView = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
            if (emptyView instanceof TextView) {
                ((TextView) emptyView).setText(R.string.search_results_not_found);
            }
        }
        // Forwards clicks to the abstract onListItemClick. The cast to ListView holds because this
        // listener is set only on mListView.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        mListView.setOnCreateContextMenuListener(getContextMenuListener());

        // Hidden until a subclass offers the other kind of results.
        mViewOtherButton = findViewById(R.id.search_results_list_view_other_button);
        mViewOtherButton.setVisibility(View.GONE);

        // Runs before the search starts, so anything loadDataFromProvider depends on must be set
        // up in this hook.
        performActionsOnCreation();
        startSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sort_date, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows an indeterminate progress dialog in mProgressDialog, for work that dismisses it when
     * done.
     */
    protected void showProgressDialog() {
        mProgressDialog = new ProgressDialogFragment.Builder(this)
                .setMessage(getString(R.string.please_wait))
                .setIndeterminate(true)
                .build();
        // Uses the same tag as the search's progress dialog.
        showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
    }

    protected abstract View.OnCreateContextMenuListener getContextMenuListener();

    protected abstract void loadDataFromProvider() throws CustomException;

    protected abstract void notifyDataSetChanged();

    protected abstract void onListItemClick(ListView listView, View view, int position, long id);

    protected abstract void performActionsOnCreation();

    protected abstract void setupDataInAdapter();

    private void startSearch() {
        // The returned dialog replaces mProgressDialog, so subclasses reach the search's dialog
        // through the same field.
        mProgressDialog = runInBackground(getString(R.string.loading), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            @Override
            public void load() throws CustomException {
                loadDataFromProvider();
            }

            @Override
            public void onLoaded() {
                setupDataInAdapter();
            }
        });
    }
}
