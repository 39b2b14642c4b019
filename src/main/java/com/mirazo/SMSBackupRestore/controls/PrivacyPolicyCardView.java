/*
 * Shows a static privacy-policy card whose two labels pass taps to the card holder, one to dismiss
 * the card and one to open the policy. There is no state to refresh, so the visibility hooks and
 * updateDisplay are left empty.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mirazo.SMSBackupRestore.R;

public class PrivacyPolicyCardView extends CustomCardView {

    public PrivacyPolicyCardView(Context context) {
        super(context);
    }

    public PrivacyPolicyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.privacy_policy_card_view, this);

        View dismissLabel = findViewById(R.id.privacy_card_dismiss_textView);
        dismissLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getCardHolder().dismissPrivacyCardView();
            }
        });

        View learnMoreLabel = findViewById(R.id.privacy_card_learn_more_textView);
        learnMoreLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getCardHolder().openPrivacyPolicy();
            }
        });
    }

    /**
     * Nothing registers on show, so there is nothing to release on hide.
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
