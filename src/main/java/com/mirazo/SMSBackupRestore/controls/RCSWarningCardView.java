/*
 * Card view that inflates its warning layout into itself and wires two taps: dismiss hands removal
 * to the holder from getCardHolder(), and learn more opens help through Common.openHelp.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

public class RCSWarningCardView extends CustomCardView {

    public RCSWarningCardView(Context context) {
        super(context);
    }

    public RCSWarningCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(final Context context) {
        // Attaching the layout to this card must come before the findViewById calls below, since
        // they search only this card's own children.
        inflate(context, R.layout.rcs_warning_card_view, this);

        View dismissButton = findViewById(R.id.rcs_warning_dismiss_textView);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardHolder().dismissRCSWarningCardView();
            }
        });

        View learnMoreButton = findViewById(R.id.rcs_warning_learn_more_textView);
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context passed to setupView, captured as final for the listener.
                Common.openHelp(context);
            }
        });
    }

    @Override
    public void updateDisplay() {
    }

    @Override
    void onShow() {
    }

    @Override
    void onHide() {
    }
}
