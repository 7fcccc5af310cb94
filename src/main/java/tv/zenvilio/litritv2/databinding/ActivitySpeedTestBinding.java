/*
 * Connects the speed-test screen's layout, R.layout.activity_speed_test, to typed references to
 * its views. Either inflate overload builds the view tree and hands it to bind. bind finds each
 * required view by id, then either passes them all to the private constructor or throws, naming
 * the first id it could not find. The resulting object holds only final references and starts no
 * work, so callers read its fields and getRoot once inflate or bind has returned.
 */
package tv.zenvilio.litritv2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.zenvilio.litritv2.R;
import tv.zenvilio.litritv2.SpeedGaugeView;

/**
 * Every instance comes from bind, so each public field refers to a view inside the tree returned
 * by getRoot. The references are final, so a newly inflated tree needs a fresh call to bind rather
 * than reuse of an old instance.
 */
public final class ActivitySpeedTestBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind sets it and rootSpeedTest from the same view, so the two always
   * refer to one object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final LinearLayout cardDownload;

  @NonNull
  public final LinearLayout cardJitter;

  @NonNull
  public final LinearLayout cardLatency;

  @NonNull
  public final LinearLayout cardPing;

  @NonNull
  public final LinearLayout cardQuality;

  @NonNull
  public final LinearLayout cardStreaming;

  @NonNull
  public final LinearLayout cardUpload;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final LinearLayout rightPanel;

  /**
   * Not a child lookup: bind casts the root view itself to ConstraintLayout, so a layout whose
   * root is another class fails there with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootSpeedTest;

  @NonNull
  public final LinearLayout rowDownloadUpload;

  @NonNull
  public final LinearLayout rowPingLatencyJitter;

  @NonNull
  public final LinearLayout rowQualityStreaming;

  @NonNull
  public final LinearLayout rowStartStop;

  /**
   * Typed as the app's own SpeedGaugeView, so bind's assignment throws ClassCastException if the
   * view carrying this id is not a SpeedGaugeView.
   */
  @NonNull
  public final SpeedGaugeView speedGauge;

  @NonNull
  public final FrameLayout speedGaugeContainer;

  @NonNull
  public final TextView tvDownloadTitle;

  @NonNull
  public final TextView tvDownloadUnit;

  @NonNull
  public final TextView tvDownloadValue;

  @NonNull
  public final TextView tvGaugeStatus;

  @NonNull
  public final TextView tvGaugeUnit;

  @NonNull
  public final TextView tvJitterTitle;

  @NonNull
  public final TextView tvLatencyTitle;

  @NonNull
  public final TextView tvLatencyValue;

  @NonNull
  public final TextView tvPingTitle;

  @NonNull
  public final TextView tvQualityTitle;

  @NonNull
  public final TextView tvStreamingHint;

  @NonNull
  public final TextView tvStreamingTitle;

  @NonNull
  public final TextView tvStreamingValue;

  @NonNull
  public final TextView tvTitleSpeedTest;

  @NonNull
  public final TextView tvUploadTitle;

  @NonNull
  public final TextView tvUploadUnit;

  @NonNull
  public final TextView tvUploadValue;

  @NonNull
  public final TextView txtJitterValue;

  @NonNull
  public final TextView txtPingValue;

  @NonNull
  public final TextView txtQuality;

  @NonNull
  public final TextView txtSpeedValue;

  /**
   * Private, so bind is the only caller and every instance has passed all its lookups. Many
   * parameters share a type, so two TextViews swapped here or in the call in bind would still
   * compile yet point fields at the wrong views; the argument order there must match this list.
   */
  private ActivitySpeedTestBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnStart, @NonNull Button btnStop, @NonNull LinearLayout cardDownload,
      @NonNull LinearLayout cardJitter, @NonNull LinearLayout cardLatency,
      @NonNull LinearLayout cardPing, @NonNull LinearLayout cardQuality,
      @NonNull LinearLayout cardStreaming, @NonNull LinearLayout cardUpload,
      @NonNull LinearLayout leftPanel, @NonNull LinearLayout rightPanel,
      @NonNull ConstraintLayout rootSpeedTest, @NonNull LinearLayout rowDownloadUpload,
      @NonNull LinearLayout rowPingLatencyJitter, @NonNull LinearLayout rowQualityStreaming,
      @NonNull LinearLayout rowStartStop, @NonNull SpeedGaugeView speedGauge,
      @NonNull FrameLayout speedGaugeContainer, @NonNull TextView tvDownloadTitle,
      @NonNull TextView tvDownloadUnit, @NonNull TextView tvDownloadValue,
      @NonNull TextView tvGaugeStatus, @NonNull TextView tvGaugeUnit,
      @NonNull TextView tvJitterTitle, @NonNull TextView tvLatencyTitle,
      @NonNull TextView tvLatencyValue, @NonNull TextView tvPingTitle,
      @NonNull TextView tvQualityTitle, @NonNull TextView tvStreamingHint,
      @NonNull TextView tvStreamingTitle, @NonNull TextView tvStreamingValue,
      @NonNull TextView tvTitleSpeedTest, @NonNull TextView tvUploadTitle,
      @NonNull TextView tvUploadUnit, @NonNull TextView tvUploadValue,
      @NonNull TextView txtJitterValue, @NonNull TextView txtPingValue, @NonNull TextView txtQuality,
      @NonNull TextView txtSpeedValue) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.cardDownload = cardDownload;
    this.cardJitter = cardJitter;
    this.cardLatency = cardLatency;
    this.cardPing = cardPing;
    this.cardQuality = cardQuality;
    this.cardStreaming = cardStreaming;
    this.cardUpload = cardUpload;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.rootSpeedTest = rootSpeedTest;
    this.rowDownloadUpload = rowDownloadUpload;
    this.rowPingLatencyJitter = rowPingLatencyJitter;
    this.rowQualityStreaming = rowQualityStreaming;
    this.rowStartStop = rowStartStop;
    this.speedGauge = speedGauge;
    this.speedGaugeContainer = speedGaugeContainer;
    this.tvDownloadTitle = tvDownloadTitle;
    this.tvDownloadUnit = tvDownloadUnit;
    this.tvDownloadValue = tvDownloadValue;
    this.tvGaugeStatus = tvGaugeStatus;
    this.tvGaugeUnit = tvGaugeUnit;
    this.tvJitterTitle = tvJitterTitle;
    this.tvLatencyTitle = tvLatencyTitle;
    this.tvLatencyValue = tvLatencyValue;
    this.tvPingTitle = tvPingTitle;
    this.tvQualityTitle = tvQualityTitle;
    this.tvStreamingHint = tvStreamingHint;
    this.tvStreamingTitle = tvStreamingTitle;
    this.tvStreamingValue = tvStreamingValue;
    this.tvTitleSpeedTest = tvTitleSpeedTest;
    this.tvUploadTitle = tvUploadTitle;
    this.tvUploadUnit = tvUploadUnit;
    this.tvUploadValue = tvUploadValue;
    this.txtJitterValue = txtJitterValue;
    this.txtPingValue = txtPingValue;
    this.txtQuality = txtQuality;
    this.txtSpeedValue = txtSpeedValue;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout so callers can use layout-specific
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflater has no parent to create LayoutParams from and the layout_
   * attributes on the layout's root element are not applied; use the three-argument form when the
   * root will go into a known container.
   */
  @NonNull
  public static ActivitySpeedTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpeedTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: the parent is still used to build the root's
    // LayoutParams, and inflate then returns the inflated root rather than the parent, which is
    // the view bind needs. Attaching is done by addView below instead.
    View root = inflater.inflate(R.layout.activity_speed_test, parent, false);
    // Requires a non-null parent when attachToParent is true; with null, addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after addView, so if a required view is missing, the exception from bind leaves the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated view, not only one from inflate, as long as it is a
   * ConstraintLayout containing every id below; it returns a complete binding or throws, never
   * null.
   */
  @NonNull
  public static ActivitySpeedTestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Every successful path ends in the return inside this labeled block, so control only reaches
    // the code after it through a break, with id still holding the id whose lookup just failed.
    missingId: {
      // Lookups run in field order and stop at the first miss; if btnStop and tvGaugeUnit were
      // both absent, only btnStop would be reported.
      id = R.id.btnClose;
      // findChildViewById searches the views below rootView; its generic result is cast to the
      // declared type on assignment, so an id attached to a view of another class throws
      // ClassCastException instead of taking the missing-view path.
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.cardDownload;
      LinearLayout cardDownload = ViewBindings.findChildViewById(rootView, id);
      if (cardDownload == null) {
        break missingId;
      }

      id = R.id.cardJitter;
      LinearLayout cardJitter = ViewBindings.findChildViewById(rootView, id);
      if (cardJitter == null) {
        break missingId;
      }

      id = R.id.cardLatency;
      LinearLayout cardLatency = ViewBindings.findChildViewById(rootView, id);
      if (cardLatency == null) {
        break missingId;
      }

      id = R.id.cardPing;
      LinearLayout cardPing = ViewBindings.findChildViewById(rootView, id);
      if (cardPing == null) {
        break missingId;
      }

      id = R.id.cardQuality;
      LinearLayout cardQuality = ViewBindings.findChildViewById(rootView, id);
      if (cardQuality == null) {
        break missingId;
      }

      id = R.id.cardStreaming;
      LinearLayout cardStreaming = ViewBindings.findChildViewById(rootView, id);
      if (cardStreaming == null) {
        break missingId;
      }

      id = R.id.cardUpload;
      LinearLayout cardUpload = ViewBindings.findChildViewById(rootView, id);
      if (cardUpload == null) {
        break missingId;
      }

      id = R.id.leftPanel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      // Takes no lookup and cannot break out of the block; a root of another class throws
      // ClassCastException here, after the first twelve lookups succeeded and before the rest are
      // checked.
      ConstraintLayout rootSpeedTest = (ConstraintLayout) rootView;

      id = R.id.rowDownloadUpload;
      LinearLayout rowDownloadUpload = ViewBindings.findChildViewById(rootView, id);
      if (rowDownloadUpload == null) {
        break missingId;
      }

      id = R.id.rowPingLatencyJitter;
      LinearLayout rowPingLatencyJitter = ViewBindings.findChildViewById(rootView, id);
      if (rowPingLatencyJitter == null) {
        break missingId;
      }

      id = R.id.rowQualityStreaming;
      LinearLayout rowQualityStreaming = ViewBindings.findChildViewById(rootView, id);
      if (rowQualityStreaming == null) {
        break missingId;
      }

      id = R.id.rowStartStop;
      LinearLayout rowStartStop = ViewBindings.findChildViewById(rootView, id);
      if (rowStartStop == null) {
        break missingId;
      }

      id = R.id.speedGauge;
      SpeedGaugeView speedGauge = ViewBindings.findChildViewById(rootView, id);
      if (speedGauge == null) {
        break missingId;
      }

      id = R.id.speedGaugeContainer;
      FrameLayout speedGaugeContainer = ViewBindings.findChildViewById(rootView, id);
      if (speedGaugeContainer == null) {
        break missingId;
      }

      id = R.id.tvDownloadTitle;
      TextView tvDownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadTitle == null) {
        break missingId;
      }

      id = R.id.tvDownloadUnit;
      TextView tvDownloadUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadUnit == null) {
        break missingId;
      }

      id = R.id.tvDownloadValue;
      TextView tvDownloadValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadValue == null) {
        break missingId;
      }

      id = R.id.tvGaugeStatus;
      TextView tvGaugeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGaugeStatus == null) {
        break missingId;
      }

      id = R.id.tvGaugeUnit;
      TextView tvGaugeUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvGaugeUnit == null) {
        break missingId;
      }

      id = R.id.tvJitterTitle;
      TextView tvJitterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvJitterTitle == null) {
        break missingId;
      }

      id = R.id.tvLatencyTitle;
      TextView tvLatencyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLatencyTitle == null) {
        break missingId;
      }

      id = R.id.tvLatencyValue;
      TextView tvLatencyValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLatencyValue == null) {
        break missingId;
      }

      id = R.id.tvPingTitle;
      TextView tvPingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPingTitle == null) {
        break missingId;
      }

      id = R.id.tvQualityTitle;
      TextView tvQualityTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityTitle == null) {
        break missingId;
      }

      id = R.id.tvStreamingHint;
      TextView tvStreamingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingHint == null) {
        break missingId;
      }

      id = R.id.tvStreamingTitle;
      TextView tvStreamingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingTitle == null) {
        break missingId;
      }

      id = R.id.tvStreamingValue;
      TextView tvStreamingValue = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingValue == null) {
        break missingId;
      }

      id = R.id.tvTitleSpeedTest;
      TextView tvTitleSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleSpeedTest == null) {
        break missingId;
      }

      id = R.id.tvUploadTitle;
      TextView tvUploadTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadTitle == null) {
        break missingId;
      }

      id = R.id.tvUploadUnit;
      TextView tvUploadUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadUnit == null) {
        break missingId;
      }

      id = R.id.tvUploadValue;
      TextView tvUploadValue = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadValue == null) {
        break missingId;
      }

      id = R.id.txtJitterValue;
      TextView txtJitterValue = ViewBindings.findChildViewById(rootView, id);
      if (txtJitterValue == null) {
        break missingId;
      }

      id = R.id.txtPingValue;
      TextView txtPingValue = ViewBindings.findChildViewById(rootView, id);
      if (txtPingValue == null) {
        break missingId;
      }

      id = R.id.txtQuality;
      TextView txtQuality = ViewBindings.findChildViewById(rootView, id);
      if (txtQuality == null) {
        break missingId;
      }

      id = R.id.txtSpeedValue;
      TextView txtSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (txtSpeedValue == null) {
        break missingId;
      }

      // rootView is cast a second time for the first argument, so rootView and rootSpeedTest
      // receive the same object; the remaining arguments follow the constructor's parameter order
      // exactly.
      return new ActivitySpeedTestBinding((ConstraintLayout) rootView, btnClose, btnStart, btnStop,
          cardDownload, cardJitter, cardLatency, cardPing, cardQuality, cardStreaming, cardUpload,
          leftPanel, rightPanel, rootSpeedTest, rowDownloadUpload, rowPingLatencyJitter,
          rowQualityStreaming, rowStartStop, speedGauge, speedGaugeContainer, tvDownloadTitle,
          tvDownloadUnit, tvDownloadValue, tvGaugeStatus, tvGaugeUnit, tvJitterTitle,
          tvLatencyTitle, tvLatencyValue, tvPingTitle, tvQualityTitle, tvStreamingHint,
          tvStreamingTitle, tvStreamingValue, tvTitleSpeedTest, tvUploadTitle, tvUploadUnit,
          tvUploadValue, txtJitterValue, txtPingValue, txtQuality, txtSpeedValue);
    }
    // Resources.getResourceName turns the numeric id into its full name in package:type/entry
    // form, such as tv.zenvilio.litritv2:id/btnStop, so the message names the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promises on bind and on every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
