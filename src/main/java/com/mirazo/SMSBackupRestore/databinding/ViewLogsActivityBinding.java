/*
 * Binds the view_logs_activity layout, whose root is itself the ScrollView holding the log text,
 * and exposes that root twice: through getRoot and as logScrollView. bind requires the root to be
 * a ScrollView and looks up only log_textView beneath it, throwing a NullPointerException with
 * that id's name if it is missing.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class ViewLogsActivityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Same object as rootView, since bind assigns both from the root that was passed in.
   */
  @NonNull
  public final ScrollView logScrollView;

  @NonNull
  public final TextView logTextView;

  private ViewLogsActivityBinding(@NonNull ScrollView rootView, @NonNull ScrollView logScrollView,
      @NonNull TextView logTextView) {
    this.rootView = rootView;
    this.logScrollView = logScrollView;
    this.logTextView = logTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLogsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLogsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching happens in the next step
    // and only when asked.
    View root = inflater.inflate(R.layout.view_logs_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLogsActivityBinding bind(@NonNull View rootView) {
    // The root view itself is the log scroll view.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ScrollView fails with
      // ClassCastException before the text view is checked.
      ScrollView logScrollView = (ScrollView) rootView;

      id = R.id.log_textView;
      TextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      return new ViewLogsActivityBinding((ScrollView) rootView, logScrollView, logTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
