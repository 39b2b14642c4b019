/*
 * Loads the file's conversations once with runInBackground, keeps them in mContacts, and shows a
 * filtered copy through ContactAdapter. load only stores the result; onLoaded sorts mContacts,
 * fills the date span line and refreshes the list. The filter field stays hidden until the search
 * menu item reveals it, and each keystroke rebuilds the adapter's list from mContacts. A tap
 * either returns the conversation as the result or opens MessageListActivity for it.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the conversations in a messages backup file ("CurrentBackupFile"), newest first, with each
 * one's message count, last message and dates. Tapping one opens its messages. With
 * "FileOperation" 15 the screen picks a conversation for export instead and returns it under
 * "MessageContactNumbers".
 */
public class ContactListActivity extends ProtectedActivity {
    /**
     * Tag for the progress dialog shown while the file is analysed.
     */
    private static final String TAG_PROGRESS_DIALOG = "contact_list_progress";

    /**
     * Every conversation from the file, sorted; the adapter holds only the filtered subset.
     */
    private final ArrayList<MessageContactNumbers> mContacts = new ArrayList<>();
    private ContactAdapter mAdapter;
    private BackupFile mBackupFile;
    /**
     * From delete_after_processing_finished; onDestroy deletes the file when it is set.
     */
    private boolean mDeleteFileOnDestroy;
    private boolean mPickForExport;
    private ProgressDialogFragment mProgressDialog;
    private SearchView mFilterSearchView;
    /**
     * Never null; holds the text as typed.
     */
    private String mFilterText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);
        setTitle(R.string.messages);
        setGoBackOnUp(true);

        Intent intent = getIntent();
        mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
        mDeleteFileOnDestroy = intent.getBooleanExtra("delete_after_processing_finished", false);
        // A missing extra counts as FileOperation.View.
        mPickForExport = intent.getIntExtra("FileOperation", FileOperation.View) == FileOperation.Export;

        // Without a file, the screen closes before any list or load is set up.
        if (mBackupFile == null) {
            LogHelper.logError(this, "No backup file available for ContactListActivity");
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (mPickForExport) {
            // Replaces the title set above, so the picking mode shows at the top.
            setTitle(R.string.select_a_conversation);
        }

        ListView listView = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }

        // The adapter wraps its own empty list, separate from mContacts, which updateAdapter
        // refills.
        mAdapter = new ContactAdapter(this, new ArrayList<MessageContactNumbers>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onContactClick(mAdapter.getItem(position));
            }
        });

        mFilterSearchView = findViewById(R.id.contact_list_filter_searchView);
        mFilterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mFilterText = newText == null ? "" : newText;
                // Null becomes empty, which updateAdapter treats as no filter.
                updateAdapter();
                return true;
            }
        });

        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same menu is used in both modes, so the filter is also available while picking.
        getMenuInflater().inflate(R.menu.contact_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_contact_list_search) {
            // Shows the filter field and puts the cursor in it.
            mFilterSearchView.setVisibility(View.VISIBLE);
            mFilterSearchView.setIconified(false);
            mFilterSearchView.requestFocus();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A file downloaded or received only for viewing is removed when the screen closes.
        if (isFinishing() && mDeleteFileOnDestroy && mBackupFile != null) {
            // isFinishing is false on a configuration change, so a recreated screen keeps its
            // file.
            DownloadService.deleteViewedFile(this, mBackupFile);
        }
    }

    private void onContactClick(MessageContactNumbers contact) {
        if (contact == null) {
            return;
        }

        if (mPickForExport) {
            // The conversation goes back under MessageContactNumbers.BundleName, and the screen
            // closes without opening it.
            setResult(RESULT_OK, new Intent().putExtra(MessageContactNumbers.BundleName, contact));
            finish();
            return;
        }

        Intent intent = new Intent(this, MessageListActivity.class);
        // MessageListActivity gets both the conversation and the file it came from.
        intent.putExtra(MessageContactNumbers.BundleName, contact);
        intent.putExtra("CurrentBackupFile", mBackupFile);
        startActivity(intent);
    }

    private void loadContacts() {
        mProgressDialog = runInBackground(getString(R.string.analysing_file), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            // Filled by load and copied into mContacts by onLoaded.
            private List<MessageContactNumbers> mLoadedContacts;

            @Override
            public void load() throws CustomException {
                mLoadedContacts = BackupContentHelper.instance()
                        .getContactList(ContactListActivity.this, mBackupFile).getContacts();
            }

            @Override
            public void onLoaded() {
                mContacts.clear();
                if (mLoadedContacts != null) {
                    mContacts.addAll(mLoadedContacts);
                }
                // Sorted by MessageContactNumbers' own ordering before the date line and the list
                // are built.
                Collections.sort(mContacts);
                showDates();
                updateAdapter();
            }
        });
    }

    /**
     * Shows the span from the first to the last message in the file.
     */
    private void showDates() {
        TextView datesTextView = findViewById(R.id.contact_list_dates_textView);
        // Long.MAX_VALUE and 0 are sentinels; if either survives the loop, no usable date was
        // found.
        long firstDate = Long.MAX_VALUE;
        long lastDate = 0;
        for (MessageContactNumbers contact : mContacts) {
            // First dates of 0 or less are skipped so they cannot pull the start down. For
            // example, first dates 0, 100 and 50 with last dates 120 and 200 give the span 50 to
            // 200.
            if (contact.getFirstMessageDate() > 0) {
                firstDate = Math.min(firstDate, contact.getFirstMessageDate());
            }
            lastDate = Math.max(lastDate, contact.getLastMessageDate());
        }

        // An empty list leaves both sentinels in place, so the line is hidden.
        if (lastDate > 0 && firstDate != Long.MAX_VALUE) {
            DateFormat dateFormat = Common.getDateFormatToUse(this);
            datesTextView.setText(getString(R.string.one_dash_two, dateFormat.format(firstDate), dateFormat.format(lastDate)));
            datesTextView.setVisibility(View.VISIBLE);
        } else {
            datesTextView.setVisibility(View.GONE);
        }
    }

    private void updateAdapter() {
        mAdapter.clear();
        // Lower-cased with the default locale, matching how names are lower-cased, so "ann"
        // matches "Anna"; numbers get the text as typed.
        String filter = mFilterText.toLowerCase(Locale.getDefault());
        for (MessageContactNumbers contact : mContacts) {
            String name = contact.getNameOrNumberForDisplay(this);
            // An empty filter keeps every conversation.
            if (TextUtils.isEmpty(filter)
                    || (name != null && name.toLowerCase(Locale.getDefault()).contains(filter))
                    || contact.containsNumber(mFilterText)) {
                mAdapter.add(contact);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private class ContactAdapter extends ArrayAdapter<MessageContactNumbers> {
        /**
         * Fetched once when the adapter is made and reused for every row.
         */
        private final DateFormat mDateFormat;
        private final LayoutInflater mInflater;

        ContactAdapter(Context context, List<MessageContactNumbers> contacts) {
            super(context, R.layout.contact_row, contacts);
            mInflater = LayoutInflater.from(context);
            mDateFormat = Common.getDateFormatToUse(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows skip inflation but have every field set again.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.contact_row, parent, false);
            }

            MessageContactNumbers contact = getItem(position);
            // The count both picks the plural form and fills in the number; the date shown is the
            // last message's.
            if (contact != null) {
                ((TextView) rowView.findViewById(R.id.contact_name)).setText(contact.getNameOrNumberForDisplay(getContext()));
                ((TextView) rowView.findViewById(R.id.contact_message)).setText(contact.getBody());
                ((TextView) rowView.findViewById(R.id.contact_message_count)).setText(getResources().getQuantityString(
                        R.plurals.number_of_messages, contact.getCount(), contact.getCount()));
                ((TextView) rowView.findViewById(R.id.contact_dates)).setText(mDateFormat.format(contact.getLastMessageDate()));
            }

            return rowView;
        }
    }
}
