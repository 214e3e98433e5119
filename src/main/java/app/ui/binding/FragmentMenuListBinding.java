/*
 * Inflates or wraps the menu-list layout and holds its RelativeLayout root with three required
 * children: an info ImageView, a RecyclerView and a powered-by ImageView. inflate always passes
 * the new tree to bind, and bind constructs the object only once all three children are found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;

public final class FragmentMenuListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final ImageView poweredBy;

  private FragmentMenuListBinding(@NonNull RelativeLayout root, @NonNull ImageView infoButton,
      @NonNull RecyclerView listView, @NonNull ImageView poweredBy) {
    this.root = root;
    this.infoButton = infoButton;
    this.listView = listView;
    this.poweredBy = poweredBy;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentMenuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root for parent;
    // attaching, if requested, is done next and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_menu_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      // Lookups run in the order info button, list, powered-by, and the first absent one ends the
      // block.
      id = R.id.activity_list_info_button;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.list_view;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.powered_by;
      ImageView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so this layout's top element must be one.
      return new FragmentMenuListBinding((RelativeLayout) rootView, infoButton, listView, poweredBy);
    }
    // The id left by the failed check becomes its resource name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
