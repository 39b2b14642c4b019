/*
 * Holds a RemoteMessage and draws it into the card. setMessage stores it and redraws, onShow
 * redraws again, and updateDisplay does nothing until both a message and the views exist. The
 * button listeners are bound once in setupView and read mMessage when tapped, so a later
 * setMessage retargets them without rebinding.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.RemoteMessage;

/**
 * Card showing a message served through remote config: a title, a text and up to two buttons.
 * A button hands its URL, or null when it has none, to the card holder, which opens the link or
 * dismisses the message.
 */
public class RemoteMessageCardView extends CustomCardView {
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private TextView mButton1TextView;
    private TextView mButton2TextView;
    private View mWarningBar;
    /**
     * Null until setMessage runs. A tap before then passes a null message and a null URL to the
     * holder.
     */
    private RemoteMessage mMessage;

    public RemoteMessageCardView(Context context) {
        super(context);
    }

    public RemoteMessageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The card must be initialized first, since the message is written into its views.
     */
    public void setMessage(RemoteMessage message) {
        mMessage = message;
        updateDisplay();
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.remote_message_card_view, this);

        mTitleTextView = findViewById(R.id.remote_message_card_title_textView);
        mDescriptionTextView = findViewById(R.id.remote_message_card_description_textView);
        mButton1TextView = findViewById(R.id.remote_message_card_button1_textView);
        mButton2TextView = findViewById(R.id.remote_message_card_button2_textView);
        mWarningBar = findViewById(R.id.remote_message_card_warning_bar);

        mButton1TextView.setOnClickListener(view ->
                getCardHolder().onRemoteMessageAction(mMessage, mMessage != null ? mMessage.getButton1Url() : null));
        mButton2TextView.setOnClickListener(view ->
                getCardHolder().onRemoteMessageAction(mMessage, mMessage != null ? mMessage.getButton2Url() : null));
    }

    @Override
    protected void onHide() {
    }

    @Override
    protected void onShow() {
        updateDisplay();
    }

    /**
     * A button without text is hidden. The warning bar marks messages flagged as warnings.
     */
    @Override
    public void updateDisplay() {
        // The title view also serves as the check that setupView has run.
        if (mMessage == null || mTitleTextView == null) {
            return;
        }

        mTitleTextView.setText(mMessage.getTitle());
        mDescriptionTextView.setText(mMessage.getMessage());
        showButton(mButton1TextView, mMessage.getButton1Text());
        showButton(mButton2TextView, mMessage.getButton2Text());
        mWarningBar.setVisibility(mMessage.isWarning() ? View.VISIBLE : View.GONE);
    }

    private static void showButton(TextView button, String text) {
        // Null and empty text both hide the button. A hidden button is shown again when a later
        // message gives it text.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }
}
