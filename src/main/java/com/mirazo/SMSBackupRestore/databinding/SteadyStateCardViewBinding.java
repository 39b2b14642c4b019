/*
 * Binds the steady_state_card_view layout, a LinearLayout root holding text views, two nested
 * LinearLayouts, a plain bar view and an image view, to typed final fields. Either inflate path
 * ends in bind, which looks up each required id under the root and stops at the first one missing
 * with a NullPointerException. Only when every lookup succeeds does the private constructor store
 * the views. The binding keeps no other state and does no further lookups, so it reflects the tree
 * that was passed to bind.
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

import com.mirazo.SMSBackupRestore.R;

public final class SteadyStateCardViewBinding implements ViewBinding {
  /**
   * The card's outer view, reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView steadyStateBackupNowTextView;

  @NonNull
  public final LinearLayout steadyStateCallsMsgsLayout;

  @NonNull
  public final TextView steadyStateCallsTextView;

  @NonNull
  public final TextView steadyStateInfoTextView;

  @NonNull
  public final TextView steadyStateLastBackupDateTextView;

  @NonNull
  public final TextView steadyStateLastBackupLocationTextView;

  @NonNull
  public final TextView steadyStateLastBackupTypeTextView;

  /**
   * Declared as View, so any view class under this id satisfies the lookup, and callers get only
   * View methods from it.
   */
  @NonNull
  public final View steadyStateLeftBarView;

  @NonNull
  public final TextView steadyStateMessagesTextView;

  @NonNull
  public final LinearLayout steadyStateMmsWithoutAddressLayout;

  @NonNull
  public final TextView steadyStateMmsWithoutAddressTextView;

  @NonNull
  public final TextView steadyStateRecordTypeTextView;

  @NonNull
  public final TextView steadyStateTitleTextView;

  @NonNull
  public final TextView steadyStateUploadNowTextView;

  @NonNull
  public final TextView steadyStateViewDetailsTextView;

  @NonNull
  public final ImageView steadyStateViewPopupMenuImageView;

  private SteadyStateCardViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView steadyStateBackupNowTextView,
      @NonNull LinearLayout steadyStateCallsMsgsLayout,
      @NonNull TextView steadyStateCallsTextView, @NonNull TextView steadyStateInfoTextView,
      @NonNull TextView steadyStateLastBackupDateTextView,
      @NonNull TextView steadyStateLastBackupLocationTextView,
      @NonNull TextView steadyStateLastBackupTypeTextView, @NonNull View steadyStateLeftBarView,
      @NonNull TextView steadyStateMessagesTextView,
      @NonNull LinearLayout steadyStateMmsWithoutAddressLayout,
      @NonNull TextView steadyStateMmsWithoutAddressTextView,
      @NonNull TextView steadyStateRecordTypeTextView, @NonNull TextView steadyStateTitleTextView,
      @NonNull TextView steadyStateUploadNowTextView,
      @NonNull TextView steadyStateViewDetailsTextView,
      @NonNull ImageView steadyStateViewPopupMenuImageView) {
    this.rootView = rootView;
    this.steadyStateBackupNowTextView = steadyStateBackupNowTextView;
    this.steadyStateCallsMsgsLayout = steadyStateCallsMsgsLayout;
    this.steadyStateCallsTextView = steadyStateCallsTextView;
    this.steadyStateInfoTextView = steadyStateInfoTextView;
    this.steadyStateLastBackupDateTextView = steadyStateLastBackupDateTextView;
    this.steadyStateLastBackupLocationTextView = steadyStateLastBackupLocationTextView;
    this.steadyStateLastBackupTypeTextView = steadyStateLastBackupTypeTextView;
    this.steadyStateLeftBarView = steadyStateLeftBarView;
    this.steadyStateMessagesTextView = steadyStateMessagesTextView;
    this.steadyStateMmsWithoutAddressLayout = steadyStateMmsWithoutAddressLayout;
    this.steadyStateMmsWithoutAddressTextView = steadyStateMmsWithoutAddressTextView;
    this.steadyStateRecordTypeTextView = steadyStateRecordTypeTextView;
    this.steadyStateTitleTextView = steadyStateTitleTextView;
    this.steadyStateUploadNowTextView = steadyStateUploadNowTextView;
    this.steadyStateViewDetailsTextView = steadyStateViewDetailsTextView;
    this.steadyStateViewPopupMenuImageView = steadyStateViewPopupMenuImageView;
  }

  /**
   * Returns the same LinearLayout that bind cast; for a card inflated with attachToParent true it
   * is the view that was added to the parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Creates a detached card with no parent, so the caller must add getRoot to a container to show
   * it.
   */
  @NonNull
  public static SteadyStateCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SteadyStateCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params for
    // that parent while still returning the card's own root, which bind needs; attaching is left
    // to the next step.
    View root = inflater.inflate(R.layout.steady_state_card_view, parent, false);
    // attachToParent true needs a non-null parent, otherwise addView throws NullPointerException;
    // on success the card is added as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree whose root is a LinearLayout containing every id checked below; the outcome
   * is a full binding or an exception, never a partly filled one.
   */
  @NonNull
  public static SteadyStateCardViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // A failed null check breaks out of this block, skipping the return and landing on the throw,
    // and because id is reassigned before each lookup it then holds the failing one. For example,
    // a tree lacking only steady_state_upload_now_textView passes the first thirteen lookups,
    // fails on the fourteenth, and the message names that id.
    missingId: {
      id = R.id.steady_state_backup_now_textView;
      TextView steadyStateBackupNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateBackupNowTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_calls_msgs_layout;
      LinearLayout steadyStateCallsMsgsLayout = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateCallsMsgsLayout == null) {
        break missingId;
      }

      id = R.id.steady_state_calls_textView;
      TextView steadyStateCallsTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateCallsTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_info_textView;
      TextView steadyStateInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateInfoTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_date_textView;
      TextView steadyStateLastBackupDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupDateTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_location_textView;
      TextView steadyStateLastBackupLocationTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupLocationTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_last_backup_type_textView;
      TextView steadyStateLastBackupTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLastBackupTypeTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_left_bar_view;
      // Checked for null like the others even though it is only a View, so a missing bar fails the
      // whole bind.
      View steadyStateLeftBarView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateLeftBarView == null) {
        break missingId;
      }

      id = R.id.steady_state_messages_textView;
      TextView steadyStateMessagesTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateMessagesTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_mms_without_address_layout;
      LinearLayout steadyStateMmsWithoutAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateMmsWithoutAddressLayout == null) {
        break missingId;
      }

      id = R.id.steady_state_mms_without_address_textView;
      TextView steadyStateMmsWithoutAddressTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateMmsWithoutAddressTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_record_type_textView;
      TextView steadyStateRecordTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateRecordTypeTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_title_textView;
      TextView steadyStateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateTitleTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_upload_now_textView;
      TextView steadyStateUploadNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateUploadNowTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_view_details_textView;
      TextView steadyStateViewDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateViewDetailsTextView == null) {
        break missingId;
      }

      id = R.id.steady_state_view_popup_menu_imageView;
      ImageView steadyStateViewPopupMenuImageView = ViewBindings.findChildViewById(rootView, id);
      if (steadyStateViewPopupMenuImageView == null) {
        break missingId;
      }

      // Only reached after all checks pass; the cast to LinearLayout throws ClassCastException for
      // any other root class even though every child was found.
      return new SteadyStateCardViewBinding((LinearLayout) rootView, steadyStateBackupNowTextView,
          steadyStateCallsMsgsLayout, steadyStateCallsTextView, steadyStateInfoTextView,
          steadyStateLastBackupDateTextView, steadyStateLastBackupLocationTextView,
          steadyStateLastBackupTypeTextView, steadyStateLeftBarView, steadyStateMessagesTextView,
          steadyStateMmsWithoutAddressLayout, steadyStateMmsWithoutAddressTextView,
          steadyStateRecordTypeTextView, steadyStateTitleTextView, steadyStateUploadNowTextView,
          steadyStateViewDetailsTextView, steadyStateViewPopupMenuImageView);
    }
    // getResourceName converts the stored id to its package-qualified name for the message; the
    // exception is unchecked, so callers are not forced to handle it, and an uncaught missing view
    // ends the call to bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
