/*
 * Binds the views of the app manager screen layout into one object with typed, non-null fields.
 * The inflate methods build the view tree from the activity_app_manager layout and pass it to
 * bind. bind looks up each required child by id and gives them all to the private constructor, or
 * throws an exception naming the first id it cannot find. Callers then reach the screen's buttons,
 * list, progress views and labels through the public fields, and getRoot returns the top view.
 */
package tv.zenvilio.litritv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.zenvilio.litritv2.R;

public final class ActivityAppManagerBinding implements ViewBinding {
  /**
   * Top view of the inflated layout; rootAppManager holds this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnCloseAll;

  @NonNull
  public final LinearLayout legendRow;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  /**
   * Not found by id: bind fills it by casting the root view itself.
   */
  @NonNull
  public final ConstraintLayout rootAppManager;

  @NonNull
  public final RecyclerView rvAppList;

  @NonNull
  public final TextView tvLockLegend;

  @NonNull
  public final TextView tvProgressCount;

  @NonNull
  public final TextView tvTitleAppManager;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument reaches it as
   * null.
   */
  private ActivityAppManagerBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnCloseAll, @NonNull LinearLayout legendRow,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer,
      @NonNull ConstraintLayout rootAppManager, @NonNull RecyclerView rvAppList,
      @NonNull TextView tvLockLegend, @NonNull TextView tvProgressCount,
      @NonNull TextView tvTitleAppManager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCloseAll = btnCloseAll;
    this.legendRow = legendRow;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.rootAppManager = rootAppManager;
    this.rvAppList = rvAppList;
    this.tvLockLegend = tvLockLegend;
    this.tvProgressCount = tvProgressCount;
    this.tvTitleAppManager = tvTitleAppManager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the parent supply layout params, while adding the view
    // happens below; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_app_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Either returns a complete binding or throws; it never returns null and never returns a partial
   * binding.
   */
  @NonNull
  public static ActivityAppManagerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming the first missing
    // view in this order. For example, if btnClose is present but btnCloseAll is absent, the loop
    // breaks there and id holds R.id.btnCloseAll.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCloseAll;
      Button btnCloseAll = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseAll == null) {
        break missingId;
      }

      id = R.id.legendRow;
      LinearLayout legendRow = ViewBindings.findChildViewById(rootView, id);
      if (legendRow == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      // If the root is some other layout type, this throws ClassCastException rather than the
      // missing-view error.
      ConstraintLayout rootAppManager = (ConstraintLayout) rootView;

      id = R.id.rvAppList;
      RecyclerView rvAppList = ViewBindings.findChildViewById(rootView, id);
      if (rvAppList == null) {
        break missingId;
      }

      id = R.id.tvLockLegend;
      TextView tvLockLegend = ViewBindings.findChildViewById(rootView, id);
      if (tvLockLegend == null) {
        break missingId;
      }

      id = R.id.tvProgressCount;
      TextView tvProgressCount = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressCount == null) {
        break missingId;
      }

      id = R.id.tvTitleAppManager;
      TextView tvTitleAppManager = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleAppManager == null) {
        break missingId;
      }

      return new ActivityAppManagerBinding((ConstraintLayout) rootView, btnClose, btnCloseAll,
          legendRow, progressBar, progressContainer, rootAppManager, rvAppList, tvLockLegend,
          tvProgressCount, tvTitleAppManager);
    }
    // Reached only through a break; getResourceName turns the numeric id into its readable
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
