/*
 * Binds the dialog_update layout: a root LinearLayout holding a plain View, two buttons, and two
 * texts for the message and the version. inflate turns the layout resource into views and hands
 * the root to bind. bind finds every child by ID beneath the root and stores it in a final public
 * field, so a caller gets either a complete set of references or an exception.
 */
package site.galmetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import site.galmetra.app.R;

public final class DialogUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View shineView;

  @NonNull
  public final Button btnDownload;

  @NonNull
  public final Button btnLater;

  @NonNull
  public final TextView updateMessage;

  @NonNull
  public final TextView updateVersion;

  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull View shineView,
      @NonNull Button btnDownload, @NonNull Button btnLater, @NonNull TextView updateMessage,
      @NonNull TextView updateVersion) {
    this.rootView = rootView;
    this.shineView = shineView;
    this.btnDownload = btnDownload;
    this.btnLater = btnLater;
    this.updateMessage = updateMessage;
    this.updateVersion = updateVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, or addView below throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // If several required views are missing, only the first in this order is reported, because the
    // check throws before the rest are looked up.
    View shineView = rootView.findViewById(R.id.shineView);
    if (shineView == null) {
      throw new NullPointerException("Missing required view: shineView");
    }

    Button btnDownload = rootView.findViewById(R.id.btnDownload);
    if (btnDownload == null) {
      throw new NullPointerException("Missing required view: btnDownload");
    }

    Button btnLater = rootView.findViewById(R.id.btnLater);
    if (btnLater == null) {
      throw new NullPointerException("Missing required view: btnLater");
    }

    TextView updateMessage = rootView.findViewById(R.id.updateMessage);
    if (updateMessage == null) {
      throw new NullPointerException("Missing required view: updateMessage");
    }

    TextView updateVersion = rootView.findViewById(R.id.updateVersion);
    if (updateVersion == null) {
      throw new NullPointerException("Missing required view: updateVersion");
    }

    // The root is cast without a check, so a root that is not a LinearLayout throws
    // ClassCastException here.
    return new DialogUpdateBinding((LinearLayout) rootView, shineView, btnDownload, btnLater,
        updateMessage, updateVersion);
  }
}
