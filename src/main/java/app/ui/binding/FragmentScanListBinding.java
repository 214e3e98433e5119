/*
 * Inflates or wraps the scan-list layout and holds its RelativeLayout root with five required
 * children: a BottomNavigationView, two FrameLayout separators, a label and a ListView. inflate
 * always routes through bind, which resolves every child before the private constructor stores
 * them in final fields, so each field of a returned instance is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.att.workforcemanager.sec.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class FragmentScanListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  /**
   * Its id carries a fragmentScanList prefix while the other four children use scanList ids; bind
   * looks each up by its own id.
   */
  @NonNull
  public final BottomNavigationView bottomNavBar;

  @NonNull
  public final FrameLayout bottomNavSeparator;

  /**
   * Typed as TextViewRobotoRegular, so a view of any other class under this id fails the
   * assignment in bind with a ClassCastException.
   */
  @NonNull
  public final TextViewRobotoRegular countLabel;

  @NonNull
  public final FrameLayout titleSeparator;

  @NonNull
  public final ListView scanList;

  private FragmentScanListBinding(@NonNull RelativeLayout root,
      @NonNull BottomNavigationView bottomNavBar, @NonNull FrameLayout bottomNavSeparator,
      @NonNull TextViewRobotoRegular countLabel, @NonNull FrameLayout titleSeparator,
      @NonNull ListView scanList) {
    this.root = root;
    this.bottomNavBar = bottomNavBar;
    this.bottomNavSeparator = bottomNavSeparator;
    this.countLabel = countLabel;
    this.titleSeparator = titleSeparator;
    this.scanList = scanList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentScanListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only; attachment is a separate, optional step that needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_scan_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // The first lookup; if the nav bar is missing, none of the four later lookups run and its id
      // is the one reported.
      id = R.id.fragmentScanListBottomNavBar;
      BottomNavigationView bottomNavBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavBar == null) {
        break missingId;
      }

      id = R.id.scanListBottomNavSeparator;
      FrameLayout bottomNavSeparator = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavSeparator == null) {
        break missingId;
      }

      id = R.id.scanListCountLabel;
      TextViewRobotoRegular countLabel = ViewBindings.findChildViewById(rootView, id);
      if (countLabel == null) {
        break missingId;
      }

      id = R.id.scanListTopTitleSeparator;
      FrameLayout titleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (titleSeparator == null) {
        break missingId;
      }

      id = R.id.scanListView;
      ListView scanList = ViewBindings.findChildViewById(rootView, id);
      if (scanList == null) {
        break missingId;
      }

      // Argument order must match the constructor; the two FrameLayout separators share a type, so
      // swapping them would still compile but bind the wrong fields.
      return new FragmentScanListBinding((RelativeLayout) rootView, bottomNavBar, bottomNavSeparator,
          countLabel, titleSeparator, scanList);
    }
    // Looks up the name for the id left by the failed check, so the thrown NullPointerException
    // names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
