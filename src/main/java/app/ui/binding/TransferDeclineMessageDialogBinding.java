/*
 * Binds the transfer-decline message dialog layout to typed fields. Unlike the ConstraintLayout
 * bindings, its root is a RelativeLayout. inflate builds the tree from
 * R.layout.dialog_fragment_transfer_decline_message and can attach it before calling bind. bind
 * resolves a divider, the notes text, its ScrollView container, an OK Button, the title and the
 * notes label by id. It constructs the binding only when all six are present, and otherwise throws
 * a NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;

public final class TransferDeclineMessageDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  /**
   * Typed only as View, so callers get just View methods on it without a cast.
   */
  @NonNull
  public final View divider;

  /**
   * Read-only text inside notesContainer; here the notes are a TextViewRobotoRegular, not an
   * editable field.
   */
  @NonNull
  public final TextViewRobotoRegular notes;

  @NonNull
  public final ScrollView notesContainer;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextViewRobotoBold title;

  /**
   * Its id, transferDeclineOrCancelNotesLabel, is the same R.id constant that
   * TransferDeclineOrCancelDialogBinding uses for its own label.
   */
  @NonNull
  public final TextViewRobotoRegular notesLabel;

  private TransferDeclineMessageDialogBinding(@NonNull RelativeLayout root, @NonNull View divider,
      @NonNull TextViewRobotoRegular notes, @NonNull ScrollView notesContainer,
      @NonNull Button okButton, @NonNull TextViewRobotoBold title,
      @NonNull TextViewRobotoRegular notesLabel) {
    this.root = root;
    this.divider = divider;
    this.notes = notes;
    this.notesContainer = notesContainer;
    this.okButton = okButton;
    this.title = title;
    this.notesLabel = notesLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static TransferDeclineMessageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params, and the view is attached by the explicit addView
    // below. That call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_fragment_transfer_decline_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferDeclineMessageDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Lookups run in the order listed, and any failure jumps past the constructor. For example, if
    // both the OK button and the title are absent, the break comes at transferDeclineMessageOk,
    // and only that id is reported.
    missingId: {
      id = R.id.transferDeclineMessageDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.transferDeclineMessageNotes;
      TextViewRobotoRegular notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.transferDeclineMessageNotesContainer;
      ScrollView notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      id = R.id.transferDeclineMessageOk;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.transferDeclineMessageTitle;
      TextViewRobotoBold title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.transferDeclineOrCancelNotesLabel;
      TextViewRobotoRegular notesLabel = ViewBindings.findChildViewById(rootView, id);
      if (notesLabel == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root, matching the field type; another root type throws
      // a ClassCastException here.
      return new TransferDeclineMessageDialogBinding((RelativeLayout) rootView, divider, notes,
          notesContainer, okButton, title, notesLabel);
    }
    // getResourceName turns the stored id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
