/*
 * Shows one conversation from a backup file as a list and lets the user act on single messages.
 * onCreate checks the intent extras, builds the adapter over the shared mMessages list and calls
 * loadMessages. loadMessages reads the conversation through runInBackground and hands it to
 * showMessages, which sorts it and optionally scrolls. Taps go through onMessageClick, which
 * either opens an attachment or sets mShowAttachmentListMenu before showing the context menu. The
 * context menu listener reads that flag to build either an attachment list or the standard
 * options, and onContextItemSelected acts on the chosen id.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the messages of one conversation ("MessageContactNumbers") in a backup file
 * ("CurrentBackupFile"), in the saved sort order, scrolled to "MessageViewScrollToDate" when
 * given. Attachments open through BackupContentHelper.openAttachment. The menu prints the
 * conversation, restores it, or flips the sort order.
 */
public class MessageListActivity extends ProtectedActivity {

    /**
     * The loading dialog and the attachment dialog share this tag, and mProgressDialog is
     * reassigned by both.
     */
    private static final String TAG_PROGRESS_DIALOG = "message_list_progress";

    /**
     * Backing list owned by the activity and shared with mAdapter. It is only changed in place
     * (cleared, refilled or sorted), so the adapter never needs a new list.
     */
    private final ArrayList<Message> mMessages = new ArrayList<>();
    private MessageAdapter mAdapter;
    private BackupFile mBackupFile;
    private MessageContactNumbers mContactNumbers;
    private ListView mListView;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Date of the message to scroll to once loading is done. 0, the default when the extra is
     * absent, means no scrolling.
     */
    private long mScrollToDate;
    /**
     * onMessageClick sets this just before showing the context menu. When it is true, the menu
     * lists attachments instead of the message options.
     */
    private boolean mShowAttachmentListMenu;

    private final View.OnCreateContextMenuListener mMessageOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    // A negative position means no list row was pressed, so no menu items are
                    // added.
                    if (info.position > -1) {
                        menu.setHeaderTitle(R.string.message_options);

                        Message m = (Message) mListView.getItemAtPosition(info.position);

                        if (mShowAttachmentListMenu && (m != null)) {
                            // Used once: a later long-press shows the standard options.
                            mShowAttachmentListMenu = false;

                            for (int i = 0; i < m.getAttachmentsCount(); i++) {
                                Message.AttachmentDetail attachment = m.getAttachmentDetail(i);

                                // The item id is the zero-based attachment index.
                                menu.add(0, i, 0, String.format(getString(R.string.mms_tap_to_open_number),
                                        attachment.AttachmentType, i + 1));
                            }
                        } else {
                            menu.add(0, R.string.menu_forward, 0, R.string.menu_forward);
                            menu.add(0, R.string.menu_clipboard, 0, R.string.menu_clipboard);

                            // A message whose number is a bucket address gets no dial or send
                            // options. A null item still gets them.
                            if ((m == null) || (!BucketAddressHelper.isBucketAddress(m.getNumber()))) {
                                menu.add(0, R.string.menu_dial_number, 0, R.string.menu_dial_number);
                                menu.add(0, R.string.menu_send_message, 0, R.string.menu_send_message);
                            }
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list);
        setGoBackOnUp(true);

        Intent intent = getIntent();
        mBackupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
        mContactNumbers = (MessageContactNumbers) intent.getSerializableExtra(MessageContactNumbers.BundleName);
        mScrollToDate = intent.getLongExtra("MessageViewScrollToDate", 0L);

        // Both extras are needed for loading and for the print and restore actions, so without
        // either one the screen closes at once.
        if (mBackupFile == null || mContactNumbers == null) {
            LogHelper.logError(this, "No backup file or conversation for MessageListActivity");
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String otherPartyName = mContactNumbers.getNameOrNumberForDisplay(this);
        setTitle(otherPartyName);

        mListView = findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }

        mAdapter = new MessageAdapter(this, mMessages, otherPartyName, true, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnCreateContextMenuListener(mMessageOnCreateContextMenuListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMessageClick(view, position);
            }
        });

