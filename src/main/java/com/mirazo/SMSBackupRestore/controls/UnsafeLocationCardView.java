/*
 * Shows a fixed warning card whose action text and overflow menu either hand work to the card
 * holder or open help through Common. The popup menu is built once in setupView and reuses one
 * listener field every time it is shown.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

/**
 * Card warning that backups are kept on this phone only. Its action opens the backup location
 * settings, where a cloud location can be added; the popup menu offers help and dismissal.
 */
public class UnsafeLocationCardView extends CustomCardView {

    /**
     * Returns true for the two known items so the popup counts the click as handled, and false for
     * any other id.
     */
    private final PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        int itemId = item.getItemId();
        if (itemId == R.id.unsafe_location_menu_learn_more) {
            Common.openHelp(getContext());
            return true;
        } else if (itemId == R.id.unsafe_location_menu_dismiss) {
            getCardHolder().dismissUnsafeLocationCard();
            return true;
        }

        return false;
    };

    public UnsafeLocationCardView(Context context) {
        super(context);
    }

    public UnsafeLocationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        // Inflated into the card itself, so the findViewById calls below search only the card's
        // own children.
        inflate(context, R.layout.unsafe_location_card_view, this);

        // True opens the location settings screen rather than the local folder dialog.
        findViewById(R.id.unsafe_location_action_textView)
                .setOnClickListener(view -> getCardHolder().changeBackupLocation(true));

        ImageView popupMenuImageView = findViewById(R.id.unsafe_location_popup_menu_imageView);
        // Anchored to the icon and inflated once per setupView, so each tap shows the same menu
        // instance again.
        PopupMenu popupMenu = new PopupMenu(context, popupMenuImageView);
        popupMenu.inflate(R.menu.unsafe_location_items);
        popupMenuImageView.setOnClickListener(view -> {
            popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
            popupMenu.show();
        });
    }

    /**
     * The warning text is fixed, so showing, hiding and refreshing need no work.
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
