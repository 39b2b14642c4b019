/*
 * Shows a fixed card with two text actions that go straight to the card holder, one to update and
 * one to dismiss; all the work lives in the holder, so the three lifecycle hooks stay empty.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.mirazo.SMSBackupRestore.R;

/**
 * Card telling the user that a newer version of the app is available. Updating and dismissing are
 * handed to the card holder, which remembers the dismissed version.
 */
public class UpdateAvailableCardView extends CustomCardView {

    public UpdateAvailableCardView(Context context) {
        super(context);
    }

    public UpdateAvailableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        // Both ids must exist in this layout, since the findViewById results below are used
        // without a null check.
        inflate(context, R.layout.update_available_card_view, this);

        findViewById(R.id.update_available_card_update_textView)
                .setOnClickListener(view -> getCardHolder().openPlayStoreForUpdate());
        findViewById(R.id.update_available_card_dismiss_textView)
                .setOnClickListener(view -> getCardHolder().dismissUpdateAvailableCard());
    }

    /**
     * The card's text is fixed, so showing, hiding and refreshing need no work.
     */
    @Override
    protected void onHide() {
    }

    @Override
    protected void onShow() {
    }

    @Override
    public void updateDisplay() {
    }
}
