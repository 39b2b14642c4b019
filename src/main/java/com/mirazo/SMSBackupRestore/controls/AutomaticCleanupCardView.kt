/*
 * Shows a card prompting the user about automatic cleanup, in either setup or review wording
 * chosen by an integer prompt type. setupView inflates the layout, sends dismiss clicks to the
 * card holder and makes the action text open AutomaticCleanupActivity. bind stores the type and
 * calls updateDisplay, which swaps the title, description and action text.
 */
package com.mirazo.SMSBackupRestore.controls

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.AutomaticCleanupActivity

class AutomaticCleanupCardView : CustomCardView {
    // 2 selects the setup prompt, anything else the review prompt
    private var mPromptType: Int = 1

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Call bind only after setupView has inflated the layout, because updateDisplay casts
     * findViewById results to TextView and a null lookup would throw.
     */
    fun bind(promptType: Int) {
        mPromptType = promptType
        updateDisplay()
    }

    override fun onHide() {
        // Nothing to do
    }

    override fun onShow() {
        // Nothing to do
    }

    override fun setupView(context: Context) {
        View.inflate(context, R.layout.automatic_cleanup_card_view, this)

        // Setup dismiss text view click
        (findViewById(R.id.automatic_cleanup_card_dismiss_textView) as TextView).setOnClickListener {
            cardHolder.dismissAutomaticCleanupCard()
        }

        // Setup review text view click
        (findViewById(R.id.automatic_cleanup_card_review_textView) as TextView).setOnClickListener {
            // The same activity opens whichever prompt type is showing; only the label changes.
            context.startActivity(Intent(context, AutomaticCleanupActivity::class.java))
        }
    }

    override fun updateDisplay() {
        // For example, bind(2) selects the setup strings, while the default 1 or any other value,
        // such as 0, keeps the review strings.
        val setupCard = mPromptType == 2

        (findViewById(R.id.automatic_cleanup_card_title_textView) as TextView).setText(
            if (setupCard) R.string.automatic_cleanup_setup_card_title else R.string.automatic_cleanup_card_title
        )
        (findViewById(R.id.automatic_cleanup_card_description_textView) as TextView).setText(
            if (setupCard) R.string.automatic_cleanup_setup_card_description else R.string.automatic_cleanup_card_description
        )
        (findViewById(R.id.automatic_cleanup_card_review_textView) as TextView).setText(
            if (setupCard) R.string.automatic_cleanup_setup_card_action else R.string.automatic_cleanup_card_review
        )
    }
}
