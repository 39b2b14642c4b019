/*
 * Gives typed, non-null access to every required view of the dropbox_setup_activity layout through
 * public final fields. Either inflate method builds the tree and passes the root to bind. bind
 * checks each required child in a fixed order and throws, naming the first missing id, before any
 * binding object exists. The private constructor only copies references, so a returned binding
 * never holds a null view, and the root appears both as getRoot and as the top layout field.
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
 * Carries eleven public view references and the private root. None of them can be reassigned after
 * construction.
 */
public final class DropboxSetupActivityBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same instance that bind stores in
   * dropboxSetupActivityTopLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dropboxAuthenticateTextView;

  @NonNull
  public final MaterialTextView dropboxAuthenticationStatusTextView;

  @NonNull
  public final TextView dropboxChangeFolderTextView;

  @NonNull
  public final TextView dropboxFolderTextView;

  @NonNull
  public final Button dropboxSaveButton;

  @NonNull
  public final LinearLayout dropboxSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout dropboxSetupActivityButtonsLayout;

  @NonNull
  public final LinearLayout dropboxSetupActivityTopLayout;

  @NonNull
  public final ScrollView dropboxSetupActivityTopScrollView;

  @NonNull
  public final Button dropboxTestButton;

  @NonNull
  public final MaterialTextView dropboxUserTextView;

  /**
   * Only bind calls this, and only once every required view has been found. No checks happen here.
   */
  private DropboxSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dropboxAuthenticateTextView,
      @NonNull MaterialTextView dropboxAuthenticationStatusTextView,
      @NonNull TextView dropboxChangeFolderTextView, @NonNull TextView dropboxFolderTextView,
      @NonNull Button dropboxSaveButton, @NonNull LinearLayout dropboxSetupActivityBodyLayout,
      @NonNull LinearLayout dropboxSetupActivityButtonsLayout,
      @NonNull LinearLayout dropboxSetupActivityTopLayout,
      @NonNull ScrollView dropboxSetupActivityTopScrollView, @NonNull Button dropboxTestButton,
      @NonNull MaterialTextView dropboxUserTextView) {
    this.rootView = rootView;
    this.dropboxAuthenticateTextView = dropboxAuthenticateTextView;
    this.dropboxAuthenticationStatusTextView = dropboxAuthenticationStatusTextView;
    this.dropboxChangeFolderTextView = dropboxChangeFolderTextView;
    this.dropboxFolderTextView = dropboxFolderTextView;
    this.dropboxSaveButton = dropboxSaveButton;
    this.dropboxSetupActivityBodyLayout = dropboxSetupActivityBodyLayout;
    this.dropboxSetupActivityButtonsLayout = dropboxSetupActivityButtonsLayout;
    this.dropboxSetupActivityTopLayout = dropboxSetupActivityTopLayout;
    this.dropboxSetupActivityTopScrollView = dropboxSetupActivityTopScrollView;
    this.dropboxTestButton = dropboxTestButton;
    this.dropboxUserTextView = dropboxUserTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropboxSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root stands alone until the
    // caller places it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropboxSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching is wanted. If the inflater attached the view
    // itself, it would return the parent instead of the layout root that bind expects.
    View root = inflater.inflate(R.layout.dropbox_setup_activity, parent, false);
    if (attachToParent) {
      // Calling this with attachToParent true and a null parent fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropboxSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checks run in a fixed order and end at the first miss. If dropbox_folder_textView and
    // dropbox_user_textView were both absent, the message would name dropbox_folder_textView.
    missingId: {
      id = R.id.dropbox_authenticate_textView;
      TextView dropboxAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_authentication_status_textView;
      MaterialTextView dropboxAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_change_folder_textView;
      TextView dropboxChangeFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxChangeFolderTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_folder_textView;
      TextView dropboxFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxFolderTextView == null) {
        break missingId;
      }

      id = R.id.dropbox_save_button;
      Button dropboxSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSaveButton == null) {
        break missingId;
      }

      id = R.id.dropbox_setup_activity_body_layout;
      LinearLayout dropboxSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.dropbox_setup_activity_buttons_layout;
      LinearLayout dropboxSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // Taken straight from the root with no id check, so the root of the layout must be a
      // LinearLayout or this cast throws.
      LinearLayout dropboxSetupActivityTopLayout = (LinearLayout) rootView;

      id = R.id.dropbox_setup_activity_top_scrollView;
      ScrollView dropboxSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.dropbox_test_button;
      Button dropboxTestButton = ViewBindings.findChildViewById(rootView, id);
      if (dropboxTestButton == null) {
        break missingId;
      }

      id = R.id.dropbox_user_textView;
      MaterialTextView dropboxUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropboxUserTextView == null) {
        break missingId;
      }

      // Reached only after all ten lookups returned non-null views. The root is cast again for the
      // constructor's rootView argument.
      return new DropboxSetupActivityBinding((LinearLayout) rootView, dropboxAuthenticateTextView,
          dropboxAuthenticationStatusTextView, dropboxChangeFolderTextView, dropboxFolderTextView,
          dropboxSaveButton, dropboxSetupActivityBodyLayout, dropboxSetupActivityButtonsLayout,
          dropboxSetupActivityTopLayout, dropboxSetupActivityTopScrollView, dropboxTestButton,
          dropboxUserTextView);
    }
    // id holds whichever lookup broke out, and the resources of the root resolve it to a readable
    // name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
