/*
 * Connects the system-information screen's layout, R.layout.activity_system_info, to typed
 * references to its button, LinearLayouts and TextViews. Both inflate overloads build the tree and
 * pass it to bind. bind resolves each id in turn and either calls the private constructor with
 * every view or throws, naming the first missing id. The instance holds only final references and
 * starts no work.
 */
package tv.zenvilio.litritv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.zenvilio.litritv2.R;

/**
 * Instances exist only through bind, so every field below is non-null and lies inside the tree
 * returned by getRoot.
 */
public final class ActivitySystemInfoBinding implements ViewBinding {
  /**
   * The layout root, exposed by getRoot as a LinearLayout; rootSystemInfo refers to this same
   * object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final LinearLayout cardDevice;

  @NonNull
  public final LinearLayout cardNetwork;

  @NonNull
  public final LinearLayout cardsContainer;

  @NonNull
  public final TextView labelApp;

  @NonNull
  public final TextView labelConnectivity;

  @NonNull
  public final TextView labelDevice;

  @NonNull
  public final TextView labelNetwork;

  @NonNull
  public final TextView labelWebView;

  @NonNull
  public final LinearLayout rootSystemInfo;

  @NonNull
  public final TextView textAppValue;

  @NonNull
  public final TextView textConnectivityValue;

  @NonNull
  public final TextView textDeviceValue;

  @NonNull
  public final TextView textNetworkValue;

  @NonNull
  public final TextView textWebViewValue;

  @NonNull
  public final TextView titleView;

  /**
   * Fields are assigned positionally and several parameters share a type, so the call in bind must
   * keep this exact order or TextViews end up behind the wrong fields without a compile error.
   */
  private ActivitySystemInfoBinding(@NonNull LinearLayout rootView, @NonNull Button buttonClose,
      @NonNull LinearLayout cardDevice, @NonNull LinearLayout cardNetwork,
      @NonNull LinearLayout cardsContainer, @NonNull TextView labelApp,
      @NonNull TextView labelConnectivity, @NonNull TextView labelDevice,
      @NonNull TextView labelNetwork, @NonNull TextView labelWebView,
      @NonNull LinearLayout rootSystemInfo, @NonNull TextView textAppValue,
      @NonNull TextView textConnectivityValue, @NonNull TextView textDeviceValue,
      @NonNull TextView textNetworkValue, @NonNull TextView textWebViewValue,
      @NonNull TextView titleView) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.cardDevice = cardDevice;
    this.cardNetwork = cardNetwork;
    this.cardsContainer = cardsContainer;
    this.labelApp = labelApp;
    this.labelConnectivity = labelConnectivity;
    this.labelDevice = labelDevice;
    this.labelNetwork = labelNetwork;
    this.labelWebView = labelWebView;
    this.rootSystemInfo = rootSystemInfo;
    this.textAppValue = textAppValue;
    this.textConnectivityValue = textConnectivityValue;
    this.textDeviceValue = textDeviceValue;
    this.textNetworkValue = textNetworkValue;
    this.textWebViewValue = textWebViewValue;
    this.titleView = titleView;
  }

  /**
   * Returns LinearLayout rather than View, so callers reach LinearLayout methods on the root
   * without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent means the layout_ attributes on the layout's root element get no LayoutParams to
   * land in; pass a parent when that matters.
   */
  @NonNull
  public static ActivitySystemInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySystemInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams while attachToRoot stays false, so inflate returns the root
    // itself; attaching, if asked, is done by addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_system_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws with the root already in parent.
    return bind(root);
  }

  /**
   * Works on any inflated view that is a LinearLayout containing each required id; the result is
   * complete or an exception is thrown, never null.
   */
  @NonNull
  public static ActivitySystemInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Only a break leaves this block without returning, and id then names the lookup that failed.
    // Lookups go in field order, so with both labelApp and titleView absent, only labelApp is
    // reported. A view of the wrong class for its id throws ClassCastException on assignment
    // instead.
    missingId: {
      id = R.id.buttonClose;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.cardDevice;
      LinearLayout cardDevice = ViewBindings.findChildViewById(rootView, id);
      if (cardDevice == null) {
        break missingId;
      }

      id = R.id.cardNetwork;
      LinearLayout cardNetwork = ViewBindings.findChildViewById(rootView, id);
      if (cardNetwork == null) {
        break missingId;
      }

      id = R.id.cardsContainer;
      LinearLayout cardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardsContainer == null) {
        break missingId;
      }

      id = R.id.labelApp;
      TextView labelApp = ViewBindings.findChildViewById(rootView, id);
      if (labelApp == null) {
        break missingId;
      }

      id = R.id.labelConnectivity;
      TextView labelConnectivity = ViewBindings.findChildViewById(rootView, id);
      if (labelConnectivity == null) {
        break missingId;
      }

      id = R.id.labelDevice;
      TextView labelDevice = ViewBindings.findChildViewById(rootView, id);
      if (labelDevice == null) {
        break missingId;
      }

      id = R.id.labelNetwork;
      TextView labelNetwork = ViewBindings.findChildViewById(rootView, id);
      if (labelNetwork == null) {
        break missingId;
      }

      id = R.id.labelWebView;
      TextView labelWebView = ViewBindings.findChildViewById(rootView, id);
      if (labelWebView == null) {
        break missingId;
      }

      // The root itself, cast instead of looked up; a root of another class fails here with
      // ClassCastException after the first nine lookups.
      LinearLayout rootSystemInfo = (LinearLayout) rootView;

      id = R.id.textAppValue;
      TextView textAppValue = ViewBindings.findChildViewById(rootView, id);
      if (textAppValue == null) {
        break missingId;
      }

      id = R.id.textConnectivityValue;
      TextView textConnectivityValue = ViewBindings.findChildViewById(rootView, id);
      if (textConnectivityValue == null) {
        break missingId;
      }

      id = R.id.textDeviceValue;
      TextView textDeviceValue = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceValue == null) {
        break missingId;
      }

      id = R.id.textNetworkValue;
      TextView textNetworkValue = ViewBindings.findChildViewById(rootView, id);
      if (textNetworkValue == null) {
        break missingId;
      }

      id = R.id.textWebViewValue;
      TextView textWebViewValue = ViewBindings.findChildViewById(rootView, id);
      if (textWebViewValue == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // rootView is cast again for the first argument, so rootView and rootSystemInfo hold one
      // object.
      return new ActivitySystemInfoBinding((LinearLayout) rootView, buttonClose, cardDevice,
          cardNetwork, cardsContainer, labelApp, labelConnectivity, labelDevice, labelNetwork,
          labelWebView, rootSystemInfo, textAppValue, textConnectivityValue, textDeviceValue,
          textNetworkValue, textWebViewValue, titleView);
    }
    // getResourceName gives the id's full name, such as tv.zenvilio.litritv2:id/titleView, and the
    // NullPointerException keeps bind from ever returning a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
