package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;

/**
 * Holds the typed children of splash. All fields are non-null once bind succeeds.
 */
public final class SplashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final TextView startingLabel;

  @NonNull
  public final TextView updatingLabel;

  private SplashBinding(@NonNull LinearLayout root, @NonNull TextView startingLabel,
      @NonNull TextView updatingLabel) {
    this.root = root;
    this.startingLabel = startingLabel;
    this.updatingLabel = updatingLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.startingLabel;
      TextView startingLabel = ViewBindings.findChildViewById(rootView, id);
      if (startingLabel == null) {
        break missingId;
      }

      id = R.id.updatingLabel;
      TextView updatingLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatingLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new SplashBinding((LinearLayout) rootView, startingLabel, updatingLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
