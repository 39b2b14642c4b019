/*
 * Binds the views of the R.layout.create_backup_activity layout to typed, final fields, so callers
 * reach each view without their own findViewById calls. Control enters through either inflate
 * overload, which inflates the layout and hands the root to bind, or through bind directly with a
 * root that already exists. bind looks up each required id under the root in a fixed order. It
 * stops at the first id that is absent and throws with that id's resource name; otherwise it
 * passes every view to the private constructor. The resulting object only holds references; it
 * keeps no other state and does not change the views it holds.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;

/**
 * Every field is filled once by the private constructor, so an instance exists only after bind has
 * found every view, and no public field can be null on a returned binding. The fields are public
 * and final: callers may read and change the views, but cannot swap which view a field points to.
 */
public final class CreateBackupActivityBinding implements ViewBinding {
  /**
   * Same object as the public createBackupLayout field, because bind passes the cast root view in
   * both positions; getRoot returns this one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is the view found under the root with the matching R.id name, here
   * create_backup_additional_textView. Its declared type must match the view class in the layout,
   * or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView createBackupAdditionalTextView;

  /**
   * One of three RadioButton fields, with createBackupDateRangeRadioButton and
   * createBackupLastDaysRadioButton. bind finds each by its own id and does not reach them through
   * createBackupDateFilterRadioGroup.
   */
  @NonNull
  public final RadioButton createBackupAllMessagesRadioButton;

  /**
   * An ImageView found under create_backup_as_default_sms_app_info; any ImageView subclass
   * declared in the layout also satisfies this type.
   */
  @NonNull
  public final ImageView createBackupAsDefaultSmsAppInfo;

  @NonNull
  public final LinearLayout createBackupAsDefaultSmsAppLayout;

  /**
   * One of the SwitchMaterial fields. This class reads none of their checked states, so what each
   * toggle means is decided wherever the binding is used.
   */
  @NonNull
  public final SwitchMaterial createBackupAsDefaultSmsAppSwitch;

  /**
   * One of three EditText fields, with createBackupLastDaysEditText and
   * createBackupMessagesEditText. The binding exposes the widget only, so any parsing of its text
   * happens in the caller.
   */
  @NonNull
  public final EditText createBackupCallLogsEditText;

  @NonNull
  public final SwitchMaterial createBackupCallLogsSwitch;

  @NonNull
  public final SwitchMaterial createBackupChargingSwitch;

  @NonNull
  public final TextView createBackupConversationsSelectedTextView;

  /**
   * The binding does not track this group's checked button; callers read the selection from the
   * group itself.
   */
  @NonNull
  public final RadioGroup createBackupDateFilterRadioGroup;

  @NonNull
  public final LinearLayout createBackupDateRangeLayout;

  @NonNull
  public final RadioButton createBackupDateRangeRadioButton;

  @NonNull
  public final TextView createBackupDisabledHintTextView;

  /**
   * The destination views come in six sets, each made of a configure TextView, a LinearLayout and
   * a SwitchMaterial sharing an id prefix. bind requires every set, so removing a destination from
   * the layout means removing its three fields here and its three lookups in bind.
   */
  @NonNull
  public final TextView createBackupDriveConfigureTextView;

  @NonNull
  public final LinearLayout createBackupDriveLayout;

  @NonNull
  public final SwitchMaterial createBackupDriveSwitch;

  @NonNull
  public final TextView createBackupDropboxConfigureTextView;

  @NonNull
  public final LinearLayout createBackupDropboxLayout;

  @NonNull
  public final SwitchMaterial createBackupDropboxSwitch;

  @NonNull
  public final TextView createBackupEmailConfigureTextView;

  @NonNull
  public final LinearLayout createBackupEmailLayout;

  @NonNull
  public final SwitchMaterial createBackupEmailSwitch;

  /**
   * Stores the view only, like createBackupStartDateTextView, so no date value is kept in this
   * class.
   */
  @NonNull
  public final TextView createBackupEndDateTextView;

  @NonNull
  public final EditText createBackupLastDaysEditText;

  @NonNull
  public final LinearLayout createBackupLastDaysLayout;

  @NonNull
  public final RadioButton createBackupLastDaysRadioButton;

  @NonNull
  public final TextView createBackupLastDaysUnitTextView;

  /**
   * Not a child view: this is the root LinearLayout itself, taken in bind by casting rootView, so
   * this field and getRoot return the same object.
   */
  @NonNull
  public final LinearLayout createBackupLayout;

