/*
 * Binds the views of the main activity layout (a profile button, a push-to-talk bar with its
 * button, and a web view) to typed fields. Callers either inflate the layout through one of the
 * inflate overloads or pass an existing root to bind. Both paths end in bind, which looks up each
 * child by id and builds the binding only when all four are found.
 */
package com.dorsavo.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorsavo.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * ViewBinding class for {@code res/layout/activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnProfile;

  @NonNull
  public final LinearLayout pttBar;

  @NonNull
  public final MaterialButton pttButton;

  @NonNull
  public final WebView webView;

  /**
   * Private, so instances come only from bind after every view lookup has succeeded.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnProfile,
      @NonNull LinearLayout pttBar, @NonNull MaterialButton pttButton,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnProfile = btnProfile;
    this.pttBar = pttBar;
    this.pttButton = pttButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the caller to place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here. When attachToParent is true, the root is added
    // manually, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any failed lookup leaves this block early, with id still set to the view that was not found.
    missingId: {
      id = R.id.btnProfile;
      MaterialButton btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.pttBar;
      LinearLayout pttBar = ViewBindings.findChildViewById(rootView, id);
      if (pttBar == null) {
        break missingId;
      }

      id = R.id.pttButton;
      MaterialButton pttButton = ViewBindings.findChildViewById(rootView, id);
      if (pttButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the given root to be a ConstraintLayout; any other type throws a
      // ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnProfile, pttBar, pttButton,
          webView);
    }
    // Resolves the numeric id to its resource name so the exception message names the view, for
    // example its package, type and entry such as id/pttBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
