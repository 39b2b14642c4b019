package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.ProtectedListActivity;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;

/**
 * Lets the user tick conversations. On pause the ticked thread ids are saved to "Selected
 * Conversations", the list ConversationProcessor reads back.
 */
public class ConversationView extends ProtectedListActivity {

    private ArrayList<Conversation> mConversations = null;
    private ConversationAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list);

        setTitle(R.string.pref_select_conversations);

        // The adapter keeps this first list. loadDataFromProvider later replaces mConversations,
        // so setupDataInAdapter copies the same Conversation objects into the adapter in the same
        // order.
        mConversations = new ArrayList<>();
        mAdapter = new ConversationAdapter(this,
                R.layout.conversation_row, mConversations);
        setListAdapter(mAdapter);
        refreshView();

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Position indexes mConversations, which matches adapter order only because
                // setupDataInAdapter adds items in list order.
                Conversation conversation = mConversations.get(position);
                // Selection lives on the Conversation object, not in the ListView's choice state.
                // The row's checkbox shows it after the redraw.
                conversation.setSelected(!conversation.getSelected());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            for (int i = 0; i < mConversations.size(); i++) {
                mConversations.get(i).setSelected(true);
            }
            mAdapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.menu_unselect_all) {
            for (int i = 0; i < mConversations.size(); i++) {
                mConversations.get(i).setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ticked threads 12 and 40 give "12,40". No selection gives "".
        StringBuilder selectedConversations = new StringBuilder();
        if (mConversations != null) {
            for (int x = 0; x < mConversations.size(); x++) {
                Conversation selectedConversation = mConversations.get(x);
                if (selectedConversation.getSelected()) {
                    if (selectedConversations.length() > 0) {
                        selectedConversations.append(",");
                    }
                    selectedConversations.append(selectedConversation.getThreadId());
                }
            }
        }
        // Written on every pause, even when empty, so unticking everything clears the saved
        // selection.
        PreferenceHelper.setStringPreference(this, "Selected Conversations", selectedConversations.toString());
    }

    @Override
    protected String getWaitMessage() {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // First skip threads with no messages. If that leaves nothing, retry with all threads so
        // the list is not empty just because of the filter.
        mConversations = ConversationProcessor.getConversationList(this, true);
        if (mConversations.size() <= 0) {
            LogHelper.logDebug("Found 0 conversations, trying to load without excluding 0 message count...");
            mConversations = ConversationProcessor.getConversationList(this, false);
        }

        LogHelper.logDebug("Conversations loaded: " + mConversations.size());
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupDataInAdapter() {
        mAdapter.clear();

        if (mConversations != null && mConversations.size() > 0) {
            for (int i = 0; i < mConversations.size(); i++) {
                mAdapter.add((mConversations.get(i)));
            }
        }
    }

    private class ConversationAdapter extends ArrayAdapter<Conversation> {

        private int mRowResourceId;
        private LayoutInflater mInflater;

        public ConversationAdapter(Context context, int rowResourceId, ArrayList<Conversation> items) {
            super(context, rowResourceId, items);
            mInflater = LayoutInflater.from(context);
            mRowResourceId = rowResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = convertView;

            // Rows are recycled, so every field below must be set each time or stale values from
            // another conversation remain.
            if (currentView == null) {
                currentView = mInflater.inflate(mRowResourceId, null);
            }

            Conversation conversation = getItem(position);
            if (conversation != null) {

                ((TextView) currentView.findViewById(R.id.conversation_body)).setText(conversation.getBody());
                ((TextView) currentView.findViewById(R.id.conversation_name)).setText(conversation.getNameOrNumberForHeader());
                ((TextView) currentView.findViewById(R.id.conversation_count)).setText(String.format(getString(R.string.number_of_records), conversation.getMessageCount()));

                CheckedTextView selectedCheckBox = (CheckedTextView) currentView.findViewById(R.id.conversation_selected);
                selectedCheckBox.setChecked(conversation.getSelected());
            }

            return currentView;
        }
    }
}
