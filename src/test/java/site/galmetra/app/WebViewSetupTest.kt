/*
 * Robolectric tests of WebViewSetup on the WebView inside a launched MainActivity: the host allow
 * list, the page-loaded callback, and fullscreen video moving in and out of the container.
 */
package site.galmetra.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewSetupTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)

    /**
     * Asks the WebView's installed client about a hand-made main-frame GET request. True means the
     * URL is kept out of the WebView.
     */
    private fun refused(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
        webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun onlyAllowedHostsOpenInTheWebView() {
        assertFalse(refused("https://voe.sx/e/abc"))
        assertFalse(refused("https://www.krakenfiles.com/view/1"))
        assertTrue(refused("https://ads.example.com/"))
        // A host that merely starts with an allowed name is refused, because only whole hosts
        // match.
        assertTrue(refused("https://voe.sx.evil.example/"))
        assertTrue(refused("mailto:someone@mainsite.example"))
        // After both the refused and the allowed checks, the last loaded URL is still the site, so
        // the decision itself never loads anything.
        assertEquals(AppConfig.WEBSITE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun finishedPageCallsTheCallback() {
        var loaded = false
        // A second WebViewSetup on the same WebView replaces the clients that MainActivity
        // installed, so the callback checked here is this instance's.
        val setup = WebViewSetup(activity, webView, container)
        setup.setOnPageLoaded { loaded = true }
        setup.setup()
        // Makes the shadow run the client's page-finished callbacks on later loads, and the idle
        // below then runs any work that was posted.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        setup.load(AppConfig.WEBSITE_URL)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loaded)
    }

    @Test
    fun fullscreenVideoEntersAndLeavesTheContainer() {
        var pageTold = 0
        val video = View(activity)
        val chrome = shadowOf(webView).webChromeClient
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { pageTold++ })
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, webView.visibility)

        chrome.onHideCustomView()
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // The page's callback ran exactly once when fullscreen ended.
        assertEquals(1, pageTold)
    }
}
