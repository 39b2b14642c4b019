/*
 * Binds the delete_duplicates_activity layout's radio buttons, checkboxes, text views, a
 * MaterialTextView and a LinearLayout of date fields to typed final fields under a LinearLayout
 * root. Either inflate overload builds the tree and delegates to bind, and a caller may also pass
 * an existing tree to bind directly. bind checks the fifteen required children in a fixed order
 * and either constructs the binding or throws a NullPointerException naming the first absent one.
 * Callers read the public fields directly; apart from them and the root the instance holds
 * nothing.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.mirazo.SMSBackupRestore.R;

/**
 * A class that contains all UI element references in delete_duplicates_activity.xml.
 */
public final class DeleteDuplicatesActivityBinding implements ViewBinding {
  /**
   * Top view of the tree; getRoot returns it, and bind casts the incoming root to LinearLayout
   * when creating the binding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton deleteDuplicatesAllConversationsRadioButton;

  @NonNull
  public final RadioButton deleteDuplicatesDateAllRadioButton;

  @NonNull
  public final TextView deleteDuplicatesDateErrorTextView;

  @NonNull
  public final LinearLayout deleteDuplicatesDateFieldsLayout;

  @NonNull
  public final RadioButton deleteDuplicatesDateRangeRadioButton;

  @NonNull
  public final TextView deleteDuplicatesDisabledHintTextView;

  @NonNull
  public final TextView deleteDuplicatesEndDateTextView;

  /**
   * Declared as a TextView, so callers get TextView methods, including click listeners from View,
   * without a cast.
   */
  @NonNull
  public final TextView deleteDuplicatesFindButton;

  @NonNull
  public final CheckBox deleteDuplicatesMmsCheckbox;

  @NonNull
  public final TextView deleteDuplicatesSelectConversationTextView;

  @NonNull
  public final RadioButton deleteDuplicatesSelectedConversationRadioButton;

  @NonNull
  public final TextView deleteDuplicatesSelectedConversationTextView;

  @NonNull
  public final CheckBox deleteDuplicatesSmsCheckbox;

  @NonNull
  public final TextView deleteDuplicatesStartDateTextView;

  /**
   * Material Components text view; the layout must declare this class under the id, since the
   * lookup result is cast to it on assignment.
   */
  @NonNull
  public final MaterialTextView deleteDuplicatesWarningTextView;

