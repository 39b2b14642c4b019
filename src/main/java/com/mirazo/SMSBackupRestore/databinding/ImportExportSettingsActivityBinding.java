/*
 * Gives typed access to the views of the import_export_settings_activity layout through one
 * object. inflate builds the layout, optionally adds it to a parent, and passes the root to bind;
 * bind can also be used alone on an existing tree. bind resolves seventeen child ids one after
 * another and stops at the first that is absent, reporting it by resource name. A complete set of
 * views is handed to the private constructor, and the result exposes them as final fields together
 * with the root from getRoot.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.mirazo.SMSBackupRestore.R;

/**
 * The constructor is private, so bind is the only way to obtain an instance. Every view field is
 * therefore final, assigned once and non-null.
 */
public final class ImportExportSettingsActivityBinding implements ViewBinding {
  /**
   * The object passed to bind, after the cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout importExportBottomBar;

  @NonNull
  public final Button importExportExportButton;

  @NonNull
  public final LinearLayout importExportHubLayout;

  @NonNull
  public final Button importExportImportButton;

  /**
   * Typed as MaterialCheckBox, so the layout must supply that class or a subclass for
   * import_export_include_secrets_checkbox, or the implicit cast in bind fails.
   */
  @NonNull
  public final MaterialCheckBox importExportIncludeSecretsCheckbox;

  @NonNull
  public final TextView importExportIncludeSecretsHint;

  @NonNull
  public final LinearLayout importExportResultLayout;

  @NonNull
  public final Button importFromFreeButton;

  /**
   * Declared as MaterialCardView, a container type, so the view with this id must be that card
   * class and not just any layout.
   */
  @NonNull
  public final MaterialCardView importFromFreeCard;

  @NonNull
  public final TextView importFromFreeSummary;

  @NonNull
  public final TextView importResultDoneButton;

  @NonNull
  public final Button importResultDropboxButton;

  @NonNull
  public final Button importResultFolderButton;

  @NonNull
  public final Button importResultGmailButton;

  @NonNull
  public final Button importResultGoogleDriveButton;

  @NonNull
  public final Button importResultOneDriveButton;

  @NonNull
  public final TextView importResultTextView;

