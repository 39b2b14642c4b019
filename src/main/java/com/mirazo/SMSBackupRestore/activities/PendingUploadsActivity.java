package com.mirazo.SMSBackupRestore.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.UploadQueueItemListAdapter;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload queue: lists the files waiting for a cloud upload, starts the upload, and in
 * selection mode (menu) removes the chosen files from the queue.
 */
public class PendingUploadsActivity extends CustomActionBarActivity {
    private UploadQueueItemListAdapter mAdapter;
    private ListView mListView;
    private TextView mInfoTextView;
    private View mOkButton;
    private View mDeleteButton;
    private boolean mSelectionMode;
    private BroadcastReceiver mUploadReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_uploads_activity);
        setTitle(R.string.view_upload_queue);

        mInfoTextView = findViewById(R.id.pending_uploads_activity_info_textView);
        mOkButton = findViewById(R.id.pending_uploads_activity_ok_button);
        mDeleteButton = findViewById(R.id.pending_uploads_activity_delete_button);
        mListView = findViewById(android.R.id.list);

        mAdapter = new UploadQueueItemListAdapter(this, new ArrayList<>(), false);
        mListView.setAdapter(mAdapter);
        // The rows are not Checkable, so their check boxes follow the list's choices by hand.
        mListView.setOnItemClickListener((parent, view, position, id) -> showCheckedRows());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                showCheckedRows();
            }
        });

        mOkButton.setOnClickListener(view -> startUpload());
        mDeleteButton.setOnClickListener(view -> confirmRemoveSelected());
        setSelectionMode(false);

        setGoBackOnUp(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pending_uploads, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_pending_uploads_toggle_selection) {
            setSelectionMode(!mSelectionMode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadQueue();

        // An upload started or finished elsewhere changes the queue, so the list is read again.
        if (mUploadReceiver == null) {
            mUploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(PendingUploadsActivity.this::loadQueue);
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_started");
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_finished");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadReceiver, filter);
    }

    private void loadQueue() {
        List<UploadQueueItem> queue = PendingUploadWorker.getCurrentQueue(this);
        mListView.clearChoices();
        mAdapter.clear();
        mAdapter.addAll(queue);
        mInfoTextView.setText(queue.isEmpty() ? R.string.no_files_found_in_queue : R.string.pending_uploads_info);
        mOkButton.setEnabled(!queue.isEmpty());
        showCheckedRows();
    }

    /**
     * In selection mode each row has a check box and the delete button replaces the upload
     * button. Leaving it drops the choices and brings back the last-try icons.
     */
    private void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        mListView.clearChoices();
        mListView.setChoiceMode(selectionMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        mAdapter.setAllowSelection(selectionMode);
        mAdapter.setShowErrorTypeImage(!selectionMode);
        mAdapter.notifyDataSetChanged();
        mOkButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        mDeleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    private void showCheckedRows() {
        int first = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            CheckedTextView checkedTextView = mListView.getChildAt(i).findViewById(R.id.list_item_checkedTextView);
            if (checkedTextView != null) {
                checkedTextView.setChecked(mListView.isItemChecked(first + i));
            }
        }
    }

    /**
     * The worker uploads as soon as its Wi-Fi and charging conditions allow, and the home screen
     * shows its progress.
     */
    private void startUpload() {
        if (PendingUploadWorker.isUploadInProgress()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.upload_in_progress_try_later));
            return;
        }

        PendingUploadWorker.checkConditionsAndStartUpload(this);
        finish();
    }

    private void confirmRemoveSelected() {
        final List<UploadQueueItem> selected = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(mAdapter.getItem(i));
            }
        }

        if (selected.isEmpty()) {
            return;
        }

        // The queue must not change under a running upload.
        if (PendingUploadWorker.isUploadInProgress()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.upload_in_progress_try_later));
            return;
        }

        AlertDialogHelper.DisplayMessage(this, getString(R.string.confirm_remove_from_queue, selected.size()),
                R.string.button_yes, (dialog, which) -> {
                    // An item is one file for one cloud, so only the chosen pairs leave the queue.
                    List<UploadQueueItem> queue = PendingUploadWorker.getCurrentQueue(this);
                    List<UploadQueueItem> remaining = new ArrayList<>();
                    for (UploadQueueItem queued : queue) {
                        if (!isSelected(queued, selected)) {
                            remaining.add(queued);
                        }
                    }
                    PendingUploadWorker.updateQueue(this, remaining);
                    setSelectionMode(false);
                    loadQueue();
                },
                R.string.button_no, null);
    }

    private static boolean isSelected(UploadQueueItem queued, List<UploadQueueItem> selected) {
        for (UploadQueueItem item : selected) {
            if (item.getFilePath().equals(queued.getFilePath()) && item.getCloudType().equals(queued.getCloudType())) {
                return true;
            }
        }
        return false;
    }
}
