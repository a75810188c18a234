/*
 * Holds typed references to the views of the dialog_admin_pin layout: ten digit keys, a backspace
 * key, a clear key, a close control, a container for PIN dots, and error and subtitle texts. Both
 * inflate overloads end in bind. bind looks up each view by id under the given root and passes
 * them all to the private constructor. If any of the sixteen views is missing, or the root is not
 * a LinearLayout, bind throws and no instance is created. All fields are final and set once, so a
 * returned binding always points at the same views.
 */
package com.landavio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.landavio.app.R;
import com.google.android.material.button.MaterialButton;

public final class DialogAdminPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Digit key 0. Keys 1 to 9 below follow the same pattern, each bound to the id of the same name.
   */
  @NonNull
  public final MaterialButton btnKey0;

  @NonNull
  public final MaterialButton btnKey1;

  @NonNull
  public final MaterialButton btnKey2;

  @NonNull
  public final MaterialButton btnKey3;

  @NonNull
  public final MaterialButton btnKey4;

  @NonNull
  public final MaterialButton btnKey5;

  @NonNull
  public final MaterialButton btnKey6;

  @NonNull
  public final MaterialButton btnKey7;

  @NonNull
  public final MaterialButton btnKey8;

  @NonNull
  public final MaterialButton btnKey9;

  @NonNull
  public final MaterialButton btnKeyBackspace;

  @NonNull
  public final MaterialButton btnKeyClear;

  /**
   * Declared as a TextView, not a MaterialButton, so only TextView members are available on it.
   */
  @NonNull
  public final TextView btnPinClose;

  /**
   * Bound only as a LinearLayout; bind does not look up any of its children.
   */
  @NonNull
  public final LinearLayout pinDotsContainer;

  @NonNull
  public final TextView tvPinError;

  @NonNull
  public final TextView tvPinSubtitle;

  /**
   * Private, so only bind creates instances, and bind passes non-null views only.
   */
  private DialogAdminPinBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnKey0,
      @NonNull MaterialButton btnKey1, @NonNull MaterialButton btnKey2,
      @NonNull MaterialButton btnKey3, @NonNull MaterialButton btnKey4,
      @NonNull MaterialButton btnKey5, @NonNull MaterialButton btnKey6,
      @NonNull MaterialButton btnKey7, @NonNull MaterialButton btnKey8,
      @NonNull MaterialButton btnKey9, @NonNull MaterialButton btnKeyBackspace,
      @NonNull MaterialButton btnKeyClear, @NonNull TextView btnPinClose,
      @NonNull LinearLayout pinDotsContainer, @NonNull TextView tvPinError,
      @NonNull TextView tvPinSubtitle) {
    this.rootView = rootView;
    this.btnKey0 = btnKey0;
    this.btnKey1 = btnKey1;
    this.btnKey2 = btnKey2;
    this.btnKey3 = btnKey3;
    this.btnKey4 = btnKey4;
    this.btnKey5 = btnKey5;
    this.btnKey6 = btnKey6;
    this.btnKey7 = btnKey7;
    this.btnKey8 = btnKey8;
    this.btnKey9 = btnKey9;
    this.btnKeyBackspace = btnKeyBackspace;
    this.btnKeyClear = btnKeyClear;
    this.btnPinClose = btnPinClose;
    this.pinDotsContainer = pinDotsContainer;
    this.tvPinError = tvPinError;
    this.tvPinSubtitle = tvPinSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was handed to bind, cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static DialogAdminPinBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so no container is available to build the root's layout parameters, and
    // the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. parent is still passed so the inflater can create layout
    // parameters for the root that match the parent's type. Attaching in the inflater would make
    // it return parent instead of the new root, which bind needs.
    View root = inflater.inflate(R.layout.dialog_admin_pin, parent, false);
    if (attachToParent) {
      // Added only after inflation, so the root keeps the layout parameters built from parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminPinBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup, so after a break it still names the lookup that failed.
    // For example, if btnKey0 to btnKey4 are found and btnKey5 is not, control leaves with id
    // equal to R.id.btnKey5 and the later lookups never run.
    missingId: {
      id = R.id.btnKey0;
      // If the view with this id exists but is not a MaterialButton, the assignment throws a
      // ClassCastException rather than breaking out.
      MaterialButton btnKey0 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey0 == null) {
        break missingId;
      }

      id = R.id.btnKey1;
      MaterialButton btnKey1 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey1 == null) {
        break missingId;
      }

      id = R.id.btnKey2;
      MaterialButton btnKey2 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey2 == null) {
        break missingId;
      }

      id = R.id.btnKey3;
      MaterialButton btnKey3 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey3 == null) {
        break missingId;
      }

      id = R.id.btnKey4;
      MaterialButton btnKey4 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey4 == null) {
        break missingId;
      }

      id = R.id.btnKey5;
      MaterialButton btnKey5 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey5 == null) {
        break missingId;
      }

      id = R.id.btnKey6;
      MaterialButton btnKey6 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey6 == null) {
        break missingId;
      }

      id = R.id.btnKey7;
      MaterialButton btnKey7 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey7 == null) {
        break missingId;
      }

      id = R.id.btnKey8;
      MaterialButton btnKey8 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey8 == null) {
        break missingId;
      }

      id = R.id.btnKey9;
      MaterialButton btnKey9 = ViewBindings.findChildViewById(rootView, id);
      if (btnKey9 == null) {
        break missingId;
      }

      id = R.id.btnKeyBackspace;
      MaterialButton btnKeyBackspace = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyBackspace == null) {
        break missingId;
      }

      id = R.id.btnKeyClear;
      MaterialButton btnKeyClear = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyClear == null) {
        break missingId;
      }

      id = R.id.btnPinClose;
      TextView btnPinClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPinClose == null) {
        break missingId;
      }

      id = R.id.pinDotsContainer;
      LinearLayout pinDotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pinDotsContainer == null) {
        break missingId;
      }

      id = R.id.tvPinError;
      TextView tvPinError = ViewBindings.findChildViewById(rootView, id);
      if (tvPinError == null) {
        break missingId;
      }

      id = R.id.tvPinSubtitle;
      TextView tvPinSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPinSubtitle == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned views. The cast requires the layout's root
      // itself to be a LinearLayout.
      return new DialogAdminPinBinding((LinearLayout) rootView, btnKey0, btnKey1, btnKey2, btnKey3,
          btnKey4, btnKey5, btnKey6, btnKey7, btnKey8, btnKey9, btnKeyBackspace, btnKeyClear,
          btnPinClose, pinDotsContainer, tvPinError, tvPinSubtitle);
    }
    // Converts the numeric id to its resource name, in package:type/entry form, so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces at bind time rather than on the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
