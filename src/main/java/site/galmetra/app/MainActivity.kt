/*
 * Hosts a full-screen WebView that opens AppConfig.WEBSITE_URL. WebViewSetup drives the web view
 * and its fullscreen container, and UpdateHelper checks for a new version at startup. onCreate
 * wires both helpers before loading the page. The system bars are hidden again when focus returns,
 * when the configuration changes and through the callback given to setOnFullscreenChanged. Back
 * presses leave fullscreen first, then step back through web history, and only then close the
 * activity. Activity results go to UpdateHelper so it can resume an install after the user grants
 * install permission.
 */
package site.galmetra.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var webViewSetup: WebViewSetup
    private lateinit var updateHelper: UpdateHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // Title removal must be requested before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        setContentView(R.layout.activity_main)

        hideSystemUI()

        webView = findViewById(R.id.webView)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)

        webViewSetup = WebViewSetup(this, webView, fullscreenContainer)
        webViewSetup.setOnPageLoaded { }
        webViewSetup.setOnFullscreenChanged { hideSystemUI() }
        webViewSetup.setup()

        updateHelper = UpdateHelper(this)

        // The page load and the update check start together; the check fetches on its own thread
        // and posts back, so it does not hold up the page.
        webViewSetup.load(AppConfig.WEBSITE_URL)
        runUpdateCheck()
    }

    private fun runUpdateCheck() {
        updateHelper.checkForUpdate(object : UpdateHelper.Callback {
            override fun onUpdateAvailable(version: String, downloadUrl: String, isForced: Boolean) {
                updateHelper.showUpdateDialog(version, downloadUrl, isForced) {
                    // onDismiss — no extra action needed
                }
            }

            // A failed check and a no-update result are both ignored, so the user stays on the
            // page with no message.
            override fun onCheckFailed() {}
            override fun onNoUpdate() {}
            override fun onUpdateDialogDismissed() {}
        })
    }

    private fun hideSystemUI() {
        // API 30 and newer use WindowInsetsController; older releases use the deprecated
        // systemUiVisibility flags. A swipe can bring the bars back briefly, which is why
        // onWindowFocusChanged hides them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller?.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
        actionBar?.hide()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    /**
     * Both views lay out again for the new size, and the bars are hidden again in case the change
     * brought them back.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        webView.requestLayout()
        fullscreenContainer.requestLayout()
        hideSystemUI()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UpdateHelper acts only on request code 1001 and ignores every other result.
        updateHelper.onActivityResult(requestCode, resultCode)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The order matters: Back first closes fullscreen video, then walks web history, and only
        // with no history left does it finish the activity.
        if (webViewSetup.isFullscreen()) {
            webViewSetup.hideFullscreen()
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
