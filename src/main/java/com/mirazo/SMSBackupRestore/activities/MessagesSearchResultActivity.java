/*
 * Shows the messages that a text search found across the selected backup files, sorted by date
 * according to a stored preference. The base class drives loading: performActionsOnCreation builds
 * an empty list and adapter, loadDataFromProvider replaces mMessages with the search result, and
 * setupDataInAdapter sorts that list and copies it into the adapter. Tapping a row either opens
 * its single attachment or raises a context menu, and the shared flag mShowAttachmentListMenu
 * tells the menu listener whether to list attachments or the usual message actions. When call logs
 * are among the selected files, a button leads to call search results, and an empty message result
 * jumps there by itself.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the search results of the Message Search.
 */
public class MessagesSearchResultActivity extends SearchResultActivityBase {

    /**
     * Replaced as a whole by loadDataFromProvider, then sorted in place and copied into mAdapter
     * by setupDataInAdapter.
     */
    private ArrayList<Message> mMessages = null;

    /**
     * Created in performActionsOnCreation over an empty list; setupDataInAdapter clears and
     * refills it on every load and every sort change.
     */
    private MessageAdapter mAdapter;

    /**
     * Set by onListItemClick just before showContextMenu, and reset by the menu listener once it
     * has built the attachment list, so a later long press shows the normal action menu.
     */
    private boolean mShowAttachmentListMenu;

