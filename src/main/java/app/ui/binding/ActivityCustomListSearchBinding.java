package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.att.workforcemanager.sec.R;

/**
 * Holds the typed children of activity_custom_list_search. All fields are non-null once bind
 * succeeds.
 */
public final class ActivityCustomListSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final TextView activityCustomListSearchCaption;

  @NonNull
  public final ScrollView activityCustomListSearchCaptionContainer;

  @NonNull
  public final RecyclerView activityCustomListSearchList;

  @NonNull
  public final ImageButton activityCustomListSearchScan;

  @NonNull
  public final EditText activityCustomListSearchText;

  private ActivityCustomListSearchBinding(@NonNull LinearLayout root,
      @NonNull TextView activityCustomListSearchCaption,
      @NonNull ScrollView activityCustomListSearchCaptionContainer,
      @NonNull RecyclerView activityCustomListSearchList,
      @NonNull ImageButton activityCustomListSearchScan,
      @NonNull EditText activityCustomListSearchText) {
    this.root = root;
    this.activityCustomListSearchCaption = activityCustomListSearchCaption;
    this.activityCustomListSearchCaptionContainer = activityCustomListSearchCaptionContainer;
    this.activityCustomListSearchList = activityCustomListSearchList;
    this.activityCustomListSearchScan = activityCustomListSearchScan;
    this.activityCustomListSearchText = activityCustomListSearchText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ActivityCustomListSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static ActivityCustomListSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_custom_list_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomListSearchBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.activityCustomListSearchCaption;
      TextView activityCustomListSearchCaption = ViewBindings.findChildViewById(rootView, id);
      if (activityCustomListSearchCaption == null) {
        break missingId;
      }

      id = R.id.activityCustomListSearchCaptionContainer;
      ScrollView activityCustomListSearchCaptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityCustomListSearchCaptionContainer == null) {
        break missingId;
      }

      id = R.id.activityCustomListSearchList;
      RecyclerView activityCustomListSearchList = ViewBindings.findChildViewById(rootView, id);
      if (activityCustomListSearchList == null) {
        break missingId;
      }

      id = R.id.activityCustomListSearchScan;
      ImageButton activityCustomListSearchScan = ViewBindings.findChildViewById(rootView, id);
      if (activityCustomListSearchScan == null) {
        break missingId;
      }

      id = R.id.activityCustomListSearchText;
      EditText activityCustomListSearchText = ViewBindings.findChildViewById(rootView, id);
      if (activityCustomListSearchText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityCustomListSearchBinding((LinearLayout) rootView,
          activityCustomListSearchCaption, activityCustomListSearchCaptionContainer,
          activityCustomListSearchList, activityCustomListSearchScan, activityCustomListSearchText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
