/*
 * Inflates or wraps the change-password layout and keeps typed references to its ConstraintLayout
 * root and nine required children: three EditText fields, four TextViews, a ScrollView and a
 * nested ConstraintLayout. inflate produces the view tree and delegates to bind, which validates
 * all nine before the private constructor stores them. The fields are final, so the set of views
 * is fixed for the object's life.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;

public final class FragmentChangePasswordBinding implements ViewBinding {
  /**
   * The outer ConstraintLayout, distinct from the container field, which is a second
   * ConstraintLayout found among the root's descendants rather than the root itself.
   */
  @NonNull
  private final ConstraintLayout root;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText currentPassword;

  @NonNull
  public final EditText newPassword;

  @NonNull
  public final EditText newPasswordAgain;

  @NonNull
  public final TextView policyText;

  @NonNull
  public final ScrollView policyTextScroll;

  @NonNull
  public final TextView saveButton;

  @NonNull
  public final TextView titleText;

  private FragmentChangePasswordBinding(@NonNull ConstraintLayout root,
      @NonNull TextView cancelButton, @NonNull ConstraintLayout container,
      @NonNull EditText currentPassword, @NonNull EditText newPassword,
      @NonNull EditText newPasswordAgain, @NonNull TextView policyText,
      @NonNull ScrollView policyTextScroll, @NonNull TextView saveButton,
      @NonNull TextView titleText) {
    this.root = root;
    this.cancelButton = cancelButton;
    this.container = container;
    this.currentPassword = currentPassword;
    this.newPassword = newPassword;
    this.newPasswordAgain = newPasswordAgain;
    this.policyText = policyText;
    this.policyTextScroll = policyTextScroll;
    this.saveButton = saveButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false but a non-null parent gives the root layout params from parent
    // without adding it; the optional attach follows.
    View root = inflater.inflate(R.layout.fragment_change_password, parent, false);
    if (attachToParent) {
      // parent must not be null here; a null parent with attachToParent true throws
      // NullPointerException from this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangePasswordBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // The end of this block is reached only through a break, with id naming the missing view.
    missingId: {
      id = R.id.changePasswordCancel;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.changePasswordContainer;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The three password fields are looked up in the order current, new, repeat; if several are
      // missing, the first one in this order is reported.
      id = R.id.changePasswordCurrentPassword;
      EditText currentPassword = ViewBindings.findChildViewById(rootView, id);
      if (currentPassword == null) {
        break missingId;
      }

      id = R.id.changePasswordNewPassword;
      EditText newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.changePasswordNewPasswordAgain;
      EditText newPasswordAgain = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordAgain == null) {
        break missingId;
      }

      id = R.id.changePasswordPolicyText;
      TextView policyText = ViewBindings.findChildViewById(rootView, id);
      if (policyText == null) {
        break missingId;
      }

      // The policy text and its ScrollView are required separately; the lookup does not check that
      // one contains the other.
      id = R.id.changePasswordPolicyTextScroll;
      ScrollView policyTextScroll = ViewBindings.findChildViewById(rootView, id);
      if (policyTextScroll == null) {
        break missingId;
      }

      id = R.id.changePasswordSave;
      TextView saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.changePasswordTitle;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast of rootView to ConstraintLayout is checked only here, so a layout with another
      // root type fails after all nine children are found.
      return new FragmentChangePasswordBinding((ConstraintLayout) rootView, cancelButton, container,
          currentPassword, newPassword, newPasswordAgain, policyText, policyTextScroll, saveButton,
          titleText);
    }
    // Converts the failing id into its resource name so the exception message identifies the view
    // by name rather than number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
