/*
 * Binds the progress dialog layout to typed fields. inflate builds the tree from
 * R.layout.dialog_fragment_progress and can attach it to a parent before handing it to bind. bind
 * resolves a bottom-margin view, a cancel control, a divider, a message text and a ProgressBar by
 * id. It wraps them with the ConstraintLayout root only if every one exists. If any is absent, the
 * caller gets a NullPointerException naming that id instead of a binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class ProgressDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  /**
   * A plain View used only for its place in the layout; no text or progress methods are typed on
   * it.
   */
  @NonNull
  public final View bottomMargin;

  @NonNull
  public final TextViewRobotoRegular cancelButton;

  @NonNull
  public final View divider;

  @NonNull
  public final TextViewRobotoRegular message;

  @NonNull
  public final ProgressBar progressBar;

  private ProgressDialogBinding(@NonNull ConstraintLayout root, @NonNull View bottomMargin,
      @NonNull TextViewRobotoRegular cancelButton, @NonNull View divider,
      @NonNull TextViewRobotoRegular message, @NonNull ProgressBar progressBar) {
    this.root = root;
    this.bottomMargin = bottomMargin;
    this.cancelButton = cancelButton;
    this.divider = divider;
    this.message = message;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false here, parent affects only the generated layout params. When attachToParent is
    // true, parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_fragment_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // For example, if only progressDialogMessage is absent, the first three lookups succeed and
    // the fourth breaks out with id equal to R.id.progressDialogMessage. The ProgressBar lookup is
    // then never attempted.
    missingId: {
      id = R.id.progressDialogBottomMargin;
      View bottomMargin = ViewBindings.findChildViewById(rootView, id);
      if (bottomMargin == null) {
        break missingId;
      }

      id = R.id.progressDialogCancelButton;
      TextViewRobotoRegular cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.progressDialogDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.progressDialogMessage;
      TextViewRobotoRegular message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.progressDialogProgressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root; a layout with another root type throws a
      // ClassCastException here.
      return new ProgressDialogBinding((ConstraintLayout) rootView, bottomMargin, cancelButton,
          divider, message, progressBar);
    }
    // The resource name gives the full package:type/entry string, so the message identifies the
    // entry even when several layouts share similar ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
