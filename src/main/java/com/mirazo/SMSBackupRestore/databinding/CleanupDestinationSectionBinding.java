/*
 * Holds direct references to the views of the cleanup_destination_section layout so callers can
 * use them without repeated id lookups. Both inflate overloads inflate the layout and pass its
 * root to bind; a caller holding an already inflated view can call bind directly. bind finds
 * nineteen child views by id in a fixed order. It builds the instance only when all of them are
 * present, and otherwise throws an exception naming the first missing id. The instance keeps no
 * state beyond these final references; everything that changes lives in the views themselves.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;

public final class CleanupDestinationSectionBinding implements ViewBinding {
  /**
   * The inflated card itself. It is private and reached only through getRoot, which keeps its
   * declared type MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Every public field is final and set once by the private constructor, which only bind calls
   * after each lookup returned non-null, so none of these fields is null on a built instance.
   */
  @NonNull
  public final EditText cleanupCountEditText;

  @NonNull
  public final TextView cleanupCountUnitTextView;

  @NonNull
  public final EditText cleanupDaysEditText;

  @NonNull
  public final TextView cleanupDaysUnitTextView;

  @NonNull
  public final TextView cleanupDeleteNotUploadedDescriptionTextView;

  @NonNull
  public final SwitchMaterial cleanupDeleteNotUploadedSwitch;

  @NonNull
  public final SwitchMaterial cleanupDeletePermanentlySwitch;

  @NonNull
  public final RadioButton cleanupDoNotDeleteRadioButton;

  @NonNull
  public final RadioButton cleanupKeepCountRadioButton;

  @NonNull
  public final RadioButton cleanupKeepDaysRadioButton;

  @NonNull
  public final TextView cleanupKeepLastBackupDescriptionTextView;

  @NonNull
  public final SwitchMaterial cleanupKeepLastBackupSwitch;

  @NonNull
  public final LinearLayout cleanupSectionBody;

  @NonNull
  public final View cleanupSectionDivider;

  @NonNull
  public final ImageView cleanupSectionExpandIndicator;

  @NonNull
  public final LinearLayout cleanupSectionHeader;

  @NonNull
  public final TextView cleanupSectionNoteTextView;

  @NonNull
  public final RadioGroup cleanupSectionRadioGroup;

  @NonNull
  public final TextView cleanupSectionTitle;

  /**
   * Private, so bind is the only way to create an instance; it stores each argument as given and
   * does no checks of its own.
   */
  private CleanupDestinationSectionBinding(@NonNull MaterialCardView rootView,
      @NonNull EditText cleanupCountEditText, @NonNull TextView cleanupCountUnitTextView,
      @NonNull EditText cleanupDaysEditText, @NonNull TextView cleanupDaysUnitTextView,
      @NonNull TextView cleanupDeleteNotUploadedDescriptionTextView,
      @NonNull SwitchMaterial cleanupDeleteNotUploadedSwitch,
      @NonNull SwitchMaterial cleanupDeletePermanentlySwitch,
      @NonNull RadioButton cleanupDoNotDeleteRadioButton,
      @NonNull RadioButton cleanupKeepCountRadioButton,
      @NonNull RadioButton cleanupKeepDaysRadioButton,
      @NonNull TextView cleanupKeepLastBackupDescriptionTextView,
      @NonNull SwitchMaterial cleanupKeepLastBackupSwitch,
      @NonNull LinearLayout cleanupSectionBody, @NonNull View cleanupSectionDivider,
      @NonNull ImageView cleanupSectionExpandIndicator, @NonNull LinearLayout cleanupSectionHeader,
      @NonNull TextView cleanupSectionNoteTextView, @NonNull RadioGroup cleanupSectionRadioGroup,
      @NonNull TextView cleanupSectionTitle) {
    this.rootView = rootView;
    this.cleanupCountEditText = cleanupCountEditText;
    this.cleanupCountUnitTextView = cleanupCountUnitTextView;
    this.cleanupDaysEditText = cleanupDaysEditText;
    this.cleanupDaysUnitTextView = cleanupDaysUnitTextView;
    this.cleanupDeleteNotUploadedDescriptionTextView = cleanupDeleteNotUploadedDescriptionTextView;
    this.cleanupDeleteNotUploadedSwitch = cleanupDeleteNotUploadedSwitch;
    this.cleanupDeletePermanentlySwitch = cleanupDeletePermanentlySwitch;
    this.cleanupDoNotDeleteRadioButton = cleanupDoNotDeleteRadioButton;
    this.cleanupKeepCountRadioButton = cleanupKeepCountRadioButton;
    this.cleanupKeepDaysRadioButton = cleanupKeepDaysRadioButton;
    this.cleanupKeepLastBackupDescriptionTextView = cleanupKeepLastBackupDescriptionTextView;
    this.cleanupKeepLastBackupSwitch = cleanupKeepLastBackupSwitch;
    this.cleanupSectionBody = cleanupSectionBody;
    this.cleanupSectionDivider = cleanupSectionDivider;
    this.cleanupSectionExpandIndicator = cleanupSectionExpandIndicator;
    this.cleanupSectionHeader = cleanupSectionHeader;
    this.cleanupSectionNoteTextView = cleanupSectionNoteTextView;
    this.cleanupSectionRadioGroup = cleanupSectionRadioGroup;
    this.cleanupSectionTitle = cleanupSectionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CleanupDestinationSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CleanupDestinationSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than parent, while a
    // non-null parent still supplies layout params; attaching is done by hand afterwards so bind
    // always receives the card, not the container.
    View root = inflater.inflate(R.layout.cleanup_destination_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CleanupDestinationSectionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the missing view.
    int id;
    // A failed lookup breaks out of this block while id still holds the id just tried; because the
    // lookups run in the order below, only the first missing view is named and later ones are not
    // checked.
    missingId: {
      // For example, if cleanup_count_editText is found but cleanup_count_unit_textView is not,
      // the second check breaks out with id equal to R.id.cleanup_count_unit_textView.
      id = R.id.cleanup_count_editText;
      EditText cleanupCountEditText = ViewBindings.findChildViewById(rootView, id);
      if (cleanupCountEditText == null) {
        break missingId;
      }

      id = R.id.cleanup_count_unit_textView;
      TextView cleanupCountUnitTextView = ViewBindings.findChildViewById(rootView, id);
      if (cleanupCountUnitTextView == null) {
        break missingId;
      }

      id = R.id.cleanup_days_editText;
      EditText cleanupDaysEditText = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDaysEditText == null) {
        break missingId;
      }

      id = R.id.cleanup_days_unit_textView;
      TextView cleanupDaysUnitTextView = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDaysUnitTextView == null) {
        break missingId;
      }

      id = R.id.cleanup_delete_not_uploaded_description_textView;
      TextView cleanupDeleteNotUploadedDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDeleteNotUploadedDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.cleanup_delete_not_uploaded_switch;
      SwitchMaterial cleanupDeleteNotUploadedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDeleteNotUploadedSwitch == null) {
        break missingId;
      }

      id = R.id.cleanup_delete_permanently_switch;
      SwitchMaterial cleanupDeletePermanentlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDeletePermanentlySwitch == null) {
        break missingId;
      }

      id = R.id.cleanup_do_not_delete_radioButton;
      RadioButton cleanupDoNotDeleteRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (cleanupDoNotDeleteRadioButton == null) {
        break missingId;
      }

      id = R.id.cleanup_keep_count_radioButton;
      RadioButton cleanupKeepCountRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (cleanupKeepCountRadioButton == null) {
        break missingId;
      }

      id = R.id.cleanup_keep_days_radioButton;
      RadioButton cleanupKeepDaysRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (cleanupKeepDaysRadioButton == null) {
        break missingId;
      }

      id = R.id.cleanup_keep_last_backup_description_textView;
      TextView cleanupKeepLastBackupDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (cleanupKeepLastBackupDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.cleanup_keep_last_backup_switch;
      SwitchMaterial cleanupKeepLastBackupSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cleanupKeepLastBackupSwitch == null) {
        break missingId;
      }

      id = R.id.cleanup_section_body;
      LinearLayout cleanupSectionBody = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionBody == null) {
        break missingId;
      }

      id = R.id.cleanup_section_divider;
      // This lookup uses plain View, so any view type carrying this id passes the check.
      View cleanupSectionDivider = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionDivider == null) {
        break missingId;
      }

      id = R.id.cleanup_section_expand_indicator;
      ImageView cleanupSectionExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionExpandIndicator == null) {
        break missingId;
      }

      id = R.id.cleanup_section_header;
      LinearLayout cleanupSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionHeader == null) {
        break missingId;
      }

      id = R.id.cleanup_section_note_textView;
      TextView cleanupSectionNoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionNoteTextView == null) {
        break missingId;
      }

      id = R.id.cleanup_section_radioGroup;
      RadioGroup cleanupSectionRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionRadioGroup == null) {
        break missingId;
      }

      id = R.id.cleanup_section_title;
      TextView cleanupSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (cleanupSectionTitle == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the root cast is checked here.
      return new CleanupDestinationSectionBinding((MaterialCardView) rootView, cleanupCountEditText,
          cleanupCountUnitTextView, cleanupDaysEditText, cleanupDaysUnitTextView,
          cleanupDeleteNotUploadedDescriptionTextView, cleanupDeleteNotUploadedSwitch,
          cleanupDeletePermanentlySwitch, cleanupDoNotDeleteRadioButton,
          cleanupKeepCountRadioButton, cleanupKeepDaysRadioButton,
          cleanupKeepLastBackupDescriptionTextView, cleanupKeepLastBackupSwitch,
          cleanupSectionBody, cleanupSectionDivider, cleanupSectionExpandIndicator,
          cleanupSectionHeader, cleanupSectionNoteTextView, cleanupSectionRadioGroup,
          cleanupSectionTitle);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry, such as one
    // ending in id/cleanup_days_editText, so the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
