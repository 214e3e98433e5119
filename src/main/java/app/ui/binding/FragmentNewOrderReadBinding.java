/*
 * Inflates or wraps the new-order-read layout and holds its ConstraintLayout root with three
 * required children: a BottomNavigationView, a FrameLayout divider and a RecyclerView. inflate
 * builds the tree and always delegates to bind, which verifies each child in a fixed order and
 * throws on the first one missing instead of returning a partial object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class FragmentNewOrderReadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout root;

  /**
   * Typed as the material-components BottomNavigationView, so the layout must place that class or
   * a subclass under this id.
   */
  @NonNull
  public final BottomNavigationView bottomNavBar;

  @NonNull
  public final FrameLayout bottomNavDivider;

  @NonNull
  public final RecyclerView orderList;

  private FragmentNewOrderReadBinding(@NonNull ConstraintLayout root,
      @NonNull BottomNavigationView bottomNavBar, @NonNull FrameLayout bottomNavDivider,
      @NonNull RecyclerView orderList) {
    this.root = root;
    this.bottomNavBar = bottomNavBar;
    this.bottomNavDivider = bottomNavDivider;
    this.orderList = orderList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentNewOrderReadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; false keeps the inflater from attaching, and the
    // branch below decides that.
    View root = inflater.inflate(R.layout.fragment_new_order_read, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewOrderReadBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.fragmentNewOrderReadBottomNavBar;
      BottomNavigationView bottomNavBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavBar == null) {
        break missingId;
      }

      id = R.id.fragmentNewOrderReadBottomNavDivider;
      FrameLayout bottomNavDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavDivider == null) {
        break missingId;
      }

      id = R.id.fragmentNewOrderReadList;
      RecyclerView orderList = ViewBindings.findChildViewById(rootView, id);
      if (orderList == null) {
        break missingId;
      }

      // Unlike the RelativeLayout-rooted bindings beside it, this cast requires the layout's root
      // to be a ConstraintLayout.
      return new FragmentNewOrderReadBinding((ConstraintLayout) rootView, bottomNavBar,
          bottomNavDivider, orderList);
    }
    // id keeps the value set just before the failed lookup, so the name matches the view that was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
