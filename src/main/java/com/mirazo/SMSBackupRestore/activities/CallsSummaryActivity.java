/*
 * Runs two views in one ListView, the contact summary and one contact's calls, and swaps them by
 * changing the adapter. mSelectedContact marks which view is shown. onContactClick and showSummary
 * switch between them and keep the back callback, title and options menu in step. Both lists load
 * through runInBackground: the load step only stores results, and the onLoaded step copies them
 * into mContacts or mCalls. The search filter acts on the contact summary, and the date order is
 * shared with CallsSearchResultActivity through the sort_message_ascending preference.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallDetailComparerAscending;
import com.mirazo.SMSBackupRestore.models.ContactListResult;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows the call logs of a backup file ("CurrentBackupFile"): first one row per contact with the
 * number of calls, then, for a tapped contact, that contact's calls. With "FileOperation" 15 the
 * screen picks a contact for export instead and returns it under "CallContactNumbers".
 */
public class CallsSummaryActivity extends ProtectedActivity {
    /**
     * Passed with both loads to runInBackground, so the contact and call loads share one progress
     * dialog tag.
     */
    private static final String TAG_PROGRESS_DIALOG = "calls_summary_progress";

    /**
     * Holds the filtered contacts. It wraps its own list, separate from mContacts, and
     * updateContactsAdapter refills it.
     */
    private CallContactsAdapter mContactsAdapter;
    /**
     * Every contact loaded from the file, unfiltered; the source that updateContactsAdapter
     * filters from.
     */
    private final ArrayList<CallContactNumbers> mContacts = new ArrayList<>();
    /**
     * Wraps mCalls directly, so changing mCalls and notifying redraws the calls view.
     */
    private CallDetailAdapter mCallsAdapter;
    private final ArrayList<CallDetail> mCalls = new ArrayList<>();
    private BackupFile mBackupFile;
    /**
     * Null while the contact summary is shown, otherwise the contact whose calls are shown. Item
     * taps, menu visibility and stale load results all check it.
     */
    private CallContactNumbers mSelectedContact;
    /**
     * From the delete_after_processing_finished extra; onDestroy deletes the file when it is set.
     */
    private boolean mDeleteFileOnDestroy;
    /**
     * Set from the FileOperation extra; besides changing onContactClick, it also keeps the options
     * menu from being inflated.
     */
    private boolean mPickForExport;
    private ListView mListView;
    private ProgressDialogFragment mProgressDialog;
    /**
     * The search text as typed, never null. It is matched against names after lower-casing and
     * against numbers as it is.
     */
    private String mFilterText = "";

