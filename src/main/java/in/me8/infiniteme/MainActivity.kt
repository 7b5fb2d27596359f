/*
 * Hosts the web app in a full-screen WebView and gives it native features through a JavaScript
 * interface registered as "Android". That interface calls back into the public helpers here.
 * onCreate loads either a saved OTA URI or APP_URL. It also starts and binds GpsService, so
 * gpsService is set while the binding lasts, and asks for location, activity and notification
 * permissions. Results go back to the page by evaluating JavaScript: a pending tab once the page
 * has loaded, and the sign-in outcome. The "infinite_me" preferences hold the user id, a push
 * token kept from before sign-in, and the OTA location.
 */
package `in`.me8.infiniteme

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import java.io.File
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// MainActivity — hosts the web app and the bridge to the native side
// ─────────────────────────────────────────────────────────────────────────────

class MainActivity : Activity() {

    companion object {
        const val APP_URL = "https://runapp.example/"
        private const val RC_SIGN_IN = 9001
        private const val RC_PERMISSIONS = 1
    }

    /**
     * Assigned in onCreate, so reading it before that throws. The setter is private, so the bridge
     * and the tests can only read it.
     */
    lateinit var webViewRef: WebView
        private set
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. It is null until the
     * binding completes, so every caller must handle null.
     */
    var gpsService: GpsService? = null
        private set

    // Handed to the web app once its page has loaded
    private var pendingTab: String? = null

    /**
     * This is a getter, so each access fetches the preferences again. The sign-in flow and the
     * tests read the same file name.
     */
    private val prefs get() = getSharedPreferences("infinite_me", Context.MODE_PRIVATE)

    /**
     * The binder is cast with as?, so a binder of another type leaves gpsService null instead of
     * throwing.
     */
    private val gpsConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            gpsService = (binder as? GpsService.LocalBinder)?.getService()
        }
        override fun onServiceDisconnected(name: ComponentName?) { gpsService = null }
    }

    /**
     * Built on first use by sign-in or sign-out. It asks for the email on top of the default
     * sign-in options.
     */
    private val signInClient by lazy {
        GoogleSignIn.getClient(this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creates the notification channels that the start test checks, before the service can
        // post anything.
        NotificationHelper.init(this)

        webViewRef = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // openTab runs only after loading, because the function it calls is defined by
                    // the page. Clearing pendingTab afterwards stops later reloads from reopening
                    // the tab.
                    pendingTab?.let { openTab(it) }
                    pendingTab = null
                }
            }
            // "Android" is the name the page uses to reach the bridge, and the name the tests use
            // to fetch it back.
            addJavascriptInterface(WebAppInterface(this@MainActivity), "Android")
        }
        setContentView(webViewRef)
        // Set before loadUrl so that onPageFinished finds it. A launch without the extra leaves it
        // null.
        pendingTab = intent.getStringExtra("open_tab")
        // An OTA URI stored by saveOtaState takes precedence over APP_URL on every later start.
        webViewRef.loadUrl(prefs.getString("ota_uri", null) ?: APP_URL)

        val service = Intent(this, GpsService::class.java)
        // Starting the service keeps it alive after onDestroy unbinds. Binding supplies
        // gpsService, and BIND_AUTO_CREATE creates the service if it is not running.
        startService(service)
        bindService(service, gpsConnection, Context.BIND_AUTO_CREATE)

        // Asked on every create: fine and coarse location for fixes, activity recognition, and
        // notifications.
        requestPermissions(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.POST_NOTIFICATIONS,
        ), RC_PERMISSIONS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras. openTab is called directly
        // here, without waiting for onPageFinished.
        setIntent(intent)
        intent.getStringExtra("open_tab")?.let { openTab(it) }
    }

    override fun onDestroy() {
        // Only unbinds. The service was also started, so it keeps running.
        unbindService(gpsConnection)
        super.onDestroy()
    }

    /**
     * JSONObject.quote turns the tab into a JavaScript string literal, so map becomes "map". The
     * guard skips the call when the page defines no openTab.
     */
    private fun openTab(tab: String) = callJs("window.openTab && window.openTab(${JSONObject.quote(tab)})")

    /**
     * The result callback is null, so any value the script returns is discarded.
     */
    private fun callJs(script: String) = webViewRef.evaluateJavascript(script, null)

    // ── Bridge helpers (WebAppInterface) ──────────────────────────────────────
    fun openInChromeCustomTab(url: String) {
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
    }

    fun openStravaAuth(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openBatteryOptSettings() {
        // The package: URI names this app, so the system dialog asks about this app only.
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    fun startGoogleSignIn() {
        // The answer comes back to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInClient.signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here.
        if (requestCode != RC_SIGN_IN) return
        // getResult throws ApiException when sign-in fails or is cancelled. That becomes
        // {"ok":false,"message":...} instead of a crash.
        val result = try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            prefs.edit().putString("user_id", account.id).apply()
            // The push token kept before anyone was logged in is registered now
            prefs.getString("fcm_token", null)?.let { InfiniteFirebaseService().registerTokenWithBackend(it, account.id!!) }
            // On success the page gets, for example, {"ok":true,"id":"g-42","email":...}.
            JSONObject().put("ok", true).put("id", account.id).put("email", account.email)
        } catch (e: ApiException) {
            JSONObject().put("ok", false).put("message", e.message)
        }
        // The JSONObject's text is spliced in as an object literal, so the page receives an object
        // rather than a string.
        callJs("window.onGoogleSignInResult && window.onGoogleSignInResult($result)")
    }

    fun clearNativeLogin() {
        // Removes only the stored id. A kept fcm_token stays and is registered at the next
        // sign-in.
        prefs.edit().remove("user_id").apply()
        signInClient.signOut()
    }

    fun saveOtaState(uri: String, version: String) {
        // Read only by the next onCreate; the page already loaded is not reloaded. ota_version is
        // stored but not read in this class.
        prefs.edit().putString("ota_uri", uri).putString("ota_version", version).apply()
    }

    fun doShareImage(base64Png: String, text: String) {
        // The file name is fixed, so each share overwrites the previous image.
        val file = File(cacheDir, "images/share.png")
        file.parentFile?.mkdirs()
        file.writeBytes(decodePng(base64Png))
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_GRANT_READ_URI_PERMISSION on the send intent lets the chosen app read the content
        // URI.
        startActivity(Intent.createChooser(send, null))
    }

    fun doSaveImage(base64Png: String, filename: String) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists only from Android Q. Older versions get the default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
        }
        // When the insert returns no URI, the method returns without writing.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // use closes the stream. A null stream writes nothing.
        contentResolver.openOutputStream(uri)?.use { it.write(decodePng(base64Png)) }
    }

    // Accepts a bare base64 string or a data: URL as canvas.toDataURL gives it
    private fun decodePng(base64Png: String) = Base64.decode(base64Png.substringAfter(","), Base64.DEFAULT)
}
