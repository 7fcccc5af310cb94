/*
 * Binds the views of the downloads screen layout into one object with typed, non-null fields.
 * inflate builds the tree from activity_downloads and passes it to bind. bind finds each required
 * child by id in a fixed order and, once all are present, hands them to the private constructor; a
 * missing view ends in an exception naming its id. The fields give access to the close button, the
 * downloads list with its empty-state text, and the progress panel, bar and text.
 */
package tv.zenvilio.litritv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.zenvilio.litritv2.R;

public final class ActivityDownloadsBinding implements ViewBinding {
  /**
   * Top view of the layout; rootDownloads refers to the same LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final LinearLayout downloadProgressPanel;

  @NonNull
  public final TextView downloadProgressText;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ListView listDownloads;

  /**
   * Filled in bind by casting the root, not by an id lookup.
   */
  @NonNull
  public final LinearLayout rootDownloads;

  @NonNull
  public final TextView titleDownloads;

  /**
   * Called only from bind, after all lookups succeeded, so every argument is non-null.
   */
  private ActivityDownloadsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonClose,
      @NonNull ProgressBar downloadProgressBar, @NonNull LinearLayout downloadProgressPanel,
      @NonNull TextView downloadProgressText, @NonNull TextView emptyView,
      @NonNull ListView listDownloads, @NonNull LinearLayout rootDownloads,
      @NonNull TextView titleDownloads) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.downloadProgressBar = downloadProgressBar;
    this.downloadProgressPanel = downloadProgressPanel;
    this.downloadProgressText = downloadProgressText;
    this.emptyView = emptyView;
    this.listDownloads = listDownloads;
    this.rootDownloads = rootDownloads;
    this.titleDownloads = titleDownloads;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // id is set before each lookup, so a break leaves it holding the first absent id. For example,
    // if emptyView is missing and the four views before it are present, the error reports
    // emptyView.
    missingId: {
      id = R.id.buttonClose;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadProgressPanel;
      LinearLayout downloadProgressPanel = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressPanel == null) {
        break missingId;
      }

      id = R.id.downloadProgressText;
      TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressText == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.listDownloads;
      ListView listDownloads = ViewBindings.findChildViewById(rootView, id);
      if (listDownloads == null) {
        break missingId;
      }

      // Throws ClassCastException instead of the missing-view error if the root is not a
      // LinearLayout.
      LinearLayout rootDownloads = (LinearLayout) rootView;

      id = R.id.titleDownloads;
      TextView titleDownloads = ViewBindings.findChildViewById(rootView, id);
      if (titleDownloads == null) {
        break missingId;
      }

      return new ActivityDownloadsBinding((LinearLayout) rootView, buttonClose, downloadProgressBar,
          downloadProgressPanel, downloadProgressText, emptyView, listDownloads, rootDownloads,
          titleDownloads);
    }
    // Reached only through a break; the resource name makes the message readable instead of a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