  @NonNull
  public final TextView createBackupLocalConfigureTextView;

  @NonNull
  public final LinearLayout createBackupLocalLayout;

  @NonNull
  public final SwitchMaterial createBackupLocalSwitch;

  @NonNull
  public final LinearLayout createBackupLocationsLayout;

  @NonNull
  public final TextView createBackupLocationsTextView;

  @NonNull
  public final SwitchMaterial createBackupMediaSwitch;

  @NonNull
  public final EditText createBackupMessagesEditText;

  @NonNull
  public final SwitchMaterial createBackupMessagesSwitch;

  /**
   * Declared as plain View, so bind accepts whatever view class carries
   * create_backup_more_locations_divider.
   */
  @NonNull
  public final View createBackupMoreLocationsDivider;

  @NonNull
  public final TextView createBackupNowTextView;

  @NonNull
  public final TextView createBackupOneDriveConfigureTextView;

  @NonNull
  public final LinearLayout createBackupOneDriveLayout;

  @NonNull
  public final SwitchMaterial createBackupOneDriveSwitch;

  /**
   * Typed as MaterialCardView, as is createBackupUploadLayout even though that name ends in
   * Layout; code that treats either as a LinearLayout will not compile against these fields.
   */
  @NonNull
  public final MaterialCardView createBackupOptionsCard;

  /**
   * Found separately from createBackupOptionsCard and createBackupOptionsLayout even if nested in
   * them; each view gets its own lookup and its own missing-id check.
   */
  @NonNull
  public final ImageView createBackupOptionsExpandIndicator;

  @NonNull
  public final LinearLayout createBackupOptionsHeader;

  @NonNull
  public final LinearLayout createBackupOptionsLayout;

  @NonNull
  public final TextView createBackupOptionsTextView;

  /**
   * bind finds this view beneath the root, so the root LinearLayout encloses the ScrollView and is
   * not itself the scrolling container.
   */
  @NonNull
  public final ScrollView createBackupScrollView;

  @NonNull
  public final SwitchMaterial createBackupSelectedConversationsSwitch;

  @NonNull
  public final TextView createBackupSelectionsTextView;

  @NonNull
  public final TextView createBackupStartDateTextView;

  @NonNull
  public final MaterialCardView createBackupUploadLayout;

  @NonNull
  public final TextView createBackupWebDavConfigureTextView;

  @NonNull
  public final LinearLayout createBackupWebDavLayout;

  @NonNull
  public final SwitchMaterial createBackupWebDavSwitch;

  @NonNull
  public final SwitchMaterial createBackupWifiSwitch;

