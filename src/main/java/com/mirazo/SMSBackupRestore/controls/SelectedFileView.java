/*
 * A restore-selection row: a switch titled by backup mode, plus date, file-name, details and
 * action text views describing the chosen backup file or files. Callers pass the mode to
 * initialize, then call setFile or setFiles, which fill the views and turn the switch on;
 * getFilesIfChecked hands back the selection only while the switch is on. The switch listener and
 * the action text forward events to the hosting Context when it implements
 * IRestoreSelectionHandler, and they ask it to pick files when the switch is turned on with none
 * selected. mFiles is the state that the listeners, the setters and the getters all share.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileComparer;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectedFileView extends LinearLayout {
    /**
     * Implemented by the hosting Context. setupView picks it up with an instanceof check, so with
     * any other Context both callbacks are skipped.
     */
    public interface IRestoreSelectionHandler {
        void startFileSelection(String backupMode, List<BackupFile> previousFiles);
        void handleSelectionChange(String backupMode, boolean isChecked);
    }
    /**
     * Only "sms" and "calls" pick a switch title in updateTitle. Any other value leaves the switch
     * text as the layout set it.
     */
    private String mBackupMode = null;
    private Switch mSwitch;
    /**
     * Emptied and refilled in place, never replaced, so the list given to startFileSelection and
     * returned by getFilesIfChecked is the same instance that this view changes.
     */
    private List<BackupFile> mFiles = new ArrayList<>();
    private TextView mDateTextView;
    private TextView mFileTextView;
    private TextView mDetailsTextView;
    private TextView mActionTextView;
    private IRestoreSelectionHandler mRestoreSelectionHandler;

    public SelectedFileView(Context context) {
        super(context);
        setupView(context);
    }

    public SelectedFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public boolean isChecked() {
        // The null check covers calls made before setupView has found the switch.
        return mSwitch != null && mSwitch.isChecked();
    }

    public void clearBackupFile() {
        // The files are emptied before unchecking, so a listener fired by the change sees no
        // files. If the switch was already off, setChecked fires no change callback and the
        // controls keep their current visibility.
        mFiles.clear();
        mSwitch.setChecked(false);
    }

    /**
     * When unchecked, a new empty list is returned, so callers need no null check. When checked,
     * the internal list itself is returned, so a caller that edits it changes this view's
     * selection.
     */
    public List<BackupFile> getFilesIfChecked() {
        if (!isChecked()) {
            return new ArrayList<>();
        }

        return mFiles;
    }

    public boolean hasFiles() {
        return mFiles.size() > 0;
    }

    public void initialize(String backupMode) {
        mBackupMode = backupMode;
        updateTitle();
        // The details stay hidden until a file is set or the switch is turned on with files
        // present.
        setControlsVisibility(INVISIBLE);
    }

    public void setFile(final BackupFile file) {
        // Passing null behaves exactly like clearBackupFile.
        if (file == null) {
            clearBackupFile();
            return;
        }

        Context context = getContext();

        mFiles.clear();
        mFiles.add(file);

        mDateTextView.setText(Common.getDateTimeFormatToUse(context).format(file.getBackupDate()));
        mFileTextView.setText(file.getFileName());

        String location = file.getBackupLocation();
        // A null or empty location shows the local label; any other location is mapped to its
        // display name. Either label is then wrapped in the file_location_copy format.
        if (TextUtils.isEmpty(location)) {
            location = context.getString(R.string.local);
        } else {
            location = Common.getBackupLocationNameForDisplay(context, location);
        }
        location = context.getString(R.string.file_location_copy, location);

        String recordCount = file.getRecordsCountForDisplay();
        String size = file.getSize();

        // Empty parts are skipped. With both size and record count present, the size/count pair is
        // itself joined with one_dash_two and nested as the second argument, giving location, then
        // size, then count.
        if (TextUtils.isEmpty(recordCount)) {
            if (TextUtils.isEmpty(size)) {
                mDetailsTextView.setText(location);
            } else {
                mDetailsTextView.setText(context.getString(R.string.one_dash_two, location, size));
            }
        } else if (TextUtils.isEmpty(size)) {
            mDetailsTextView.setText(context.getString(R.string.one_dash_two, location, recordCount));
        } else {
            mDetailsTextView.setText(
                    context.getString(R.string.one_dash_two, location,  context.getString(R.string.one_dash_two, size, recordCount)));
        }

        // The controls are shown before the switch is checked. If the switch was off, setChecked
        // fires the listener, which finds files present, so it shows the controls and reports the
        // change instead of starting file selection.
        setControlsVisibility(VISIBLE);
        mSwitch.setChecked(true);
    }

    public void setFiles(final List<BackupFile> files) {
        // Null counts as empty. A single file goes to setFile for full details, and only two or
        // more files get the date-range form below.
        int count = files == null ? 0 : files.size();
        if (count == 0) {
            clearBackupFile();
            return;
        } else if (count == 1) {
            setFile(files.get(0));
            return;
        }

        Context context = getContext();

        // The copy is made before mFiles is cleared. Without it, passing this view's own list (for
        // example one from getFilesIfChecked) would empty the input before addAll.
        List<BackupFile> filesCopy = new ArrayList<>(files);
        mFiles.clear();
        mFiles.addAll(filesCopy);

        // Sort the files so the date range runs from the first to the last file
        Collections.sort(mFiles, new BackupFileComparer(3));
        BackupFile firstFile = mFiles.get(0);
        // count is taken from the input list, which equals mFiles' size after addAll.
        BackupFile lastFile = mFiles.get(count - 1);

        mDateTextView.setText(context.getString(
                R.string.one_dash_two,
                Common.getDateTimeFormatToUse(context).format(firstFile.getBackupDate()),
                Common.getDateTimeFormatToUse(context).format(lastFile.getBackupDate())));
        mFileTextView.setText(getResources().getQuantityString(R.plurals.number_of_files, count, count));

        // Only the first sorted file's location is shown, and no size or record count appears for
        // a multi-file selection.
        String location = firstFile.getBackupLocation();
        if (TextUtils.isEmpty(location)) {
            location = context.getString(R.string.local);
        } else {
            location = Common.getBackupLocationNameForDisplay(context, location);
        }
        location = context.getString(R.string.file_location_copy, location);

        mDetailsTextView.setText(location);

        setControlsVisibility(VISIBLE);
        mSwitch.setChecked(true);
    }

    public void setNoFilesFound() {
        clearBackupFile();
    }

    private void setControlsVisibility(int visibility) {
        mDateTextView.setVisibility(visibility);
        mFileTextView.setVisibility(visibility);
        mDetailsTextView.setVisibility(visibility);
        mActionTextView.setVisibility(visibility);
    }

    private void setupView(Context context) {
        if (context instanceof IRestoreSelectionHandler) {
            mRestoreSelectionHandler = (IRestoreSelectionHandler)context;
        }

        // inflate attaches the layout to this view, so the findViewById calls below resolve inside
        // it.
        inflate(context, R.layout.selected_file_view, this);

        mDateTextView = findViewById(R.id.selected_file_view_date_textView);
        mFileTextView = findViewById(R.id.selected_file_view_file_textView);
        mDetailsTextView = findViewById(R.id.selected_file_view_details_textView);
        mActionTextView = findViewById(R.id.selected_file_view_action_textView);

        mSwitch = findViewById(R.id.selected_file_view_switch);

        // Do not save or restore the switch state
        mSwitch.setSaveEnabled(false);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning the switch on with no files asks the handler to choose, and the details
                // stay hidden until setFile or setFiles fill them. Without a handler, the controls
                // are shown even when empty.
                if (isChecked) {
                    if (!hasFiles() && mRestoreSelectionHandler != null) {
                        mRestoreSelectionHandler.startFileSelection(mBackupMode, mFiles);
                    } else {
                        setControlsVisibility(VISIBLE);
                    }
                } else {
                    setControlsVisibility(INVISIBLE);
                }

                // The handler hears every change after the visibility update, including the one
                // that just started file selection.
                if (mRestoreSelectionHandler != null) {
                    mRestoreSelectionHandler.handleSelectionChange(mBackupMode, isChecked);
                }
            }
        });

        mActionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRestoreSelectionHandler != null) {
                    // The current list is passed so the handler can see what is already selected.
                    mRestoreSelectionHandler.startFileSelection(mBackupMode, mFiles);
                }
            }
        });

        if (mBackupMode != null) {
            updateTitle();
        }
    }

    private void updateTitle() {
        if (mSwitch == null) {
            return;
        }

        if ("sms".equals(mBackupMode)) {
            mSwitch.setText(R.string.messages);
        } else if ("calls".equals(mBackupMode)) {
            mSwitch.setText(R.string.call_logs);
        }
    }
}
