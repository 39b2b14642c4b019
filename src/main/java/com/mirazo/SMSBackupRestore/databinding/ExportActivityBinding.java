/*
 * Holds typed references to the views of the export_activity layout so callers can use them
 * without repeated id lookups. Callers get an instance from one of two paths: inflate builds the
 * layout from the resource and hands its root to bind, or bind is called directly on a view tree
 * that already exists. bind looks up twenty-three child ids under the root in a fixed order and
 * stops at the first one it cannot find, throwing with that id's resource name. Only when every
 * lookup succeeds does it call the private constructor, which stores each view in a final field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.mirazo.SMSBackupRestore.R;

/**
 * Instances come only from bind, because the constructor is private. Each public field is
 * therefore set exactly once and is non-null whenever an instance exists.
 */
public final class ExportActivityBinding implements ViewBinding {
  /**
   * The same object that bind received, kept as a LinearLayout after the cast in bind; getRoot
   * returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The declared type matters: bind assigns the generic lookup result to a RadioButton, so a view
   * with this id of an unrelated class would fail with ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public final RadioButton exportAllConversationsRadioButton;

  @NonNull
  public final TextView exportButton;

  @NonNull
  public final TextView exportConversationContentsTextView;

  @NonNull
  public final RadioButton exportDateAllRadioButton;

  @NonNull
  public final TextView exportDateErrorTextView;

  @NonNull
  public final LinearLayout exportDateFieldsLayout;

  @NonNull
  public final RadioButton exportDateRangeRadioButton;

  @NonNull
  public final TextView exportDisabledHintTextView;

  @NonNull
  public final TextView exportEndDateTextView;

  /**
   * Declared as MaterialTextView rather than TextView, so the layout must supply that class or a
   * subclass for this id; a plain TextView would not pass the implicit cast in bind.
   */
  @NonNull
  public final MaterialTextView exportFileContentsTextView;

  @NonNull
  public final MaterialTextView exportFileNameTextView;

  @NonNull
  public final RadioButton exportFormatCsvRadioButton;

  @NonNull
  public final RadioButton exportFormatHtmlRadioButton;

  @NonNull
  public final RadioButton exportFormatPrintRadioButton;

  @NonNull
  public final TextView exportImagesHelperTextView;

  /**
   * Typed as SwitchMaterial, so the view behind export_include_images_switch must be that class or
   * a subclass.
   */
  @NonNull
  public final SwitchMaterial exportIncludeImagesSwitch;

  @NonNull
  public final TextView exportPrintWarningTextView;

  @NonNull
  public final TextView exportSelectConversationTextView;

  @NonNull
  public final RadioButton exportSelectedConversationRadioButton;

  @NonNull
  public final TextView exportSelectedConversationTextView;

  @NonNull
  public final RadioButton exportSortNewestRadioButton;

  @NonNull
  public final RadioButton exportSortOldestRadioButton;

  @NonNull
  public final TextView exportStartDateTextView;

