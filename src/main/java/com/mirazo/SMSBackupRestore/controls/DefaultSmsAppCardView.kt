/*
 * Shows a card telling the user to switch the default SMS app back after a process, naming the
 * previous app through DefaultSmsAppHelper. setupView inflates the layout, caches the description
 * and change text views, and sends dismiss and change clicks to the card holder. onShow and
 * updateDisplay refresh the description, and onShow also checks again whether the change action
 * should appear.
 */
package com.mirazo.SMSBackupRestore.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper

class DefaultSmsAppCardView : CustomCardView {
    private var mChangeTextView: TextView? = null
    private var mDescriptionTextView: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onHide() {
        // Nothing to do
    }

    override fun onShow() {
        updateDescription()
        updateChangeAction()
    }

    override fun setupView(context: Context) {
        View.inflate(context, R.layout.default_sms_app_card_view, this)
        mDescriptionTextView = findViewById(R.id.default_sms_app_description_textView) as TextView

        updateDescription()

        // Setup dismiss text view click
        (findViewById(R.id.default_sms_app_dismiss_textView) as TextView).setOnClickListener {
            cardHolder.dismissDefaultSmsAppCardView()
        }

        // Setup change text view click
        mChangeTextView = findViewById(R.id.default_sms_app_change_textView) as TextView
        mChangeTextView!!.setOnClickListener { cardHolder.changeDefaultSmsApp() }

        updateChangeAction()
    }

    override fun updateDisplay() {
        updateDescription()
    }


    /**
     * Returns early while the description view is still null, so a refresh before setupView does
     * nothing instead of failing.
     */
    private fun updateDescription() {
        if (mDescriptionTextView == null) {
            return
        }

        mDescriptionTextView!!.text = context.getString(
            R.string.change_default_sms_app_after_process,
            context.getString(R.string.app_name),
            DefaultSmsAppHelper.getPreviousDefaultSmsAppName(context)
        )
    }

    /**
     * The change action uses GONE rather than INVISIBLE when the previous app cannot be opened, so
     * it takes no layout space.
     */
    private fun updateChangeAction() {
        val view: View? = mChangeTextView
        if (view == null) {
            return
        }

        val canOpen = DefaultSmsAppHelper.canOpenPreviousDefaultSmsApp(context)
        if (canOpen) {
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }
}
