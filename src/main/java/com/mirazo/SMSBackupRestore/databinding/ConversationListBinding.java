/*
 * Holds typed references to the views of the conversation_list layout, so callers reach them
 * through fields instead of repeated findViewById calls. Either inflate overload builds the view
 * tree and hands it to bind, or a caller passes an already inflated tree straight to bind. bind
 * looks up every required child by id and builds an instance only when all of them are present,
 * otherwise it throws naming the first absent view. The private constructor sets each field once,
 * and the class has no other state.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.mirazo.SMSBackupRestore.R;

/**
 * A class that contains all UI element references in conversation_list.xml.
 */
public final class ConversationListBinding implements ViewBinding {
  /**
   * Top view of the tree, a LinearLayout; getRoot returns it, and in this class the same object is
   * also stored in conversationListLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout conversationListBottomBar;

  @NonNull
  public final TextView conversationListDefaultSmsAppActionTextView;

  @NonNull
  public final TextView conversationListDefaultSmsAppDismissTextView;

  @NonNull
  public final MaterialCardView conversationListDefaultSmsAppHintLayout;

  @NonNull
  public final TextView conversationListDefaultSmsAppHintTextView;

  @NonNull
  public final TextView conversationListDoneButton;

  @NonNull
  public final RadioButton conversationListExcludeRadioButton;

  @NonNull
  public final RadioGroup conversationListIncludeExcludeRadioGroup;

  @NonNull
  public final RadioButton conversationListIncludeRadioButton;

  /**
   * Same object as rootView: bind fills it by casting the root rather than by looking up a child.
   */
  @NonNull
  public final LinearLayout conversationListLayout;

  @NonNull
  public final LinearLayout conversationListOptionsBody;

  @NonNull
  public final ImageView conversationListOptionsExpandIndicator;

  @NonNull
  public final LinearLayout conversationListOptionsHeader;

  @NonNull
  public final SearchView conversationListSearchView;

  @NonNull
  public final TextView conversationListSelectionCountTextView;

