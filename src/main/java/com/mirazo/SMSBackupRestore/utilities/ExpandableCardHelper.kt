package com.mirazo.SMSBackupRestore.utilities

import android.view.View
import android.widget.ImageView

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Generic expand/collapse behavior for card rows.
 */
object ExpandableCardHelper {

    /**
     * Wires a tappable card header to toggle visibility of its body view
     * and rotate its indicator arrow, optionally notifying the caller of
     * each toggle.
     */
    @JvmStatic
    @JvmOverloads
    fun bind(
        header: View, body: View, indicator: ImageView, expanded: Boolean,
        listener: OnExpandedChangedListener? = null
    ) {
        // The initial state is applied before the listener is attached, so body and indicator
        // agree from the start.
        setExpanded(body, indicator, expanded)

        header.setOnClickListener {
            // The next state comes from the body's current visibility rather than a stored flag,
            // so direct setExpanded calls stay in sync. GONE or INVISIBLE both toggle to expanded.
            val isExpanded = body.visibility != View.VISIBLE
            setExpanded(body, indicator, isExpanded)
            listener?.onExpandedChanged(isExpanded)
        }
    }

    @JvmStatic
    fun setExpanded(body: View, indicator: ImageView, expanded: Boolean) {
        body.visibility = if (expanded) View.VISIBLE else View.GONE
        // The indicator is rotated 180 degrees when expanded and back to 0 when collapsed.
        indicator.rotation = if (expanded) 180f else 0f
    }

    /**
     * Notified each time an expandable header toggles its body.
     */
    fun interface OnExpandedChangedListener {
        /** Invoked after the body's visibility and indicator were updated. */
        fun onExpandedChanged(expanded: Boolean)
    }
}
