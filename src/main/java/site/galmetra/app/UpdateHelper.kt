/*
 * Checks a remote JSON feed for a different build, shows an update prompt, downloads the APK over
 * HTTPS into the cache directory and hands it to the system installer. checkForUpdate fetches on a
 * background thread, trying the primary URL and then the fallback, and reports through Callback on
 * the main thread. Pressing Download in showUpdateDialog calls downloadAndInstall, which streams
 * the file behind a progress dialog and then calls checkPermissionAndInstall. If install
 * permission is missing, the user is sent to settings, and the file kept in pendingApkFile is
 * installed once onActivityResult sees request code 1001 with the permission granted.
 */
package site.galmetra.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class UpdateHelper(private val activity: Activity) {

    /**
     * A checkForUpdate call ends in onNoUpdate, onUpdateAvailable or onCheckFailed. None of them
     * is called if the activity is finishing or destroyed when the result arrives.
     */
    interface Callback {
        fun onNoUpdate()
        fun onUpdateAvailable(version: String, downloadUrl: String, isForced: Boolean)
        fun onCheckFailed()
        fun onUpdateDialogDismissed()
    }

    /**
     * Kept in a field so tasks posted from the download thread can dismiss it.
     */
    private var downloadDialog: AlertDialog? = null
    /**
     * Set only after a non-empty download finishes, so onActivityResult can install it after the
     * user comes back from the permission screen.
     */
    private var pendingApkFile: File? = null

    // ── Check version (always fresh, no cache) ─────────────────
    fun checkForUpdate(callback: Callback) {
        // Network work runs off the main thread. The fallback is tried only when the primary
        // returns null, meaning a non-200 status or any exception.
        Thread {
            var responseText: String? = tryFetch(AppConfig.UPDATE_JSON_URL_PRIMARY)
            if (responseText == null) {
                responseText = tryFetch(AppConfig.UPDATE_JSON_URL_FALLBACK)
            }

            // Results go back to the main thread because the callbacks show dialogs.
            Handler(Looper.getMainLooper()).post {
                // Delivery is skipped once the activity is closing, so no dialog is shown on it.
                if (activity.isFinishing || activity.isDestroyed) return@post
                if (responseText == null) {
                    callback.onCheckFailed()
                    return@post
                }
                try {
                    val json = JSONObject(responseText)
                    // getString throws if "version" or "download_url" is missing, and the catch
                    // turns that into onCheckFailed. force_update defaults to false.
                    val latestVersion = json.getString("version").trim()
                    val downloadUrl = json.getString("download_url").trim()
                    val forceUpdate = json.optBoolean("force_update", false)

                    // Versions are not ordered: any feed value other than CURRENT_VERSION, such as
                    // "3", counts as an available update.
                    if (latestVersion != AppConfig.CURRENT_VERSION) {
                        callback.onUpdateAvailable(latestVersion, downloadUrl, forceUpdate)
                    } else {
                        callback.onNoUpdate()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onCheckFailed()
                }
            }
        }.start()
    }

    /**
     * Returns the body only for HTTP 200. Any other status or any exception gives null, so the
     * caller can try the next URL.
     */
    private fun tryFetch(url: String): String? {
        return try {
            // Appending "?t=" and the current milliseconds makes each request URL unique, so
            // caches along the way cannot serve an old copy. The no-cache headers below push in
            // the same direction.
            val conn = URL(url + "?t=" + System.currentTimeMillis()).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // If both URLs stall at connect, each attempt hits the 8000 ms limit, and
            // onCheckFailed arrives after about 16 s.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36"
            )
            if (conn.responseCode == 200) {
                val reader = InputStreamReader(conn.inputStream)
                val text = reader.readText()
                reader.close()
                text
            }
            else null
        } catch (_: Exception) { null }
    }

    // ── Update dialog with shine animation ─────────────────────
    fun showUpdateDialog(
        version: String,
        downloadUrl: String,
        isForced: Boolean,
        onDismiss: () -> Unit
    ) {
        // Inflated with a null parent because the dialog supplies its own container.
        val view = activity.layoutInflater.inflate(R.layout.dialog_update, null)
        val tvVersion = view.findViewById<TextView>(R.id.updateVersion)
        val tvMessage = view.findViewById<TextView>(R.id.updateMessage)
        val btnLater = view.findViewById<Button>(R.id.btnLater)
        val btnDownload = view.findViewById<Button>(R.id.btnDownload)
        val shineView = view.findViewById<View>(R.id.shineView)

        tvVersion.text = "Version $version"
        tvMessage.text = "Naya version available hai. Kya aap update karna chahte hain?"
        // A forced update hides Later and also makes the dialog non-cancelable below. Back and
        // outside taps then cannot close it, and Download is the only way out.
        btnLater.visibility = if (isForced) View.GONE else View.VISIBLE

        // Pulsing glow on Download button
        val pulseAlpha = ObjectAnimator.ofFloat(btnDownload, "alpha", 1f, 0.7f, 1f).apply {
            duration = 1500; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val pulseScale = ObjectAnimator.ofFloat(btnDownload, "scaleX", 1f, 1.03f, 1f).apply {
            duration = 1500; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Starts as null because the shine can only be built after layout gives the views real
        // widths. The click and dismiss listeners read it when they fire.
        var shineAnim: ObjectAnimator? = null

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(!isForced)
            .create()
        dialog.setCanceledOnTouchOutside(false)

        btnLater.setOnClickListener {
            pulseAlpha.cancel(); pulseScale.cancel()
            shineAnim?.cancel()
            dialog.dismiss()
        }
        btnDownload.setOnClickListener {
            pulseAlpha.cancel(); pulseScale.cancel()
            shineAnim?.cancel()
            dialog.dismiss()
            downloadAndInstall(downloadUrl)
        }
        // Runs on every dismissal, whether from Later, Download or Back, so onDismiss is called on
        // each path.
        dialog.setOnDismissListener {
            pulseAlpha.cancel(); pulseScale.cancel()
            shineAnim?.cancel()
            onDismiss()
        }

        dialog.show()
        // A transparent window background leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        pulseAlpha.start(); pulseScale.start()

        // Posted so it runs after the first layout pass; before that both widths are 0.
        btnDownload.post {
            // The shine starts fully left of the button and sweeps to its right edge. For example,
            // a 40 px shine on a 300 px button moves from -40 to 300.
            val startX = -shineView.width.toFloat()
            val endX = btnDownload.width.toFloat()
            // If the button still has no width, the shine is skipped and only the pulses run.
            if (endX > 0) {
                shineView.translationX = startX
                shineAnim = ObjectAnimator.ofFloat(shineView, "translationX", startX, endX).apply {
                    duration = 2000
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    startDelay = 300
                    interpolator = LinearInterpolator()
                }
                shineAnim?.start()
            }
        }
    }

    // ── Download APK ───────────────────────────────────────────
    fun downloadAndInstall(apkUrl: String) {
        // A non-cancelable progress dialog is the only UI during the download. The tasks posted
        // below dismiss it on every outcome.
        val view = activity.layoutInflater.inflate(R.layout.dialog_download, null)
        val progressBar = view.findViewById<ProgressBar>(R.id.dlProgressBar)
        val tvPercent = view.findViewById<TextView>(R.id.dlPercent)
        val tvStatus = view.findViewById<TextView>(R.id.dlStatus)

        downloadDialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        downloadDialog?.show()
        downloadDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        downloadDialog?.setCanceledOnTouchOutside(false)

        Thread {
            try {
                val downloadUrl = URL(apkUrl)
                // Only https URLs are accepted. Any other scheme throws and ends in the "Download
                // failed" toast.
                if (!downloadUrl.protocol.equals("https", ignoreCase = true)) {
                    throw IOException("Unsupported download URL scheme: ${downloadUrl.protocol}")
                }
                val conn = downloadUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 30000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36"
                )
                conn.connect()

                // contentLength is -1 when the server sends no length. Progress updates are then
                // skipped, but the file still downloads.
                val totalSize = conn.contentLength.toLong()
                // The file has a fixed name in the app's cache directory and is replaced on each
                // download.
                val apkFile = File(activity.cacheDir, "GalmeTra_update.apk")
                if (apkFile.exists()) apkFile.delete()

                conn.inputStream.use { input -> FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(4096)
                    var bytesRead: Int
                    var downloaded = 0L
                    // Starts at -1 so the first chunk always posts an update. After that, a post
                    // happens only when the whole percent changes, at most 101 times (0 to 100).
                    var lastPercent = -1

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        downloaded += bytesRead
                        output.write(buffer, 0, bytesRead)
                        if (totalSize > 0) {
                            // Computed in Long before narrowing. For example, 1,500,000 of
                            // 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.
                            val percent = (downloaded * 100 / totalSize).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                // downloaded is a captured var, so the KB text shows its value
                                // when the task runs, which can be ahead of the posted percent.
                                Handler(Looper.getMainLooper()).post {
                                    progressBar.progress = percent
                                    tvPercent.text = "$percent%"
                                    tvStatus.text = "${downloaded / 1024} KB / ${totalSize / 1024} KB"
                                }
                            }
                        }
                    }
                    output.flush()
                } }

                // Runs after use has closed both streams, so the file length is final.
                Handler(Looper.getMainLooper()).post {
                    // Only a non-empty file goes on to install; a zero-length body gets the same
                    // failure toast as an exception.
                    if (apkFile.exists() && apkFile.length() > 0) {
                        tvPercent.text = "100%"
                        progressBar.progress = 100
                        tvStatus.text = "Installing..."
                        downloadDialog?.dismiss()
                        pendingApkFile = apkFile
                        checkPermissionAndInstall(apkFile)
                    } else {
                        downloadDialog?.dismiss()
                        Toast.makeText(activity, "Download failed", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    downloadDialog?.dismiss()
                    Toast.makeText(activity, "Download failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun checkPermissionAndInstall(apkFile: File) {
        // Without the unknown-sources grant, the user is sent to this app's settings page, and the
        // install waits for onActivityResult with code 1001.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, 1001)
            return
        }
        installApk(apkFile)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // resultCode is not used; the grant is read again from the package manager. If it is still
        // denied, nothing happens and pendingApkFile stays set.
        if (requestCode == 1001 && activity.packageManager.canRequestPackageInstalls()) {
            pendingApkFile?.let { installApk(it) }
        }
    }

    private fun installApk(apkFile: File) {
        try {
            // The authority must match a FileProvider configured for the app with a path that
            // covers cacheDir. Otherwise getUriForFile throws, and the catch only logs it.
            val apkUri = FileProvider.getUriForFile(
                activity, "site.galmetra.app.fileprovider", apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
