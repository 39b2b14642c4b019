/*
 * Holds typed references to the views of the main layout, so callers can reach each card, label
 * and container without doing their own lookups. A caller gets an instance either from inflate,
 * which builds the view tree from R.layout.main and passes its root to bind, or by calling bind
 * directly on an existing tree. bind looks up each child by id and stops with a
 * NullPointerException that names the first id it cannot find. It builds an instance only after
 * every lookup has passed its null check. The root LinearLayout is stored twice: as the private
 * root that getRoot returns and as mainLayout.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AutoRevokeCardView;
import com.mirazo.SMSBackupRestore.controls.AutomaticCleanupCardView;
import com.mirazo.SMSBackupRestore.controls.DefaultSmsAppCardView;
import com.mirazo.SMSBackupRestore.controls.ErrorCardView;
import com.mirazo.SMSBackupRestore.controls.InProgressCardView;
import com.mirazo.SMSBackupRestore.controls.MessagesMissingCardView;
import com.mirazo.SMSBackupRestore.controls.PendingUploadsCardView;
import com.mirazo.SMSBackupRestore.controls.PrivacyPolicyCardView;
import com.mirazo.SMSBackupRestore.controls.RatingsRequestCardView;
import com.mirazo.SMSBackupRestore.controls.RemoteMessageCardView;
import com.mirazo.SMSBackupRestore.controls.ScheduledBackupCardView;
import com.mirazo.SMSBackupRestore.controls.SteadyStateCardView;
import com.mirazo.SMSBackupRestore.controls.StorageManagementCardView;
import com.mirazo.SMSBackupRestore.controls.UnsafeLocationCardView;
import com.mirazo.SMSBackupRestore.controls.UpdateAvailableCardView;

/**
 * All fields are final and set once in the constructor, so a binding reflects the views found at
 * bind time; a view later swapped in under the same id is not seen through these fields.
 */
public final class MainBinding implements ViewBinding {
  /**
   * Same object as mainLayout, because bind passes the cast root for both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mainAdsLayout;

  @NonNull
  public final AutoRevokeCardView mainAutoRevokeCardView;

  @NonNull
  public final AutomaticCleanupCardView mainAutomaticCleanupCardView;

  @NonNull
  public final LinearLayout mainCardsLayout;

  @NonNull
  public final DefaultSmsAppCardView mainDefaultSmsAppCardView;

  @NonNull
  public final ErrorCardView mainErrorCardView;

  @NonNull
  public final TextView mainImportSettingsLabelTextView;

  @NonNull
  public final LinearLayout mainImportSettingsLayout;

  @NonNull
  public final TextView mainImportSettingsTextView;

  @NonNull
  public final InProgressCardView mainInProgressCardView;

  /**
   * Not found by id: bind takes it straight from the root passed in, because findChildViewById
   * only searches the root's descendants and would not return the root itself.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final MessagesMissingCardView mainMessagesMissingCardView;

  @NonNull
  public final LinearLayout mainMoreOptionsLayout;

  @NonNull
  public final TextView mainMoreOptionsTextView;

  @NonNull
  public final TextView mainNoBackupsCallsTextView;

  @NonNull
  public final LinearLayout mainNoBackupsLayout;

  @NonNull
  public final TextView mainNoBackupsMessagesTextView;

  @NonNull
  public final TextView mainNoBackupsRestoreTextView;

  @NonNull
  public final TextView mainNoBackupsSetupTextView;

  @NonNull
  public final PrivacyPolicyCardView mainPrivacyCardView;

  @NonNull
  public final TextView mainPrivacyPolicyTextView;

  @NonNull
  public final RatingsRequestCardView mainRatingsCardView;

  @NonNull
  public final RemoteMessageCardView mainRemoteMessageCardView;

  @NonNull
  public final ScheduledBackupCardView mainScheduledBackupCardView;

  /**
   * Found by id beneath the root, so this scroll view is a descendant of the root LinearLayout,
   * not the root.
   */
  @NonNull
  public final ScrollView mainScrollview;

