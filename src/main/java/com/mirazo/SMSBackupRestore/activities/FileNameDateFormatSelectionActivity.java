/*
 * Lists the formats from the date_formats array resource, gives the adapter the current
 * "filename_date_format" value, and stores the tapped entry as that preference before closing.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.DateFormatAdapter;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class FileNameDateFormatSelectionActivity extends ActionBarListActivity {
    private String[] mDateFormats;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list_activity);
        setTitle(R.string.pref_date_format);

        // Kept in a field so that a click position maps back to the same strings the adapter was
        // built from.
        mDateFormats = getResources().getStringArray(R.array.date_formats);

        final ListAdapter listAdapter =
                new DateFormatAdapter(this, mDateFormats, true,
                        PreferenceHelper.getStringPreference(this, "filename_date_format"));

        setListAdapter(listAdapter);
    }

    @Override
    protected void onListItemClick(@NonNull final ListView listView, @NonNull final View view,
                                   final int position, final long id) {
        super.onListItemClick(listView, view, position, id);

        // The position indexes mDateFormats directly, which relies on the adapter showing one row
        // per entry in array order.
        final String dateFormat = mDateFormats[position];

        PreferenceHelper.setStringPreference(this, "filename_date_format", dateFormat);

        finish();
    }
}