  /**
   * Bound from the platform id android.R.id.empty rather than the app's R, so the layout must give
   * this view that platform id.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  /**
   * Private so instances come only from bind, which has already checked every argument for null
   * before calling here; each argument is stored as given.
   */
  private ConversationListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout conversationListBottomBar,
      @NonNull TextView conversationListDefaultSmsAppActionTextView,
      @NonNull TextView conversationListDefaultSmsAppDismissTextView,
      @NonNull MaterialCardView conversationListDefaultSmsAppHintLayout,
      @NonNull TextView conversationListDefaultSmsAppHintTextView,
      @NonNull TextView conversationListDoneButton,
      @NonNull RadioButton conversationListExcludeRadioButton,
      @NonNull RadioGroup conversationListIncludeExcludeRadioGroup,
      @NonNull RadioButton conversationListIncludeRadioButton,
      @NonNull LinearLayout conversationListLayout, @NonNull LinearLayout conversationListOptionsBody,
      @NonNull ImageView conversationListOptionsExpandIndicator,
      @NonNull LinearLayout conversationListOptionsHeader, @NonNull SearchView conversationListSearchView,
      @NonNull TextView conversationListSelectionCountTextView, @NonNull TextView empty,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.conversationListBottomBar = conversationListBottomBar;
    this.conversationListDefaultSmsAppActionTextView = conversationListDefaultSmsAppActionTextView;
    this.conversationListDefaultSmsAppDismissTextView = conversationListDefaultSmsAppDismissTextView;
    this.conversationListDefaultSmsAppHintLayout = conversationListDefaultSmsAppHintLayout;
    this.conversationListDefaultSmsAppHintTextView = conversationListDefaultSmsAppHintTextView;
    this.conversationListDoneButton = conversationListDoneButton;
    this.conversationListExcludeRadioButton = conversationListExcludeRadioButton;
    this.conversationListIncludeExcludeRadioGroup = conversationListIncludeExcludeRadioGroup;
    this.conversationListIncludeRadioButton = conversationListIncludeRadioButton;
    this.conversationListLayout = conversationListLayout;
    this.conversationListOptionsBody = conversationListOptionsBody;
    this.conversationListOptionsExpandIndicator = conversationListOptionsExpandIndicator;
    this.conversationListOptionsHeader = conversationListOptionsHeader;
    this.conversationListSearchView = conversationListSearchView;
    this.conversationListSelectionCountTextView = conversationListSelectionCountTextView;
    this.empty = empty;
    this.list = list;
  }

  /**
   * Returns the top view for a host to display or add to a container; the binding object itself is
   * not a View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters have no parent to resolve against and
   * nothing is attached.
   */
  @NonNull
  public static ConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters that fit it, while false stops the
    // inflater from attaching; attaching is then decided only by attachToParent below.
    View root = inflater.inflate(R.layout.conversation_list, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in a fixed order and stops at the first one
   * missing; id always holds the id of the most recent lookup, so after a break it names the
   * absent view.
   */
  @NonNull
  public static ConversationListBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: every break skips the constructor call and falls through to the error path
    // after the block, and the success path leaves by return.
    missingId: {
      id = R.id.conversation_list_bottom_bar;
      // ViewBindings.findChildViewById searches beneath rootView, not rootView itself, and returns
      // null when no view has the id.
      LinearLayout conversationListBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (conversationListBottomBar == null) {
        break missingId;
      }

      id = R.id.conversation_list_default_sms_app_action_textView;
      TextView conversationListDefaultSmsAppActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListDefaultSmsAppActionTextView == null) {
        break missingId;
      }

      id = R.id.conversation_list_default_sms_app_dismiss_textView;
      TextView conversationListDefaultSmsAppDismissTextView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListDefaultSmsAppDismissTextView == null) {
        break missingId;
      }

      id = R.id.conversation_list_default_sms_app_hint_layout;
      MaterialCardView conversationListDefaultSmsAppHintLayout = ViewBindings.findChildViewById(rootView, id);
      if (conversationListDefaultSmsAppHintLayout == null) {
        break missingId;
      }

      id = R.id.conversation_list_default_sms_app_hint_textView;
      TextView conversationListDefaultSmsAppHintTextView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListDefaultSmsAppHintTextView == null) {
        break missingId;
      }

      id = R.id.conversation_list_done_button;
      TextView conversationListDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (conversationListDoneButton == null) {
        break missingId;
      }

      id = R.id.conversation_list_exclude_radioButton;
      RadioButton conversationListExcludeRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (conversationListExcludeRadioButton == null) {
        break missingId;
      }

      id = R.id.conversation_list_include_exclude_radioGroup;
      RadioGroup conversationListIncludeExcludeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (conversationListIncludeExcludeRadioGroup == null) {
        break missingId;
      }

      id = R.id.conversation_list_include_radioButton;
      RadioButton conversationListIncludeRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (conversationListIncludeRadioButton == null) {
        break missingId;
      }

      // Not looked up: the root itself is cast, which throws ClassCastException if it is not a
      // LinearLayout; the nine lookups above run first, so a missing view among them is reported
      // before this cast is reached.
      LinearLayout conversationListLayout = (LinearLayout) rootView;

      id = R.id.conversation_list_options_body;
      LinearLayout conversationListOptionsBody = ViewBindings.findChildViewById(rootView, id);
      if (conversationListOptionsBody == null) {
        break missingId;
      }

      id = R.id.conversation_list_options_expand_indicator;
      ImageView conversationListOptionsExpandIndicator = ViewBindings.findChildViewById(rootView, id);
      if (conversationListOptionsExpandIndicator == null) {
        break missingId;
      }

      id = R.id.conversation_list_options_header;
      LinearLayout conversationListOptionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (conversationListOptionsHeader == null) {
        break missingId;
      }

      id = R.id.conversation_list_searchView;
      SearchView conversationListSearchView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListSearchView == null) {
        break missingId;
      }

      id = R.id.conversation_list_selection_count_textView;
      TextView conversationListSelectionCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (conversationListSelectionCountTextView == null) {
        break missingId;
      }

      // Ids from android.R, the platform's resources, unlike every earlier lookup here.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded, so each @NonNull field really is non-null;
      // rootView is passed twice, as the root and as conversationListLayout.
      return new ConversationListBinding((LinearLayout) rootView, conversationListBottomBar,
          conversationListDefaultSmsAppActionTextView, conversationListDefaultSmsAppDismissTextView,
          conversationListDefaultSmsAppHintLayout, conversationListDefaultSmsAppHintTextView,
          conversationListDoneButton, conversationListExcludeRadioButton,
          conversationListIncludeExcludeRadioGroup, conversationListIncludeRadioButton,
          conversationListLayout, conversationListOptionsBody, conversationListOptionsExpandIndicator,
          conversationListOptionsHeader, conversationListSearchView,
          conversationListSelectionCountTextView, empty, list);
    }
    // Example: if the done button is absent, id still holds R.id.conversation_list_done_button,
    // and getResourceName turns it into a full name of the form
    // package:id/conversation_list_done_button for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; a layout missing a view fails here at
    // bind time instead of at a later use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
