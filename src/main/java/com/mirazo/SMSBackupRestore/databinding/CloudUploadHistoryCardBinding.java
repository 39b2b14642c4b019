/*
 * Binds the cloud_upload_history_card layout: its root card, which getRoot() and uploadHistoryCard
 * both return, plus an expand indicator image, a header layout and a text view. inflate inflates
 * the layout without attaching it, optionally adds it to parent, and hands the root to bind. bind
 * checks the three children in a fixed order and throws an exception naming the first id it cannot
 * find.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mirazo.SMSBackupRestore.R;

public final class CloudUploadHistoryCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView uploadHistoryCard;

  @NonNull
  public final ImageView uploadHistoryExpandIndicator;

  @NonNull
  public final LinearLayout uploadHistoryHeaderLayout;

  @NonNull
  public final TextView uploadHistoryTextView;

  private CloudUploadHistoryCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView uploadHistoryCard,
      @NonNull ImageView uploadHistoryExpandIndicator,
      @NonNull LinearLayout uploadHistoryHeaderLayout, @NonNull TextView uploadHistoryTextView) {
    this.rootView = rootView;
    this.uploadHistoryCard = uploadHistoryCard;
    this.uploadHistoryExpandIndicator = uploadHistoryExpandIndicator;
    this.uploadHistoryHeaderLayout = uploadHistoryHeaderLayout;
    this.uploadHistoryTextView = uploadHistoryTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CloudUploadHistoryCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudUploadHistoryCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the card rather than parent, so bind always searches the card; a
    // non-null parent still supplies layout params before the manual addView.
    View root = inflater.inflate(R.layout.cloud_upload_history_card, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudUploadHistoryCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // The root doubles as the card field, so it needs no lookup; if rootView is not a
      // MaterialCardView, the cast throws ClassCastException before any child is checked.
      MaterialCardView uploadHistoryCard = (MaterialCardView) rootView;

      id = R.id.upload_history_expand_indicator;
      ImageView uploadHistoryExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (uploadHistoryExpandIndicator == null) {
        break missingId;
      }

      // For example, if the indicator is present but upload_history_header_layout is missing, id
      // is left at the header's id, the message names it, and upload_history_textView is never
      // looked up.
      id = R.id.upload_history_header_layout;
      LinearLayout uploadHistoryHeaderLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadHistoryHeaderLayout == null) {
        break missingId;
      }

      id = R.id.upload_history_textView;
      TextView uploadHistoryTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadHistoryTextView == null) {
        break missingId;
      }

      // rootView appears twice, so getRoot() and uploadHistoryCard are the same object.
      return new CloudUploadHistoryCardBinding((MaterialCardView) rootView, uploadHistoryCard,
          uploadHistoryExpandIndicator, uploadHistoryHeaderLayout, uploadHistoryTextView);
    }
    // The failed id is turned into its package:id/entry name so the exception names the view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
