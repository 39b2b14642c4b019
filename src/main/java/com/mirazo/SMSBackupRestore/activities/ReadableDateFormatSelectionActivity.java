/*
 * Shows the readable date format patterns from a string resource array and marks the current
 * "readable_date_format" value through DateFormatAdapter. A tap stores the pattern at the tapped
 * position and closes the screen.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.DateFormatAdapter;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class ReadableDateFormatSelectionActivity extends ActionBarListActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.simple_list_activity);

        this.setTitle(R.string.pref_readable_date_format);

        mDateFormats = this.getResources().getStringArray(R.array.readable_date_formats);

        final DateFormatAdapter simpleAdapter = new DateFormatAdapter(this, mDateFormats, false, PreferenceHelper
                .getStringPreference(this, "readable_date_format"));

        this.setListAdapter(simpleAdapter);
    }

    /**
     * The same array is given to the adapter, so a clicked list position indexes the same entry
     * here.
     */
    private String[] mDateFormats;

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        super.onListItemClick(l, v, position, id);

        // The pattern string itself is stored, not its position in the list.
        PreferenceHelper.setStringPreference(this, "readable_date_format", mDateFormats[position]);

        this.finish();
    }
}
