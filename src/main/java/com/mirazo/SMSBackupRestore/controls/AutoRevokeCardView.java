/*
 * A card prompting the user about the automatic permission-revoke setting. Its dismiss and
 * settings actions both go through the card holder, and its popup menu has a learn-more item that
 * opens a help page in a browser. All the work happens in setupView; the show, hide and update
 * hooks are left empty.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

public class AutoRevokeCardView extends CustomCardView {
	private static final Uri HELP_URL = Uri.parse("https://support.example/faqs/auto-revoke-permissions/");
	/**
	 * Returns true only for the learn-more item, to mark it handled. If starting the view intent
	 * throws, for example because no app can open the page, the exception is logged rather than
	 * propagated.
	 */
	private final PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
		if (item.getItemId() == R.id.messages_missing_learn_more) {
			Context context = getContext();
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, HELP_URL);
				context.startActivity(browserIntent);
			} catch (Exception e) {
				LogHelper.logError(context, "Could not open help", e);
			}

			return true;
		}

		return false;
	};

	public AutoRevokeCardView(Context context) {
		super(context);
	}

	public AutoRevokeCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onHide() {
		// Not used
	}

	@Override
	protected void onShow() {
		// Not used
	}

	@Override
	public void updateDisplay() {
		// Not used
	}

	@Override
	protected void setupView(Context context) {
		inflate(context, R.layout.auto_revoke_card_view, this);
		CharSequence description;
		// Depending on SdkHelper.hasAndroid12(), one of two settings-name strings is inserted into
		// the same description template.
		if (SdkHelper.hasAndroid12()) {
			description = context.getString(R.string.auto_revoke_card_description, context.getString(R.string.auto_revoke_settings_name_12));
		} else {
			description = context.getString(R.string.auto_revoke_card_description, context.getString(R.string.auto_revoke_settings_name_11));
		}
		TextView descriptionTextView = findViewById(R.id.auto_revoke_description_textView);
		descriptionTextView.setText(description);

		findViewById(R.id.auto_revoke_dismiss_textView)
				.setOnClickListener(view -> getCardHolder().dismissAutoRevokeCardView());

		findViewById(R.id.auto_revoke_settings_textView)
				.setOnClickListener(view -> getCardHolder().openAutoRevokeSettings());

		ImageView popupMenuImageView = findViewById(R.id.auto_revoke_popup_menu_imageView);

		PopupMenu popupMenu = new PopupMenu(context, popupMenuImageView);
		popupMenu.inflate(R.menu.messages_missing_items);
		// The menu is built once per setupView call and reused. Its item listener is attached just
		// before each show.
		popupMenuImageView.setOnClickListener(view -> {
			popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
			popupMenu.show();
		});
	}
}