  /**
   * Private, so instances come only from bind, which checks every view first. The parameter order
   * must stay in step with the call in bind: many neighbours share a type, and swapping two
   * same-typed arguments would still compile.
   */
  private CreateBackupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView createBackupAdditionalTextView,
      @NonNull RadioButton createBackupAllMessagesRadioButton,
      @NonNull ImageView createBackupAsDefaultSmsAppInfo,
      @NonNull LinearLayout createBackupAsDefaultSmsAppLayout,
      @NonNull SwitchMaterial createBackupAsDefaultSmsAppSwitch,
      @NonNull EditText createBackupCallLogsEditText,
      @NonNull SwitchMaterial createBackupCallLogsSwitch,
      @NonNull SwitchMaterial createBackupChargingSwitch,
      @NonNull TextView createBackupConversationsSelectedTextView,
      @NonNull RadioGroup createBackupDateFilterRadioGroup,
      @NonNull LinearLayout createBackupDateRangeLayout,
      @NonNull RadioButton createBackupDateRangeRadioButton,
      @NonNull TextView createBackupDisabledHintTextView,
      @NonNull TextView createBackupDriveConfigureTextView,
      @NonNull LinearLayout createBackupDriveLayout,
      @NonNull SwitchMaterial createBackupDriveSwitch,
      @NonNull TextView createBackupDropboxConfigureTextView,
      @NonNull LinearLayout createBackupDropboxLayout,
      @NonNull SwitchMaterial createBackupDropboxSwitch,
      @NonNull TextView createBackupEmailConfigureTextView,
      @NonNull LinearLayout createBackupEmailLayout, @NonNull SwitchMaterial createBackupEmailSwitch,
      @NonNull TextView createBackupEndDateTextView, @NonNull EditText createBackupLastDaysEditText,
      @NonNull LinearLayout createBackupLastDaysLayout,
      @NonNull RadioButton createBackupLastDaysRadioButton,
      @NonNull TextView createBackupLastDaysUnitTextView, @NonNull LinearLayout createBackupLayout,
      @NonNull TextView createBackupLocalConfigureTextView,
      @NonNull LinearLayout createBackupLocalLayout, @NonNull SwitchMaterial createBackupLocalSwitch,
      @NonNull LinearLayout createBackupLocationsLayout,
      @NonNull TextView createBackupLocationsTextView,
      @NonNull SwitchMaterial createBackupMediaSwitch,
      @NonNull EditText createBackupMessagesEditText,
      @NonNull SwitchMaterial createBackupMessagesSwitch,
      @NonNull View createBackupMoreLocationsDivider, @NonNull TextView createBackupNowTextView,
      @NonNull TextView createBackupOneDriveConfigureTextView,
      @NonNull LinearLayout createBackupOneDriveLayout,
      @NonNull SwitchMaterial createBackupOneDriveSwitch,
      @NonNull MaterialCardView createBackupOptionsCard,
      @NonNull ImageView createBackupOptionsExpandIndicator,
      @NonNull LinearLayout createBackupOptionsHeader, @NonNull LinearLayout createBackupOptionsLayout,
      @NonNull TextView createBackupOptionsTextView, @NonNull ScrollView createBackupScrollView,
      @NonNull SwitchMaterial createBackupSelectedConversationsSwitch,
      @NonNull TextView createBackupSelectionsTextView,
      @NonNull TextView createBackupStartDateTextView,
      @NonNull MaterialCardView createBackupUploadLayout,
      @NonNull TextView createBackupWebDavConfigureTextView,
      @NonNull LinearLayout createBackupWebDavLayout,
      @NonNull SwitchMaterial createBackupWebDavSwitch,
      @NonNull SwitchMaterial createBackupWifiSwitch) {
    // Plain assignments with no checks; the non-null guarantee comes from bind having tested each
    // view before calling here.
    this.rootView = rootView;
    this.createBackupAdditionalTextView = createBackupAdditionalTextView;
    this.createBackupAllMessagesRadioButton = createBackupAllMessagesRadioButton;
    this.createBackupAsDefaultSmsAppInfo = createBackupAsDefaultSmsAppInfo;
    this.createBackupAsDefaultSmsAppLayout = createBackupAsDefaultSmsAppLayout;
    this.createBackupAsDefaultSmsAppSwitch = createBackupAsDefaultSmsAppSwitch;
    this.createBackupCallLogsEditText = createBackupCallLogsEditText;
    this.createBackupCallLogsSwitch = createBackupCallLogsSwitch;
    this.createBackupChargingSwitch = createBackupChargingSwitch;
    this.createBackupConversationsSelectedTextView = createBackupConversationsSelectedTextView;
    this.createBackupDateFilterRadioGroup = createBackupDateFilterRadioGroup;
    this.createBackupDateRangeLayout = createBackupDateRangeLayout;
    this.createBackupDateRangeRadioButton = createBackupDateRangeRadioButton;
    this.createBackupDisabledHintTextView = createBackupDisabledHintTextView;
    this.createBackupDriveConfigureTextView = createBackupDriveConfigureTextView;
    this.createBackupDriveLayout = createBackupDriveLayout;
    this.createBackupDriveSwitch = createBackupDriveSwitch;
    this.createBackupDropboxConfigureTextView = createBackupDropboxConfigureTextView;
    this.createBackupDropboxLayout = createBackupDropboxLayout;
    this.createBackupDropboxSwitch = createBackupDropboxSwitch;
    this.createBackupEmailConfigureTextView = createBackupEmailConfigureTextView;
    this.createBackupEmailLayout = createBackupEmailLayout;
    this.createBackupEmailSwitch = createBackupEmailSwitch;
    this.createBackupEndDateTextView = createBackupEndDateTextView;
    this.createBackupLastDaysEditText = createBackupLastDaysEditText;
    this.createBackupLastDaysLayout = createBackupLastDaysLayout;
    this.createBackupLastDaysRadioButton = createBackupLastDaysRadioButton;
    this.createBackupLastDaysUnitTextView = createBackupLastDaysUnitTextView;
    this.createBackupLayout = createBackupLayout;
    this.createBackupLocalConfigureTextView = createBackupLocalConfigureTextView;
    this.createBackupLocalLayout = createBackupLocalLayout;
    this.createBackupLocalSwitch = createBackupLocalSwitch;
    this.createBackupLocationsLayout = createBackupLocationsLayout;
    this.createBackupLocationsTextView = createBackupLocationsTextView;
    this.createBackupMediaSwitch = createBackupMediaSwitch;
    this.createBackupMessagesEditText = createBackupMessagesEditText;
    this.createBackupMessagesSwitch = createBackupMessagesSwitch;
    this.createBackupMoreLocationsDivider = createBackupMoreLocationsDivider;
    this.createBackupNowTextView = createBackupNowTextView;
    this.createBackupOneDriveConfigureTextView = createBackupOneDriveConfigureTextView;
    this.createBackupOneDriveLayout = createBackupOneDriveLayout;
    this.createBackupOneDriveSwitch = createBackupOneDriveSwitch;
    this.createBackupOptionsCard = createBackupOptionsCard;
    this.createBackupOptionsExpandIndicator = createBackupOptionsExpandIndicator;
    this.createBackupOptionsHeader = createBackupOptionsHeader;
    this.createBackupOptionsLayout = createBackupOptionsLayout;
    this.createBackupOptionsTextView = createBackupOptionsTextView;
    this.createBackupScrollView = createBackupScrollView;
    this.createBackupSelectedConversationsSwitch = createBackupSelectedConversationsSwitch;
    this.createBackupSelectionsTextView = createBackupSelectionsTextView;
    this.createBackupStartDateTextView = createBackupStartDateTextView;
    this.createBackupUploadLayout = createBackupUploadLayout;
    this.createBackupWebDavConfigureTextView = createBackupWebDavConfigureTextView;
    this.createBackupWebDavLayout = createBackupWebDavLayout;
    this.createBackupWebDavSwitch = createBackupWebDavSwitch;
    this.createBackupWifiSwitch = createBackupWifiSwitch;
  }

  /**
   * Narrows ViewBinding.getRoot, which returns View, to LinearLayout, so callers can use the
   * root's layout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * For use when there is no parent. The root gets no layout params from a parent and is not
   * attached, so the caller places it, for example through setContentView.
   */
  @NonNull
  public static CreateBackupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes null and false, which takes the branch in the three-argument overload that skips
    // addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates create_backup_activity and binds it. A non-null parent is handed to the inflater so
   * the root's layout params are built for that parent. attachToParent true needs a non-null
   * parent, because parent.addView is then called on it.
   */
  @NonNull
  public static CreateBackupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, whatever attachToParent is, so inflate returns the layout's own
    // root rather than parent. bind needs that root, since it casts it to LinearLayout and
    // searches under it.
    View root = inflater.inflate(R.layout.create_backup_activity, parent, false);
    // Attaching by hand after inflation gives the same parent and child as letting the inflater
    // attach, while root still points at the inflated layout.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if any required id is absent under root. When attachToParent was true, the root
    // has already been added to parent by then.
    return bind(root);
  }

  /**
   * Works on any already-inflated view whose tree holds every required id, not only ones from
   * inflate. rootView must be a LinearLayout, or the cast for createBackupLayout throws
   * ClassCastException before the constructor runs.
   */
  @NonNull
  public static CreateBackupActivityBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id whose
    // lookup just failed and can be named in the exception.
    int id;
    // A labelled block used as a forward jump: any null lookup breaks out to the error path after
    // the block, and only a full run reaches the return inside it. The label shares its name with
    // the String declared after the block, which Java allows because labels and variables live in
    // separate namespaces.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so the exception reports only
      // the earliest absent id and later ids go unchecked. Example: if
      // create_backup_additional_textView is present but create_backup_all_messages_radioButton is
      // not, id holds the second when the break happens, and the message names it even if further
      // ids are also absent.
      id = R.id.create_backup_additional_textView;
      // ViewBindings.findChildViewById searches the descendants of rootView and returns null when
      // no view carries the id; its generic result is cast to the variable's type on assignment.
      TextView createBackupAdditionalTextView = ViewBindings.findChildViewById(rootView, id);
      // A null here means the id is absent under the root. Breaking instead of throwing keeps one
      // shared error path for all the lookups.
      if (createBackupAdditionalTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_all_messages_radioButton;
      RadioButton createBackupAllMessagesRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupAllMessagesRadioButton == null) {
        break missingId;
      }

      id = R.id.create_backup_as_default_sms_app_info;
      ImageView createBackupAsDefaultSmsAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (createBackupAsDefaultSmsAppInfo == null) {
        break missingId;
      }

      id = R.id.create_backup_as_default_sms_app_layout;
      LinearLayout createBackupAsDefaultSmsAppLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupAsDefaultSmsAppLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_as_default_sms_app_switch;
      SwitchMaterial createBackupAsDefaultSmsAppSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupAsDefaultSmsAppSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_call_logs_editText;
      EditText createBackupCallLogsEditText = ViewBindings.findChildViewById(rootView, id);
      if (createBackupCallLogsEditText == null) {
        break missingId;
      }

      id = R.id.create_backup_call_logs_switch;
      SwitchMaterial createBackupCallLogsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupCallLogsSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_charging_switch;
      SwitchMaterial createBackupChargingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupChargingSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_conversations_selected_textView;
      TextView createBackupConversationsSelectedTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupConversationsSelectedTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_date_filter_radioGroup;
      RadioGroup createBackupDateFilterRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDateFilterRadioGroup == null) {
        break missingId;
      }

      id = R.id.create_backup_date_range_layout;
      LinearLayout createBackupDateRangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDateRangeLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_date_range_radioButton;
      RadioButton createBackupDateRangeRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDateRangeRadioButton == null) {
        break missingId;
      }

      id = R.id.create_backup_disabled_hint_textView;
      TextView createBackupDisabledHintTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDisabledHintTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_drive_configure_textView;
      TextView createBackupDriveConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDriveConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_drive_layout;
      LinearLayout createBackupDriveLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDriveLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_drive_switch;
      SwitchMaterial createBackupDriveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDriveSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_dropbox_configure_textView;
      TextView createBackupDropboxConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDropboxConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_dropbox_layout;
      LinearLayout createBackupDropboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDropboxLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_dropbox_switch;
      SwitchMaterial createBackupDropboxSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDropboxSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_email_configure_textView;
      TextView createBackupEmailConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupEmailConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_email_layout;
      LinearLayout createBackupEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupEmailLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_email_switch;
      SwitchMaterial createBackupEmailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupEmailSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_end_date_textView;
      TextView createBackupEndDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupEndDateTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_last_days_editText;
      EditText createBackupLastDaysEditText = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLastDaysEditText == null) {
        break missingId;
      }

      id = R.id.create_backup_last_days_layout;
      LinearLayout createBackupLastDaysLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLastDaysLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_last_days_radioButton;
      RadioButton createBackupLastDaysRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLastDaysRadioButton == null) {
        break missingId;
      }

      id = R.id.create_backup_last_days_unit_textView;
      TextView createBackupLastDaysUnitTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLastDaysUnitTextView == null) {
        break missingId;
      }

      // The root itself is this view, so it is cast rather than looked up, because
      // findChildViewById only searches beneath rootView. id keeps its previous value, since this
      // step cannot trigger a missing-id break.
      LinearLayout createBackupLayout = (LinearLayout) rootView;

      id = R.id.create_backup_local_configure_textView;
      TextView createBackupLocalConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLocalConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_local_layout;
      LinearLayout createBackupLocalLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLocalLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_local_switch;
      SwitchMaterial createBackupLocalSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLocalSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_locations_layout;
      LinearLayout createBackupLocationsLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLocationsLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_locations_textView;
      TextView createBackupLocationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupLocationsTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_media_switch;
      SwitchMaterial createBackupMediaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupMediaSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_messages_editText;
      EditText createBackupMessagesEditText = ViewBindings.findChildViewById(rootView, id);
      if (createBackupMessagesEditText == null) {
        break missingId;
      }

      id = R.id.create_backup_messages_switch;
      SwitchMaterial createBackupMessagesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupMessagesSwitch == null) {
        break missingId;
      }

      // Typed as View, so this lookup can fail only when the id is absent, never because of the
      // view's type.
      id = R.id.create_backup_more_locations_divider;
      View createBackupMoreLocationsDivider = ViewBindings.findChildViewById(rootView, id);
      if (createBackupMoreLocationsDivider == null) {
        break missingId;
      }

      id = R.id.create_backup_now_textView;
      TextView createBackupNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupNowTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_one_drive_configure_textView;
      TextView createBackupOneDriveConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOneDriveConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_one_drive_layout;
      LinearLayout createBackupOneDriveLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOneDriveLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_one_drive_switch;
      SwitchMaterial createBackupOneDriveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOneDriveSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_options_card;
      MaterialCardView createBackupOptionsCard = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOptionsCard == null) {
        break missingId;
      }

      id = R.id.create_backup_options_expand_indicator;
      ImageView createBackupOptionsExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOptionsExpandIndicator == null) {
        break missingId;
      }

      id = R.id.create_backup_options_header;
      LinearLayout createBackupOptionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOptionsHeader == null) {
        break missingId;
      }

      id = R.id.create_backup_options_layout;
      LinearLayout createBackupOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOptionsLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_options_textView;
      TextView createBackupOptionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupOptionsTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_scrollView;
      ScrollView createBackupScrollView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupScrollView == null) {
        break missingId;
      }

      id = R.id.create_backup_selected_conversations_switch;
      SwitchMaterial createBackupSelectedConversationsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupSelectedConversationsSwitch == null) {
        break missingId;
      }

      id = R.id.create_backup_selections_textView;
      TextView createBackupSelectionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupSelectionsTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_start_date_textView;
      TextView createBackupStartDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupStartDateTextView == null) {
        break missingId;
      }

      // Assigned to a MaterialCardView despite the Layout suffix in its name, so the view in the
      // layout must be a MaterialCardView or a subclass.
      id = R.id.create_backup_upload_layout;
      MaterialCardView createBackupUploadLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupUploadLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_web_dav_configure_textView;
      TextView createBackupWebDavConfigureTextView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupWebDavConfigureTextView == null) {
        break missingId;
      }

      id = R.id.create_backup_web_dav_layout;
      LinearLayout createBackupWebDavLayout = ViewBindings.findChildViewById(rootView, id);
      if (createBackupWebDavLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_web_dav_switch;
      SwitchMaterial createBackupWebDavSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupWebDavSwitch == null) {
        break missingId;
      }

      // Last lookup. Passing it means every id is present, so the constructor is called with no
      // null arguments.
      id = R.id.create_backup_wifi_switch;
      SwitchMaterial createBackupWifiSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createBackupWifiSwitch == null) {
        break missingId;
      }

      // The cast repeats the one that produced createBackupLayout, so the private rootView field
      // and that public field refer to the same LinearLayout. The arguments follow the
      // constructor's parameter order exactly.
      return new CreateBackupActivityBinding((LinearLayout) rootView, createBackupAdditionalTextView,
          createBackupAllMessagesRadioButton, createBackupAsDefaultSmsAppInfo,
          createBackupAsDefaultSmsAppLayout, createBackupAsDefaultSmsAppSwitch,
          createBackupCallLogsEditText, createBackupCallLogsSwitch, createBackupChargingSwitch,
          createBackupConversationsSelectedTextView, createBackupDateFilterRadioGroup,
          createBackupDateRangeLayout, createBackupDateRangeRadioButton,
          createBackupDisabledHintTextView, createBackupDriveConfigureTextView,
          createBackupDriveLayout, createBackupDriveSwitch, createBackupDropboxConfigureTextView,
          createBackupDropboxLayout, createBackupDropboxSwitch, createBackupEmailConfigureTextView,
          createBackupEmailLayout, createBackupEmailSwitch, createBackupEndDateTextView,
          createBackupLastDaysEditText, createBackupLastDaysLayout, createBackupLastDaysRadioButton,
          createBackupLastDaysUnitTextView, createBackupLayout, createBackupLocalConfigureTextView,
          createBackupLocalLayout, createBackupLocalSwitch, createBackupLocationsLayout,
          createBackupLocationsTextView, createBackupMediaSwitch, createBackupMessagesEditText,
          createBackupMessagesSwitch, createBackupMoreLocationsDivider, createBackupNowTextView,
          createBackupOneDriveConfigureTextView, createBackupOneDriveLayout, createBackupOneDriveSwitch,
          createBackupOptionsCard, createBackupOptionsExpandIndicator, createBackupOptionsHeader,
          createBackupOptionsLayout, createBackupOptionsTextView, createBackupScrollView,
          createBackupSelectedConversationsSwitch, createBackupSelectionsTextView,
          createBackupStartDateTextView, createBackupUploadLayout,
          createBackupWebDavConfigureTextView, createBackupWebDavLayout, createBackupWebDavSwitch,
          createBackupWifiSwitch);
    }
    // Reached only through a break. getResourceName turns the id into its full package:type/entry
    // form; for example, a missing charging switch gives a name ending in
    // id/create_backup_charging_switch. It throws Resources.NotFoundException instead if these
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception reports the missing view to the caller, and nothing is returned, so a caller
    // never gets a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
