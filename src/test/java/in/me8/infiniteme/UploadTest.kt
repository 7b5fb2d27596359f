/*
 * Robolectric tests of uploading a run to Strava: a run handed to the activity's bridge is posted
 * to a local server, and the JavaScript answer the app leaves in lastJs is checked. Each test
 * points StravaUploadManager.BACKEND_UPLOAD_URL at its own server before uploading, either the
 * in-memory BackendStandIn or a MockWebServer with queued answers. The tests cover how HTTP
 * statuses become Success or Failure with a retryable flag. They also check that retryable
 * failures are tried again before the last message reaches the page.
 */
package `in`.me8.infiniteme

import android.content.Context
import android.os.Looper
import backend.BackendStandIn
import `in`.me8.infiniteme.StravaUploadResult.Failure
import `in`.me8.infiniteme.StravaUploadResult.Success
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh backend with no runs,
     * and stopBackend closes it afterwards.
     */
    private val backend = BackendStandIn()

    @After
    fun stopBackend() = backend.close()

    /**
     * Storing user id u1 in the infinite_me preferences counts as logging in, as the Not logged in
     * case shows; commit writes synchronously, so the id is there before the next upload.
     */
    private fun login() = app.getSharedPreferences("infinite_me", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit()

    /**
     * Builds the exact string expected in lastJs; the guard on window.onStravaUploadResult makes
     * the call do nothing when the page has not defined the callback.
     */
    private fun result(js: String) = "window.onStravaUploadResult && window.onStravaUploadResult($js)"

    /** Runs the main looper until the web app has been handed [expected]. */
    private fun MainActivity.awaitJs(expected: String, timeoutMs: Long = 5_000) {
        // Idling the paused main looper runs the results that background work has posted, and the
        // 20 ms sleep gives that work time; the loop stops on a match or at the deadline, and the
        // assertion then shows any mismatch.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (lastJs != expected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected, lastJs)
    }

    @Test
    fun uploadAFinishedRun() {
        StravaUploadManager.BACKEND_UPLOAD_URL = "${backend.baseUrl}/strava/upload"
        login()
        val activity = startApp().get()
        activity.bridge.uploadToStrava("""{"name":"Morning run","distance_m":1234.5,"duration_s":600,
            "start_time":"2026-12-16T06:00:00Z","gps_points":[[12.9,77.5],[12.91,77.5,4.0]]}""")

        // The backend answers method gps_points because the run has two points.
        activity.awaitJs(result("{ok:true,message:'Run saved to Strava! 🧡',method:'gps_points'}"))
        val run = backend.runs.getValue(1)
        // The page's JSON has no _uid, so the app adds it from the login.
        assertEquals("u1", run.getString("_uid"))
        assertEquals(1234.5, run.getDouble("distance_m"), 0.0)
        // The test expects the third value 4.0 to come back written as 4, and the point keeps its
        // extra value.
        assertEquals("[[12.9,77.5],[12.91,77.5,4]]", run.getJSONArray("gps_points").toString())
    }

    @Test
    fun uploadNeedsALoginAndAJsonPayload() {
        val activity = startApp().get()
        activity.bridge.uploadToStrava("{}")
        // Without a login the bridge answers at once, so lastJs is set before this line runs.
        assertEquals(result("{ok:false,message:'Not logged in'}"), activity.lastJs)
        login()
        activity.bridge.uploadToStrava("not json")
        // The parse message ends with the exception's text, so only its start is compared;
        // dropLast(1) removes the closing parenthesis that result appends.
        assertTrue(activity.lastJs!!.startsWith(result("{ok:false,message:\"Parse error: ").dropLast(1)))
    }

    @Test
    fun answersMapToResults() {
        val payload = StravaRunPayload("Run", "", 10.0, 5, "", emptyList(), "u1")
        // uploadNow is called directly, so there are no retries and each call uses exactly one
        // queued answer, in order.
        fun upload(url: String) = runBlocking {
            StravaUploadManager.BACKEND_UPLOAD_URL = url
            StravaUploadManager.uploadNow(payload)
        }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"ok":true,"upload_id":9}"""))
            server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
            server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"bad run"}"""))
            server.enqueue(MockResponse().setResponseCode(422).setBody("{}"))
            server.enqueue(MockResponse().setResponseCode(503).setBody("""{"error":"busy"}"""))
            server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
            val url = server.url("/strava/upload").toString()
            // A 200 body without a method gives Success with upload_id 9 and method unknown.
            assertEquals(Success(9, "unknown"), upload(url))
            assertEquals(Failure("Strava token expired — please reconnect Strava", false), upload(url))
            assertEquals(Failure("bad run", false), upload(url))
            // A 4xx without an error field falls back to the status code; 4xx answers are not
            // retryable.
            assertEquals(Failure("Upload failed (422)", false), upload(url))
            // 5xx answers are retryable and quote the body's error; the HTML body of the 502 gives
            // an empty error text.
            assertEquals(Failure("Server error 503: busy", true), upload(url))
            assertEquals(Failure("Server error 502: ", true), upload(url))  // a proxy's HTML page
            assertEquals("u1", server.takeRequest().getHeader("X-User-Id"))
        }
        // The server is started and then shut down, so nothing listens on this URL and the
        // connection fails.
        val closed = MockWebServer().run { start(); url("/strava/upload").toString().also { shutdown() } }
        val network = upload(closed) as Failure
        assertTrue(network.retryable && network.error.startsWith("Network error: "))
    }

    @Test
    fun retryableFailuresAreTriedThreeTimesTenSecondsApart() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setResponseCode(503).setBody("""{"error":"busy"}""")) }
            server.enqueue(MockResponse().setResponseCode(502).setBody("""{"error":"gateway"}"""))
            server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"bad run"}"""))
            StravaUploadManager.BACKEND_UPLOAD_URL = server.url("/strava/upload").toString()
            login()
            val activity = startApp().get()

            val start = System.nanoTime()
            activity.bridge.uploadToStrava("{}")
            activity.awaitJs(result("{ok:false,message:\"Server error 502: gateway\"}"), 30_000)
            // Three attempts ten seconds apart mean at least two waits, 20 s in nanoseconds, which
            // is why awaitJs was given 30 s.
            assertTrue(System.nanoTime() - start >= 20_000_000_000L)
            assertEquals(3, server.requestCount)

            // Another 4xx is reported at once, without a retry
            activity.bridge.uploadToStrava("{}")
            activity.awaitJs(result("{ok:false,message:\"bad run\"}"))
            assertEquals(4, server.requestCount)
        }
    }
}
