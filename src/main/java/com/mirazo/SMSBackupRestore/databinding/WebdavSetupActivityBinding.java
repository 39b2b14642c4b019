/*
 * Binds the WebDAV setup layout, holding each required child in a final field so the screen
 * reaches its fields, switches and buttons without findViewById. inflate builds the tree,
 * optionally attaches it, and passes it to bind. bind looks up each id in a fixed order and either
 * constructs the binding or throws naming the first id it could not find. The root is taken by
 * cast, not by lookup, and ends up in two fields.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;

/**
 * Typed view references for R.layout.webdav_setup_activity. It is built only through inflate or
 * bind.
 */
public final class WebdavSetupActivityBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is filled from one successful lookup in bind, so none is null on a built
   * binding.
   */
  @NonNull
  public final SwitchMaterial webdavCertificateSwitch;

  @NonNull
  public final EditText webdavFolderEditText;

  @NonNull
  public final TextView webdavFolderTextView;

  /**
   * Typed as SwitchMaterial, so a view of another class under this id fails with
   * ClassCastException when bind assigns it, not with the missing-view message.
   */
  @NonNull
  public final SwitchMaterial webdavNextcloudChunkingSwitch;

  @NonNull
  public final EditText webdavPasswordEditText;

  @NonNull
  public final TextView webdavPasswordTextView;

  @NonNull
  public final Button webdavSaveButton;

  @NonNull
  public final TextView webdavSelectFolderTextView;

  @NonNull
  public final EditText webdavServerEditText;

  @NonNull
  public final TextView webdavServerTextView;

  @NonNull
  public final LinearLayout webdavSetupActivityBodyLayout;

  @NonNull
  public final LinearLayout webdavSetupActivityButtonsLayout;

  /**
   * Taken from the root by cast in bind rather than found by id.
   */
  @NonNull
  public final LinearLayout webdavSetupActivityTopLayout;

  /**
   * Found as a descendant of the root, so the root LinearLayout contains the scroll view.
   */
  @NonNull
  public final ScrollView webdavSetupActivityTopScrollView;

  @NonNull
  public final Button webdavTestButton;

  @NonNull
  public final EditText webdavUsernameEditText;

  @NonNull
  public final TextView webdavUsernameTextView;

  /**
   * Private, so instances come only from bind, which passes non-null views.
   */
  private WebdavSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial webdavCertificateSwitch,
      @NonNull EditText webdavFolderEditText,
      @NonNull TextView webdavFolderTextView,
      @NonNull SwitchMaterial webdavNextcloudChunkingSwitch,
      @NonNull EditText webdavPasswordEditText,
      @NonNull TextView webdavPasswordTextView,
      @NonNull Button webdavSaveButton,
      @NonNull TextView webdavSelectFolderTextView,
      @NonNull EditText webdavServerEditText,
      @NonNull TextView webdavServerTextView,
      @NonNull LinearLayout webdavSetupActivityBodyLayout,
      @NonNull LinearLayout webdavSetupActivityButtonsLayout,
      @NonNull LinearLayout webdavSetupActivityTopLayout,
      @NonNull ScrollView webdavSetupActivityTopScrollView,
      @NonNull Button webdavTestButton,
      @NonNull EditText webdavUsernameEditText,
      @NonNull TextView webdavUsernameTextView) {
    this.rootView = rootView;
    this.webdavCertificateSwitch = webdavCertificateSwitch;
    this.webdavFolderEditText = webdavFolderEditText;
    this.webdavFolderTextView = webdavFolderTextView;
    this.webdavNextcloudChunkingSwitch = webdavNextcloudChunkingSwitch;
    this.webdavPasswordEditText = webdavPasswordEditText;
    this.webdavPasswordTextView = webdavPasswordTextView;
    this.webdavSaveButton = webdavSaveButton;
    this.webdavSelectFolderTextView = webdavSelectFolderTextView;
    this.webdavServerEditText = webdavServerEditText;
    this.webdavServerTextView = webdavServerTextView;
    this.webdavSetupActivityBodyLayout = webdavSetupActivityBodyLayout;
    this.webdavSetupActivityButtonsLayout = webdavSetupActivityButtonsLayout;
    this.webdavSetupActivityTopLayout = webdavSetupActivityTopLayout;
    this.webdavSetupActivityTopScrollView = webdavSetupActivityTopScrollView;
    this.webdavTestButton = webdavTestButton;
    this.webdavUsernameEditText = webdavUsernameEditText;
    this.webdavUsernameTextView = webdavUsernameTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Same instance as webdavSetupActivityTopLayout.
    return rootView;
  }

  @NonNull
  public static WebdavSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container supplies layout params for the root, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebdavSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is a separate step, so inflate returns the new root rather than the parent.
    View root = inflater.inflate(R.layout.webdav_setup_activity, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches only the new root's subtree, so attaching first does not expose the parent's
    // views to the lookups.
    return bind(root);
  }

  @NonNull
  public static WebdavSetupActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Every failed lookup breaks to the single throw below, and success leaves through the return
    // at the end of the block, so the throw runs only for a missing view.
    missingId: {
      id = R.id.webdav_certificate_switch;
      // Only descendants of rootView are searched; the root itself is never compared with the id.
      SwitchMaterial webdavCertificateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (webdavCertificateSwitch == null) {
        break missingId;
      }

      id = R.id.webdav_folder_editText;
      EditText webdavFolderEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavFolderEditText == null) {
        break missingId;
      }

      id = R.id.webdav_folder_textView;
      TextView webdavFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavFolderTextView == null) {
        break missingId;
      }

      // Fields are checked in alphabetical order of their names, so with several views missing
      // only the first in that order is reported.
      id = R.id.webdav_nextcloud_chunking_switch;
      SwitchMaterial webdavNextcloudChunkingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (webdavNextcloudChunkingSwitch == null) {
        break missingId;
      }

      id = R.id.webdav_password_editText;
      EditText webdavPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavPasswordEditText == null) {
        break missingId;
      }

      id = R.id.webdav_password_textView;
      TextView webdavPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavPasswordTextView == null) {
        break missingId;
      }

      id = R.id.webdav_save_button;
      Button webdavSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (webdavSaveButton == null) {
        break missingId;
      }

      id = R.id.webdav_select_folder_textView;
      TextView webdavSelectFolderTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavSelectFolderTextView == null) {
        break missingId;
      }

      id = R.id.webdav_server_editText;
      EditText webdavServerEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavServerEditText == null) {
        break missingId;
      }

      id = R.id.webdav_server_textView;
      TextView webdavServerTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavServerTextView == null) {
        break missingId;
      }

      id = R.id.webdav_setup_activity_body_layout;
      LinearLayout webdavSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.webdav_setup_activity_buttons_layout;
      LinearLayout webdavSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // Cast, not looked up: the root is this view, and an <include> may give it another id.
      LinearLayout webdavSetupActivityTopLayout = (LinearLayout) rootView;

      // A root that is not a LinearLayout has already failed at the cast above with
      // ClassCastException, before any later id is checked.
      id = R.id.webdav_setup_activity_top_scrollView;
      ScrollView webdavSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (webdavSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.webdav_test_button;
      Button webdavTestButton = ViewBindings.findChildViewById(rootView, id);
      if (webdavTestButton == null) {
        break missingId;
      }

      id = R.id.webdav_username_editText;
      EditText webdavUsernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (webdavUsernameEditText == null) {
        break missingId;
      }

      id = R.id.webdav_username_textView;
      TextView webdavUsernameTextView = ViewBindings.findChildViewById(rootView, id);
      if (webdavUsernameTextView == null) {
        break missingId;
      }

      // rootView is cast again for the rootView field, so it and webdavSetupActivityTopLayout hold
      // the same object.
      return new WebdavSetupActivityBinding((LinearLayout) rootView, webdavCertificateSwitch,
          webdavFolderEditText, webdavFolderTextView, webdavNextcloudChunkingSwitch,
          webdavPasswordEditText, webdavPasswordTextView, webdavSaveButton,
          webdavSelectFolderTextView, webdavServerEditText, webdavServerTextView,
          webdavSetupActivityBodyLayout, webdavSetupActivityButtonsLayout,
          webdavSetupActivityTopLayout, webdavSetupActivityTopScrollView, webdavTestButton,
          webdavUsernameEditText, webdavUsernameTextView);
    }
    // getResourceName gives the package:type/entry form, so a missing webdav_test_button is
    // reported as com.mirazo.SMSBackupRestore:id/webdav_test_button.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so inflate and bind declare nothing, and a layout without one of these views
    // fails on its first inflation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