    /**
     * Back from a contact's calls returns to the contact list.
     */
    private final OnBackPressedCallback mBackToSummaryCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            showSummary();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_summary_list);
        setTitle(R.string.call_logs);
        setGoBackOnUp(true);
        // Registered with this activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, mBackToSummaryCallback);

        Intent intent = getIntent();
        mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
        mDeleteFileOnDestroy = intent.getBooleanExtra("delete_after_processing_finished", false);
        // A missing FileOperation extra counts as FileOperation.View, so only an explicit Export
        // switches to picking.
        mPickForExport = intent.getIntExtra("FileOperation", FileOperation.View) == FileOperation.Export;

        // Without a file nothing can be loaded, so the screen closes before the list is wired or a
        // load starts.
        if (mBackupFile == null) {
            LogHelper.logError(this, "No backup file available for CallsSummaryActivity");
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mListView = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }

        // The contacts adapter starts on its own empty list; updateContactsAdapter fills it after
        // the load.
        mContactsAdapter = new CallContactsAdapter(this, new ArrayList<CallContactNumbers>());
        mCallsAdapter = new CallDetailAdapter(this, mCalls, false);
        mListView.setAdapter(mContactsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same ListView shows the calls once a contact is picked, and taps on call
                // rows are ignored here.
                if (mSelectedContact == null) {
                    onContactClick(mContactsAdapter.getItem(position));
                }
            }
        });

        ((TextView) findViewById(R.id.calls_summary_list_dates_textView)).setText(
                Common.getDateTimeFormatToUse(this).format(mBackupFile.getBackupDate()));
        // The layout's view-messages button is always hidden on this screen.
        findViewById(R.id.calls_summary_list_view_messages_button).setVisibility(View.GONE);

        SearchView searchView = findViewById(R.id.calls_summary_list_filter_searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting reuses the change handler, so both apply the same filter.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Null becomes empty, which updateContactsAdapter treats as no filter.
                mFilterText = newText == null ? "" : newText;
                updateContactsAdapter();
                return true;
            }
        });

        // The first load; until it finishes, both lists are empty.
        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In export mode no options menu is inflated, so print, restore and sort are unavailable
        // while picking.
        if (!mPickForExport) {
            getMenuInflater().inflate(R.menu.calls_view, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Restoring and sorting apply to one contact's calls.
        MenuItem restoreItem = menu.findItem(R.id.menu_calls_view_restore_conversation);
        if (restoreItem != null) {
            // onContactClick and showSummary call invalidateOptionsMenu, which reruns this and
            // flips these items.
            restoreItem.setVisible(mSelectedContact != null);
        }

        MenuItem sortItem = menu.findItem(R.id.menu_calls_view_sort_date);
        if (sortItem != null) {
            sortItem.setVisible(mSelectedContact != null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_calls_view_print) {
            Intent intent = new Intent(this, ExportActivity.class);
            intent.putExtra("CurrentBackupFile", mBackupFile);
            intent.putExtra("FileOperation", FileOperation.Print);
            // Without a selected contact only the file is passed to ExportActivity.
            if (mSelectedContact != null) {
                intent.putExtra("CallContactNumbers", mSelectedContact);
            }
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_calls_view_restore_conversation) {
            // The item is hidden while no contact is selected, so mSelectedContact is set when
            // this runs and becomes ConversationToRestore.
            RestoreOptions restoreOptions = new RestoreOptions();
            restoreOptions.CallLogs = true;
            restoreOptions.CheckDuplicates = true;
            restoreOptions.ConversationToRestore = mSelectedContact;
            RestoreActivity.startConversationRestore(this, mBackupFile, restoreOptions);
            return true;
        } else if (itemId == R.id.menu_calls_view_sort_date) {
            // The same toggle as in CallsSearchResultActivity; only mCalls is re-sorted, and the
            // contact summary keeps its order.
            boolean ascending = !PreferenceHelper.getBooleanPreference(this, "sort_message_ascending");
            PreferenceHelper.setBooleanPreference(this, "sort_message_ascending", ascending);
            Toast.makeText(this, ascending ? R.string.showing_oldest_first : R.string.showing_newest_first,
                    Toast.LENGTH_SHORT).show();
            sortCalls();
            mCallsAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A file downloaded or received only for viewing is removed when the screen closes.
        if (isFinishing() && mDeleteFileOnDestroy && mBackupFile != null) {
            // Runs only when the screen is really closing. isFinishing is false on a recreation
            // such as rotation, so the file survives that.
            DownloadService.deleteViewedFile(this, mBackupFile);
        }
    }

    private void onContactClick(CallContactNumbers contact) {
        if (contact == null) {
            return;
        }

        if (mPickForExport) {
            setResult(RESULT_OK, new Intent().putExtra("CallContactNumbers", contact));
            finish();
            return;
        }

        mSelectedContact = contact;
        // Back now returns to the summary instead of closing the screen.
        mBackToSummaryCallback.setEnabled(true);
        setTitle(contact.getNameOrNumberForDisplay(this));
        // Cleared before the adapter swap, so the previous contact's calls are not shown while the
        // new ones load.
        mCalls.clear();
        mListView.setAdapter(mCallsAdapter);
        invalidateOptionsMenu();
        loadCalls(contact);
    }

    private void showSummary() {
        // The filtered contacts in mContactsAdapter are kept, so the summary returns with the same
        // filter applied.
        mSelectedContact = null;
        mBackToSummaryCallback.setEnabled(false);
        setTitle(R.string.call_logs);
        mListView.setAdapter(mContactsAdapter);
        invalidateOptionsMenu();
    }

    private void loadContacts() {
        mProgressDialog = runInBackground(getString(R.string.retrieving_calls), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            // Filled by load and read only by onLoaded, so the screen's lists change only in
            // onLoaded.
            private List<CallContactNumbers> mLoadedContacts;

            @Override
            public void load() throws CustomException {
                ContactListResult<CallContactNumbers> result =
                        BackupContentHelper.instance().getCallContactList(CallsSummaryActivity.this, mBackupFile);
                // Only the contacts are kept from the result.
                mLoadedContacts = result.getContacts();
            }

            @Override
            public void onLoaded() {
                // Replaces earlier contacts rather than adding to them; a null result leaves the
                // summary empty.
                mContacts.clear();
                if (mLoadedContacts != null) {
                    mContacts.addAll(mLoadedContacts);
                }
                updateContactsAdapter();
            }
        });
    }

    /**
     * contact is final so onLoaded can compare it with mSelectedContact.
     */
    private void loadCalls(final CallContactNumbers contact) {
        mProgressDialog = runInBackground(getString(R.string.retrieving_calls), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            private List<CallDetail> mLoadedCalls;

            @Override
            public void load() throws CustomException {
                mLoadedCalls = BackupContentHelper.instance().getCallList(CallsSummaryActivity.this,
                        mBackupFile, contact, 0, 0);
            }

            @Override
            public void onLoaded() {
                // The contact may have been left while the calls loaded.
                if (mSelectedContact != contact) {
                    // Compares by reference. Going back sets mSelectedContact to null, and tapping
                    // another contact sets a different object; both drop this result.
                    return;
                }

                mCalls.clear();
                if (mLoadedCalls != null) {
                    mCalls.addAll(mLoadedCalls);
                }
                // New calls are sorted by the stored preference before they are shown.
                sortCalls();
                mCallsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void sortCalls() {
        // Ascending order uses CallDetailComparerAscending; otherwise CallDetail's own compareTo
        // decides.
        if (PreferenceHelper.getBooleanPreference(this, "sort_message_ascending")) {
            Collections.sort(mCalls, new CallDetailComparerAscending());
        } else {
            Collections.sort(mCalls);
        }
    }

    private void updateContactsAdapter() {
        mContactsAdapter.clear();
        // Lower-cased with the default locale, the same locale used for names, so "ann" matches
        // "Anna".
        String filter = mFilterText.toLowerCase(Locale.getDefault());
        for (CallContactNumbers contact : mContacts) {
            String name = contact.getNameOrNumberForDisplay(this);
            // Numbers are checked with the text as typed, not lower-cased; an empty filter keeps
            // every contact.
            if (TextUtils.isEmpty(filter)
                    || (name != null && name.toLowerCase(Locale.getDefault()).contains(filter))
                    || contact.containsNumber(mFilterText)) {
                mContactsAdapter.add(contact);
            }
        }
        mContactsAdapter.notifyDataSetChanged();
    }

    /**
     * Renders one row per contact with the display name and call count in the calls_summary_row
     * layout.
     */
    private class CallContactsAdapter extends ArrayAdapter<CallContactNumbers> {
        private final LayoutInflater mInflater;

        CallContactsAdapter(Context context, List<CallContactNumbers> contacts) {
            super(context, R.layout.calls_summary_row, contacts);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                // Recycled rows skip inflation; every field is still set on each call.
                rowView = mInflater.inflate(R.layout.calls_summary_row, parent, false);
            }

            CallContactNumbers contact = getItem(position);
            // getCount both picks the plural form and fills in the number, so a count of 1 gives
            // the singular string.
            if (contact != null) {
                ((TextView) rowView.findViewById(R.id.calls_summary_contact_name_textview))
                        .setText(contact.getNameOrNumberForDisplay(getContext()));
                ((TextView) rowView.findViewById(R.id.calls_summary_contact_call_count_textview))
                        .setText(getResources().getQuantityString(R.plurals.number_of_calls,
                                contact.getCount(), contact.getCount()));
                // The row layout also has date and type views; they are hidden because a summary
                // row stands for no single call.
                rowView.findViewById(R.id.calls_summary_contact_call_date_textview).setVisibility(View.GONE);
                rowView.findViewById(R.id.calls_summary_contact_call_type_imageview).setVisibility(View.GONE);
            }

            return rowView;
        }
    }

    /**
     * Renders call records with the contact, date, duration and a call type icon. With
     * showFileName each row also names its backup file.
     */
    public static class CallDetailAdapter extends ArrayAdapter<CallDetail> {
        private final LayoutInflater mInflater;
        /**
         * Set by the caller. CallsSearchResultActivity passes true when more than one searched
         * file has calls, and this screen passes false.
         */
        private final boolean mShowFileName;

        public CallDetailAdapter(Context context, List<CallDetail> calls, boolean showFileName) {
            super(context, R.layout.calls_details_row, calls);
            mInflater = LayoutInflater.from(context);
            mShowFileName = showFileName;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.calls_details_row, parent, false);
            }

            CallDetail call = getItem(position);
            if (call == null) {
                return rowView;
            }

            Context context = getContext();
            ((TextView) rowView.findViewById(R.id.call_details_number_textView))
                    .setText(call.getNameAndNumberForDisplay(context));
            ((TextView) rowView.findViewById(R.id.call_details_date_textView))
                    .setText(Common.getDateTimeFormatToUse(context).format(call.getDate()));
            // Narrowed to int because getQuantityString takes int counts; a duration of 90 picks
            // the plural form and shows 90.
            int duration = (int) call.getDuration();
            ((TextView) rowView.findViewById(R.id.call_details_duration_textView))
                    .setText(context.getResources().getQuantityString(R.plurals.number_of_seconds, duration, duration));

            ImageView typeImageView = rowView.findViewById(R.id.call_details_type_imageView);
            int iconId = getCallTypeIcon(call.getCallType());
            if (iconId != 0) {
                typeImageView.setImageResource(iconId);
                typeImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the row; the visibility is set on every bind
                // because rows are recycled.
                typeImageView.setVisibility(View.INVISIBLE);
            }

            TextView fileTextView = rowView.findViewById(R.id.call_details_file_textView);
            // Both branches set the visibility, since a recycled row may still show a file name
            // from its last item.
            if (mShowFileName && call.getBackupFile() != null) {
                fileTextView.setText(call.getBackupFile().getFileName());
                fileTextView.setVisibility(View.VISIBLE);
            } else {
                fileTextView.setVisibility(View.GONE);
            }

            return rowView;
        }

        /**
         * The call log types: 1 incoming, 2 outgoing, 3 missed. Others have no icon.
         */
        private static int getCallTypeIcon(int callType) {
            // Any other type, for example 4, returns 0, which getView takes as no icon.
            switch (callType) {
                case 1:
                    return R.drawable.ic_call_received_black;
                case 2:
                    return R.drawable.ic_call_made_black;
                case 3:
                    return R.drawable.ic_call_missed_black;
                default:
                    return 0;
            }
        }
    }
}
