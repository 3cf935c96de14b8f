/*
 * Configures one WebView for its activity: it turns on JavaScript and DOM storage, keeps
 * navigation on hosts from an allow list, and moves fullscreen video into a separate container.
 * Call setup before load, and set both listeners before their events fire, since each lambda is
 * read when the event happens. The fullscreen view and its callback are held from onShowCustomView
 * until hideFullscreen clears them, and isFullscreen reads that same field.
 */
package site.galmetra.app

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class WebViewSetup(
    private val activity: Activity,
    private val webView: WebView,
    private val fullscreenContainer: FrameLayout
) {

    private var onPageLoaded: () -> Unit = {}
    private var onFullscreenChanged: () -> Unit = {}
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    fun setOnPageLoaded(listener: () -> Unit) { onPageLoaded = listener }

    fun setOnFullscreenChanged(listener: () -> Unit) { onFullscreenChanged = listener }

    @SuppressLint("SetJavaScriptEnabled")
    fun setup() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // ── Only the allowed domains open in the WebView ───────
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the URL, and nothing else is done with
            // it. The whole host must be in the list, so a look-alike host is refused, and so is a
            // URL with no host, such as mailto:.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.host !in AppConfig.ALLOWED_DOMAINS

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                onPageLoaded()
            }
        }

        // ── Fullscreen video ───────────────────────────────────
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                customView = view
                customViewCallback = callback
                fullscreenContainer.addView(view)
                fullscreenContainer.visibility = View.VISIBLE
                webView.visibility = View.GONE
                onFullscreenChanged()
            }

            override fun onHideCustomView() = hideFullscreen()
        }
    }

    fun load(url: String) = webView.loadUrl(url)

    fun isFullscreen(): Boolean = customView != null

    fun hideFullscreen() {
        // customView is cleared before the page is told, so a nested onHideCustomView from that
        // callback finds null and returns early, and a second call does nothing.
        val view = customView ?: return
        fullscreenContainer.removeView(view)
        fullscreenContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        onFullscreenChanged()
    }
}
