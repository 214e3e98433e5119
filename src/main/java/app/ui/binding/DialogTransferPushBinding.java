/*
 * Inflates or wraps the transfer-push dialog layout and holds typed references to its
 * RelativeLayout root and eleven required child views. Callers use inflate to build a fresh view
 * tree, or bind when a tree already exists; inflate always ends in bind, so both paths share the
 * same checks. bind resolves every child before the constructor runs, so an instance exists only
 * when all eleven views were found, and its final fields never change afterwards.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class DialogTransferPushBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a RelativeLayout rather than a
   * plain View.
   */
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final View transferPushBottomDivider;

  @NonNull
  public final FrameLayout transferPushButtonDivider;

  @NonNull
  public final TextViewRobotoRegular transferPushButtonIgnore;

  @NonNull
  public final TextViewRobotoRegular transferPushButtonView;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final TextViewRobotoMedium transferPushLabelNew;

  @NonNull
  public final TextViewRobotoMedium transferPushLabelRemoved;

  @NonNull
  public final TextViewRobotoBold topLabel;

  @NonNull
  public final View topDivider;

  @NonNull
  public final TextViewRobotoMedium transferPushViewNote1;

  @NonNull
  public final TextViewRobotoMedium transferPushViewNote2;

  /**
   * Only bind calls this, after every argument has been found; parameter names differ from field
   * names, e.g. ignoreButton is stored as transferPushButtonIgnore and firstNote as
   * transferPushViewNote1.
   */
  private DialogTransferPushBinding(@NonNull RelativeLayout root, @NonNull View bottomDivider,
      @NonNull FrameLayout buttonDivider, @NonNull TextViewRobotoRegular ignoreButton,
      @NonNull TextViewRobotoRegular viewButton, @NonNull LinearLayout buttons,
      @NonNull TextViewRobotoMedium newLabel, @NonNull TextViewRobotoMedium removedLabel,
      @NonNull TextViewRobotoBold topLabel, @NonNull View topDivider,
      @NonNull TextViewRobotoMedium firstNote, @NonNull TextViewRobotoMedium secondNote) {
    this.root = root;
    this.transferPushBottomDivider = bottomDivider;
    this.transferPushButtonDivider = buttonDivider;
    this.transferPushButtonIgnore = ignoreButton;
    this.transferPushButtonView = viewButton;
    this.buttons = buttons;
    this.transferPushLabelNew = newLabel;
    this.transferPushLabelRemoved = removedLabel;
    this.topLabel = topLabel;
    this.topDivider = topDivider;
    this.transferPushViewNote1 = firstNote;
    this.transferPushViewNote2 = secondNote;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogTransferPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while the attach flag is false lets the inflater build layout params suited
    // to parent without adding the view yet.
    View root = inflater.inflate(R.layout.dialog_fragment_transfer_push, parent, false);
    if (attachToParent) {
      // Attaching happens here by hand, so parent must be non-null whenever attachToParent is
      // true; otherwise this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTransferPushBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // A break out of this labeled block skips the return and leaves id holding the resource id of
    // the view that was not found.
    missingId: {
      id = R.id.transfer_push_bottom_divider;
      // The lookup searches below rootView, and its generic result is cast to the declared type on
      // assignment, so a view with this id but another class ends in a ClassCastException rather
      // than null.
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.transfer_push_button_divider;
      FrameLayout buttonDivider = ViewBindings.findChildViewById(rootView, id);
      if (buttonDivider == null) {
        break missingId;
      }

      id = R.id.transfer_push_button_ignore;
      TextViewRobotoRegular ignoreButton = ViewBindings.findChildViewById(rootView, id);
      if (ignoreButton == null) {
        break missingId;
      }

      id = R.id.transfer_push_button_view;
      TextViewRobotoRegular viewButton = ViewBindings.findChildViewById(rootView, id);
      if (viewButton == null) {
        break missingId;
      }

      id = R.id.transfer_push_buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      // If this label and transfer_push_buttons were both missing, the earlier buttons check
      // breaks first, so only transfer_push_buttons appears in the exception.
      id = R.id.transfer_push_label_new;
      TextViewRobotoMedium newLabel = ViewBindings.findChildViewById(rootView, id);
      if (newLabel == null) {
        break missingId;
      }

      id = R.id.transfer_push_label_removed;
      TextViewRobotoMedium removedLabel = ViewBindings.findChildViewById(rootView, id);
      if (removedLabel == null) {
        break missingId;
      }

      id = R.id.transfer_push_label_top;
      TextViewRobotoBold topLabel = ViewBindings.findChildViewById(rootView, id);
      if (topLabel == null) {
        break missingId;
      }

      id = R.id.transfer_push_top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.transfer_push_view_note1;
      TextViewRobotoMedium firstNote = ViewBindings.findChildViewById(rootView, id);
      if (firstNote == null) {
        break missingId;
      }

      id = R.id.transfer_push_view_note2;
      TextViewRobotoMedium secondNote = ViewBindings.findChildViewById(rootView, id);
      if (secondNote == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a RelativeLayout; any other root type throws
      // ClassCastException here even though every child was found.
      return new DialogTransferPushBinding((RelativeLayout) rootView, bottomDivider, buttonDivider,
          ignoreButton, viewButton, buttons, newLabel, removedLabel, topLabel, topDivider,
          firstNote, secondNote);
    }
    // getResourceName turns the numeric id into its full package:type/name form so the message
    // names the view; it throws Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure surfaces as a NullPointerException with that name appended, never as a null return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