    /**
     * Builds one of two menus for the row at info.position: an attachment list whose item ids are
     * 0 to count-1, or an action menu whose item ids are string resource ids, which is how
     * onContextItemSelected tells the two apart.
     */
    private final View.OnCreateContextMenuListener mConvListOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    // A negative position means the menu was not raised for a list row, so no menu
                    // items are added.
                    if (info.position > -1) {
                        menu.setHeaderTitle(R.string.message_options);

                        Message m = (Message) getListView().getItemAtPosition(info.position);

                        if (mShowAttachmentListMenu && (m != null)) {
                            mShowAttachmentListMenu = false;

                            // Each attachment item uses its loop index as its item id, which is
                            // later passed back to getAttachmentDetail; for example three
                            // attachments give ids 0, 1 and 2, labelled with their types and the
                            // numbers 1, 2 and 3.
                            for (int i = 0; i < m.getAttachmentsCount(); i++) {
                                Message.AttachmentDetail attachment = m.getAttachmentDetail(i);

                                menu.add(0, i, 0, String.format(getString(R.string.mms_tap_to_open_number),
                                        attachment.AttachmentType, i + 1));
                            }
                        }
                        else {
                            menu.add(0, R.string.menu_view_conversation, 0,
                                    R.string.menu_view_conversation);

                            menu.add(0, R.string.menu_forward, 0, R.string.menu_forward);

                            menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);

                            // Dial and send are offered unless BucketAddressHelper judges the
                            // number a bucket address; a null message still gets both.
                            if ((m == null) || (!BucketAddressHelper.isBucketAddress(m.getNumber()))) {
                                menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                                menu.add(0, R.string.menu_send_message, 0,
                                        R.string.menu_send_message);
                            }
                        }
                    }
                }
            };

    /**
     * Dispatches on the item id: the action ids are string resource ids, and any other id is taken
     * as an attachment index from the attachment-list menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Returns false without handling the item when the menu info is not the list's
            // AdapterContextMenuInfo.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        Message m = (Message) getListView().getItemAtPosition(info.position);

        if (item.getItemId() == R.string.menu_view_conversation) {
            openMessages(m);
            return true;
        }

        if (item.getItemId() == R.string.menu_forward) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, m.getBody());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_forward)));
            return true;
        }

        if (item.getItemId() == R.string.menu_clipboard) {
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            if (clipBoard != null) {
                clipBoard.setPrimaryClip(ClipData.newPlainText(null, m.getBody()));
                Toast.makeText(this, getText(R.string.copied_clipboard), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        if (item.getItemId() == R.string.menu_dial_number) {
            Common.startDialer(this, m.getNumber());
            return true;
        }

        if (item.getItemId() == R.string.menu_send_message) {
            Common.startMessaging(this, m.getNumber());
            return true;
        }

        // Reaching this point means the id matched none of the action ids, so it is the attachment
        // position assigned by the menu listener, mapped here to that attachment's Ordinal within
        // the message.
        int index = item.getItemId();
        BackupFile file = m.getBackupFile();
        int attachmentIndex = m.getIndex();
        int sequence = m.getAttachmentDetail(index).Ordinal;

        openAttachment(file, attachmentIndex, sequence);

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort_date) {
            // Toggles the order: reads the stored flag and passes its opposite, so newest-first
            // becomes oldest-first and back.
            boolean ascending = !PreferenceHelper.getBooleanPreference(MessagesSearchResultActivity.this, "sort_message_ascending");

            changeSortOrder(ascending);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View.OnCreateContextMenuListener getContextMenuListener() {
        return mConvListOnCreateContextMenuListener;
    }

    @Override
    protected void loadDataFromProvider() throws CustomException {
        // Passes 500, the same threshold that setupDataInAdapter checks before warning that
        // results were truncated.
        mMessages = BackupContentHelper.instance().searchMessages(this,
                getSearchText(), 500);
    }

    @Override
    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The outcome depends on the attachment count: none shows the action menu, exactly one is
        // opened straight away, and more than one shows the attachment picker through the flag.
        Message m = (Message) getListView().getItemAtPosition(position);

        int attachmentsCount = m.getAttachmentsCount();

        if (attachmentsCount <= 0) {
            mShowAttachmentListMenu = false;
            v.showContextMenu();
        }
        else if (attachmentsCount == 1) {
            Message.AttachmentDetail attachment = m.getAttachmentDetail(0);

            BackupFile file = m.getBackupFile();
            int attachmentIndex = m.getIndex();
            int sequence = attachment.Ordinal;

            openAttachment(file, attachmentIndex, sequence);
        }
        else {
            mShowAttachmentListMenu = true;
            v.showContextMenu();
        }
    }

    @Override
    protected void performActionsOnCreation() {
        // see if this is multiple file search
        int numberOfFiles = 0;

        // determine whether call logs are also present
        boolean callLogsPresent = false;

        // A file with calls sets callLogsPresent and is not counted even if it also has messages,
        // because the else-if only counts files without calls.
        List<BackupFile> filesToSearch = BackupFileHelper.Instance().getSelectedFiles();

        // The loop stops early once call logs are found and more than one file is counted, since
        // neither result can change after that.
        if ((filesToSearch != null) && (filesToSearch.size() > 0)) {
            for (int i = 0; i < filesToSearch.size(); i++) {
                BackupFile file = filesToSearch.get(i);
                if (file.hasCalls()) {
                    callLogsPresent = true;
                }
                else if (file.hasMessages()) {
                    numberOfFiles += 1;
                }

                // stop searching if multiple files and call logs present
                if (callLogsPresent && (numberOfFiles > 1)) {
                    // this will help avoid unnecessary search
                    break;
                }
            }
        }

        if (callLogsPresent) {
            mViewOtherButton.setText(R.string.view_call_logs);
            mViewOtherButton.setVisibility(View.VISIBLE);
            mViewOtherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCallSearchResults(true);
                }
            });
        }

        mMessages = new ArrayList<>();
        // The last argument is true only when more than one file counted toward numberOfFiles; for
        // example two message-only files plus one call file gives true.
        mAdapter = new MessageAdapter(this, mMessages, null, false,
                numberOfFiles > 1);

        setListAdapter(mAdapter);
    }

    @Override
    protected void setupDataInAdapter() {
        // show a message if the result count reached the threshold
        if (mMessages.size() > 500) {
            // Drops the element at index 500, the 501st result, and tells the user that the list
            // was cut at 500.
            mMessages.remove(500);
            Toast.makeText(this, String.format(getString(R.string.results_truncated), 500), Toast.LENGTH_SHORT).show();
        }

        if ((mMessages != null) && (mMessages.size() > 0)) {
            boolean ascending = PreferenceHelper.getBooleanPreference(MessagesSearchResultActivity.this,
                    "sort_message_ascending");

            // sort messages based on user preference
            if (ascending) {
                // Ascending uses MessageComparerAscending; otherwise the Message natural ordering
                // from compareTo is used.
                Collections.sort(mMessages, new MessageComparerAscending());
            }
            else {
                // use the natural ordering of messages
                Collections.sort(mMessages);
            }

            // Now populate adapter
            mAdapter.clear();
            // The adapter was cleared first, so reloading or re-sorting never shows the same
            // message twice.
            int count = mMessages.size();
            for (int i = 0; i < count; i++) {
                Message m = mMessages.get(i);

                mAdapter.add(m);
            }
        }
        else if (mViewOtherButton.getVisibility() == View.VISIBLE) {
            // No message results while the call-log button is visible: the call results open with
            // allowViewingMessages false, which also finishes this activity.
            openCallSearchResults(false);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the new order before re-running setupDataInAdapter, which reads the same preference
     * to choose the comparator.
     */
    private void changeSortOrder(boolean ascending) {
        PreferenceHelper.setBooleanPreference(MessagesSearchResultActivity.this,
                "sort_message_ascending", ascending);

        Toast.makeText(this, ascending ? R.string.showing_oldest_first : R.string.showing_newest_first,
                Toast.LENGTH_SHORT).show();

        // setup adapter again
        setupDataInAdapter();
    }

    /**
     * Opens the attached file
     *
     * @param file  : Backup file
     * @param index : Index of the message in the backup file
     * @param seq   : Sequence of attachment in the message
     */
    private void openAttachment(BackupFile file, int index, int seq) {
        showProgressDialog();
        // The helper receives the dialog that showProgressDialog just made visible, so the dialog
        // must be shown first.
        BackupContentHelper.instance().openAttachment(this, mProgressDialog, file, index, seq);
    }

    /**
     * Open the Call search results activity
     *
     * @param allowViewingMessages : True if allow opening messages activity from call logs
     */
    private void openCallSearchResults(boolean allowViewingMessages) {
        Intent intent = new Intent(this, CallsSearchResultActivity.class);

        intent.putExtra("SearchText", getSearchText());
        intent.putExtra("allow_view_messages", allowViewingMessages);
        startActivity(intent);

        // Without the option to return to messages, finish removes this screen, so going back from
        // call results skips it.
        if (!allowViewingMessages) {
            finish();
        }
    }

    /**
     * Opens the conversation thread for the message passed in
     *
     * @param message : Message object
     */
    private void openMessages(Message message) {
        // Builds a set holding only this message's number, named from a contacts lookup, and opens
        // the conversation scrolled to this message's date in its own backup file.
        MessageContactNumbers numbers = new MessageContactNumbers();

        numbers.addNumber(message.getNumber(), "", 0, 0L);
        numbers.setName(ContactsHelper.getContactForNumber(this, message.getNumber(), false).getName());

        numbers.preparePartialMatches();

        try {
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("MessageContactNumbers", numbers);
            intent.putExtra("MessageViewScrollToDate", message.getDate());
            intent.putExtra("CurrentBackupFile", message.getBackupFile());
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.logError(this, "Could not open messages", e);
        }
    }
}
