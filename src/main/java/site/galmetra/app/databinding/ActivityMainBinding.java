/*
 * Wraps the activity_main layout. inflate builds the view tree, bind looks up the root's two
 * required children by ID and keeps typed references to them, and getRoot returns the root
 * FrameLayout. Every inflate call ends in bind, so a layout missing either child fails at once.
 */
package site.galmetra.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import site.galmetra.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fullscreenContainer;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fullscreenContainer, @NonNull WebView webView) {
    this.rootView = rootView;
    this.fullscreenContainer = fullscreenContainer;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving parent lets the inflater use parent for the root's layout
    // params. Attaching is then done by addView, so attachToParent true with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    FrameLayout fullscreenContainer = rootView.findViewById(R.id.fullscreenContainer);
    if (fullscreenContainer == null) {
      throw new NullPointerException("Missing required view: fullscreenContainer");
    }

    WebView webView = rootView.findViewById(R.id.webView);
    if (webView == null) {
      throw new NullPointerException("Missing required view: webView");
    }

    // The cast throws ClassCastException if the root is not a FrameLayout.
    return new ActivityMainBinding((FrameLayout) rootView, fullscreenContainer, webView);
  }
}
