/*
 * Bridges a WebView page to native code: run-control calls are forwarded to the activity's GPS
 * service on the UI thread, and state queries return plain values with defaults when no service is
 * present. A Strava upload request is parsed from JSON into a StravaRunPayload, then uploaded on
 * an IO coroutine with retries. Every upload outcome is reported back to the page by evaluating
 * window.onStravaUploadResult with a JS object literal.
 */
package `in`.me8.infiniteme

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// WebAppInterface
// ─────────────────────────────────────────────────────────────────────────────

class WebAppInterface(private val activity: MainActivity) {

    // ── Run control ───────────────────────────────────────────────────────────
    @JavascriptInterface fun startRun()  {
        // Bridge methods are invoked off the main thread, so each service call is posted to the UI
        // thread; the safe call makes it a no-op while gpsService is null.
        activity.runOnUiThread {
            activity.gpsService?.startRun()
        }
    }
    @JavascriptInterface fun pauseRun()  {
        activity.runOnUiThread {
            activity.gpsService?.pauseRun()
        }
    }
    @JavascriptInterface fun resumeRun() {
        activity.runOnUiThread {
            activity.gpsService?.resumeRun()
        }
    }
    @JavascriptInterface fun stopRun()   {
        activity.runOnUiThread {
            activity.gpsService?.stopRun()
        }
    }

    // ── State queries ─────────────────────────────────────────────────────────
    @JavascriptInterface fun getDistanceM(): Double =
        activity.gpsService?.totalDistanceM ?: 0.0

    /**
     * Queries answer directly on the bridge thread, falling back to 0 or an empty JSON array when
     * no service exists.
     */
    @JavascriptInterface fun getElapsedSeconds(): Long =
        activity.gpsService?.getElapsedSeconds() ?: 0L

    @JavascriptInterface fun getBufferedPointsJson(): String =
        activity.gpsService?.getBufferedPointsJson() ?: "[]"

    // ── Strava upload — coroutine with retry ──────────────────────────────────
    /**
     * Signature: uploadToStrava(payloadJson: String)
     *
     * Results are delivered back via:
     *   window.onStravaUploadResult({ ok: bool, message: string })
     */
    @JavascriptInterface
    fun uploadToStrava(payloadJson: String) {
        // A missing key and a stored empty string both yield "", which ends the upload with a Not
        // logged in result before any parsing.
        val userId = activity.getSharedPreferences("infinite_me", Context.MODE_PRIVATE)
            .getString("user_id", "") ?: ""

        if (userId.isEmpty()) {
            notifyJs("""{ok:false,message:'Not logged in'}""")
            return
        }

        try {
            // Invalid JSON, a non-array point or a non-numeric coordinate throws here and is
            // reported by the catch below.
            val json   = JSONObject(payloadJson)
            // A missing gps_points array gives an empty point list rather than an error.
            val points = json.optJSONArray("gps_points") ?: JSONArray()
            val pts    = mutableListOf<List<Double>>()
            // Each inner array is copied in order, so [[51.5,-0.1]] becomes listOf(listOf(51.5,
            // -0.1)).
            for (i in 0 until points.length()) {
                val p = points.getJSONArray(i)
                val coords = mutableListOf<Double>()
                for (j in 0 until p.length()) {
                    coords += p.getDouble(j)
                }
                pts += coords
            }

            val payload = StravaRunPayload(
                name        = json.optString("name", "Infinite Me Run"),
                description = json.optString("description", "Territory captured on Infinite Me 🏃"),
                distanceM   = json.optDouble("distance_m", 0.0),
                durationS   = json.optInt("duration_s", 0),
                startTime   = json.optString("start_time", ""),
                gpsPoints   = pts,
                userId      = userId,
            )

            // The upload runs on an IO coroutine, so the JS call returns at once and the result
            // arrives later through notifyJs.
            CoroutineScope(Dispatchers.IO).launch {
                uploadWithRetry(payload, maxAttempts = 3)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "uploadToStrava parse error: ${e.message}")
            // quote turns the message into an escaped JS string literal, so quotes inside it
            // cannot break the evaluated script.
            notifyJs("""{ok:false,message:${JSONObject.quote("Parse error: ${e.message}")}}""")
        }
    }

    /**
     * Attempts stop at the first Success or non-retryable Failure; with maxAttempts = 3, the two
     * retries add about 20 s of delay before the last error is reported.
     */
    private suspend fun uploadWithRetry(payload: StravaRunPayload, maxAttempts: Int) {
        var lastError = "Unknown error"
        repeat(maxAttempts) { attempt ->
            if (attempt > 0) delay(10_000L) // wait 10s between retries
            val result = StravaUploadManager.uploadNow(payload)
            if (result is StravaUploadResult.Success) {
                withContext(Dispatchers.Main) {
                    // Reports success along with the method value carried by the result.
                    notifyJs("""{ok:true,message:'Run saved to Strava! 🧡',method:'${result.method}'}""")
                }
                return
            } else if (result is StravaUploadResult.Failure) {
                lastError = result.error
                Log.w("StravaUpload", "Attempt ${attempt+1}/$maxAttempts failed: $lastError retryable=${result.retryable}")
                if (!result.retryable) {
                    withContext(Dispatchers.Main) {
                        notifyJs("""{ok:false,message:${JSONObject.quote(lastError)}}""")
                    }
                    return
                }
            }
        }
        withContext(Dispatchers.Main) {
            notifyJs("""{ok:false,message:${JSONObject.quote(lastError)}}""")
        }
    }

    /**
     * The argument is pasted into the script as JS source, so callers must pass a valid object
     * literal; the && guard skips the call when the page defines no callback.
     */
    private fun notifyJs(jsonLiteral: String) {
        activity.runOnUiThread {
            activity.webViewRef.evaluateJavascript(
                "window.onStravaUploadResult && window.onStravaUploadResult($jsonLiteral)", null
            )
        }
    }

    // ── Native OAuth helpers ──────────────────────────────────────────────────
    @JavascriptInterface fun openOAuth(url: String)            { activity.runOnUiThread { activity.openInChromeCustomTab(url) } }
    /**
     * These helpers only forward to the activity, posting to the UI thread where it touches views
     * or starts activities.
     */
    @JavascriptInterface fun startGoogleSignIn()               { activity.runOnUiThread { activity.startGoogleSignIn() } }
    @JavascriptInterface fun openBatteryOptSettings()          { activity.runOnUiThread { activity.openBatteryOptSettings() } }
    /**
     * Returns a fixed version string.
     */
    @JavascriptInterface fun getAppVersion(): String           = "1.0"
    /**
     * This call runs directly on the bridge thread, not posted to the UI thread.
     */
    @JavascriptInterface fun saveOtaState(uri: String, version: String) = activity.saveOtaState(uri, version)
    @JavascriptInterface fun shareImage(base64Png: String, text: String) = activity.runOnUiThread { activity.doShareImage(base64Png, text) }
    @JavascriptInterface fun saveImage(base64Png: String, filename: String) = activity.runOnUiThread { activity.doSaveImage(base64Png, filename) }
    @JavascriptInterface fun clearNativeLogin()                = activity.runOnUiThread { activity.clearNativeLogin() }
    /**
     * Always true, letting the page detect that it runs inside the native app.
     */
    @JavascriptInterface fun isNativeApp(): Boolean            = true
    @JavascriptInterface fun openStravaAuth(url: String)       { activity.runOnUiThread { activity.openStravaAuth(url) } }
}
