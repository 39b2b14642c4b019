/*
 * Wraps the view tree of the restore_activity layout in one object with a typed, non-null field
 * per named child, so callers reach its switches, radio buttons, text views, scroll views and
 * SelectedFileView controls without their own id lookups. inflate builds the tree from the layout
 * resource and passes its root to bind, and bind can also be called on a tree that already exists.
 * bind resolves every required id before the private constructor runs, so an instance exists only
 * when all of them were found, and otherwise it throws. Fields are final and set once, so the
 * binding holds exactly the views present when bind ran.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.SelectedFileView;

public final class RestoreActivityBinding implements ViewBinding {
  /**
   * Outermost view of the layout, reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout restoreAdvancedOptionsLayout;

  @NonNull
  public final SelectedFileView restoreCallsView;

  @NonNull
  public final TextView restoreConvertRcsGroupsDescriptionTextView;

  @NonNull
  public final SwitchMaterial restoreConvertRcsGroupsSwitch;

  @NonNull
  public final TextView restoreDateTextView;

  @NonNull
  public final SwitchMaterial restoreDisableDuplicateSwitch;

  /**
   * Unlike the other fields this holds a nested binding for the included empty-folder layout
   * rather than a view, so that layout's own children are reached through it.
   */
  @NonNull
  public final FileListEmptyLayoutBinding restoreEmptyLayoutDefaultFolder;

  @NonNull
  public final ScrollView restoreFirstTimeScrollView;

  @NonNull
  public final SwitchMaterial restoreMediaSwitch;

  @NonNull
  public final SelectedFileView restoreMessagesView;

  @NonNull
  public final ScrollView restoreNoFilesScrollView;

  @NonNull
  public final RadioGroup restoreOptionsRadioGroup;

  @NonNull
  public final ScrollView restoreOptionsScrollView;

  @NonNull
  public final TextView restoreOptionsTextView;

  @NonNull
  public final RadioButton restoreRestoreAllRadioButton;

  @NonNull
  public final RadioButton restoreRestoreSinceRadioButton;

  @NonNull
  public final TextView restoreRestoreTextView;

  /**
   * Private so that instances come only from bind, which passes a view it has already null-checked
   * for every slot; the constructor itself only stores references.
   */
  private RestoreActivityBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout restoreAdvancedOptionsLayout,
      @NonNull SelectedFileView restoreCallsView,
      @NonNull TextView restoreConvertRcsGroupsDescriptionTextView,
      @NonNull SwitchMaterial restoreConvertRcsGroupsSwitch,
      @NonNull TextView restoreDateTextView, @NonNull SwitchMaterial restoreDisableDuplicateSwitch,
      @NonNull FileListEmptyLayoutBinding restoreEmptyLayoutDefaultFolder,
      @NonNull ScrollView restoreFirstTimeScrollView, @NonNull SwitchMaterial restoreMediaSwitch,
      @NonNull SelectedFileView restoreMessagesView, @NonNull ScrollView restoreNoFilesScrollView,
      @NonNull RadioGroup restoreOptionsRadioGroup, @NonNull ScrollView restoreOptionsScrollView,
      @NonNull TextView restoreOptionsTextView,
      @NonNull RadioButton restoreRestoreAllRadioButton,
      @NonNull RadioButton restoreRestoreSinceRadioButton,
      @NonNull TextView restoreRestoreTextView) {
    this.rootView = rootView;
    this.restoreAdvancedOptionsLayout = restoreAdvancedOptionsLayout;
    this.restoreCallsView = restoreCallsView;
    this.restoreConvertRcsGroupsDescriptionTextView = restoreConvertRcsGroupsDescriptionTextView;
    this.restoreConvertRcsGroupsSwitch = restoreConvertRcsGroupsSwitch;
    this.restoreDateTextView = restoreDateTextView;
    this.restoreDisableDuplicateSwitch = restoreDisableDuplicateSwitch;
    this.restoreEmptyLayoutDefaultFolder = restoreEmptyLayoutDefaultFolder;
    this.restoreFirstTimeScrollView = restoreFirstTimeScrollView;
    this.restoreMediaSwitch = restoreMediaSwitch;
    this.restoreMessagesView = restoreMessagesView;
    this.restoreNoFilesScrollView = restoreNoFilesScrollView;
    this.restoreOptionsRadioGroup = restoreOptionsRadioGroup;
    this.restoreOptionsScrollView = restoreOptionsScrollView;
    this.restoreOptionsTextView = restoreOptionsTextView;
    this.restoreRestoreAllRadioButton = restoreRestoreAllRadioButton;
    this.restoreRestoreSinceRadioButton = restoreRestoreSinceRadioButton;
    this.restoreRestoreTextView = restoreRestoreTextView;
  }

  /**
   * Narrows the interface's return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the tree is created detached, and its root gets no layout
   * params from a container.
   */
  @NonNull
  public static RestoreActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RestoreActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent, which is what bind needs; a given parent only supplies layout params, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.restore_activity, parent, false);
    // When attachToParent is true the parent must be non-null, since a null parent makes addView
    // throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts either a freshly inflated tree or one built elsewhere; each id is searched under
   * rootView, and the result is either a complete binding or a NullPointerException.
   */
  @NonNull
  public static RestoreActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Every failed null check breaks out of this labeled block, skipping the return and landing on
    // the single error path; id is reassigned before each lookup, so it still holds the one that
    // failed. For example, if both restore_calls_view and restore_media_switch are absent, the
    // break happens at restore_calls_view and only that name is reported.
    missingId: {
      id = R.id.restore_advanced_options_layout;
      RelativeLayout restoreAdvancedOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (restoreAdvancedOptionsLayout == null) {
        break missingId;
      }

      id = R.id.restore_calls_view;
      SelectedFileView restoreCallsView = ViewBindings.findChildViewById(rootView, id);
      if (restoreCallsView == null) {
        break missingId;
      }

      id = R.id.restore_convert_rcs_groups_description_textView;
      TextView restoreConvertRcsGroupsDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreConvertRcsGroupsDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.restore_convert_rcs_groups_switch;
      SwitchMaterial restoreConvertRcsGroupsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (restoreConvertRcsGroupsSwitch == null) {
        break missingId;
      }

      id = R.id.restore_date_textView;
      TextView restoreDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreDateTextView == null) {
        break missingId;
      }

      id = R.id.restore_disable_duplicate_switch;
      SwitchMaterial restoreDisableDuplicateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (restoreDisableDuplicateSwitch == null) {
        break missingId;
      }

      id = R.id.restore_empty_layout_default_folder;
      // The included layout is found as a plain View and then wrapped by
      // FileListEmptyLayoutBinding.bind, so that wrapper is built before any of the remaining ids
      // are checked.
      View restoreEmptyLayoutDefaultFolder = ViewBindings.findChildViewById(rootView, id);
      if (restoreEmptyLayoutDefaultFolder == null) {
        break missingId;
      }
      FileListEmptyLayoutBinding binding_restoreEmptyLayoutDefaultFolder = FileListEmptyLayoutBinding.bind(restoreEmptyLayoutDefaultFolder);

      id = R.id.restore_first_time_scrollView;
      ScrollView restoreFirstTimeScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreFirstTimeScrollView == null) {
        break missingId;
      }

      id = R.id.restore_media_switch;
      SwitchMaterial restoreMediaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (restoreMediaSwitch == null) {
        break missingId;
      }

      id = R.id.restore_messages_view;
      SelectedFileView restoreMessagesView = ViewBindings.findChildViewById(rootView, id);
      if (restoreMessagesView == null) {
        break missingId;
      }

      id = R.id.restore_no_files_scrollView;
      ScrollView restoreNoFilesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreNoFilesScrollView == null) {
        break missingId;
      }

      id = R.id.restore_options_radioGroup;
      RadioGroup restoreOptionsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsRadioGroup == null) {
        break missingId;
      }

      id = R.id.restore_options_scrollView;
      ScrollView restoreOptionsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsScrollView == null) {
        break missingId;
      }

      id = R.id.restore_options_textView;
      TextView restoreOptionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsTextView == null) {
        break missingId;
      }

      id = R.id.restore_restore_all_radioButton;
      RadioButton restoreRestoreAllRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreAllRadioButton == null) {
        break missingId;
      }

      id = R.id.restore_restore_since_radioButton;
      RadioButton restoreRestoreSinceRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreSinceRadioButton == null) {
        break missingId;
      }

      id = R.id.restore_restore_textView;
      TextView restoreRestoreTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreTextView == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires the tree's root to be a
      // LinearLayout and throws ClassCastException otherwise, even though all children were found.
      return new RestoreActivityBinding((LinearLayout) rootView, restoreAdvancedOptionsLayout,
          restoreCallsView, restoreConvertRcsGroupsDescriptionTextView, restoreConvertRcsGroupsSwitch,
          restoreDateTextView, restoreDisableDuplicateSwitch, binding_restoreEmptyLayoutDefaultFolder,
          restoreFirstTimeScrollView, restoreMediaSwitch, restoreMessagesView,
          restoreNoFilesScrollView, restoreOptionsRadioGroup, restoreOptionsScrollView,
          restoreOptionsTextView, restoreRestoreAllRadioButton, restoreRestoreSinceRadioButton,
          restoreRestoreTextView);
    }
    // Reached only through a break; getResourceName turns the stored numeric id into its
    // package-qualified resource name, so the message shows the id as written in the layout rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