        // Loading starts only after the adapter is attached, because showMessages notifies
        // mAdapter.
        loadMessages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_messages_view_sort_date) {
            // Flips the stored order. A missing preference reads as descending.
            boolean ascending = !PreferenceHelper.getBooleanPreference(this, "sort_message_ascending");
            PreferenceHelper.setBooleanPreference(this, "sort_message_ascending", ascending);
            Toast.makeText(this, ascending ? R.string.showing_oldest_first : R.string.showing_newest_first,
                    Toast.LENGTH_SHORT).show();
            sortMessages();
            mAdapter.notifyDataSetChanged();
            return true;
        } else if (itemId == R.id.menu_messages_view_print) {
            Intent intent = new Intent(this, ExportActivity.class);
            intent.putExtra("CurrentBackupFile", mBackupFile);
            intent.putExtra(MessageContactNumbers.BundleName, mContactNumbers);
            intent.putExtra("FileOperation", FileOperation.Print);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menu_messages_view_restore_conversation) {
            RestoreOptions restoreOptions = new RestoreOptions();
            // The restore covers SMS and media with duplicate checking, and ConversationToRestore
            // limits it to this conversation.
            restoreOptions.Sms = true;
            restoreOptions.Media = true;
            restoreOptions.CheckDuplicates = true;
            restoreOptions.ConversationToRestore = mContactNumbers;
            RestoreActivity.startConversationRestore(this, mBackupFile, restoreOptions);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            LogHelper.logError(this, "Bad menuInfo", e);
            return false;
        }

        Message m = (Message) mListView.getItemAtPosition(info.position);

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

        // Any other id comes from the attachment list menu, where the id is the attachment index.
        int index = item.getItemId();
        if (index >= 0 && index < m.getAttachmentsCount()) {
            openAttachment(m.getIndex(), m.getAttachmentDetail(index).Ordinal);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void onMessageClick(View view, int position) {
        Message m = (Message) mListView.getItemAtPosition(position);
        int attachmentsCount = m.getAttachmentsCount();

        // No attachments shows the options menu. Exactly one attachment opens it directly. Two or
        // more show a menu listing each attachment.
        if (attachmentsCount <= 0) {
            mShowAttachmentListMenu = false;
            view.showContextMenu();
        } else if (attachmentsCount == 1) {
            openAttachment(m.getIndex(), m.getAttachmentDetail(0).Ordinal);
        } else {
            mShowAttachmentListMenu = true;
            view.showContextMenu();
        }
    }

    private void openAttachment(int messageIndex, int attachmentOrdinal) {
        // Shows an indeterminate wait dialog, then passes it to BackupContentHelper together with
        // the backup file, the message's record index and the attachment's ordinal (not its menu
        // position).
        mProgressDialog = new ProgressDialogFragment.Builder(this)
                .setMessage(getString(R.string.please_wait))
                .setIndeterminate(true)
                .build();
        showDialogSafely(mProgressDialog, TAG_PROGRESS_DIALOG);
        BackupContentHelper.instance().openAttachment(this, mProgressDialog, mBackupFile, messageIndex, attachmentOrdinal);
    }

    private void sortMessages() {
        if (PreferenceHelper.getBooleanPreference(this, "sort_message_ascending")) {
            // Example: when the stored value is true, the oldest message comes first. When it is
            // false or missing, Message's natural ordering applies.
            Collections.sort(mMessages, new MessageComparerAscending());
        } else {
            // use the natural ordering of messages, newest first
            Collections.sort(mMessages);
        }
    }

    private void loadMessages() {
        // runInBackground is given both the load and the onLoaded steps. The loaded list is kept
        // in a field of the callback so that onLoaded can pass it to showMessages.
        mProgressDialog = runInBackground(getString(R.string.loading), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            private ArrayList<Message> mLoadedMessages;

            @Override
            public void load() throws CustomException {
                mLoadedMessages = BackupContentHelper.instance().getMessageList(MessageListActivity.this,
                        mBackupFile, mContactNumbers);
            }

            @Override
            public void onLoaded() {
                showMessages(mLoadedMessages);
            }
        });
    }

    private void showMessages(ArrayList<Message> messages) {
        // Clearing first makes a reload replace the list instead of appending to it. A null result
        // leaves the list empty, and the empty view shows.
        mMessages.clear();
        if (messages != null) {
            for (Message message : messages) {
                // The attachments are read from this file by their record index.
                message.setBackupFile(mBackupFile);
                mMessages.add(message);
            }
        }

        // Sorting happens before the scroll search, so the selected index is the row's position in
        // the order the list displays.
        sortMessages();
        mAdapter.notifyDataSetChanged();

        if (mScrollToDate > 0) {
            // The first message whose date equals mScrollToDate exactly is selected. Example: with
            // dates 300, 200 and 100 sorted newest first and a target of 200, row 1 is selected.
            // With no exact match, no row is selected.
            for (int i = 0; i < mMessages.size(); i++) {
                if (mMessages.get(i).getDate() == mScrollToDate) {
                    mListView.setSelection(i);
                    break;
                }
            }
        }
    }
}
