/*
 * Binds the five child views of the default_sms_app_card_view layout to typed final fields under a
 * LinearLayout root. The inflate overloads build the view tree and pass it to bind, which looks up
 * each child by id and constructs the binding only when every one is found, and otherwise throws
 * with the missing view's resource name.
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

import com.mirazo.SMSBackupRestore.R;

/**
 * A class that contains all UI element references in default_sms_app_card_view.xml.
 */
public final class DefaultSmsAppCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView defaultSmsAppChangeTextView;

  @NonNull
  public final TextView defaultSmsAppDescriptionTextView;

  @NonNull
  public final TextView defaultSmsAppDismissTextView;

  /**
   * Typed as plain View, so callers get only View methods on it without a cast.
   */
  @NonNull
  public final View defaultSmsAppFillerLayout;

  @NonNull
  public final TextView defaultSmsAppTitleTextView;

  /**
   * Private so only bind creates instances, after every argument has been checked for null.
   */
  private DefaultSmsAppCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView defaultSmsAppChangeTextView,
      @NonNull TextView defaultSmsAppDescriptionTextView,
      @NonNull TextView defaultSmsAppDismissTextView, @NonNull View defaultSmsAppFillerLayout,
      @NonNull TextView defaultSmsAppTitleTextView) {
    this.rootView = rootView;
    this.defaultSmsAppChangeTextView = defaultSmsAppChangeTextView;
    this.defaultSmsAppDescriptionTextView = defaultSmsAppDescriptionTextView;
    this.defaultSmsAppDismissTextView = defaultSmsAppDismissTextView;
    this.defaultSmsAppFillerLayout = defaultSmsAppFillerLayout;
    this.defaultSmsAppTitleTextView = defaultSmsAppTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DefaultSmsAppCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DefaultSmsAppCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is given only so the inflater can build matching layout parameters; whether to attach
    // is left to the check below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.default_sms_app_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DefaultSmsAppCardViewBinding bind(@NonNull View rootView) {
    // id keeps the last id looked up, which names the missing view when the block is left by
    // break.
    int id;
    missingId: {
      id = R.id.default_sms_app_change_textView;
      TextView defaultSmsAppChangeTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsAppChangeTextView == null) {
        break missingId;
      }

      id = R.id.default_sms_app_description_textView;
      TextView defaultSmsAppDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsAppDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.default_sms_app_dismiss_textView;
      TextView defaultSmsAppDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsAppDismissTextView == null) {
        break missingId;
      }

      id = R.id.default_sms_app_filler_layout;
      View defaultSmsAppFillerLayout = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsAppFillerLayout == null) {
        break missingId;
      }

      id = R.id.default_sms_app_title_textView;
      TextView defaultSmsAppTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsAppTitleTextView == null) {
        break missingId;
      }

      // The root is cast only here, after all five lookups, so a root that is not a LinearLayout
      // with every child present fails with ClassCastException.
      return new DefaultSmsAppCardViewBinding((LinearLayout) rootView, defaultSmsAppChangeTextView,
          defaultSmsAppDescriptionTextView, defaultSmsAppDismissTextView, defaultSmsAppFillerLayout,
          defaultSmsAppTitleTextView);
    }
    // Example: a missing title view leaves id at R.id.default_sms_app_title_textView, and its full
    // resource name, ending in id/default_sms_app_title_textView, is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
