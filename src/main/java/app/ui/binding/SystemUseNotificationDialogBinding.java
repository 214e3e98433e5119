/*
 * Binds the system-use notification dialog layout to typed fields. inflate builds the tree from
 * R.layout.dialog_fragment_system_notification, can attach it, and calls bind. bind resolves the
 * close control, the bold title, a ScrollView and the body text by id, then stores them with the
 * ConstraintLayout root. The binding is built only when all four lookups succeed. Otherwise the
 * first absent id is reported through a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class SystemUseNotificationDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final TextView closeButton;

  @NonNull
  public final TextViewRobotoBold title;

  /**
   * Kept as a ScrollView so callers can scroll or reset its position directly without casting.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextViewRobotoRegular text;

  private SystemUseNotificationDialogBinding(@NonNull ConstraintLayout root,
      @NonNull TextView closeButton, @NonNull TextViewRobotoBold title,
      @NonNull ScrollView scrollView, @NonNull TextViewRobotoRegular text) {
    this.root = root;
    this.closeButton = closeButton;
    this.title = title;
    this.scrollView = scrollView;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static SystemUseNotificationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout params. A true attachToParent with a null parent
    // makes the following addView throw.
    View root = inflater.inflate(R.layout.dialog_fragment_system_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SystemUseNotificationDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Lookups stop at the first failure in this order. If button_close and system_use_text are
    // both absent, only button_close is named, because the break happens before the later lookups
    // run.
    missingId: {
      id = R.id.button_close;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.system_use_notification_title;
      TextViewRobotoBold title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.system_use_scrollview;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.system_use_text;
      TextViewRobotoRegular text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root has to be a ConstraintLayout; a different root type gives a ClassCastException at
      // this cast.
      return new SystemUseNotificationDialogBinding((ConstraintLayout) rootView, closeButton, title,
          scrollView, text);
    }
    // id still holds the failed lookup's value, and getResourceName expands it into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
