/*
 * Binds the transfer decline-or-cancel dialog layout to typed fields for fourteen views under a
 * RelativeLayout root. inflate builds the tree from
 * R.layout.dialog_fragment_transfer_decline_or_cancel, can attach it to a parent, and delegates to
 * bind. bind looks each view up by id in a fixed order and keeps the first failing id. It
 * constructs the binding only when every lookup succeeds, so the public fields are all non-null
 * afterwards. The views include action texts, a bottom bar with close and confirm Buttons, an
 * editable notes field with its label, a title, and a warning group of container, image, title and
 * text. A layout missing any one id makes bind throw a NullPointerException naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class TransferDeclineOrCancelDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final TextViewRobotoRegular action;

  @NonNull
  public final TextViewRobotoRegular actionName;

  /**
   * A LinearLayout that holds the bar area; it is exposed typed as a layout so callers can change
   * it as a group.
   */
  @NonNull
  public final LinearLayout bottomNavBar;

  /**
   * A FrameLayout used as the separator above the bottom bar, typed as FrameLayout rather than
   * plain View.
   */
  @NonNull
  public final FrameLayout bottomNavSeparator;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button confirmButton;

  /**
   * Typed only as View, so it offers just View methods without a cast.
   */
  @NonNull
  public final View divider1;

  /**
   * An EditText, unlike the read-only notes view in the decline-message dialog, so callers read
   * the user's typed notes from this field.
   */
  @NonNull
  public final EditText notes;

  @NonNull
  public final TextViewRobotoRegular notesLabel;

  @NonNull
  public final TextViewRobotoBold title;

  @NonNull
  public final TextViewRobotoRegular warning;

  /**
   * A RelativeLayout that groups the warning views, exposed so callers can handle the warning
   * block through one view.
   */
  @NonNull
  public final RelativeLayout warningContainer;

  /**
   * The image inside the warning group, typed as ImageView so drawables can be set without
   * casting.
   */
  @NonNull
  public final ImageView warningImage;

  @NonNull
  public final TextViewRobotoBold warningTitle;

  private TransferDeclineOrCancelDialogBinding(@NonNull RelativeLayout root,
      @NonNull TextViewRobotoRegular action, @NonNull TextViewRobotoRegular actionName,
      @NonNull LinearLayout bottomNavBar, @NonNull FrameLayout bottomNavSeparator,
      @NonNull Button closeButton, @NonNull Button confirmButton, @NonNull View divider1,
      @NonNull EditText notes, @NonNull TextViewRobotoRegular notesLabel,
      @NonNull TextViewRobotoBold title, @NonNull TextViewRobotoRegular warning,
      @NonNull RelativeLayout warningContainer, @NonNull ImageView warningImage,
      @NonNull TextViewRobotoBold warningTitle) {
    this.root = root;
    this.action = action;
    this.actionName = actionName;
    this.bottomNavBar = bottomNavBar;
    this.bottomNavSeparator = bottomNavSeparator;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.divider1 = divider1;
    this.notes = notes;
    this.notesLabel = notesLabel;
    this.title = title;
    this.warning = warning;
    this.warningContainer = warningContainer;
    this.warningImage = warningImage;
    this.warningTitle = warningTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static TransferDeclineOrCancelDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while parent still supplies layout params.
    // The explicit addView requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_fragment_transfer_decline_or_cancel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferDeclineOrCancelDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each of the fourteen lookups breaks out on null, leaving id at that view's id. For example,
    // if transferDeclineOrCancelNotes and transferDeclineOrCancelWarningImage are both absent, the
    // eighth lookup breaks, and the warning lookups never run. The message then names only the
    // notes id.
    missingId: {
      id = R.id.transferDeclineOrCancelAction;
      TextViewRobotoRegular action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelActionName;
      TextViewRobotoRegular actionName = ViewBindings.findChildViewById(rootView, id);
      if (actionName == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelBottomNavBar;
      LinearLayout bottomNavBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavBar == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelBottomNavSeparator;
      FrameLayout bottomNavSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavSeparator == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelClose;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelConfirm;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelDivider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelNotes;
      // The static type picks the generic return type. If the view with this id is not an
      // EditText, the call site throws a ClassCastException rather than returning null.
      EditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelNotesLabel;
      TextViewRobotoRegular notesLabel = ViewBindings.findChildViewById(rootView, id);
      if (notesLabel == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelTitle;
      TextViewRobotoBold title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelWarning;
      TextViewRobotoRegular warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelWarningContainer;
      RelativeLayout warningContainer = ViewBindings.findChildViewById(rootView, id);
      if (warningContainer == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelWarningImage;
      ImageView warningImage = ViewBindings.findChildViewById(rootView, id);
      if (warningImage == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelWarningTitle;
      TextViewRobotoBold warningTitle = ViewBindings.findChildViewById(rootView, id);
      if (warningTitle == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups returned non-null views. The cast needs a
      // RelativeLayout root, or a ClassCastException is thrown.
      return new TransferDeclineOrCancelDialogBinding((RelativeLayout) rootView, action, actionName,
          bottomNavBar, bottomNavSeparator, closeButton, confirmButton, divider1, notes, notesLabel,
          title, warning, warningContainer, warningImage, warningTitle);
    }
    // id holds the failed lookup's value here, and getResourceName expands it to the full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
