/*
 * Shows a read-only list of the messages that an operation marked invalid. It reads them from the
 * serialized result in the launching intent and draws them with MessageAdapter.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.MessageAdapter;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.Message;

import java.util.ArrayList;

/**
 * Lists the messages that a backup or restore skipped as invalid, from the result passed under
 * "BackupRestoreOperationResult".
 */
public class InvalidMessagesActivity extends ProtectedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list_activity);
        setTitle(R.string.invalid_messages);
        setGoBackOnUp(true);

        // The list begins empty, so a null result or a null invalid-message list leads to the
        // empty view rather than a crash.
        ArrayList<Message> invalidMessages = new ArrayList<>();
        BackupRestoreOperationResult result =
                (BackupRestoreOperationResult) getIntent().getSerializableExtra("BackupRestoreOperationResult");
        if (result != null && result.getInvalidMessages() != null) {
            invalidMessages.addAll(result.getInvalidMessages());
        }

        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // No other party name is passed here, unlike the conversation screen, which passes the
        // contact's display name.
        listView.setAdapter(new MessageAdapter(this, invalidMessages, null, false, false));
    }
}
