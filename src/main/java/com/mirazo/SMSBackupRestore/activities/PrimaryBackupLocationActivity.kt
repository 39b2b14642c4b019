/*
 * Shows a list of backup destinations and saves the one the user taps as the
 * "primary_backup_location" preference, then closes. onCreate builds two parallel lists. The
 * display labels from string resources feed the adapter. The fixed stored values sit at the same
 * indexes, so the tapped row's position picks the value to save.
 */
package com.mirazo.SMSBackupRestore.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper

class PrimaryBackupLocationActivity : ActionBarListActivity() {
    private lateinit var mPrimaryLocationEntries: ArrayList<String>
    private lateinit var mPrimaryLocationEntryValues: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPrimaryLocationEntries = ArrayList()
        mPrimaryLocationEntries.add(getString(R.string.google_drive))
        mPrimaryLocationEntries.add(getString(R.string.dropbox))
        mPrimaryLocationEntries.add(getString(R.string.one_drive))
        mPrimaryLocationEntries.add(getString(R.string.web_dav))
        mPrimaryLocationEntries.add(getString(R.string.local))

        // Must match the label list in order and count. For example, position 3 shows the WebDAV
        // label and stores "WebDAV".
        mPrimaryLocationEntryValues = ArrayList()
        mPrimaryLocationEntryValues.add("GoogleDrive")
        mPrimaryLocationEntryValues.add("Dropbox")
        mPrimaryLocationEntryValues.add("OneDrive")
        mPrimaryLocationEntryValues.add("WebDAV")
        mPrimaryLocationEntryValues.add("Local")

        setContentView(R.layout.simple_list_activity)

        listAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            mPrimaryLocationEntries
        )
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The position indexes the values list directly, so a row with no matching value would
        // throw here.
        PreferenceHelper.setStringPreference(this, "primary_backup_location",
            mPrimaryLocationEntryValues[position])

        finish()
    }
}
