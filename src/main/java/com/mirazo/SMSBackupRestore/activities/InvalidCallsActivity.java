/*
 * Shows a read-only list of the call records that an operation marked invalid. It takes them from
 * the serialized result in the launching intent and draws them with the calls summary adapter.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.CallDetail;

import java.util.ArrayList;

/**
 * Lists the call logs that a backup or restore skipped as invalid, from the result passed under
 * "BackupRestoreOperationResult".
 */
public class InvalidCallsActivity extends ProtectedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list_activity);
        setTitle(R.string.invalid_calls);
        setGoBackOnUp(true);

        // The list starts empty, so a missing extra or a result with no invalid calls still gives
        // the adapter a list, and the empty view appears instead of a crash.
        ArrayList<CallDetail> invalidCalls = new ArrayList<>();
        BackupRestoreOperationResult result =
                (BackupRestoreOperationResult) getIntent().getSerializableExtra("BackupRestoreOperationResult");
        if (result != null && result.getInvalidCalls() != null) {
            invalidCalls.addAll(result.getInvalidCalls());
        }

        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter gets this separate list, not the result's own collection.
        listView.setAdapter(new CallsSummaryActivity.CallDetailAdapter(this, invalidCalls, false));
    }
}