  /**
   * The parameters must arrive in the same order bind passes them. Several share the Button or
   * TextView type, so a swap would compile but would store the wrong view.
   */
  private ImportExportSettingsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout importExportBottomBar, @NonNull Button importExportExportButton,
      @NonNull LinearLayout importExportHubLayout, @NonNull Button importExportImportButton,
      @NonNull MaterialCheckBox importExportIncludeSecretsCheckbox,
      @NonNull TextView importExportIncludeSecretsHint,
      @NonNull LinearLayout importExportResultLayout, @NonNull Button importFromFreeButton,
      @NonNull MaterialCardView importFromFreeCard, @NonNull TextView importFromFreeSummary,
      @NonNull TextView importResultDoneButton, @NonNull Button importResultDropboxButton,
      @NonNull Button importResultFolderButton, @NonNull Button importResultGmailButton,
      @NonNull Button importResultGoogleDriveButton, @NonNull Button importResultOneDriveButton,
      @NonNull TextView importResultTextView) {
    this.rootView = rootView;
    this.importExportBottomBar = importExportBottomBar;
    this.importExportExportButton = importExportExportButton;
    this.importExportHubLayout = importExportHubLayout;
    this.importExportImportButton = importExportImportButton;
    this.importExportIncludeSecretsCheckbox = importExportIncludeSecretsCheckbox;
    this.importExportIncludeSecretsHint = importExportIncludeSecretsHint;
    this.importExportResultLayout = importExportResultLayout;
    this.importFromFreeButton = importFromFreeButton;
    this.importFromFreeCard = importFromFreeCard;
    this.importFromFreeSummary = importFromFreeSummary;
    this.importResultDoneButton = importResultDoneButton;
    this.importResultDropboxButton = importResultDropboxButton;
    this.importResultFolderButton = importResultFolderButton;
    this.importResultGmailButton = importResultGmailButton;
    this.importResultGoogleDriveButton = importResultGoogleDriveButton;
    this.importResultOneDriveButton = importResultOneDriveButton;
    this.importResultTextView = importResultTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the stored root directly; no lookup or inflation happens here.
    return rootView;
  }

  @NonNull
  public static ImportExportSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing supplies layout params for the root and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportExportSettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater returns the layout's own root. The parent, when
    // given, only lets the inflater build layout params for it.
    View root = inflater.inflate(R.layout.import_export_settings_activity, parent, false);
    if (attachToParent) {
      // Adds the root only when asked; with attachToParent true and a null parent this dereference
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportExportSettingsActivityBinding bind(@NonNull View rootView) {
    // Kept outside the block so the id of the failed lookup survives the break.
    int id;
    // A break from any null check lands after this block, at the lookup of the resource name.
    missingId: {
      // Each id is stored before its lookup, so if import_export_bottom_bar is missing the error
      // names it, even when later views are also absent.
      id = R.id.import_export_bottom_bar;
      LinearLayout importExportBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (importExportBottomBar == null) {
        break missingId;
      }

      id = R.id.import_export_export_button;
      Button importExportExportButton = ViewBindings.findChildViewById(rootView, id);
      if (importExportExportButton == null) {
        break missingId;
      }

      id = R.id.import_export_hub_layout;
      LinearLayout importExportHubLayout = ViewBindings.findChildViewById(rootView, id);
      if (importExportHubLayout == null) {
        break missingId;
      }

      id = R.id.import_export_import_button;
      Button importExportImportButton = ViewBindings.findChildViewById(rootView, id);
      if (importExportImportButton == null) {
        break missingId;
      }

      id = R.id.import_export_include_secrets_checkbox;
      MaterialCheckBox importExportIncludeSecretsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (importExportIncludeSecretsCheckbox == null) {
        break missingId;
      }

      id = R.id.import_export_include_secrets_hint;
      TextView importExportIncludeSecretsHint = ViewBindings.findChildViewById(rootView, id);
      if (importExportIncludeSecretsHint == null) {
        break missingId;
      }

      id = R.id.import_export_result_layout;
      LinearLayout importExportResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (importExportResultLayout == null) {
        break missingId;
      }

      id = R.id.import_from_free_button;
      Button importFromFreeButton = ViewBindings.findChildViewById(rootView, id);
      if (importFromFreeButton == null) {
        break missingId;
      }

      id = R.id.import_from_free_card;
      MaterialCardView importFromFreeCard = ViewBindings.findChildViewById(rootView, id);
      if (importFromFreeCard == null) {
        break missingId;
      }

      id = R.id.import_from_free_summary;
      TextView importFromFreeSummary = ViewBindings.findChildViewById(rootView, id);
      if (importFromFreeSummary == null) {
        break missingId;
      }

      id = R.id.import_result_done_button;
      TextView importResultDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultDoneButton == null) {
        break missingId;
      }

      id = R.id.import_result_dropbox_button;
      Button importResultDropboxButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultDropboxButton == null) {
        break missingId;
      }

      id = R.id.import_result_folder_button;
      Button importResultFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultFolderButton == null) {
        break missingId;
      }

      id = R.id.import_result_gmail_button;
      Button importResultGmailButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultGmailButton == null) {
        break missingId;
      }

      id = R.id.import_result_google_drive_button;
      Button importResultGoogleDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultGoogleDriveButton == null) {
        break missingId;
      }

      id = R.id.import_result_one_drive_button;
      Button importResultOneDriveButton = ViewBindings.findChildViewById(rootView, id);
      if (importResultOneDriveButton == null) {
        break missingId;
      }

      id = R.id.import_result_textView;
      TextView importResultTextView = ViewBindings.findChildViewById(rootView, id);
      if (importResultTextView == null) {
        break missingId;
      }

      // This line is reached only if all seventeen lookups are non-null. The cast then requires a
      // LinearLayout root and throws ClassCastException otherwise.
      return new ImportExportSettingsActivityBinding((LinearLayout) rootView,
          importExportBottomBar, importExportExportButton, importExportHubLayout,
          importExportImportButton, importExportIncludeSecretsCheckbox,
          importExportIncludeSecretsHint, importExportResultLayout, importFromFreeButton,
          importFromFreeCard, importFromFreeSummary, importResultDoneButton,
          importResultDropboxButton, importResultFolderButton, importResultGmailButton,
          importResultGoogleDriveButton, importResultOneDriveButton, importResultTextView);
    }
    // Resolves the failing numeric id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with NullPointerException and the missing view's name, so a partly bound object is
    // never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
