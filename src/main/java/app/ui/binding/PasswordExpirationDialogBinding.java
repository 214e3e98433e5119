/*
 * Binds the password-expiration dialog layout to typed fields. inflate builds the tree from
 * R.layout.dialog_fragment_password_expiration, can attach it, and delegates to bind. bind
 * resolves two divider views, the change-password and dismiss buttons and two text lines by id,
 * then stores them with the root. The binding exists only once all six views are found, so callers
 * can use every public field without null checks. A layout that lacks any of the ids makes bind
 * throw a NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class PasswordExpirationDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  /**
   * Held as a plain View, so only View methods are available without a cast; the same goes for
   * topDivider.
   */
  @NonNull
  public final View buttonDivider;

  @NonNull
  public final TextViewRobotoBold changePasswordButton;

  @NonNull
  public final TextViewRobotoBold dismissButton;

  @NonNull
  public final TextViewRobotoRegular line1;

  @NonNull
  public final TextViewRobotoRegular line2;

  @NonNull
  public final View topDivider;

  private PasswordExpirationDialogBinding(@NonNull ConstraintLayout root,
      @NonNull View buttonDivider, @NonNull TextViewRobotoBold changePasswordButton,
      @NonNull TextViewRobotoBold dismissButton, @NonNull TextViewRobotoRegular line1,
      @NonNull TextViewRobotoRegular line2, @NonNull View topDivider) {
    this.root = root;
    this.buttonDivider = buttonDivider;
    this.changePasswordButton = changePasswordButton;
    this.dismissButton = dismissButton;
    this.line1 = line1;
    this.line2 = line2;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static PasswordExpirationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. Attachment is a separate addView call,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_fragment_password_expiration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordExpirationDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and stop at the first failure. For example, if both
    // passwordExpirationLine1 and passwordExpirationTopDivider are absent, the break happens at
    // the fourth lookup, and only passwordExpirationLine1 appears in the message.
    missingId: {
      id = R.id.passwordExpirationButtonDivider;
      View buttonDivider = ViewBindings.findChildViewById(rootView, id);
      if (buttonDivider == null) {
        break missingId;
      }

      id = R.id.passwordExpirationChangePasswordButton;
      TextViewRobotoBold changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.passwordExpirationDismissButton;
      TextViewRobotoBold dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.passwordExpirationLine1;
      TextViewRobotoRegular line1 = ViewBindings.findChildViewById(rootView, id);
      if (line1 == null) {
        break missingId;
      }

      id = R.id.passwordExpirationLine2;
      TextViewRobotoRegular line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.passwordExpirationTopDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed; otherwise a
      // ClassCastException is thrown instead of the missing-view error.
      return new PasswordExpirationDialogBinding((ConstraintLayout) rootView, buttonDivider,
          changePasswordButton, dismissButton, line1, line2, topDivider);
    }
    // This is reached only through a break, so id is never left unassigned here, and the lookup
    // converts it to its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
