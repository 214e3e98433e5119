package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;

/**
 * Holds the typed children of transfer_list. All fields are non-null once bind succeeds.
 */
public final class TransferListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final SwipeRefreshLayout transferEmptySwipeLayout;

  @NonNull
  public final ImageView transferHelpButton;

  @NonNull
  public final ListView transferListView;

  @NonNull
  public final SwipeRefreshLayout transferSwipeLayout;

  private TransferListBinding(@NonNull FrameLayout root,
      @NonNull SwipeRefreshLayout transferEmptySwipeLayout, @NonNull ImageView transferHelpButton,
      @NonNull ListView transferListView, @NonNull SwipeRefreshLayout transferSwipeLayout) {
    this.root = root;
    this.transferEmptySwipeLayout = transferEmptySwipeLayout;
    this.transferHelpButton = transferHelpButton;
    this.transferListView = transferListView;
    this.transferSwipeLayout = transferSwipeLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static TransferListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static TransferListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.transfer_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.transferEmptySwipeLayout;
      SwipeRefreshLayout transferEmptySwipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferEmptySwipeLayout == null) {
        break missingId;
      }

      id = R.id.transferHelpButton;
      ImageView transferHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (transferHelpButton == null) {
        break missingId;
      }

      id = R.id.transferListView;
      ListView transferListView = ViewBindings.findChildViewById(rootView, id);
      if (transferListView == null) {
        break missingId;
      }

      id = R.id.transferSwipeLayout;
      SwipeRefreshLayout transferSwipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (transferSwipeLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new TransferListBinding((FrameLayout) rootView, transferEmptySwipeLayout,
          transferHelpButton, transferListView, transferSwipeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
