/*
 * Turns the main screen layout into one object with a typed field for each view the code needs.
 * inflate builds the view tree from the activity_main layout and passes its root to bind. bind
 * looks up every required child by id and hands the results to the private constructor, so a
 * binding only exists once all lookups have succeeded. The object holds view references and
 * nothing else. Its root must be a FrameLayout whose tree contains every listed id, or bind
 * throws.
 */
package com.landavio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.landavio.app.R;

/**
 * Every public field is final and set once in the constructor, so a binding always points at the
 * views of the single tree it was built from. A second inflation needs a second binding; reusing
 * an old one would act on detached views.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to FrameLayout to
   * match the cast made in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnNavBack;

  @NonNull
  public final ImageButton btnNavForward;

  @NonNull
  public final ImageButton btnNavHome;

  @NonNull
  public final ImageButton btnNavRefresh;

  @NonNull
  public final ImageView ivKioskLogo;

  @NonNull
  public final ImageView ivNavBackground;

  @NonNull
  public final ImageView ivNavLogo;

  @NonNull
  public final RelativeLayout navBarLayout;

  @NonNull
  public final LinearLayout navControlsPill;

  @NonNull
  public final View navDivider;

  @NonNull
  public final FrameLayout navLogoContainer;

  @NonNull
  public final LinearLayout navTitleGroup;

  @NonNull
  public final LinearLayout pairingOverlay;

  @NonNull
  public final ProgressBar pairingProgressBar;

  @NonNull
  public final FrameLayout screensaverOverlay;

  @NonNull
  public final PlayerView screensaverPlayerView;

  @NonNull
  public final View topGestureBarrier;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvNavSubtitle;

  @NonNull
  public final TextView tvNavTitle;

  @NonNull
  public final TextView tvPairingCode;

  @NonNull
  public final TextView tvPairingStatus;

  @NonNull
  public final View vNavOverlay;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnNavBack,
      @NonNull ImageButton btnNavForward, @NonNull ImageButton btnNavHome,
      @NonNull ImageButton btnNavRefresh, @NonNull ImageView ivKioskLogo,
      @NonNull ImageView ivNavBackground, @NonNull ImageView ivNavLogo,
      @NonNull RelativeLayout navBarLayout, @NonNull LinearLayout navControlsPill,
      @NonNull View navDivider, @NonNull FrameLayout navLogoContainer,
      @NonNull LinearLayout navTitleGroup, @NonNull LinearLayout pairingOverlay,
      @NonNull ProgressBar pairingProgressBar, @NonNull FrameLayout screensaverOverlay,
      @NonNull PlayerView screensaverPlayerView, @NonNull View topGestureBarrier,
      @NonNull TextView tvDeviceId, @NonNull TextView tvNavSubtitle, @NonNull TextView tvNavTitle,
      @NonNull TextView tvPairingCode, @NonNull TextView tvPairingStatus,
      @NonNull View vNavOverlay, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnNavBack = btnNavBack;
    this.btnNavForward = btnNavForward;
    this.btnNavHome = btnNavHome;
    this.btnNavRefresh = btnNavRefresh;
    this.ivKioskLogo = ivKioskLogo;
    this.ivNavBackground = ivNavBackground;
    this.ivNavLogo = ivNavLogo;
    this.navBarLayout = navBarLayout;
    this.navControlsPill = navControlsPill;
    this.navDivider = navDivider;
    this.navLogoContainer = navLogoContainer;
    this.navTitleGroup = navTitleGroup;
    this.pairingOverlay = pairingOverlay;
    this.pairingProgressBar = pairingProgressBar;
    this.screensaverOverlay = screensaverOverlay;
    this.screensaverPlayerView = screensaverPlayerView;
    this.topGestureBarrier = topGestureBarrier;
    this.tvDeviceId = tvDeviceId;
    this.tvNavSubtitle = tvNavSubtitle;
    this.tvNavTitle = tvNavTitle;
    this.tvPairingCode = tvPairingCode;
    this.tvPairingStatus = tvPairingStatus;
    this.vNavOverlay = vNavOverlay;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same view that was passed to bind, not a copy or a new inflation.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the returned root is left detached. The caller must add
    // getRoot() to a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachToParent is true. That way inflate
    // returns the layout's own root rather than parent, which bind needs. The parent, when given,
    // is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Calling this with attachToParent true and a null parent fails on the next line with a
    // NullPointerException, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been attached. If a view is missing, the exception is thrown
    // while the root is already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the id of the failing lookup after a
    // break leaves the block.
    int id;
    // Each step stores the id first and then breaks out on null, so lookup order decides which
    // view is reported. For example, if both navDivider and webView are missing, the error names
    // navDivider, because it is looked up earlier.
    missingId: {
      id = R.id.btnNavBack;
      // findChildViewById searches the descendants of rootView, not rootView itself, so a required
      // id placed on the root view is reported as missing. The result type comes from the
      // assignment, so a view of another class under this id fails with ClassCastException here
      // rather than being treated as missing.
      ImageButton btnNavBack = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBack == null) {
        break missingId;
      }

      id = R.id.btnNavForward;
      ImageButton btnNavForward = ViewBindings.findChildViewById(rootView, id);
      if (btnNavForward == null) {
        break missingId;
      }

      id = R.id.btnNavHome;
      ImageButton btnNavHome = ViewBindings.findChildViewById(rootView, id);
      if (btnNavHome == null) {
        break missingId;
      }

      id = R.id.btnNavRefresh;
      ImageButton btnNavRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnNavRefresh == null) {
        break missingId;
      }

      id = R.id.ivKioskLogo;
      ImageView ivKioskLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivKioskLogo == null) {
        break missingId;
      }

      id = R.id.ivNavBackground;
      ImageView ivNavBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivNavBackground == null) {
        break missingId;
      }

      id = R.id.ivNavLogo;
      ImageView ivNavLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivNavLogo == null) {
        break missingId;
      }

      id = R.id.navBarLayout;
      RelativeLayout navBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (navBarLayout == null) {
        break missingId;
      }

      id = R.id.navControlsPill;
      LinearLayout navControlsPill = ViewBindings.findChildViewById(rootView, id);
      if (navControlsPill == null) {
        break missingId;
      }

      id = R.id.navDivider;
      View navDivider = ViewBindings.findChildViewById(rootView, id);
      if (navDivider == null) {
        break missingId;
      }

      id = R.id.navLogoContainer;
      FrameLayout navLogoContainer = ViewBindings.findChildViewById(rootView, id);
      if (navLogoContainer == null) {
        break missingId;
      }

      id = R.id.navTitleGroup;
      LinearLayout navTitleGroup = ViewBindings.findChildViewById(rootView, id);
      if (navTitleGroup == null) {
        break missingId;
      }

      id = R.id.pairingOverlay;
      LinearLayout pairingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pairingOverlay == null) {
        break missingId;
      }

      id = R.id.pairingProgressBar;
      ProgressBar pairingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pairingProgressBar == null) {
        break missingId;
      }

      id = R.id.screensaverOverlay;
      FrameLayout screensaverOverlay = ViewBindings.findChildViewById(rootView, id);
      if (screensaverOverlay == null) {
        break missingId;
      }

      id = R.id.screensaverPlayerView;
      PlayerView screensaverPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (screensaverPlayerView == null) {
        break missingId;
      }

      id = R.id.topGestureBarrier;
      View topGestureBarrier = ViewBindings.findChildViewById(rootView, id);
      if (topGestureBarrier == null) {
        break missingId;
      }

      id = R.id.tvDeviceId;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tvNavSubtitle;
      TextView tvNavSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNavSubtitle == null) {
        break missingId;
      }

      id = R.id.tvNavTitle;
      TextView tvNavTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNavTitle == null) {
        break missingId;
      }

      id = R.id.tvPairingCode;
      TextView tvPairingCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingCode == null) {
        break missingId;
      }

      id = R.id.tvPairingStatus;
      TextView tvPairingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingStatus == null) {
        break missingId;
      }

      id = R.id.vNavOverlay;
      View vNavOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vNavOverlay == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only after all 24 lookups succeed. The cast throws ClassCastException if the
      // layout root is not a FrameLayout, so changing the root element type requires changing this
      // class as well.
      return new ActivityMainBinding((FrameLayout) rootView, btnNavBack, btnNavForward, btnNavHome,
          btnNavRefresh, ivKioskLogo, ivNavBackground, ivNavLogo, navBarLayout, navControlsPill,
          navDivider, navLogoContainer, navTitleGroup, pairingOverlay, pairingProgressBar,
          screensaverOverlay, screensaverPlayerView, topGestureBarrier, tvDeviceId, tvNavSubtitle,
          tvNavTitle, tvPairingCode, tvPairingStatus, vNavOverlay, webView);
    }
    // Control reaches this point only through a break, so id is always the first missing view's
    // id. Converting it to its resource name makes the error name the view, for example
    // "com.landavio.app:id/webView" rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a binding with some fields left
    // unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
