/*
 * Shows, in a list, the SMS messages that a text search returns, capped at 500, and gives each row
 * a context menu. The overridden hooks share mMessages and mAdapter: PerformActionsOnCreation
 * builds an empty adapter, loadDataFromProvider replaces mMessages with the search results from
 * SmsRestoreProcessor, and setupDataInAdapter truncates that list, sorts it and copies it into the
 * adapter. The sort option flips a stored preference and re-runs setupDataInAdapter on the list
 * already loaded, without searching again. Opening a conversation hands the message's number, date
 * and backup file to a view whose intent a subclass supplies.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.Intent;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mirazo.BackupRestoreCommon.BackupContact;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.ContactsHelper;
import com.mirazo.BackupRestoreCommon.SearchResultActivityBase;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

public abstract class SearchResultActivity extends SearchResultActivityBase {

    /**
     * Search results. loadDataFromProvider replaces the whole list, so the adapter built around
     * the first list is refilled by copying in setupDataInAdapter.
     */
    private ArrayList<Message> mMessages = null;
    private MessageAdapter mAdapter;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // The cast fails when the menu was not raised from an adapter view, and the item is
            // then reported as unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException logException) {
            LogHelper.logError("Bad menuInfo", logException);
            return false;
        }

        // The list view is backed by mAdapter, so the row at info.position is a Message.
        Message message = (Message) getListView().getItemAtPosition(info.position);

        // Item IDs are the string resource IDs that mConvListOnCreateContextMenuListener used when
        // adding the entries, so each branch matches one entry of that menu.
        if (item.getItemId() == R.string.menu_view_conversation) {
            openMessages(message);
        } else if (item.getItemId() == R.string.menu_forward) {
            // Forwarding shares only the message body, as plain text through a chooser, and leaves
            // out the sender's number.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message.getBody());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_forward)));
        } else if (item.getItemId() == R.string.menu_clipboard) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(message.getBody());
            Toast.makeText(this, getResources().getText(R.string.message_copied_clipboard), Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.string.menu_dial_number) {
            com.mirazo.BackupRestoreCommon.Common.startDialer(this, message.getNumber());
        } else if (item.getItemId() == R.string.menu_send_message) {
            com.mirazo.BackupRestoreCommon.Common.startMessaging(this, message.getNumber());
        } else {
            // IDs not added by this activity's menu go to the superclass.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Each press flips the stored order, so a stored true becomes false, and changeSortOrder
        // then re-sorts the list that is already loaded.
        if (itemId == R.id.menu_sort_date) {
            changeSortOrder(!PreferenceHelper.getBooleanPreference(this, "Sort Message Ascending"));
        }
        // Every item, matched or not, is reported as handled, so none reaches the superclass.
        return true;
    }

    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Passes the same 500 that setupDataInAdapter caps the list at. Any CustomException from
        // the search goes to the caller.
        mMessages = SmsRestoreProcessor.Instance().searchMessages(
                this, getSearchText(), 500);
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void PerformActionsOnCreation() {
        // Starts with an empty list so the adapter has a non-null list before any search has run.
        mMessages = new ArrayList<>();
        mAdapter = new MessageAdapter(
                this, R.layout.message_row, mMessages, null);
        setListAdapter(mAdapter);
    }

    @Override
    protected void setupDataInAdapter() {
        // limit number of messages
        if (mMessages.size() > 500) {
            // Removes only the element at index 500. A 501-item result becomes 500 items, and the
            // toast then fills both placeholders of results_truncated with 500.
            mMessages.remove(500);
            Toast toast = Toast.makeText(this,
                    String.format(
                            getString(R.string.results_truncated),
                            500, 500),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        // populate list
        if (mMessages != null && mMessages.size() > 0) {
            // sort based on order
            if (PreferenceHelper.getBooleanPreference(
                    this, "Sort Message Ascending")) {
                // A true preference, which changeSortOrder announces as oldest first, sorts with
                // MessageComparer; otherwise Message's natural ordering is used.
                Collections.sort(mMessages, new MessageComparer());
            } else {
                Collections.sort(mMessages);
            }

            // Clearing first stops a re-sort from appending a second copy of the same messages.
            mAdapter.clear();
            int size = mMessages.size();
            for (int i = 0; i < size; i++) {
                mAdapter.add(mMessages.get(i));
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the same five entries for every row and uses each string resource ID as both item ID
     * and title, so onContextItemSelected can match on it.
     */
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // only show the menu for actual list items
            if (info.position > -1) {
                // A position of -1 means the press was not on a row, so no entries are added.
                menu.setHeaderTitle(R.string.message_options);

                menu.add(0, R.string.menu_view_conversation, 0, R.string.menu_view_conversation);
                menu.add(0, R.string.menu_forward, 0, R.string.menu_forward);
                menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);
                menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
            }
        }
    };

    /**
     * Saves the new order before re-running setupDataInAdapter, which reads the preference back.
     * Swapping the two steps would sort by the old order.
     */
    private void changeSortOrder(boolean sortAscending) {
        PreferenceHelper.setBooleanPreference(
                this, "Sort Message Ascending", sortAscending);
        Toast.makeText(this,
                sortAscending ? R.string.showing_oldest_first : R.string.showing_newest_first,
                Toast.LENGTH_SHORT).show();
        setupDataInAdapter();
    }

    /**
     * Subclasses return the intent for the conversation view, and openMessages adds the extras
     * that view reads.
     */
    protected abstract Intent createMessageViewIntent();

    private void openMessages(Message message) {
        MessageContactNumbers contactNumbers = new MessageContactNumbers();
        // Only this message's own number is added, so the conversation is looked up by that single
        // number.
        contactNumbers.addNumber(message.getNumber(), "", 0, 0L);
        // Makes the message's own backup file the current one before the conversation view is
        // started.
        BackupFileHelper.Instance().setCurrentBackupFile(message.getBackupFile());
        BackupContact contact = ContactsHelper.getContactForNumber(
                this, message.getNumber(), false);
        contactNumbers.setName(contact.getName());

        // prepare partial number matches for the lookup
        contactNumbers.preparePartialMatches();

        try {
            Intent intent = createMessageViewIntent();
            intent.putExtra("MessageContactNumbers", contactNumbers);
            // Passes the message date so the view can scroll to this message.
            intent.putExtra("MessageViewScrollToDate", message.getDate());
            intent.putExtra("CurrentBackupFile", message.getBackupFile());
            startActivity(intent);
        } catch (Exception logException) {
            // A failure to build or start the view is only logged, and the user sees no message.
            LogHelper.logError("Could not open messages", logException);
        }
    }
}
