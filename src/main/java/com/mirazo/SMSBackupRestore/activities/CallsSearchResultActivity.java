/*
 * Fills the hooks of SearchResultActivityBase for calls. loadDataFromProvider fetches matches into
 * mLoadedCalls, setupDataInAdapter moves them into mCalls and sorts them, and
 * performActionsOnCreation builds the adapter that displays mCalls. Each row offers dial, message
 * and copy actions through a context menu, and the options menu flips the date order. That order
 * lives in the sort_message_ascending preference, which CallsSummaryActivity also reads, so one
 * setting governs both call screens.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallDetailComparerAscending;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the search results of the Call Search: the calls in the selected backup files whose
 * number or contact name contains the search text. With the extra "allow_view_messages" a button
 * leads back to the message results that opened this screen.
 */
public class CallsSearchResultActivity extends SearchResultActivityBase {

    /**
     * The list the adapter displays. It stays the same object so the adapter's reference never
     * goes stale; only its contents are replaced.
     */
    private final ArrayList<CallDetail> mCalls = new ArrayList<>();

    /**
     * Hand-off from loadDataFromProvider to setupDataInAdapter. It is set back to null once
     * copied, so a later re-sort reuses mCalls instead of copying again.
     */
    private ArrayList<CallDetail> mLoadedCalls;

    /**
     * Created in performActionsOnCreation; notifyDataSetChanged and setupDataInAdapter use it, so
     * they need that step to have run first.
     */
    private CallsSummaryActivity.CallDetailAdapter mAdapter;

    private final View.OnCreateContextMenuListener mCallListOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    // Only a non-negative position gets menu items.
                    if (info.position > -1) {
                        menu.setHeaderTitle(R.string.call_options);
                        // The string resource ids double as item ids, which onContextItemSelected
                        // matches against.
                        menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                        menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
                        menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
                    }
                }
            };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // The menu info may not be adapter info; then the selection is logged and refused.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        CallDetail call = (CallDetail) getListView().getItemAtPosition(info.position);

        if (item.getItemId() == R.string.menu_dial_number) {
            Common.startDialer(this, call.getNumber());
            return true;
        }

        if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, call.getNumber());
            return true;
        }

        if (item.getItemId() == R.string.menu_clipboard) {
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            if (clipBoard != null) {
                // The clip has no label, only the number as plain text; the toast confirms only
                // when the clipboard service exists.
                clipBoard.setPrimaryClip(ClipData.newPlainText(null, call.getNumber()));
                Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            // Flips the stored order. For example, false becomes true, so the next sort uses
            // CallDetailComparerAscending and the toast says oldest first.
            boolean ascending = !PreferenceHelper.getBooleanPreference(this, "sort_message_ascending");
            PreferenceHelper.setBooleanPreference(this, "sort_message_ascending", ascending);

            Toast.makeText(this, ascending ? R.string.showing_oldest_first : R.string.showing_newest_first,
                    Toast.LENGTH_SHORT).show();

            // Re-sorts without reloading, since mLoadedCalls is null after the first load.
            setupDataInAdapter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mCallListOnCreateContextMenuListener;
    }

    /**
     * Only stores the result; the list on screen changes in setupDataInAdapter.
     */
    @Override
    protected void loadDataFromProvider() throws CustomException {
        // The limit of 500 matches the truncation threshold checked in setupDataInAdapter.
        mLoadedCalls = BackupContentHelper.instance().searchCalls(this, getSearchText(), 500);
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap opens the row's context menu rather than acting directly.
        v.showContextMenu();
    }

    @Override
    protected void performActionsOnCreation() {
        // Counts the selected files that contain calls. With more than one, each row also shows
        // its file name: two call files give true, one gives false.
        int numberOfCallFiles = 0;
        List<BackupFile> filesSearched = BackupFileHelper.Instance().getSelectedFiles();
        if (filesSearched != null) {
            for (BackupFile file : filesSearched) {
                if (file.hasCalls()) {
                    numberOfCallFiles++;
                }
            }
        }

        // The message results stay below this screen, so going back shows them again.
        if (getIntent().getBooleanExtra("allow_view_messages", false)) {
            mViewOtherButton.setText(R.string.view_messages);
            mViewOtherButton.setVisibility(View.VISIBLE);
            mViewOtherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mAdapter = new CallsSummaryActivity.CallDetailAdapter(this, mCalls, numberOfCallFiles > 1);
        setListAdapter(mAdapter);
    }

    @Override
    protected void setupDataInAdapter() {
        if (mLoadedCalls != null) {
            // show a message if the result count reached the threshold
            if (mLoadedCalls.size() > 500) {
                // Removes only the element at index 500, so a 501-item result is cut to 500; the
                // cap is also the format argument of the message.
                mLoadedCalls.remove(500);
                Toast.makeText(this, String.format(getString(R.string.results_truncated), 500), Toast.LENGTH_SHORT).show();
            }

            mCalls.clear();
            // Replaces rather than appends, so results from an earlier load are dropped.
            mCalls.addAll(mLoadedCalls);
            mLoadedCalls = null;
        }

        // sort calls based on user preference
        if (PreferenceHelper.getBooleanPreference(this, "sort_message_ascending")) {
            // The toasts pair this branch with oldest first; the other branch uses CallDetail's
            // own ordering.
            Collections.sort(mCalls, new CallDetailComparerAscending());
        } else {
            Collections.sort(mCalls);
        }

        mAdapter.notifyDataSetChanged();
    }
}
