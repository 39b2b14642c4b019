/*
 * Binds the empty-file-list layout once, looking up each required child by id and keeping it in a
 * final field so callers reach views without findViewById. inflate builds the view tree,
 * optionally adds it to a parent, and hands it to bind. bind walks the ids in a fixed order and
 * either builds the binding or throws with the first missing id. The root is cast rather than
 * looked up and is stored in two fields.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

/**
 * Typed view references for R.layout.file_list_empty_layout, which restore_activity includes. It
 * is built only through inflate or bind.
 */
public final class FileListEmptyLayoutBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout; getRoot hands it back.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * None of the public fields is null on a built binding, since bind constructs one only after
   * every lookup succeeded.
   */
  @NonNull
  public final Button buttonLocalFolder;

  @NonNull
  public final LinearLayout fileListEmptyLayoutCloudCopiesLayout;

  @NonNull
  public final LinearLayout fileListEmptyLayoutLocalCopiesLayout;

  /**
   * Refers to the root itself, not to a descendant found by id.
   */
  @NonNull
  public final LinearLayout fileListEmptyLayoutTopLayout;

  @NonNull
  public final LinearLayout fileListEmptyLayoutTopTextLayout;

  @NonNull
  public final TextView noBackupsFoundDescriptionBody;

  @NonNull
  public final TextView noBackupsFoundDescriptionHeading;

  @NonNull
  public final Button restoreFileListEmptyLoginToDropboxButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToGoogleDriveButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToOneDriveButton;

  @NonNull
  public final Button restoreFileListEmptyLoginToWebDavButton;

  @NonNull
  public final TextView textCloudCopies;

  @NonNull
  public final TextView textLocalOrSdCopies;

  /**
   * Private, so every instance comes from bind, which supplies only non-null views.
   */
  private FileListEmptyLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonLocalFolder,
      @NonNull LinearLayout fileListEmptyLayoutCloudCopiesLayout,
      @NonNull LinearLayout fileListEmptyLayoutLocalCopiesLayout,
      @NonNull LinearLayout fileListEmptyLayoutTopLayout,
      @NonNull LinearLayout fileListEmptyLayoutTopTextLayout,
      @NonNull TextView noBackupsFoundDescriptionBody,
      @NonNull TextView noBackupsFoundDescriptionHeading,
      @NonNull Button restoreFileListEmptyLoginToDropboxButton,
      @NonNull Button restoreFileListEmptyLoginToGoogleDriveButton,
      @NonNull Button restoreFileListEmptyLoginToOneDriveButton,
      @NonNull Button restoreFileListEmptyLoginToWebDavButton,
      @NonNull TextView textCloudCopies,
      @NonNull TextView textLocalOrSdCopies) {
    this.rootView = rootView;
    this.buttonLocalFolder = buttonLocalFolder;
    this.fileListEmptyLayoutCloudCopiesLayout = fileListEmptyLayoutCloudCopiesLayout;
    this.fileListEmptyLayoutLocalCopiesLayout = fileListEmptyLayoutLocalCopiesLayout;
    this.fileListEmptyLayoutTopLayout = fileListEmptyLayoutTopLayout;
    this.fileListEmptyLayoutTopTextLayout = fileListEmptyLayoutTopTextLayout;
    this.noBackupsFoundDescriptionBody = noBackupsFoundDescriptionBody;
    this.noBackupsFoundDescriptionHeading = noBackupsFoundDescriptionHeading;
    this.restoreFileListEmptyLoginToDropboxButton = restoreFileListEmptyLoginToDropboxButton;
    this.restoreFileListEmptyLoginToGoogleDriveButton = restoreFileListEmptyLoginToGoogleDriveButton;
    this.restoreFileListEmptyLoginToOneDriveButton = restoreFileListEmptyLoginToOneDriveButton;
    this.restoreFileListEmptyLoginToWebDavButton = restoreFileListEmptyLoginToWebDavButton;
    this.textCloudCopies = textCloudCopies;
    this.textLocalOrSdCopies = textLocalOrSdCopies;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Same instance as fileListEmptyLayoutTopLayout.
    return rootView;
  }

  @NonNull
  public static FileListEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to create layout params for the root, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is a separate step, so inflate returns the new root rather than the parent.
    View root = inflater.inflate(R.layout.file_list_empty_layout, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups in bind search only the new root's subtree, so attaching first does not make any of
    // the parent's views findable.
    return bind(root);
  }

  @NonNull
  public static FileListEmptyLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // A labelled block instead of early returns: every failed lookup breaks to the one throw
    // below, and a full match leaves through the return at the end of the block.
    missingId: {
      id = R.id.button_local_folder;
      // findChildViewById looks only below rootView and never compares the root itself, so an id
      // carried by the root would not match here.
      Button buttonLocalFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonLocalFolder == null) {
        break missingId;
      }

      id = R.id.file_list_empty_layout_cloud_copies_layout;
      // Lookups run in alphabetical order of field name, so when several views are missing the
      // reported one is the first in that order, not in layout order.
      LinearLayout fileListEmptyLayoutCloudCopiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutCloudCopiesLayout == null) {
        break missingId;
      }

      id = R.id.file_list_empty_layout_local_copies_layout;
      LinearLayout fileListEmptyLayoutLocalCopiesLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutLocalCopiesLayout == null) {
        break missingId;
      }

      // Cast, not looked up: the root is this view, and an <include> may give it another id.
      LinearLayout fileListEmptyLayoutTopLayout = (LinearLayout) rootView;

      id = R.id.file_list_empty_layout_top_text_layout;
      LinearLayout fileListEmptyLayoutTopTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (fileListEmptyLayoutTopTextLayout == null) {
        break missingId;
      }

      id = R.id.no_backups_found_description_body;
      TextView noBackupsFoundDescriptionBody = ViewBindings.findChildViewById(rootView, id);
      if (noBackupsFoundDescriptionBody == null) {
        break missingId;
      }

      id = R.id.no_backups_found_description_heading;
      TextView noBackupsFoundDescriptionHeading = ViewBindings.findChildViewById(rootView, id);
      if (noBackupsFoundDescriptionHeading == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_dropbox_button;
      Button restoreFileListEmptyLoginToDropboxButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToDropboxButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_google_drive_button;
      Button restoreFileListEmptyLoginToGoogleDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToGoogleDriveButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_one_drive_button;
      Button restoreFileListEmptyLoginToOneDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToOneDriveButton == null) {
        break missingId;
      }

      id = R.id.restore_file_list_empty_login_to_web_dav_button;
      Button restoreFileListEmptyLoginToWebDavButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreFileListEmptyLoginToWebDavButton == null) {
        break missingId;
      }

      id = R.id.text_cloud_copies;
      TextView textCloudCopies = ViewBindings.findChildViewById(rootView, id);
      if (textCloudCopies == null) {
        break missingId;
      }

      id = R.id.text_local_or_sd_copies;
      TextView textLocalOrSdCopies = ViewBindings.findChildViewById(rootView, id);
      if (textLocalOrSdCopies == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails earlier, at the cast above, with
      // ClassCastException rather than the missing-view message.
      return new FileListEmptyLayoutBinding((LinearLayout) rootView, buttonLocalFolder,
          fileListEmptyLayoutCloudCopiesLayout, fileListEmptyLayoutLocalCopiesLayout,
          fileListEmptyLayoutTopLayout, fileListEmptyLayoutTopTextLayout,
          noBackupsFoundDescriptionBody, noBackupsFoundDescriptionHeading,
          restoreFileListEmptyLoginToDropboxButton, restoreFileListEmptyLoginToGoogleDriveButton,
          restoreFileListEmptyLoginToOneDriveButton, restoreFileListEmptyLoginToWebDavButton,
          textCloudCopies, textLocalOrSdCopies);
    }
    // getResourceName returns the full package:type/entry form, so a missing text_cloud_copies is
    // reported as com.mirazo.SMSBackupRestore:id/text_cloud_copies.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so neither inflate nor bind declares it, and a layout lacking a view fails at its
    // first inflation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
