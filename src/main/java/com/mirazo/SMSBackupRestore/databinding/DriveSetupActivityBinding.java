/*
 * Binds the views of the drive_setup_activity layout to typed public fields, so callers reach each
 * one without doing their own lookups. The static inflate methods build the view tree and pass its
 * root to bind. bind finds each required child by id, stops at the first one absent, and hands all
 * of them to the private constructor. Instances come only from bind, so every field is set once,
 * is never reassigned, and is non-null; the root view also serves as the top layout field.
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

/**
 * Holds twelve public view references plus the root. All of them are final and non-null once bind
 * has returned.
 */
public final class DriveSetupActivityBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, as the ViewBinding interface requires. It is the
   * same object as driveSetupActivityTopLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView driveAccessTextView;

  @NonNull
  public final TextView driveAuthenticateTextView;

  @NonNull
  public final MaterialTextView driveAuthenticationStatusTextView;

  @NonNull
  public final TextView driveChangeFolderTextView;

  @NonNull
  public final TextView driveFolderTextView;

  @NonNull
  public final Button driveSaveButton;

  @NonNull
  public final LinearLayout driveSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout driveSetupActivityButtonsLayout;

  @NonNull
  public final LinearLayout driveSetupActivityTopLayout;

  @NonNull
  public final ScrollView driveSetupActivityTopScrollView;

  @NonNull
  public final Button driveTestButton;

  @NonNull
  public final MaterialTextView driveUserTextView;

  /**
   * Private, so that only bind can create a binding, and only after every lookup has succeeded. It
   * just stores its arguments.
   */
  private DriveSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView driveAccessTextView,
      @NonNull TextView driveAuthenticateTextView,
      @NonNull MaterialTextView driveAuthenticationStatusTextView,
      @NonNull TextView driveChangeFolderTextView, @NonNull TextView driveFolderTextView,
      @NonNull Button driveSaveButton, @NonNull LinearLayout driveSetupActivityBodyLayout,
      @NonNull LinearLayout driveSetupActivityButtonsLayout,
      @NonNull LinearLayout driveSetupActivityTopLayout,
      @NonNull ScrollView driveSetupActivityTopScrollView, @NonNull Button driveTestButton,
      @NonNull MaterialTextView driveUserTextView) {
    this.rootView = rootView;
    this.driveAccessTextView = driveAccessTextView;
    this.driveAuthenticateTextView = driveAuthenticateTextView;
    this.driveAuthenticationStatusTextView = driveAuthenticationStatusTextView;
    this.driveChangeFolderTextView = driveChangeFolderTextView;
    this.driveFolderTextView = driveFolderTextView;
    this.driveSaveButton = driveSaveButton;
    this.driveSetupActivityBodyLayout = driveSetupActivityBodyLayout;
    this.driveSetupActivityButtonsLayout = driveSetupActivityButtonsLayout;
    this.driveSetupActivityTopLayout = driveSetupActivityTopLayout;
    this.driveSetupActivityTopScrollView = driveSetupActivityTopScrollView;
    this.driveTestButton = driveTestButton;
    this.driveUserTextView = driveUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is not attached anywhere and takes no layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DriveSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so a non-null parent is used only to produce the
    // root's layout parameters. Attaching is done separately below so that bind still gets the
    // layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.drive_setup_activity, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DriveSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in this order and stop at the first null. For example, if both drive_save_button
    // and drive_test_button are absent, only drive_save_button is named in the exception.
    missingId: {
      id = R.id.drive_access_textView;
      MaterialTextView driveAccessTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAccessTextView == null) {
        break missingId;
      }

      id = R.id.drive_authenticate_textView;
      TextView driveAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.drive_authentication_status_textView;
      MaterialTextView driveAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.drive_change_folder_textView;
      TextView driveChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.drive_folder_textView;
      TextView driveFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveFolderTextView == null) {
        break missingId;
      }

      id = R.id.drive_save_button;
      Button driveSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (driveSaveButton == null) {
        break missingId;
      }

      id = R.id.drive_setup_activity_body_layout;
      LinearLayout driveSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.drive_setup_activity_buttons_layout;
      LinearLayout driveSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // The top layout is the root itself, so it needs no lookup and cannot be missing. The cast
      // throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout driveSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.drive_setup_activity_top_scrollView;
      ScrollView driveSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (driveSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.drive_test_button;
      Button driveTestButton = ViewBindings.findChildViewById(rootView, id);
      if (driveTestButton == null) {
        break missingId;
      }

      id = R.id.drive_user_textView;
      MaterialTextView driveUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (driveUserTextView == null) {
        break missingId;
      }

      // Reached only when all eleven lookups have found their views.
      return new DriveSetupActivityBinding((LinearLayout) rootView, driveAccessTextView,
          driveAuthenticateTextView, driveAuthenticationStatusTextView, driveChangeFolderTextView,
          driveFolderTextView, driveSaveButton, driveSetupActivityBodyLayout,
          driveSetupActivityButtonsLayout, driveSetupActivityTopLayout,
          driveSetupActivityTopScrollView, driveTestButton, driveUserTextView);
    }
    // Reached only through a break, so id still holds the resource id that failed. getResourceName
    // turns it into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
