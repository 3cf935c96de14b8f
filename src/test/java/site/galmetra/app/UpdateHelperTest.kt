/*
 * Robolectric tests of MainActivity's update check against a local HTTPS MockWebServer. They cover
 * which feed answers, whether the update dialog appears and how it behaves, and the APK download
 * and install steps. Each test fills served by request path, and the dispatcher answers from it
 * with 404 for anything else, so leaving the primary feed unset makes the app fall back. launch
 * holds the feed answers back with the started latch until the activity exists, then runs whatever
 * the check posts to the main looper. server.requestCount tells how many feeds or files were
 * actually fetched.
 */
package site.galmetra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The update feed's and the APK's hosts are pointed at this machine by the hosts file that the
 * test JVM is given (src/test/resources/hosts); a MockWebServer on 127.0.0.1:443 stands in for them.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateHelperTest {

    private val server = MockWebServer()
    private val served = HashMap<String, MockResponse>()
    /**
     * Saved so that stopServer can restore it, because the replacement set in startServer applies
     * to the whole process and would otherwise carry into later tests.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * A 50,000-byte repeating pattern, so a truncated or shifted copy in the cache file fails the
     * byte-for-byte compare.
     */
    private val apkBytes = ByteArray(50_000) { (it % 251).toByte() }
    private val primary = URL(AppConfig.UPDATE_JSON_URL_PRIMARY).path
    private val fallback = URL(AppConfig.UPDATE_JSON_URL_FALLBACK).path

    // Holds the feed's answer until the activity has started, so that the test sees its arrival.
    @Volatile private var started = CountDownLatch(0)

    @Before
    fun startServer() {
        // One test certificate names every host the app contacts, so TLS hostname checks pass even
        // though all of those hosts resolve to this server.
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("raw.githubusercontent.com")
            .addSubjectAlternativeName("cdn.jsdelivr.net")
            .addSubjectAlternativeName("downloads.example")
            .build()
        val serverSide = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientSide = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.sslSocketFactory())
        server.useHttps(serverSide.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Blocks the server thread until launch releases the latch. Outside launch the
                // latch is already at zero, so requests pass at once.
                started.await()
                // The query string is dropped before lookup, so "/x?y" finds the key "/x".
                return served[request.path!!.substringBefore('?')] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        served["/app.apk"] = MockResponse().setBody(Buffer().write(apkBytes))
    }

    @After
    fun stopServer() {
        // Releases any dispatcher thread still waiting, so shutdown is not left waiting on it.
        started.countDown()
        server.shutdown()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
    }

    private fun feed(version: String, forced: Boolean = false, url: String = "https://downloads.example/app.apk") =
        MockResponse().setBody("""{"version":"$version","download_url":"$url","force_update":$forced}""")

    /** Starts MainActivity as Android does (and, if told, leaves it) and runs what its update check hands back. */
    private fun launch(leave: Boolean = false): Activity {
        // A new latch each time, so the feed answer cannot arrive before the activity exists or,
        // with leave, before it has been destroyed.
        started = CountDownLatch(1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling after destroy runs the teardown messages before the feed is let through, so the
        // answer arrives for an activity that is already gone.
        if (leave) controller.pause().stop().destroy().also { shadowOf(Looper.getMainLooper()).idle() }
        val activity = controller.get()
        started.countDown()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s for the update check to post its result to the main looper, then runs
        // it. If nothing is posted, the wait simply times out.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        looper.idle()
        return activity
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Every 10 ms, runs whatever background work has posted, until done holds or 20 s pass.
        // The final assert fails the test on timeout.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    private fun shownDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun newVersionShowsTheDialogAndLaterClosesIt() {
        served[primary] = feed("3")
        launch()
        val dialog = shownDialog()!!
        assertEquals("Version 3", dialog.findViewById<TextView>(R.id.updateVersion).text.toString())
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.findViewById<Button>(R.id.btnLater).performClick()
        assertFalse(dialog.isShowing)
        // One request: the primary feed answered, so the fallback was never asked.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun noDialogOnceTheUserHasLeft() {
        served[primary] = feed("3")
        launch(leave = true)
        assertNull(shownDialog())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun forcedUpdateFromTheFallbackHidesLaterAndCannotBeCancelled() {
        served[fallback] = feed("3", forced = true)
        launch()
        val dialog = shownDialog()!!
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.btnLater).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        // Two requests: the unset primary path got 404, and then the fallback answered.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun noDialogForTheSameVersionFailedFeedsOrBadJson() {
        served[primary] = feed(AppConfig.CURRENT_VERSION)
        launch()
        assertNull(shownDialog())

        served[primary] = MockResponse().setResponseCode(500)
        served[fallback] = MockResponse().setResponseCode(503)
        launch()
        assertNull(shownDialog())

        served[primary] = MockResponse().setBody("<html>not json</html>")
        launch()
        assertNull(shownDialog())
        // Four requests in all: one for the same version, two for the two failing feeds and one
        // for the non-JSON body. So a bad body from the primary does not lead the app to the
        // fallback.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun downloadSavesTheApkThenInstallsOnceAllowed() {
        served[primary] = feed("3")
        val activity = launch()
        val updateDialog = shownDialog()!!
        updateDialog.findViewById<Button>(R.id.btnDownload).performClick()
        assertFalse(updateDialog.isShowing)
        val progress = shownDialog()!!
        // The progress dialog is no longer showing once the download ends, so its closing marks
        // completion.
        idleUntil { !progress.isShowing }
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.dlProgressBar).progress)
        assertArrayEquals(apkBytes, File(activity.cacheDir, "GalmeTra_update.apk").readBytes())

        // Without install permission, the app first opens the unknown-sources settings for its own
        // package with request code 1001. It installs only after that result comes back with
        // permission granted.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.action)
        assertEquals("package:site.galmetra.app", asked.intent.dataString)
        assertEquals(1001, asked.requestCode)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://site.galmetra.app.fileprovider/"))
    }

    @Test
    fun plainHttpDownloadIsRefused() {
        // Same host and path as the APK, with only the scheme changed, so the refusal can only
        // come from plain HTTP.
        served[primary] = feed("3", url = "http://downloads.example/app.apk")
        val activity = launch()
        shownDialog()!!.findViewById<Button>(R.id.btnDownload).performClick()
        val progress = shownDialog()!!
        idleUntil { !progress.isShowing }
        assertFalse(File(activity.cacheDir, "GalmeTra_update.apk").exists())
        // The one request was the feed's, and no cache file exists.
        assertEquals(1, server.requestCount)
    }
}
