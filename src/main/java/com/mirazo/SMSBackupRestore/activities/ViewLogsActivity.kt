/*
 * Shows the app's log text in a scrolling view, with menu actions to send it or jump to either
 * end. onCreate shows a loading placeholder, then passes executeAsyncTask a no-op first stage and
 * LogHelper.getLogsToSend. The returned text replaces the placeholder. The menu item IDs defined
 * as fields link the items added in onCreateOptionsMenu to the branches in onOptionsItemSelected.
 */
package com.mirazo.SMSBackupRestore.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.databinding.ViewLogsActivityBinding
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.executeAsyncTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ViewLogsActivity : CustomActionBarActivity() {
    private lateinit var binding: ViewLogsActivityBinding

    /**
     * These IDs must stay distinct from each other and from any IDs the superclass menu handling
     * expects, or the when branches would catch the wrong item.
     */
    private val menuId = 10
    private val menuTopId = 11
    private val menuBottomId = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ViewLogsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.logTextView.text = getString(R.string.loading)

        CoroutineScope(Dispatchers.Main).executeAsyncTask(
            { },
            { LogHelper.getLogsToSend(this) },
            { binding.logTextView.text = it }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Clearing first keeps repeated menu creation from adding the three items twice.
        menu?.clear()
        // The order arguments 1, 2 and 3 place send first, then scroll to bottom, then scroll to
        // top.
        menu?.add(0, menuId, 1, R.string.send)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu?.add(0, menuBottomId, 2, R.string.scroll_to_bottom)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu?.add(0, menuTopId, 3, R.string.scroll_to_top)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            menuId -> {
                startActivity(Intent(this, SendSupportActivity::class.java))
                // Finishing here means going back from the support screen does not return to this
                // log view.
                finish()
                true
            }
            menuBottomId -> {
                // post defers the scroll until queued layout work has run, so fullScroll acts on
                // the measured text height.
                binding.logScrollView.post { binding.logScrollView.fullScroll(View.FOCUS_DOWN) }
                true
            }
            menuTopId -> {
                binding.logScrollView.post { binding.logScrollView.fullScroll(View.FOCUS_UP) }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
