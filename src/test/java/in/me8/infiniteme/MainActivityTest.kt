/*
 * Robolectric tests that start MainActivity with a bound GpsService and drive it through the
 * bridge on its WebView, as the page would. The top-level helpers are also used by the other test
 * classes. startApp wires the binding, signIn plays a sign-in round trip, bridge fetches the
 * WebAppInterface, and lastJs reads the latest evaluated script. Each test checks its results
 * where Android exposes them: loaded URLs, started intents, shared preferences, cache files and
 * content-resolver inserts.
 */
package `in`.me8.infiniteme

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does: GpsService created for its binding, then MainActivity set up. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The service is created first so that its real binder can be registered before the activity
    // binds.
    val service = Robolectric.buildService(GpsService::class.java).create().get()
    // Registers this binder for GpsService's component, so bindService in onCreate connects to
    // this instance and gpsService gets set.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, GpsService::class.java), service.onBind(Intent(app, GpsService::class.java)))
    // setup drives the activity through create, start and resume. When it returns, loadUrl and
    // bindService have already run.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The web app asks for Google sign-in, and Google's sign-in screen answers with the account [id]. */
fun MainActivity.signIn(id: String) {
    // Goes through the bridge, so the request code and intent are the ones the page would trigger.
    bridge.startGoogleSignIn()
    // Builds an account from JSON carrying the given id and a fixed email.
    val account = GoogleSignInAccount.zab("""{"id":"$id","email":"runner@example.com","obfuscatedIdentifier":"x","expirationTime":4102444800,"grantedScopes":[]}""")
    // Answers the intent the activity started, which runs onActivityResult with RC_SIGN_IN and
    // RESULT_OK.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK,
        Intent().putExtra("googleSignInAccount", account))
}

/**
 * The cast fails if another object is registered under "Android".
 */
val MainActivity.bridge get() = shadowOf(webViewRef).getJavascriptInterface("Android") as WebAppInterface
/**
 * Holds only the latest script; each evaluateJavascript call replaces it.
 */
val MainActivity.lastJs: String? get() = shadowOf(webViewRef).lastEvaluatedJavascript

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same preference file MainActivity writes, read back through the application context.
     */
    private val prefs get() = app.getSharedPreferences("infinite_me", Context.MODE_PRIVATE)
    /**
     * Arbitrary bytes. Only the base64 round trip is checked, not that they form an image.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @Test
    fun start() {
        val controller = startApp(Intent(app, MainActivity::class.java).putExtra("open_tab", "map"))
        val activity = controller.get()
        val web = shadowOf(activity.webViewRef)

        // No OTA URI has been saved in this test, so APP_URL is loaded.
        assertEquals(MainActivity.APP_URL, web.lastLoadedUrl)
        assertTrue(activity.webViewRef.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        // Non-null means the binding registered by startApp was delivered during setup.
        assertNotNull(activity.gpsService)
        val nm = app.getSystemService(NotificationManager::class.java)
        for (channel in listOf(NotificationHelper.CHANNEL_TERRITORY, NotificationHelper.CHANNEL_REMINDERS, NotificationHelper.CHANNEL_GPS_SERVICE))
            assertNotNull(nm.getNotificationChannel(channel))
        // Checks only that the permission was requested. Nothing is granted in this test.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        // Printed output for manual inspection; it asserts nothing.
        println("Started MainActivity: loaded ${web.lastLoadedUrl}, bridge Android = ${activity.bridge}, " +
            "bound service = ${activity.gpsService}")

        // The notification's tab reaches the web app once its page has loaded, and again on a new intent
        web.webViewClient.onPageFinished(activity.webViewRef, MainActivity.APP_URL)
        assertEquals("window.openTab && window.openTab(\"map\")", activity.lastJs)
        // newIntent runs onNewIntent, and the tab opens without another page load.
        controller.newIntent(Intent().putExtra("open_tab", "runs"))
        assertEquals("window.openTab && window.openTab(\"runs\")", activity.lastJs)
    }

    @Test
    fun googleSignInStoresUserIdAndClearNativeLoginRemovesIt() {
        val activity = startApp().get()
        activity.signIn("g-42")

        assertEquals("g-42", prefs.getString("user_id", null))
        // Only the start of the JSON is checked, so the email and anything after the id are left
        // open.
        assertTrue(activity.lastJs!!.startsWith("window.onGoogleSignInResult && window.onGoogleSignInResult({\"ok\":true,\"id\":\"g-42\""))

        activity.bridge.clearNativeLogin()
        assertNull(prefs.getString("user_id", null))

        // A cancelled sign-in reports its failure and stores nothing
        activity.bridge.startGoogleSignIn()
        // RESULT_CANCELED with null data makes getResult throw, which turns into ok:false.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.lastJs!!.contains("{\"ok\":false"))
        assertNull(prefs.getString("user_id", null))
    }

    @Test
    fun savedOtaUriIsLoadedOnTheNextStart() {
        // Both starts share one preferences file, so the second onCreate loads the saved URI.
        startApp().get().bridge.saveOtaState("file:///data/ota/v2/index.html", "2")
        assertEquals("file:///data/ota/v2/index.html", shadowOf(startApp().get().webViewRef).lastLoadedUrl)
    }

    @Test
    fun shareAndSaveImageWriteTheDecodedPng() {
        val activity = startApp().get()
        val b64 = Base64.encodeToString(png, Base64.NO_WRAP)

        // Passing a data: URL checks that everything up to the comma is stripped before decoding.
        activity.bridge.shareImage("data:image/png;base64,$b64", "My run")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertEquals("My run", send.getStringExtra(Intent.EXTRA_TEXT))
        // The decoded bytes are read back from the cache file that the share wrote.
        assertArrayEquals(png, File(app.cacheDir, "images/share.png").readBytes())

        val saved = ByteArrayOutputStream()
        // The first insert is expected to get row id 1, so that URI is mapped to an in-memory
        // stream that captures the write.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")) { saved }
        // A bare base64 string, without a prefix, is accepted too.
        activity.bridge.saveImage(b64, "run.png")
        // single fails if saving inserted more than one row.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("run.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertArrayEquals(png, saved.toByteArray())
    }

    @Test
    fun openersStartTheirIntents() {
        val activity = startApp().get()
        activity.bridge.openOAuth("https://auth.example/login")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("https://auth.example/login"), tab.data)
        // CustomTabsIntent adds this session extra, so a plain browser intent would fail the
        // check.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        activity.bridge.openStravaAuth("https://strava.example/oauth")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        activity.bridge.openBatteryOptSettings()
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The package URI must name this app.
        assertEquals("package:${app.packageName}", battery.dataString)
    }
}
