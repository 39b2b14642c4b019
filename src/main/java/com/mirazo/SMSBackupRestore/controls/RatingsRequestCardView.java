/*
 * Inflates a static two-button card and forwards each button straight to the card holder, keeping
 * no state of its own.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.mirazo.SMSBackupRestore.R;

/**
 * Card asking the user to rate the app. Both answers are handed to the card holder, which also
 * stops the card from showing again.
 */
public class RatingsRequestCardView extends CustomCardView {

    public RatingsRequestCardView(Context context) {
        super(context);
    }

    public RatingsRequestCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        // The layout must contain both button ids, or findViewById returns null and the listener
        // setup fails.
        inflate(context, R.layout.ratings_request_card_view, this);

        // Both taps are passed on unchanged. The card never hides itself; the holder does that.
        findViewById(R.id.ratings_card_yes_textView)
                .setOnClickListener(view -> getCardHolder().openAppRatings());
        findViewById(R.id.ratings_card_no_textView)
                .setOnClickListener(view -> getCardHolder().dismissRatingsCardView());
    }

    /**
     * The request text is fixed, so showing, hiding and refreshing need no work.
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
