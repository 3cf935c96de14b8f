/*
 * Robolectric tests of MainActivity as launched: a fullscreen window with hidden system bars, the
 * site loaded into a JavaScript-enabled WebView, and the back key. JUnit builds a new test
 * instance for each test and these fields create the activity, so each test gets a fresh activity.
 */
package site.galmetra.app

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.galmetra.app.databinding.ActivityMainBinding
import site.galmetra.app.databinding.DialogDownloadBinding
import site.galmetra.app.databinding.DialogUpdateBinding

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)

    private val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()

    /**
     * True only when neither the status bar nor the navigation bar is among the types the window
     * last asked to show.
     */
    private fun systemBarsHidden() = activity.window.insetsController!!.requestedVisibleTypes and bars == 0

    @Test
    fun launchShowsTheSiteFullScreen() {
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(activity.actionBar?.isShowing != true)
        assertTrue(systemBarsHidden())
        assertEquals(View.GONE, container.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(AppConfig.WEBSITE_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun focusAndConfigurationChangeHideTheSystemBarsAgain() {
        // The bars are shown by hand first, so the later assert proves that the handler hid them
        // again and is not just seeing the launch state.
        activity.window.insetsController!!.show(bars)
        assertFalse(systemBarsHidden())
        activity.onWindowFocusChanged(true)
        assertTrue(systemBarsHidden())

        activity.window.insetsController!!.show(bars)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        assertTrue(systemBarsHidden())
        // Besides hiding the bars again, a configuration change must make the WebView lay itself
        // out again.
        assertTrue(webView.isLayoutRequested)
    }

    @Test
    fun backKeyLeavesFullscreenThenGoesBackThenCloses() {
        var pageTold = false
        // Back presses are handled in a fixed order. The first leaves fullscreen video and tells
        // the page through its callback. Later presses step back through WebView history while
        // there is any, and only then does the activity finish.
        shadowOf(webView).webChromeClient.onShowCustomView(View(activity),
            WebChromeClient.CustomViewCallback { pageTold = true })
        activity.onBackPressed()
        assertTrue(pageTold)
        assertEquals(0, container.childCount)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bindingsFindEveryViewOfTheLayouts() {
        val inflater = LayoutInflater.from(activity)
        // Inflating through a generated binding throws if a view it expects is missing from the
        // layout, so these calls alone check the bindings. The asserts then pin two children under
        // the main root, and a download bar that counts up to 100.
        assertEquals(2, ActivityMainBinding.inflate(inflater).root.childCount)
        assertNotNull(DialogUpdateBinding.inflate(inflater, FrameLayout(activity), true).root.parent)
        assertEquals(100, DialogDownloadBinding.inflate(inflater).dlProgressBar.max)
    }
}
