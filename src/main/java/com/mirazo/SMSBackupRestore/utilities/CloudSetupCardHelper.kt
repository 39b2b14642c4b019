/*
 * Wires the per-provider "Automatic Cleanup" and "Upload History" cards on a backup screen. The
 * cleanup card opens AutomaticCleanupActivity for a provider, and its summary line is filled from
 * BackupCleanupHelper using that provider's mode, days and count preference keys. The history card
 * is hidden when there is nothing to show; otherwise its text is set and ExpandableCardHelper
 * makes it collapsible.
 */
package com.mirazo.SMSBackupRestore.utilities

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.AutomaticCleanupActivity

import kotlin.jvm.JvmStatic

/**
 * View bindings shared by the per-provider backup screens.
 */
object CloudSetupCardHelper {

    /**
     * Sets only the click behavior; the summary text comes from refreshAutomaticCleanupCard.
     */
    @JvmStatic
    fun bindAutomaticCleanupCard(activity: Activity, provider: String) {
        // The provider string travels to the cleanup screen as the "target_provider" extra.
        activity.findViewById<View>(R.id.automatic_cleanup_layout).setOnClickListener {
            activity.startActivity(
                Intent(activity, AutomaticCleanupActivity::class.java).putExtra(
                    "target_provider", provider
                )
            )
        }
    }

    @JvmStatic
    fun refreshAutomaticCleanupCard(
        activity: Activity, modeKey: String, daysKey: String, countKey: String
    ) {
        activity.findViewById<TextView>(R.id.automatic_cleanup_textView).text =
            BackupCleanupHelper.getRetentionSummary(activity, modeKey, daysKey, countKey)
    }

    /**
     * Shows the "Upload History" card and renders its content, collapsed
     * by default. The card is hidden outright when there is no history to
     * show.
     */
    @JvmStatic
    fun bindUploadHistoryCard(activity: Activity, history: String?) {
        val card = activity.findViewById<View>(R.id.upload_history_card)
        // TextUtils.isEmpty is true for both null and "", so either one hides the card.
        if (TextUtils.isEmpty(history)) {
            card.visibility = View.GONE
            return
        }

        card.visibility = View.VISIBLE
        val textView = activity.findViewById<TextView>(R.id.upload_history_textView)
        textView.text = history
        // The text view itself is the collapsible body, and false makes it start collapsed.
        ExpandableCardHelper.bind(
            activity.findViewById(R.id.upload_history_header_layout),
            textView,
            activity.findViewById(R.id.upload_history_expand_indicator),
            false
        )
    }
}
