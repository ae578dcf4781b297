/*
 * Wraps the inflated PTT setup screen, whose root is a ScrollView, and keeps direct references to
 * its eleven child views. Callers get an instance either from inflate, which builds
 * R.layout.activity_ptt_setup and hands the result to bind, or from bind on a view they already
 * inflated. bind looks up every child by id and throws a NullPointerException naming the first id
 * it cannot find, so a binding is never built with a null field.
 */
package com.dorsavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorsavo.app.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityPttSetupBinding implements ViewBinding {
  /**
   * The inflated layout root that getRoot returns; every public field is a descendant of it, found
   * by id in bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bgStatus;

  @NonNull
  public final MaterialButton btnAddAction;

  @NonNull
  public final MaterialButton btnBackground;

  @NonNull
  public final MaterialButton btnClearCustom;

  @NonNull
  public final MaterialButton btnDetect;

  @NonNull
  public final TextView customList;

  @NonNull
  public final TextView discoveryLog;

  @NonNull
  public final TextView discoveryStatus;

  @NonNull
  public final TextView intro;

  @NonNull
  public final EditText manualAction;

  @NonNull
  public final TextView staticList;

  private ActivityPttSetupBinding(@NonNull ScrollView rootView, @NonNull TextView bgStatus,
      @NonNull MaterialButton btnAddAction, @NonNull MaterialButton btnBackground,
      @NonNull MaterialButton btnClearCustom, @NonNull MaterialButton btnDetect,
      @NonNull TextView customList, @NonNull TextView discoveryLog,
      @NonNull TextView discoveryStatus, @NonNull TextView intro, @NonNull EditText manualAction,
      @NonNull TextView staticList) {
    this.rootView = rootView;
    this.bgStatus = bgStatus;
    this.btnAddAction = btnAddAction;
    this.btnBackground = btnBackground;
    this.btnClearCustom = btnClearCustom;
    this.btnDetect = btnDetect;
    this.customList = customList;
    this.discoveryLog = discoveryLog;
    this.discoveryStatus = discoveryStatus;
    this.intro = intro;
    this.manualAction = manualAction;
    this.staticList = staticList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPttSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout params are applied and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPttSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the call return the layout root itself. Passing
    // true would return the parent instead, and bind would then search from the wrong view.
    View root = inflater.inflate(R.layout.activity_ptt_setup, parent, false);
    // A non-null parent is required when attachToParent is true, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the ScrollView root of this layout, because the ids are searched among
   * its descendants and the view is cast when the binding is built.
   */
  @NonNull
  public static ActivityPttSetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Each lookup records its id before searching, so a break leaves the id of the missing view.
      // For example, if customList is absent, id holds R.id.customList, and the five lookups
      // before it have already succeeded.
      id = R.id.bgStatus;
      TextView bgStatus = ViewBindings.findChildViewById(rootView, id);
      if (bgStatus == null) {
        break missingId;
      }

      id = R.id.btnAddAction;
      MaterialButton btnAddAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAction == null) {
        break missingId;
      }

      id = R.id.btnBackground;
      MaterialButton btnBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnBackground == null) {
        break missingId;
      }

      id = R.id.btnClearCustom;
      MaterialButton btnClearCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCustom == null) {
        break missingId;
      }

      id = R.id.btnDetect;
      MaterialButton btnDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnDetect == null) {
        break missingId;
      }

      id = R.id.customList;
      TextView customList = ViewBindings.findChildViewById(rootView, id);
      if (customList == null) {
        break missingId;
      }

      id = R.id.discoveryLog;
      TextView discoveryLog = ViewBindings.findChildViewById(rootView, id);
      if (discoveryLog == null) {
        break missingId;
      }

      id = R.id.discoveryStatus;
      TextView discoveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (discoveryStatus == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.manualAction;
      EditText manualAction = ViewBindings.findChildViewById(rootView, id);
      if (manualAction == null) {
        break missingId;
      }

      id = R.id.staticList;
      TextView staticList = ViewBindings.findChildViewById(rootView, id);
      if (staticList == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast throws ClassCastException if the
      // root is not a ScrollView.
      return new ActivityPttSetupBinding((ScrollView) rootView, bgStatus, btnAddAction,
          btnBackground, btnClearCustom, btnDetect, customList, discoveryLog, discoveryStatus,
          intro, manualAction, staticList);
    }
    // Turns the numeric id into its resource name so the exception message shows the view's id
    // name rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
