/*
 * Binds the cloud_automatic_cleanup_card layout: its root card, which getRoot() and
 * automaticCleanupCard both return, plus the inner layout and text view. inflate inflates the
 * layout without attaching it, optionally adds it to parent, and passes the root to bind. bind
 * looks up the two children in order and throws an exception naming the first missing id.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mirazo.SMSBackupRestore.R;

public final class CloudAutomaticCleanupCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView automaticCleanupCard;

  @NonNull
  public final LinearLayout automaticCleanupLayout;

  @NonNull
  public final TextView automaticCleanupTextView;

  private CloudAutomaticCleanupCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView automaticCleanupCard,
      @NonNull LinearLayout automaticCleanupLayout,
      @NonNull TextView automaticCleanupTextView) {
    this.rootView = rootView;
    this.automaticCleanupCard = automaticCleanupCard;
    this.automaticCleanupLayout = automaticCleanupLayout;
    this.automaticCleanupTextView = automaticCleanupTextView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CloudAutomaticCleanupCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudAutomaticCleanupCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the card itself, so bind receives it; a non-null
    // parent only contributes layout params until addView.
    View root = inflater.inflate(R.layout.cloud_automatic_cleanup_card, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudAutomaticCleanupCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    missingId: {
      // The card is the root itself, so it needs no lookup and cannot be missing; if rootView is
      // another type, the cast throws ClassCastException before any lookup.
      MaterialCardView automaticCleanupCard = (MaterialCardView) rootView;

      id = R.id.automatic_cleanup_layout;
      LinearLayout automaticCleanupLayout = ViewBindings.findChildViewById(rootView, id);
      if (automaticCleanupLayout == null) {
        break missingId;
      }

      id = R.id.automatic_cleanup_textView;
      TextView automaticCleanupTextView = ViewBindings.findChildViewById(rootView, id);
      if (automaticCleanupTextView == null) {
        break missingId;
      }

      // rootView is passed twice, so getRoot() and automaticCleanupCard refer to the same object.
      return new CloudAutomaticCleanupCardBinding((MaterialCardView) rootView, automaticCleanupCard,
          automaticCleanupLayout, automaticCleanupTextView);
    }
    // id holds whichever of the two lookups failed first, and it is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