  @NonNull
  public final SteadyStateCardView mainSteadyStateCardView;

  @NonNull
  public final StorageManagementCardView mainStorageManagementCardView;

  @NonNull
  public final UnsafeLocationCardView mainUnsafeLocationCardView;

  @NonNull
  public final UpdateAvailableCardView mainUpdateAvailableCardView;

  /**
   * Unlike the other fields it has no main prefix; it is bound from R.id.pending_backup_cardView.
   */
  @NonNull
  public final PendingUploadsCardView pendingBackupCardView;

  /**
   * Only bind calls this, and the arguments must come in exactly this order; with eight TextView
   * and seven LinearLayout parameters, swapping two of the same type still compiles and silently
   * binds the wrong view to a field.
   */
  private MainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout mainAdsLayout,
      @NonNull AutoRevokeCardView mainAutoRevokeCardView,
      @NonNull AutomaticCleanupCardView mainAutomaticCleanupCardView,
      @NonNull LinearLayout mainCardsLayout,
      @NonNull DefaultSmsAppCardView mainDefaultSmsAppCardView,
      @NonNull ErrorCardView mainErrorCardView,
      @NonNull TextView mainImportSettingsLabelTextView,
      @NonNull LinearLayout mainImportSettingsLayout,
      @NonNull TextView mainImportSettingsTextView,
      @NonNull InProgressCardView mainInProgressCardView, @NonNull LinearLayout mainLayout,
      @NonNull MessagesMissingCardView mainMessagesMissingCardView,
      @NonNull LinearLayout mainMoreOptionsLayout, @NonNull TextView mainMoreOptionsTextView,
      @NonNull TextView mainNoBackupsCallsTextView, @NonNull LinearLayout mainNoBackupsLayout,
      @NonNull TextView mainNoBackupsMessagesTextView,
      @NonNull TextView mainNoBackupsRestoreTextView,
      @NonNull TextView mainNoBackupsSetupTextView,
      @NonNull PrivacyPolicyCardView mainPrivacyCardView,
      @NonNull TextView mainPrivacyPolicyTextView,
      @NonNull RatingsRequestCardView mainRatingsCardView,
      @NonNull RemoteMessageCardView mainRemoteMessageCardView,
      @NonNull ScheduledBackupCardView mainScheduledBackupCardView,
      @NonNull ScrollView mainScrollview,
      @NonNull SteadyStateCardView mainSteadyStateCardView,
      @NonNull StorageManagementCardView mainStorageManagementCardView,
      @NonNull UnsafeLocationCardView mainUnsafeLocationCardView,
      @NonNull UpdateAvailableCardView mainUpdateAvailableCardView,
      @NonNull PendingUploadsCardView pendingBackupCardView) {
    // Plain assignments with no checks; the null checks have already been done in bind before this
    // runs.
    this.rootView = rootView;
    this.mainAdsLayout = mainAdsLayout;
    this.mainAutoRevokeCardView = mainAutoRevokeCardView;
    this.mainAutomaticCleanupCardView = mainAutomaticCleanupCardView;
    this.mainCardsLayout = mainCardsLayout;
    this.mainDefaultSmsAppCardView = mainDefaultSmsAppCardView;
    this.mainErrorCardView = mainErrorCardView;
    this.mainImportSettingsLabelTextView = mainImportSettingsLabelTextView;
    this.mainImportSettingsLayout = mainImportSettingsLayout;
    this.mainImportSettingsTextView = mainImportSettingsTextView;
    this.mainInProgressCardView = mainInProgressCardView;
    this.mainLayout = mainLayout;
    this.mainMessagesMissingCardView = mainMessagesMissingCardView;
    this.mainMoreOptionsLayout = mainMoreOptionsLayout;
    this.mainMoreOptionsTextView = mainMoreOptionsTextView;
    this.mainNoBackupsCallsTextView = mainNoBackupsCallsTextView;
    this.mainNoBackupsLayout = mainNoBackupsLayout;
    this.mainNoBackupsMessagesTextView = mainNoBackupsMessagesTextView;
    this.mainNoBackupsRestoreTextView = mainNoBackupsRestoreTextView;
    this.mainNoBackupsSetupTextView = mainNoBackupsSetupTextView;
    this.mainPrivacyCardView = mainPrivacyCardView;
    this.mainPrivacyPolicyTextView = mainPrivacyPolicyTextView;
    this.mainRatingsCardView = mainRatingsCardView;
    this.mainRemoteMessageCardView = mainRemoteMessageCardView;
    this.mainScheduledBackupCardView = mainScheduledBackupCardView;
    this.mainScrollview = mainScrollview;
    this.mainSteadyStateCardView = mainSteadyStateCardView;
    this.mainStorageManagementCardView = mainStorageManagementCardView;
    this.mainUnsafeLocationCardView = mainUnsafeLocationCardView;
    this.mainUpdateAvailableCardView = mainUpdateAvailableCardView;
    this.pendingBackupCardView = pendingBackupCardView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view that was passed to bind; every other field is either this view or a view
    // beneath it.
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout's root gets no layout params from a container and
    // stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // False is passed even when attaching, so inflate returns the layout's own root rather than
    // the parent, which is what bind must receive. A non-null parent still supplies the root's
    // layout params, and the addView below does the attaching.
    View root = inflater.inflate(R.layout.main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout missing any required id fails here, with the NullPointerException thrown by bind.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one from inflate, but the root must be a LinearLayout; it is
   * cast below, and any other type throws ClassCastException.
   */
  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step assigns id before its lookup. For example, if main_ads_layout,
    // main_auto_revoke_cardView and main_automatic_cleanup_cardView are found but
    // main_cards_layout is not, the break at that step leaves id = R.id.main_cards_layout, and the
    // message names that entry. When several ids are missing, only the first in this order is
    // reported.
    missingId: {
      id = R.id.main_ads_layout;
      // findChildViewById returns null when no descendant has the id. The generic result is cast
      // to the variable's type, so a view with this id but a different class throws
      // ClassCastException instead of breaking out.
      LinearLayout mainAdsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainAdsLayout == null) {
        break missingId;
      }

      id = R.id.main_auto_revoke_cardView;
      AutoRevokeCardView mainAutoRevokeCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainAutoRevokeCardView == null) {
        break missingId;
      }

      id = R.id.main_automatic_cleanup_cardView;
      AutomaticCleanupCardView mainAutomaticCleanupCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainAutomaticCleanupCardView == null) {
        break missingId;
      }

      id = R.id.main_cards_layout;
      LinearLayout mainCardsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainCardsLayout == null) {
        break missingId;
      }

      id = R.id.main_default_sms_app_cardView;
      DefaultSmsAppCardView mainDefaultSmsAppCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainDefaultSmsAppCardView == null) {
        break missingId;
      }

      id = R.id.main_error_cardView;
      ErrorCardView mainErrorCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainErrorCardView == null) {
        break missingId;
      }

      id = R.id.main_import_settings_label_textView;
      TextView mainImportSettingsLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsLabelTextView == null) {
        break missingId;
      }

      id = R.id.main_import_settings_layout;
      LinearLayout mainImportSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsLayout == null) {
        break missingId;
      }

      id = R.id.main_import_settings_textView;
      TextView mainImportSettingsTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsTextView == null) {
        break missingId;
      }

      id = R.id.main_in_progress_cardView;
      InProgressCardView mainInProgressCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainInProgressCardView == null) {
        break missingId;
      }

      // Taken from rootView itself with no lookup or null check; this cast throws
      // ClassCastException for a non-LinearLayout root, but only after the ten lookups above have
      // passed.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.main_messages_missing_cardView;
      MessagesMissingCardView mainMessagesMissingCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainMessagesMissingCardView == null) {
        break missingId;
      }

      id = R.id.main_more_options_layout;
      LinearLayout mainMoreOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainMoreOptionsLayout == null) {
        break missingId;
      }

      id = R.id.main_more_options_textView;
      TextView mainMoreOptionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainMoreOptionsTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_calls_textView;
      TextView mainNoBackupsCallsTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsCallsTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_layout;
      LinearLayout mainNoBackupsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsLayout == null) {
        break missingId;
      }

      id = R.id.main_no_backups_messages_textView;
      TextView mainNoBackupsMessagesTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsMessagesTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_restore_textView;
      TextView mainNoBackupsRestoreTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsRestoreTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_setup_textView;
      TextView mainNoBackupsSetupTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsSetupTextView == null) {
        break missingId;
      }

      id = R.id.main_privacy_cardView;
      PrivacyPolicyCardView mainPrivacyCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainPrivacyCardView == null) {
        break missingId;
      }

      id = R.id.main_privacy_policy_textView;
      TextView mainPrivacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainPrivacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.main_ratings_cardView;
      RatingsRequestCardView mainRatingsCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainRatingsCardView == null) {
        break missingId;
      }

      id = R.id.main_remote_message_cardView;
      RemoteMessageCardView mainRemoteMessageCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainRemoteMessageCardView == null) {
        break missingId;
      }

      id = R.id.main_scheduled_backup_cardView;
      ScheduledBackupCardView mainScheduledBackupCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainScheduledBackupCardView == null) {
        break missingId;
      }

      id = R.id.main_scrollview;
      ScrollView mainScrollview = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollview == null) {
        break missingId;
      }

      id = R.id.main_steady_state_cardView;
      SteadyStateCardView mainSteadyStateCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainSteadyStateCardView == null) {
        break missingId;
      }

      id = R.id.main_storage_management_cardView;
      StorageManagementCardView mainStorageManagementCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainStorageManagementCardView == null) {
        break missingId;
      }

      id = R.id.main_unsafe_location_cardView;
      UnsafeLocationCardView mainUnsafeLocationCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainUnsafeLocationCardView == null) {
        break missingId;
      }

      id = R.id.main_update_available_cardView;
      UpdateAvailableCardView mainUpdateAvailableCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainUpdateAvailableCardView == null) {
        break missingId;
      }

      id = R.id.pending_backup_cardView;
      PendingUploadsCardView pendingBackupCardView = ViewBindings.findChildViewById(rootView, id);
      if (pendingBackupCardView == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the arguments follow the constructor's parameter
      // order, and the cast rootView and mainLayout are the same object.
      return new MainBinding((LinearLayout) rootView, mainAdsLayout, mainAutoRevokeCardView,
          mainAutomaticCleanupCardView, mainCardsLayout, mainDefaultSmsAppCardView,
          mainErrorCardView, mainImportSettingsLabelTextView, mainImportSettingsLayout,
          mainImportSettingsTextView, mainInProgressCardView, mainLayout,
          mainMessagesMissingCardView, mainMoreOptionsLayout, mainMoreOptionsTextView,
          mainNoBackupsCallsTextView, mainNoBackupsLayout, mainNoBackupsMessagesTextView,
          mainNoBackupsRestoreTextView, mainNoBackupsSetupTextView, mainPrivacyCardView,
          mainPrivacyPolicyTextView, mainRatingsCardView, mainRemoteMessageCardView,
          mainScheduledBackupCardView, mainScrollview, mainSteadyStateCardView,
          mainStorageManagementCardView, mainUnsafeLocationCardView, mainUpdateAvailableCardView,
          pendingBackupCardView);
    }
    // getResourceName turns the numeric id into its full package, type and entry name, so the
    // message is readable instead of showing a bare integer. An id unknown to these resources
    // makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no handling code; a layout that lacks an expected id
    // fails at bind time rather than when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
