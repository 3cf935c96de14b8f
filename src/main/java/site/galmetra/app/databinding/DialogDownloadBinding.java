/*
 * Binds the dialog_download layout to typed references: the root LinearLayout, two status texts, a
 * progress bar and an app-name text. Both inflate overloads inflate the layout and pass its root
 * to bind. bind resolves each child by ID and fails fast if one is absent, so callers can use the
 * public fields without null checks.
 */
package site.galmetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import site.galmetra.app.R;

public final class DialogDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dlStatus;

  @NonNull
  public final TextView dlPercent;

  @NonNull
  public final ProgressBar dlProgressBar;

  @NonNull
  public final TextView dlAppName;

  private DialogDownloadBinding(@NonNull LinearLayout rootView, @NonNull TextView dlStatus,
      @NonNull TextView dlPercent, @NonNull ProgressBar dlProgressBar,
      @NonNull TextView dlAppName) {
    this.rootView = rootView;
    this.dlStatus = dlStatus;
    this.dlPercent = dlPercent;
    this.dlProgressBar = dlProgressBar;
    this.dlAppName = dlAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so the root gets no parent-derived layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below through addView.
    View root = inflater.inflate(R.layout.dialog_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadBinding bind(@NonNull View rootView) {
    // Lookups run in field order. The first ID not found under rootView stops binding with a
    // NullPointerException naming that view, so later views are never checked.
    TextView dlStatus = rootView.findViewById(R.id.dlStatus);
    if (dlStatus == null) {
      throw new NullPointerException("Missing required view: dlStatus");
    }

    TextView dlPercent = rootView.findViewById(R.id.dlPercent);
    if (dlPercent == null) {
      throw new NullPointerException("Missing required view: dlPercent");
    }

    ProgressBar dlProgressBar = rootView.findViewById(R.id.dlProgressBar);
    if (dlProgressBar == null) {
      throw new NullPointerException("Missing required view: dlProgressBar");
    }

    TextView dlAppName = rootView.findViewById(R.id.dlAppName);
    if (dlAppName == null) {
      throw new NullPointerException("Missing required view: dlAppName");
    }

    // Throws ClassCastException if the bound root is not a LinearLayout.
    return new DialogDownloadBinding((LinearLayout) rootView, dlStatus, dlPercent, dlProgressBar,
        dlAppName);
  }
}
