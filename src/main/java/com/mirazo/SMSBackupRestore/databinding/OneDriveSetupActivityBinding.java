/*
 * Gives typed access to the views of the one_drive_setup_activity layout: its text views, the save
 * and test buttons, and the layouts and scroll view that hold them. inflate builds the tree from
 * that layout and passes the root to bind. bind looks up each child by id and stops with a
 * NullPointerException naming the first id not found. Otherwise it hands all references to the
 * private constructor. The root LinearLayout is both the private root returned by getRoot and
 * oneDriveSetupActivityTopLayout.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.mirazo.SMSBackupRestore.R;

public final class OneDriveSetupActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Three text fields are MaterialTextView and three are plain TextView; each declared type has to
   * match the view's class in the layout, because bind casts each lookup result to it.
   */
  @NonNull
  public final MaterialTextView oneDriveAccessTextView;

  @NonNull
  public final TextView oneDriveAuthenticateTextView;

  @NonNull
  public final MaterialTextView oneDriveAuthenticationStatusTextView;

  @NonNull
  public final TextView oneDriveChangeFolderTextView;

  @NonNull
  public final TextView oneDriveFolderTextView;

  @NonNull
  public final Button oneDriveSaveButton;

  @NonNull
  public final LinearLayout oneDriveSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout oneDriveSetupActivityButtonsLayout;

  /**
   * Same instance as rootView; bind takes it from the root argument rather than looking it up by
   * id.
   */
  @NonNull
  public final LinearLayout oneDriveSetupActivityTopLayout;

  @NonNull
  public final ScrollView oneDriveSetupActivityTopScrollView;

  @NonNull
  public final Button oneDriveTestButton;

  @NonNull
  public final MaterialTextView oneDriveUserTextView;

  /**
   * Called only from bind, with arguments in this order. There are three TextView, three
   * MaterialTextView, two Button and four LinearLayout parameters, so swapping two of the same
   * type compiles without error.
   */
  private OneDriveSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView oneDriveAccessTextView,
      @NonNull TextView oneDriveAuthenticateTextView,
      @NonNull MaterialTextView oneDriveAuthenticationStatusTextView,
      @NonNull TextView oneDriveChangeFolderTextView, @NonNull TextView oneDriveFolderTextView,
      @NonNull Button oneDriveSaveButton, @NonNull LinearLayout oneDriveSetupActivityBodyLayout,
      @NonNull LinearLayout oneDriveSetupActivityButtonsLayout,
      @NonNull LinearLayout oneDriveSetupActivityTopLayout,
      @NonNull ScrollView oneDriveSetupActivityTopScrollView, @NonNull Button oneDriveTestButton,
      @NonNull MaterialTextView oneDriveUserTextView) {
    this.rootView = rootView;
    this.oneDriveAccessTextView = oneDriveAccessTextView;
    this.oneDriveAuthenticateTextView = oneDriveAuthenticateTextView;
    this.oneDriveAuthenticationStatusTextView = oneDriveAuthenticationStatusTextView;
    this.oneDriveChangeFolderTextView = oneDriveChangeFolderTextView;
    this.oneDriveFolderTextView = oneDriveFolderTextView;
    this.oneDriveSaveButton = oneDriveSaveButton;
    this.oneDriveSetupActivityBodyLayout = oneDriveSetupActivityBodyLayout;
    this.oneDriveSetupActivityButtonsLayout = oneDriveSetupActivityButtonsLayout;
    this.oneDriveSetupActivityTopLayout = oneDriveSetupActivityTopLayout;
    this.oneDriveSetupActivityTopScrollView = oneDriveSetupActivityTopScrollView;
    this.oneDriveTestButton = oneDriveTestButton;
    this.oneDriveUserTextView = oneDriveUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that was passed to bind; every other field is either this view or a view
    // beneath it.
    return rootView;
  }

  @NonNull
  public static OneDriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root detached, with no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OneDriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root, which bind needs; a
    // given parent still supplies layout params, and the addView below does the attaching.
    View root = inflater.inflate(R.layout.one_drive_setup_activity, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, because it is cast below. Lookups run in field order, so when
   * several ids are missing only the first in that order is reported.
   */
  @NonNull
  public static OneDriveSetupActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.one_drive_access_textView;
      // A view with this id but another class throws ClassCastException here instead of reaching
      // the break, because the lookup result is cast to MaterialTextView.
      MaterialTextView oneDriveAccessTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAccessTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_authenticate_textView;
      TextView oneDriveAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_authentication_status_textView;
      MaterialTextView oneDriveAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_change_folder_textView;
      TextView oneDriveChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_folder_textView;
      TextView oneDriveFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveFolderTextView == null) {
        break missingId;
      }

      id = R.id.one_drive_save_button;
      Button oneDriveSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSaveButton == null) {
        break missingId;
      }

      id = R.id.one_drive_setup_activity_body_layout;
      LinearLayout oneDriveSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.one_drive_setup_activity_buttons_layout;
      LinearLayout oneDriveSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // Cast of the root itself with no null check; a root of any other type throws
      // ClassCastException here, after the eight lookups above have succeeded.
      LinearLayout oneDriveSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.one_drive_setup_activity_top_scrollView;
      ScrollView oneDriveSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.one_drive_test_button;
      Button oneDriveTestButton = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveTestButton == null) {
        break missingId;
      }

      id = R.id.one_drive_user_textView;
      MaterialTextView oneDriveUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (oneDriveUserTextView == null) {
        break missingId;
      }

      // Reached only when all eleven lookups passed; the cast rootView and
      // oneDriveSetupActivityTopLayout are the same object.
      return new OneDriveSetupActivityBinding((LinearLayout) rootView, oneDriveAccessTextView,
          oneDriveAuthenticateTextView, oneDriveAuthenticationStatusTextView,
          oneDriveChangeFolderTextView, oneDriveFolderTextView, oneDriveSaveButton,
          oneDriveSetupActivityBodyLayout, oneDriveSetupActivityButtonsLayout,
          oneDriveSetupActivityTopLayout, oneDriveSetupActivityTopScrollView, oneDriveTestButton,
          oneDriveUserTextView);
    }
    // Resolves the id to its full resource name for the message; an id unknown to these resources
    // makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
