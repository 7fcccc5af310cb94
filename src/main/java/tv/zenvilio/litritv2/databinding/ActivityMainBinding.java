/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach each view
 * without repeated lookups. An instance is built through inflate or bind. inflate inflates the
 * layout, optionally attaches it to a parent, and then hands the root to bind. bind looks up every
 * child by id and calls the private constructor only after all lookups succeed. The root view must
 * be a FrameLayout, and it is kept both as rootView, returned by getRoot, and as the public root
 * field.
 */
package tv.zenvilio.litritv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.zenvilio.litritv2.R;

/**
 * Holds one reference per required view; none is ever null, because bind throws before
 * construction when any lookup fails, so no partially filled binding can exist.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private to back getRoot; it points to the same object as the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cursorHint;

  @NonNull
  public final ImageView cursorView;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final LinearLayout downloadStatusPanel;

  @NonNull
  public final TextView downloadStatusText;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView menuButton;

  @NonNull
  public final TextView menuClearCache;

  @NonNull
  public final TextView menuDarkMode;

  @NonNull
  public final TextView menuDownloads;

  @NonNull
  public final TextView menuExit;

  @NonNull
  public final TextView menuMaintenanceApps;

  @NonNull
  public final TextView menuMaintenanceInfo;

  @NonNull
  public final TextView menuMaintenanceSeparator;

  @NonNull
  public final TextView menuMaintenanceSpeedTest;

  @NonNull
  public final TextView menuMaintenanceTitle;

  @NonNull
  public final LinearLayout menuPanel;

  @NonNull
  public final TextView menuSpeed;

  @NonNull
  public final TextView menuTitle;

  @NonNull
  public final TextView menuToggleCursor;

  @NonNull
  public final ProgressBar progress;

  /**
   * The same FrameLayout as rootView, cast from the view handed to bind rather than found by id
   * lookup.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final LinearLayout splash;

  @NonNull
  public final WebView webview;

  /**
   * Private so that bind is the only path to an instance, which is what guarantees every field is
   * non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView cursorHint,
      @NonNull ImageView cursorView, @NonNull ProgressBar downloadProgress,
      @NonNull LinearLayout downloadStatusPanel, @NonNull TextView downloadStatusText,
      @NonNull ImageView logo, @NonNull TextView menuButton, @NonNull TextView menuClearCache,
      @NonNull TextView menuDarkMode, @NonNull TextView menuDownloads, @NonNull TextView menuExit,
      @NonNull TextView menuMaintenanceApps, @NonNull TextView menuMaintenanceInfo,
      @NonNull TextView menuMaintenanceSeparator, @NonNull TextView menuMaintenanceSpeedTest,
      @NonNull TextView menuMaintenanceTitle, @NonNull LinearLayout menuPanel,
      @NonNull TextView menuSpeed, @NonNull TextView menuTitle, @NonNull TextView menuToggleCursor,
      @NonNull ProgressBar progress, @NonNull FrameLayout root, @NonNull LinearLayout splash,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.cursorHint = cursorHint;
    this.cursorView = cursorView;
    this.downloadProgress = downloadProgress;
    this.downloadStatusPanel = downloadStatusPanel;
    this.downloadStatusText = downloadStatusText;
    this.logo = logo;
    this.menuButton = menuButton;
    this.menuClearCache = menuClearCache;
    this.menuDarkMode = menuDarkMode;
    this.menuDownloads = menuDownloads;
    this.menuExit = menuExit;
    this.menuMaintenanceApps = menuMaintenanceApps;
    this.menuMaintenanceInfo = menuMaintenanceInfo;
    this.menuMaintenanceSeparator = menuMaintenanceSeparator;
    this.menuMaintenanceSpeedTest = menuMaintenanceSpeedTest;
    this.menuMaintenanceTitle = menuMaintenanceTitle;
    this.menuPanel = menuPanel;
    this.menuSpeed = menuSpeed;
    this.menuTitle = menuTitle;
    this.menuToggleCursor = menuToggleCursor;
    this.progress = progress;
    this.root = root;
    this.splash = splash;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the top view of the inflated or bound tree, the exact object bind received.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the tree stands alone and the layout's root
    // parameters are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so the inflater returns the layout's own
    // FrameLayout rather than the parent; the parent, when given, still supplies layout parameters
    // for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true requires a non-null parent; addView then appends the root as the parent's last
    // child before binding.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves all 23 id lookups in a fixed order and stops at the first one that fails, so at most
   * one missing id is ever reported per call.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Any break leaves this labelled block and skips the return below, reaching the throw with id
    // still holding the id that was just looked up and not found.
    missingId: {
      id = R.id.cursorHint;
      // findChildViewById searches the descendants of rootView for the id, and null means no view
      // in the tree carries it.
      TextView cursorHint = ViewBindings.findChildViewById(rootView, id);
      if (cursorHint == null) {
        break missingId;
      }

      id = R.id.cursorView;
      ImageView cursorView = ViewBindings.findChildViewById(rootView, id);
      if (cursorView == null) {
        break missingId;
      }

      id = R.id.downloadProgress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.downloadStatusPanel;
      LinearLayout downloadStatusPanel = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusPanel == null) {
        break missingId;
      }

      id = R.id.downloadStatusText;
      TextView downloadStatusText = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusText == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.menuButton;
      TextView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.menuClearCache;
      TextView menuClearCache = ViewBindings.findChildViewById(rootView, id);
      if (menuClearCache == null) {
        break missingId;
      }

      id = R.id.menuDarkMode;
      TextView menuDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (menuDarkMode == null) {
        break missingId;
      }

      id = R.id.menuDownloads;
      TextView menuDownloads = ViewBindings.findChildViewById(rootView, id);
      if (menuDownloads == null) {
        break missingId;
      }

      id = R.id.menuExit;
      TextView menuExit = ViewBindings.findChildViewById(rootView, id);
      if (menuExit == null) {
        break missingId;
      }

      id = R.id.menuMaintenanceApps;
      TextView menuMaintenanceApps = ViewBindings.findChildViewById(rootView, id);
      if (menuMaintenanceApps == null) {
        break missingId;
      }

      id = R.id.menuMaintenanceInfo;
      TextView menuMaintenanceInfo = ViewBindings.findChildViewById(rootView, id);
      if (menuMaintenanceInfo == null) {
        break missingId;
      }

      id = R.id.menuMaintenanceSeparator;
      TextView menuMaintenanceSeparator = ViewBindings.findChildViewById(rootView, id);
      if (menuMaintenanceSeparator == null) {
        break missingId;
      }

      id = R.id.menuMaintenanceSpeedTest;
      TextView menuMaintenanceSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (menuMaintenanceSpeedTest == null) {
        break missingId;
      }

      id = R.id.menuMaintenanceTitle;
      TextView menuMaintenanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuMaintenanceTitle == null) {
        break missingId;
      }

      id = R.id.menuPanel;
      LinearLayout menuPanel = ViewBindings.findChildViewById(rootView, id);
      if (menuPanel == null) {
        break missingId;
      }

      id = R.id.menuSpeed;
      TextView menuSpeed = ViewBindings.findChildViewById(rootView, id);
      if (menuSpeed == null) {
        break missingId;
      }

      id = R.id.menuTitle;
      TextView menuTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuTitle == null) {
        break missingId;
      }

      id = R.id.menuToggleCursor;
      TextView menuToggleCursor = ViewBindings.findChildViewById(rootView, id);
      if (menuToggleCursor == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a non-FrameLayout root throws ClassCastException
      // here, but only if all 21 earlier lookups succeeded, since a missing earlier id throws
      // first.
      FrameLayout root = (FrameLayout) rootView;

      // splash is checked after the root cast, so with a LinearLayout root and no splash view the
      // error is the cast failure, not a missing-view message.
      id = R.id.splash;
      LinearLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      // webview is the last lookup; if it alone is absent, all 22 earlier lookups pass and the
      // message names webview.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; rootView is passed twice, once as the
      // private root and once through the local root variable.
      return new ActivityMainBinding((FrameLayout) rootView, cursorHint, cursorView, downloadProgress,
          downloadStatusPanel, downloadStatusText, logo, menuButton, menuClearCache, menuDarkMode,
          menuDownloads, menuExit, menuMaintenanceApps, menuMaintenanceInfo,
          menuMaintenanceSeparator, menuMaintenanceSpeedTest, menuMaintenanceTitle, menuPanel,
          menuSpeed, menuTitle, menuToggleCursor, progress, root, splash, webview);
    }
    // getResourceName turns the numeric id into the package:type/entry form, for example a name
    // ending in id/webview, so the message is readable without looking the number up.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that catch it receive the message naming the
    // first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