  /**
   * The argument order must match the call at the end of bind exactly. Many arguments share the
   * types TextView and RadioButton, so swapping two of them would still compile but would bind the
   * wrong views.
   */
  private ExportActivityBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton exportAllConversationsRadioButton, @NonNull TextView exportButton,
      @NonNull TextView exportConversationContentsTextView,
      @NonNull RadioButton exportDateAllRadioButton, @NonNull TextView exportDateErrorTextView,
      @NonNull LinearLayout exportDateFieldsLayout,
      @NonNull RadioButton exportDateRangeRadioButton,
      @NonNull TextView exportDisabledHintTextView, @NonNull TextView exportEndDateTextView,
      @NonNull MaterialTextView exportFileContentsTextView,
      @NonNull MaterialTextView exportFileNameTextView,
      @NonNull RadioButton exportFormatCsvRadioButton,
      @NonNull RadioButton exportFormatHtmlRadioButton,
      @NonNull RadioButton exportFormatPrintRadioButton,
      @NonNull TextView exportImagesHelperTextView,
      @NonNull SwitchMaterial exportIncludeImagesSwitch,
      @NonNull TextView exportPrintWarningTextView,
      @NonNull TextView exportSelectConversationTextView,
      @NonNull RadioButton exportSelectedConversationRadioButton,
      @NonNull TextView exportSelectedConversationTextView,
      @NonNull RadioButton exportSortNewestRadioButton,
      @NonNull RadioButton exportSortOldestRadioButton, @NonNull TextView exportStartDateTextView) {
    this.rootView = rootView;
    this.exportAllConversationsRadioButton = exportAllConversationsRadioButton;
    this.exportButton = exportButton;
    this.exportConversationContentsTextView = exportConversationContentsTextView;
    this.exportDateAllRadioButton = exportDateAllRadioButton;
    this.exportDateErrorTextView = exportDateErrorTextView;
    this.exportDateFieldsLayout = exportDateFieldsLayout;
    this.exportDateRangeRadioButton = exportDateRangeRadioButton;
    this.exportDisabledHintTextView = exportDisabledHintTextView;
    this.exportEndDateTextView = exportEndDateTextView;
    this.exportFileContentsTextView = exportFileContentsTextView;
    this.exportFileNameTextView = exportFileNameTextView;
    this.exportFormatCsvRadioButton = exportFormatCsvRadioButton;
    this.exportFormatHtmlRadioButton = exportFormatHtmlRadioButton;
    this.exportFormatPrintRadioButton = exportFormatPrintRadioButton;
    this.exportImagesHelperTextView = exportImagesHelperTextView;
    this.exportIncludeImagesSwitch = exportIncludeImagesSwitch;
    this.exportPrintWarningTextView = exportPrintWarningTextView;
    this.exportSelectConversationTextView = exportSelectConversationTextView;
    this.exportSelectedConversationRadioButton = exportSelectedConversationRadioButton;
    this.exportSelectedConversationTextView = exportSelectedConversationTextView;
    this.exportSortNewestRadioButton = exportSortNewestRadioButton;
    this.exportSortOldestRadioButton = exportSortOldestRadioButton;
    this.exportStartDateTextView = exportStartDateTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root held since bind, not a fresh lookup, so repeated calls give the same view.
    return rootView;
  }

  @NonNull
  public static ExportActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root gets no layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExportActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching. A non-null parent still lets the
    // inflater build layout params for the root, and the attach is done separately below so the
    // returned View is the layout's own root and not the parent.
    View root = inflater.inflate(R.layout.export_activity, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must not be null, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    // Any missing id in the freshly inflated layout surfaces here as the exception thrown by bind.
    return bind(root);
  }

  @NonNull
  public static ExportActivityBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the last id tried is still readable after a break.
    int id;
    // Each failed lookup breaks out of this block, skipping the return and reaching the throw
    // below. For example, if export_date_error_textView is absent, the first four lookups succeed,
    // id is set to that resource, the fifth null check breaks, and the message names
    // export_date_error_textView.
    missingId: {
      // The id is assigned before each lookup, so the check order sets which missing view is
      // reported: only the first gap is named, even if several views are absent.
      id = R.id.export_all_conversations_radioButton;
      RadioButton exportAllConversationsRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportAllConversationsRadioButton == null) {
        break missingId;
      }

      id = R.id.export_button;
      TextView exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.export_conversation_contents_textView;
      TextView exportConversationContentsTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportConversationContentsTextView == null) {
        break missingId;
      }

      id = R.id.export_date_all_radioButton;
      RadioButton exportDateAllRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportDateAllRadioButton == null) {
        break missingId;
      }

      id = R.id.export_date_error_textView;
      TextView exportDateErrorTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportDateErrorTextView == null) {
        break missingId;
      }

      id = R.id.export_date_fields_layout;
      LinearLayout exportDateFieldsLayout = ViewBindings.findChildViewById(rootView, id);
      if (exportDateFieldsLayout == null) {
        break missingId;
      }

      id = R.id.export_date_range_radioButton;
      RadioButton exportDateRangeRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportDateRangeRadioButton == null) {
        break missingId;
      }

      id = R.id.export_disabled_hint_textView;
      TextView exportDisabledHintTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportDisabledHintTextView == null) {
        break missingId;
      }

      id = R.id.export_end_date_textView;
      TextView exportEndDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportEndDateTextView == null) {
        break missingId;
      }

      id = R.id.export_file_contents_textView;
      MaterialTextView exportFileContentsTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportFileContentsTextView == null) {
        break missingId;
      }

      id = R.id.export_file_name_textView;
      MaterialTextView exportFileNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportFileNameTextView == null) {
        break missingId;
      }

      id = R.id.export_format_csv_radioButton;
      RadioButton exportFormatCsvRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportFormatCsvRadioButton == null) {
        break missingId;
      }

      id = R.id.export_format_html_radioButton;
      RadioButton exportFormatHtmlRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportFormatHtmlRadioButton == null) {
        break missingId;
      }

      id = R.id.export_format_print_radioButton;
      RadioButton exportFormatPrintRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportFormatPrintRadioButton == null) {
        break missingId;
      }

      id = R.id.export_images_helper_textView;
      TextView exportImagesHelperTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportImagesHelperTextView == null) {
        break missingId;
      }

      id = R.id.export_include_images_switch;
      SwitchMaterial exportIncludeImagesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (exportIncludeImagesSwitch == null) {
        break missingId;
      }

      id = R.id.export_print_warning_textView;
      TextView exportPrintWarningTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportPrintWarningTextView == null) {
        break missingId;
      }

      id = R.id.export_select_conversation_textView;
      TextView exportSelectConversationTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportSelectConversationTextView == null) {
        break missingId;
      }

      id = R.id.export_selected_conversation_radioButton;
      RadioButton exportSelectedConversationRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportSelectedConversationRadioButton == null) {
        break missingId;
      }

      id = R.id.export_selected_conversation_textView;
      TextView exportSelectedConversationTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportSelectedConversationTextView == null) {
        break missingId;
      }

      id = R.id.export_sort_newest_radioButton;
      RadioButton exportSortNewestRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportSortNewestRadioButton == null) {
        break missingId;
      }

      id = R.id.export_sort_oldest_radioButton;
      RadioButton exportSortOldestRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (exportSortOldestRadioButton == null) {
        break missingId;
      }

      id = R.id.export_start_date_textView;
      TextView exportStartDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (exportStartDateTextView == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; any other class throws
      // ClassCastException here after all lookups have passed.
      return new ExportActivityBinding((LinearLayout) rootView, exportAllConversationsRadioButton,
          exportButton, exportConversationContentsTextView, exportDateAllRadioButton,
          exportDateErrorTextView, exportDateFieldsLayout, exportDateRangeRadioButton,
          exportDisabledHintTextView, exportEndDateTextView, exportFileContentsTextView,
          exportFileNameTextView, exportFormatCsvRadioButton, exportFormatHtmlRadioButton,
          exportFormatPrintRadioButton, exportImagesHelperTextView, exportIncludeImagesSwitch,
          exportPrintWarningTextView, exportSelectConversationTextView,
          exportSelectedConversationRadioButton, exportSelectedConversationTextView,
          exportSortNewestRadioButton, exportSortOldestRadioButton, exportStartDateTextView);
    }
    // Turns the numeric id of the first missing view into its resource name, so the message names
    // the view instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals the missing view with NullPointerException instead of returning null, so callers
    // never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
