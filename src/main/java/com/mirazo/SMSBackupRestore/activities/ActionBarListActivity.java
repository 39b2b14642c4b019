/*
 * Gives the toolbar screens the ListActivity conveniences. The list view is found lazily from the
 * content layout and wired once to an optional empty view and a click forwarder. Every adapter is
 * set through it, and subclasses override onListItemClick to react to taps.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list screen with the app's toolbar and drawer shell, in the manner of the platform
 * ListActivity. The content layout must hold a ListView with the id android:id/list, and may hold
 * a view with the id android:id/empty that is shown while the list is empty.
 */
public abstract class ActionBarListActivity extends CustomActionBarActivity {
    private ListAdapter mListAdapter;
    private ListView mListView;

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Looked up on first use, so it needs the content view to be set already.
     */
    public ListView getListView() {
        // The lookup, empty view and click listener run only on the first call, because mListView
        // stays cached afterwards.
        if (mListView == null) {
            mListView = findViewById(android.R.id.list);

            if (mListView == null) {
                // Failing here turns a layout without the list into a clear error instead of a
                // later null dereference.
                throw new IllegalStateException("The content layout has no view with the id android:id/list");
            }

            View emptyView = findViewById(android.R.id.empty);
            if (emptyView != null) {
                mListView.setEmptyView(emptyView);
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast holds because this listener is attached only to mListView.
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }

        return mListView;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
        // Goes through getListView, so calling this before setContentView throws the exception
        // above.
        getListView().setAdapter(listAdapter);
    }

    /**
     * Called when a list row is tapped. Does nothing by default.
     */
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    }
}
