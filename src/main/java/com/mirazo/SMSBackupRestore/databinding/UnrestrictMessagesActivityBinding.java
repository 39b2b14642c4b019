/*
 * Gives typed access to the single TextView in the unrestrict_messages_activity layout, whose root
 * must be a LinearLayout. inflate creates the tree and passes it to bind, which looks the view up
 * once and throws a NullPointerException naming the id if it is absent.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class UnrestrictMessagesActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView unrestrictMessagesButton;

  private UnrestrictMessagesActivityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView unrestrictMessagesButton) {
    this.rootView = rootView;
    this.unrestrictMessagesButton = unrestrictMessagesButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnrestrictMessagesActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnrestrictMessagesActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's root; attachToParent true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.unrestrict_messages_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnrestrictMessagesActivityBinding bind(@NonNull View rootView) {
    // With only one required view, a single check suffices, so the error path sits directly in the
    // null branch instead of after a labeled block.
    int id = R.id.unrestrict_messages_button;
    TextView unrestrictMessagesButton = ViewBindings.findChildViewById(rootView, id);
    if (unrestrictMessagesButton == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new UnrestrictMessagesActivityBinding((LinearLayout) rootView, unrestrictMessagesButton);
  }
}
