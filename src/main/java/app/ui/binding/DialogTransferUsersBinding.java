/*
 * Inflates or wraps the transfer-users dialog layout and holds typed references to its
 * RelativeLayout root and ten required children, among them a ListView, an EditText and two
 * Buttons. inflate creates the tree and hands it to bind; bind alone checks that every child
 * exists before constructing the object. Because every field is final and set only from bind, a
 * returned instance always has all ten views non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium;
import com.att.workforcemanager.sec.R;

public final class DialogTransferUsersBinding implements ViewBinding {
  /**
   * Private so the root is reached only through getRoot, whose return type is narrowed to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final LinearLayout bottomNavBar;

  @NonNull
  public final FrameLayout bottomNavSeparator;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final View firstDivider;

  @NonNull
  public final View secondDivider;

  @NonNull
  public final ListView usersList;

  @NonNull
  public final TextViewRobotoMedium pleaseWaitLabel;

  /**
   * The only field whose name differs from its constructor parameter, searchField.
   */
  @NonNull
  public final EditText transferUsersSearchField;

  @NonNull
  public final TextViewRobotoBold titleLabel;

  private DialogTransferUsersBinding(@NonNull RelativeLayout root,
      @NonNull LinearLayout bottomNavBar, @NonNull FrameLayout bottomNavSeparator,
      @NonNull Button closeButton, @NonNull Button confirmButton, @NonNull View firstDivider,
      @NonNull View secondDivider, @NonNull ListView usersList,
      @NonNull TextViewRobotoMedium pleaseWaitLabel, @NonNull EditText searchField,
      @NonNull TextViewRobotoBold titleLabel) {
    this.root = root;
    this.bottomNavBar = bottomNavBar;
    this.bottomNavSeparator = bottomNavSeparator;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.firstDivider = firstDivider;
    this.secondDivider = secondDivider;
    this.usersList = usersList;
    this.pleaseWaitLabel = pleaseWaitLabel;
    this.transferUsersSearchField = searchField;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogTransferUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attachToParent is true; attaching is done just below,
    // after inflation succeeds.
    View root = inflater.inflate(R.layout.dialog_fragment_transfer_users, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTransferUsersBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // Each failed check breaks out of this block, so control reaches the exception code with id
    // set to the view that failed; the success path returns from inside the block.
    missingId: {
      id = R.id.transferUsersBottomNavBar;
      LinearLayout bottomNavBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavBar == null) {
        break missingId;
      }

      id = R.id.transferUsersBottomNavSeparator;
      FrameLayout bottomNavSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavSeparator == null) {
        break missingId;
      }

      id = R.id.transferUsersClose;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.transferUsersConfirm;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // The two dividers are typed as plain View, so any view class satisfies these lookups; only
      // their presence is checked.
      id = R.id.transferUsersDivider1;
      View firstDivider = ViewBindings.findChildViewById(rootView, id);
      if (firstDivider == null) {
        break missingId;
      }

      id = R.id.transferUsersDivider2;
      View secondDivider = ViewBindings.findChildViewById(rootView, id);
      if (secondDivider == null) {
        break missingId;
      }

      // A view with this id that is not a ListView fails with a ClassCastException at this
      // assignment rather than breaking to the missing-view message.
      id = R.id.transferUsersListView;
      ListView usersList = ViewBindings.findChildViewById(rootView, id);
      if (usersList == null) {
        break missingId;
      }

      id = R.id.transferUsersPleaseWait;
      TextViewRobotoMedium pleaseWaitLabel = ViewBindings.findChildViewById(rootView, id);
      if (pleaseWaitLabel == null) {
        break missingId;
      }

      id = R.id.transferUsersSearchField;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.transferUsersTitle;
      TextViewRobotoBold titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Casting rootView assumes the layout's top element is a RelativeLayout.
      return new DialogTransferUsersBinding((RelativeLayout) rootView, bottomNavBar,
          bottomNavSeparator, closeButton, confirmButton, firstDivider, secondDivider, usersList,
          pleaseWaitLabel, searchField, titleLabel);
    }
    // For example, if transferUsersPleaseWait is absent, id still holds
    // R.id.transferUsersPleaseWait, its resource name ends in id/transferUsersPleaseWait, and the
    // search field and title lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
