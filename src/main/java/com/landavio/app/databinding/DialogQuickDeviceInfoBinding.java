/*
 * Holds typed references to the views of the dialog_quick_device_info layout: a dismiss button, a
 * close control, and six texts for app version, device id, device name, a subtitle, kiosk status
 * and serial number. Both inflate overloads end in bind. bind finds each view by id under the
 * given root and passes them all to the private constructor. bind throws if any of the eight views
 * is missing or the root is not a LinearLayout, so every field of a returned instance is set.
 */
package com.landavio.app.databinding;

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

import com.landavio.app.R;

public final class DialogQuickDeviceInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only field typed as android.widget.Button. btnQuickInfoClose below is typed as a TextView.
   */
  @NonNull
  public final Button btnQuickDismiss;

  @NonNull
  public final TextView btnQuickInfoClose;

  @NonNull
  public final TextView tvQuickAppVersion;

  @NonNull
  public final TextView tvQuickDeviceId;

  @NonNull
  public final TextView tvQuickDeviceName;

  @NonNull
  public final TextView tvQuickInfoSub;

  @NonNull
  public final TextView tvQuickKioskStatus;

  @NonNull
  public final TextView tvQuickSerialNumber;

  private DialogQuickDeviceInfoBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnQuickDismiss, @NonNull TextView btnQuickInfoClose,
      @NonNull TextView tvQuickAppVersion, @NonNull TextView tvQuickDeviceId,
      @NonNull TextView tvQuickDeviceName, @NonNull TextView tvQuickInfoSub,
      @NonNull TextView tvQuickKioskStatus, @NonNull TextView tvQuickSerialNumber) {
    this.rootView = rootView;
    this.btnQuickDismiss = btnQuickDismiss;
    this.btnQuickInfoClose = btnQuickInfoClose;
    this.tvQuickAppVersion = tvQuickAppVersion;
    this.tvQuickDeviceId = tvQuickDeviceId;
    this.tvQuickDeviceName = tvQuickDeviceName;
    this.tvQuickInfoSub = tvQuickInfoSub;
    this.tvQuickKioskStatus = tvQuickKioskStatus;
    this.tvQuickSerialNumber = tvQuickSerialNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view handed to bind, which is the top of the inflated tree.
    return rootView;
  }

  @NonNull
  public static DialogQuickDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuickDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the new root rather than parent. parent is
    // still passed to shape the root's layout parameters.
    View root = inflater.inflate(R.layout.dialog_quick_device_info, parent, false);
    if (attachToParent) {
      // Attaches manually after inflation, keeping the root as the view bind receives.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuickDeviceInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order and stop at the first miss. For example, if btnQuickDismiss and
    // btnQuickInfoClose are found but tvQuickAppVersion is absent, id is left at
    // R.id.tvQuickAppVersion and the remaining five lookups are skipped.
    missingId: {
      id = R.id.btnQuickDismiss;
      Button btnQuickDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickDismiss == null) {
        break missingId;
      }

      id = R.id.btnQuickInfoClose;
      TextView btnQuickInfoClose = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickInfoClose == null) {
        break missingId;
      }

      id = R.id.tvQuickAppVersion;
      TextView tvQuickAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickAppVersion == null) {
        break missingId;
      }

      id = R.id.tvQuickDeviceId;
      TextView tvQuickDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickDeviceId == null) {
        break missingId;
      }

      id = R.id.tvQuickDeviceName;
      TextView tvQuickDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickDeviceName == null) {
        break missingId;
      }

      id = R.id.tvQuickInfoSub;
      TextView tvQuickInfoSub = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickInfoSub == null) {
        break missingId;
      }

      id = R.id.tvQuickKioskStatus;
      TextView tvQuickKioskStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickKioskStatus == null) {
        break missingId;
      }

      id = R.id.tvQuickSerialNumber;
      TextView tvQuickSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickSerialNumber == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned non-null views. The cast fails if the root
      // is not a LinearLayout.
      return new DialogQuickDeviceInfoBinding((LinearLayout) rootView, btnQuickDismiss,
          btnQuickInfoClose, tvQuickAppVersion, tvQuickDeviceId, tvQuickDeviceName, tvQuickInfoSub,
          tvQuickKioskStatus, tvQuickSerialNumber);
    }
    // Runs only after a break, when id still holds the id of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
