/*
 * Inflates or wraps the menu-pager layout and holds its RelativeLayout root with four required
 * children: an info ImageView, a TextView index, a ViewPager and a powered-by ImageView. inflate
 * hands the fresh tree to bind, which checks each child in turn and only then calls the private
 * constructor, so no instance exists with a missing view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.att.workforcemanager.sec.R;

public final class FragmentMenuPagerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final TextView gridIndex;

  @NonNull
  public final ViewPager gridPager;

  @NonNull
  public final ImageView poweredBy;

  private FragmentMenuPagerBinding(@NonNull RelativeLayout root, @NonNull ImageView infoButton,
      @NonNull TextView gridIndex, @NonNull ViewPager gridPager, @NonNull ImageView poweredBy) {
    this.root = root;
    this.infoButton = infoButton;
    this.gridIndex = gridIndex;
    this.gridPager = gridPager;
    this.poweredBy = poweredBy;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentMenuPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout params but does not attach; attachment is optional and
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_menu_pager, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuPagerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // This info button id differs from the one the menu-list binding uses, while powered_by
      // below is the same id name in both.
      id = R.id.activity_main_info_button;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.grid_index;
      TextView gridIndex = ViewBindings.findChildViewById(rootView, id);
      if (gridIndex == null) {
        break missingId;
      }

      id = R.id.grid_pager;
      // A view with this id that is not a ViewPager fails with ClassCastException here, not with
      // the missing-view message.
      ViewPager gridPager = ViewBindings.findChildViewById(rootView, id);
      if (gridPager == null) {
        break missingId;
      }

      id = R.id.powered_by;
      ImageView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      return new FragmentMenuPagerBinding((RelativeLayout) rootView, infoButton, gridIndex,
          gridPager, poweredBy);
    }
    // For example, if grid_index is missing, id still holds R.id.grid_index, the pager and
    // powered-by lookups are skipped, and the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
