/*
 * Binds the password-expired dialog layout to typed fields. inflate builds the view tree from
 * R.layout.dialog_fragment_password_expired, can add it to a parent, then passes it to bind. bind
 * finds the back-to-sign-in control, the body text and the title by id and stores them in final
 * fields. Callers read those fields and getRoot after construction. If the layout lacks any of the
 * three ids, bind throws rather than return a partly filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class ExpiredPasswordDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final TextView backToSignInButton;

  @NonNull
  public final TextViewRobotoRegular expiredPasswordText;

  @NonNull
  public final TextViewRobotoRegular expiredPasswordTitle;

  private ExpiredPasswordDialogBinding(@NonNull ConstraintLayout root,
      @NonNull TextView backToSignInButton, @NonNull TextViewRobotoRegular expiredPasswordText,
      @NonNull TextViewRobotoRegular expiredPasswordTitle) {
    this.root = root;
    this.backToSignInButton = backToSignInButton;
    this.expiredPasswordText = expiredPasswordText;
    this.expiredPasswordTitle = expiredPasswordTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ExpiredPasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from parent without
    // attaching the view. Attaching happens on the next line, so parent must be non-null whenever
    // attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_fragment_password_expired, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpiredPasswordDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A break skips the constructor call, so control reaches the code after this block only when a
    // lookup has failed, and id then holds that lookup's resource id.
    missingId: {
      id = R.id.button_back_to_signin;
      TextView backToSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (backToSignInButton == null) {
        break missingId;
      }

      id = R.id.expiredPasswordText;
      TextViewRobotoRegular expiredPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (expiredPasswordText == null) {
        break missingId;
      }

      id = R.id.expiredPasswordTitle;
      TextViewRobotoRegular expiredPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (expiredPasswordTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type fails
      // here with a ClassCastException, even after all three views were found.
      return new ExpiredPasswordDialogBinding((ConstraintLayout) rootView, backToSignInButton,
          expiredPasswordText, expiredPasswordTitle);
    }
    // getResourceName returns the full package:type/entry name, so the message names the exact
    // entry that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
