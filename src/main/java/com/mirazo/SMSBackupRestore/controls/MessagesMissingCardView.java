/*
 * Shows a fixed card whose controls call straight out. Dismiss goes to the card holder, the
 * settings button opens the system app details screen for a package read from preferences at tap
 * time, and the overflow menu's one handled item opens help. No state is kept between taps.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Card shown after a restore when the previous SMS app may not show the restored messages yet. It
 * offers the previous app's settings page, where its cache can be cleared, and a help page.
 */
public class MessagesMissingCardView extends CustomCardView {

    /**
     * Returns true only for the learn-more item, which consumes it. Any other item returns false
     * and is left to the menu's default handling.
     */
    private final PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        if (item.getItemId() == R.id.messages_missing_learn_more) {
            Common.openHelp(getContext());
            return true;
        }

        return false;
    };

    public MessagesMissingCardView(Context context) {
        super(context);
    }

    public MessagesMissingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The card's text is fixed when the view is set up, so showing, hiding and refreshing need no
     * work.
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

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.messages_missing_card_view, this);

        findViewById(R.id.messages_missing_dismiss_textView)
                .setOnClickListener(view -> getCardHolder().dismissMessagesMissingCardView());

        findViewById(R.id.messages_missing_settings_textView).setOnClickListener(view -> {
            // The app details page of the app that was the default before the restore. Without a
            // recorded app, the Messages app named by the restore is used.
            String previousApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");
            if (TextUtils.isEmpty(previousApp)) {
                previousApp = "com.google.android.apps.messaging";
            }

            try {
                // Uri.fromParts builds the package: URI that the app details screen expects.
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", previousApp, null)));
            } catch (Exception e) {
                LogHelper.logError(context, "Could not open the settings of " + previousApp, e);
            }
        });

        ImageView popupMenuImageView = findViewById(R.id.messages_missing_popup_menu_imageView);
        // The menu is built once here and reused on every tap.
        PopupMenu popupMenu = new PopupMenu(context, popupMenuImageView);
        popupMenu.inflate(R.menu.messages_missing_items);
        popupMenuImageView.setOnClickListener(view -> {
            // The same listener object is set again on each tap before showing.
            popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
            popupMenu.show();
        });
    }
}