  /**
   * Private so instances come only from bind, which has checked every argument for null before
   * calling it; each argument is stored as given.
   */
  private DeleteDuplicatesActivityBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton deleteDuplicatesAllConversationsRadioButton,
      @NonNull RadioButton deleteDuplicatesDateAllRadioButton,
      @NonNull TextView deleteDuplicatesDateErrorTextView,
      @NonNull LinearLayout deleteDuplicatesDateFieldsLayout,
      @NonNull RadioButton deleteDuplicatesDateRangeRadioButton,
      @NonNull TextView deleteDuplicatesDisabledHintTextView,
      @NonNull TextView deleteDuplicatesEndDateTextView, @NonNull TextView deleteDuplicatesFindButton,
      @NonNull CheckBox deleteDuplicatesMmsCheckbox,
      @NonNull TextView deleteDuplicatesSelectConversationTextView,
      @NonNull RadioButton deleteDuplicatesSelectedConversationRadioButton,
      @NonNull TextView deleteDuplicatesSelectedConversationTextView,
      @NonNull CheckBox deleteDuplicatesSmsCheckbox,
      @NonNull TextView deleteDuplicatesStartDateTextView,
      @NonNull MaterialTextView deleteDuplicatesWarningTextView) {
    this.rootView = rootView;
    this.deleteDuplicatesAllConversationsRadioButton = deleteDuplicatesAllConversationsRadioButton;
    this.deleteDuplicatesDateAllRadioButton = deleteDuplicatesDateAllRadioButton;
    this.deleteDuplicatesDateErrorTextView = deleteDuplicatesDateErrorTextView;
    this.deleteDuplicatesDateFieldsLayout = deleteDuplicatesDateFieldsLayout;
    this.deleteDuplicatesDateRangeRadioButton = deleteDuplicatesDateRangeRadioButton;
    this.deleteDuplicatesDisabledHintTextView = deleteDuplicatesDisabledHintTextView;
    this.deleteDuplicatesEndDateTextView = deleteDuplicatesEndDateTextView;
    this.deleteDuplicatesFindButton = deleteDuplicatesFindButton;
    this.deleteDuplicatesMmsCheckbox = deleteDuplicatesMmsCheckbox;
    this.deleteDuplicatesSelectConversationTextView = deleteDuplicatesSelectConversationTextView;
    this.deleteDuplicatesSelectedConversationRadioButton = deleteDuplicatesSelectedConversationRadioButton;
    this.deleteDuplicatesSelectedConversationTextView = deleteDuplicatesSelectedConversationTextView;
    this.deleteDuplicatesSmsCheckbox = deleteDuplicatesSmsCheckbox;
    this.deleteDuplicatesStartDateTextView = deleteDuplicatesStartDateTextView;
    this.deleteDuplicatesWarningTextView = deleteDuplicatesWarningTextView;
  }

  /**
   * Returns the top view for a host to display or add to a container; the binding itself is not a
   * View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing, so the root's layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static DeleteDuplicatesActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteDuplicatesActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can create layout parameters that fit it; false leaves
    // attaching to the check below.
    View root = inflater.inflate(R.layout.delete_duplicates_activity, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the fifteen required children in a fixed order, stopping at the first missing one;
   * the order decides which id is reported when several views are absent at once.
   */
  @NonNull
  public static DeleteDuplicatesActivityBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each break skips the constructor call and falls through to the error path
    // after the block, while success leaves by return.
    missingId: {
      id = R.id.delete_duplicates_all_conversations_radioButton;
      // findChildViewById is generic, so its result is cast to the declared type on assignment; a
      // view of another class under this id throws ClassCastException here instead of producing
      // null.
      RadioButton deleteDuplicatesAllConversationsRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesAllConversationsRadioButton == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_date_all_radioButton;
      RadioButton deleteDuplicatesDateAllRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesDateAllRadioButton == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_date_error_textView;
      TextView deleteDuplicatesDateErrorTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesDateErrorTextView == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_date_fields_layout;
      LinearLayout deleteDuplicatesDateFieldsLayout = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesDateFieldsLayout == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_date_range_radioButton;
      RadioButton deleteDuplicatesDateRangeRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesDateRangeRadioButton == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_disabled_hint_textView;
      TextView deleteDuplicatesDisabledHintTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesDisabledHintTextView == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_end_date_textView;
      TextView deleteDuplicatesEndDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesEndDateTextView == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_find_button;
      TextView deleteDuplicatesFindButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesFindButton == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_mms_checkbox;
      CheckBox deleteDuplicatesMmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesMmsCheckbox == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_select_conversation_textView;
      TextView deleteDuplicatesSelectConversationTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesSelectConversationTextView == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_selected_conversation_radioButton;
      RadioButton deleteDuplicatesSelectedConversationRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesSelectedConversationRadioButton == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_selected_conversation_textView;
      TextView deleteDuplicatesSelectedConversationTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesSelectedConversationTextView == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_sms_checkbox;
      CheckBox deleteDuplicatesSmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesSmsCheckbox == null) {
        break missingId;
      }

      id = R.id.delete_duplicates_start_date_textView;
      TextView deleteDuplicatesStartDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesStartDateTextView == null) {
        break missingId;
      }

      // Last lookup in the order, so it is reached only after the fourteen views above were all
      // found.
      id = R.id.delete_duplicates_warning_textView;
      MaterialTextView deleteDuplicatesWarningTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDuplicatesWarningTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all lookups, so a root of another type
      // with all children present fails with ClassCastException.
      return new DeleteDuplicatesActivityBinding((LinearLayout) rootView,
          deleteDuplicatesAllConversationsRadioButton, deleteDuplicatesDateAllRadioButton,
          deleteDuplicatesDateErrorTextView, deleteDuplicatesDateFieldsLayout,
          deleteDuplicatesDateRangeRadioButton, deleteDuplicatesDisabledHintTextView,
          deleteDuplicatesEndDateTextView, deleteDuplicatesFindButton, deleteDuplicatesMmsCheckbox,
          deleteDuplicatesSelectConversationTextView, deleteDuplicatesSelectedConversationRadioButton,
          deleteDuplicatesSelectedConversationTextView, deleteDuplicatesSmsCheckbox,
          deleteDuplicatesStartDateTextView, deleteDuplicatesWarningTextView);
    }
    // id still holds the id whose lookup failed; for example a missing SMS checkbox yields the
    // full name of R.id.delete_duplicates_sms_checkbox, ending in
    // id/delete_duplicates_sms_checkbox.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; a layout lacking a required view fails
    // at bind time rather than at a later use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
