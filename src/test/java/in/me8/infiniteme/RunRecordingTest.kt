/*
 * Robolectric tests of run recording as the page sees it. The bridge starts, pauses, resumes and
 * stops runs in GpsService, fixes arrive through LocationManager, and results are read back as
 * JSON. Location and activity permissions are granted before startApp so that the service can
 * request GPS updates. fixes advances the main looper one second per fix and then drains the
 * service's location thread, keeping processing in step with the test. Further tests cover the
 * state saved in "gps_run_state" for a recreated service, and GPS rate changes driven by activity
 * recognition.
 */
package `in`.me8.infiniteme

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RunRecordingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val bridge get() = activity.bridge
    /**
     * Throws if the binding has not connected.
     */
    private val service get() = activity.gpsService!!

    @Before
    fun start() {
        // Granted before startApp so the service's permission checks pass once a run starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        controller = startApp()
    }

    /**
     * Idling the main looper moves the Robolectric clock, so elapsed time and delayed tasks
     * advance together.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** One GPS fix every second, [stepDeg] of latitude apart, through Android's LocationManager. */
    private fun fixes(count: Int, lat0: Double, stepDeg: Double = 0.00004, accuracy: Float = 5f) {
        // Each step of 0.00004° latitude is about 4.4 m. That is above the 3 m minimum update
        // distance and well under the jump and speed limits.
        for (i in 0 until count) {
            passTime(1)
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat0 + i * stepDeg; longitude = 77.5; this.accuracy = accuracy
                // Both timestamps come from the clocks the test advances, so the fixes look
                // current.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Fixes are handled on the looper thread named "GpsServiceLocationThread". Idling it
            // processes each fix before the next step.
            ShadowLooper.getAllLoopers().filter { it.thread.name == "GpsServiceLocationThread" && it.thread.isAlive }
                .forEach { shadowOf(it).idle() }
        }
    }

    private fun points() = JSONArray(bridge.getBufferedPointsJson())
    private fun gpsRequest() = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).singleOrNull()
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(NotificationHelper.NOTIF_GPS_SERVICE).extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun recordPauseResumeStop() {
        bridge.startRun()
        // This foreground text marks a run in progress.
        assertEquals("Run in progress 🏃", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // While running, GPS is requested every 1 s with a 3 m minimum distance.
        assertEquals(1000L, gpsRequest()!!.intervalMillis)
        assertEquals(3f, gpsRequest()!!.minUpdateDistanceMeters)

        fixes(4, 12.9)
        fixes(1, 12.95, accuracy = 150f)  // over the warm-up accuracy gate: dropped
        // Only the four good fixes are buffered.
        assertEquals(4, points().length())
        // Distance recomputed from the buffered positions must match getDistanceM to within 1e-6
        // m.
        val path = GpsProcessor.fromRawBuffer((0 until 4).map { i ->
            points().getJSONObject(i).let { doubleArrayOf(it.getDouble("lat"), it.getDouble("lng")) } })
        assertEquals(GpsProcessor.totalDistanceKm(path) * 1000, bridge.getDistanceM(), 1e-6)
        assertTrue(bridge.getDistanceM() > 5)

        bridge.pauseRun()
        // Pausing removes the location request.
        assertEquals(null, gpsRequest())
        val elapsedAtPause = bridge.getElapsedSeconds()
        passTime(60)
        // 60 s pass while paused without changing the elapsed time.
        assertEquals(elapsedAtPause, bridge.getElapsedSeconds())
        bridge.pauseRun()  // a second pause is ignored

        bridge.resumeRun()
        assertEquals(3, points().length())  // the last point before the pause is dropped
        assertNotNull(gpsRequest())
        passTime(5)
        // Counting resumes from the paused value, so 5 more seconds give elapsedAtPause + 5.
        assertEquals(elapsedAtPause + 5, bridge.getElapsedSeconds())

        bridge.stopRun()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(null, gpsRequest())
        // Stopping empties the buffer and clears the saved run.
        assertEquals("[]", bridge.getBufferedPointsJson())
        assertFalse(service.hasSavedRun)
    }

    @Test
    fun runStateOnTheBridge() {
        assertEquals(0.0, bridge.getDistanceM(), 0.0)
        assertEquals(0L, bridge.getElapsedSeconds())
        assertEquals("[]", bridge.getBufferedPointsJson())

        bridge.startRun()
        fixes(2, 12.9)
        passTime(3)
        // The two fixes each advance 1 s and then 3 s pass, so elapsed is 5 s.
        assertEquals(5L, bridge.getElapsedSeconds())
        val first = points().getJSONObject(0)
        assertEquals(12.9, first.getDouble("lat"), 1e-9)  // the first fix seeds the Kalman filter as is
        assertEquals(77.5, first.getDouble("lng"), 1e-9)
        // acc keeps the raw accuracy, and ts is a positive timestamp.
        assertEquals(5.0, first.getDouble("acc"), 0.0)
        assertTrue(first.getLong("ts") > 0)
        assertEquals(service.getDistanceM(), bridge.getDistanceM(), 0.0)

        // Service unbound: the bridge answers empty
        controller.destroy()
        // Idling lets the disconnect arrive, which sets gpsService to null.
        passTime(0)
        assertEquals(null, activity.gpsService)
        // The bridge then answers 0, 0 and "[]".
        assertEquals(0.0, bridge.getDistanceM(), 0.0)
        assertEquals(0L, bridge.getElapsedSeconds())
        assertEquals("[]", bridge.getBufferedPointsJson())
    }

    @Test
    fun runSurvivesTheServiceBeingCreatedAgain() {
        bridge.startRun()
        val prefs = app.getSharedPreferences("gps_run_state", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("is_running", false))  // saved at start
        fixes(10, 12.9)
        // After ten fixes the buffer has been saved once.
        assertEquals(10, JSONArray(prefs.getString("gps_points", "[]")).length())  // saved every 10 points
        // The start is stored as elapsedRealtime, which a new service uses to compute elapsed
        // time.
        val startElapsed = prefs.getLong("run_start_elapsed", -1)

        // A fresh instance restores running state, points and its foreground notification from the
        // saved preferences.
        val restored = Robolectric.buildService(GpsService::class.java).create().get()
        assertTrue(restored.isRunning)
        assertEquals(10, JSONArray(restored.getBufferedPointsJson()).length())
        // Elapsed seconds is the millisecond difference divided by 1000, rounded down.
        assertEquals((SystemClock.elapsedRealtime() - startElapsed) / 1000, restored.getElapsedSeconds())
        assertNotNull(shadowOf(restored).lastForegroundNotification)

        // This fix lands one step past the tenth, so it passes the gates and becomes the eleventh
        // point.
        fixes(1, 12.9 + 10 * 0.00004)
        assertEquals(11, JSONArray(restored.getBufferedPointsJson()).length())
        restored.stopRun()
        // stopRun clears the saved state, so the next create finds no run.
        assertFalse(restored.hasSavedRun)
    }

    @Test
    fun pausedRunStaysPausedWhenTheServiceIsCreatedAgain() {
        bridge.startRun()
        fixes(3, 12.9)
        bridge.pauseRun()
        // onDestroy is called without stopping, so the saved state stays as it would after a kill.
        service.onDestroy()  // killed while paused
        val restored = Robolectric.buildService(GpsService::class.java).create().get()
        assertTrue(restored.isRunning)
        // Restored while paused: no GPS request and no held wake lock until resumeRun.
        assertEquals(null, gpsRequest())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        restored.resumeRun()
        assertNotNull(gpsRequest())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun activityChangesAdaptTheGpsRate() {
        bridge.startRun()
        // Lets the run's start-up work finish before activity results arrive.
        passTime(0)
        fun detected(type: Int, confidence: Int) {
            // Each result lists the tested activity first and a low-confidence UNKNOWN second. The
            // looper is idled so the service handles it.
            ActivityRecognitionResult.deliver(app, ActivityRecognitionResult(
                listOf(DetectedActivity(type, confidence), DetectedActivity(DetectedActivity.UNKNOWN, 10)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()))
            passTime(0)
        }

        detected(DetectedActivity.STILL, 80)  // screen on: GPS stops
        assertEquals(null, gpsRequest())
        assertEquals("Run paused — standing still ⏸", notificationText())
        passTime(30)  // GPS comes back after 30 s
        // Back at the running rate of 1 s, and the notification shows a running run again.
        assertEquals(1000L, gpsRequest()!!.intervalMillis)
        assertEquals("Run in progress 🏃", notificationText())

        detected(DetectedActivity.WALKING, 70)
        // Walking slows GPS to a 2 s interval.
        assertEquals(2000L, gpsRequest()!!.intervalMillis)
        assertEquals("Run in progress 🚶", notificationText())
        NotificationHelper.showTerritoryStolenNotification(app, "Asha", "Lake Loop")  // a push keeps its own id
        // The GPS notification still shows the walking text.
        assertEquals("Run in progress 🚶", notificationText())

        // Low confidence, UNKNOWN and a repeat change nothing
        detected(DetectedActivity.RUNNING, 59)
        detected(DetectedActivity.UNKNOWN, 90)
        // Repeating the current WALKING activity leaves the request as it is.
        detected(DetectedActivity.WALKING, 90)
        assertEquals(2000L, gpsRequest()!!.intervalMillis)

        detected(DetectedActivity.RUNNING, 60)
        assertEquals(1000L, gpsRequest()!!.intervalMillis)
        assertEquals("Run in progress 🏃", notificationText())

        // STILL with the screen off keeps GPS on
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        detected(DetectedActivity.STILL, 90)
        assertNotNull(gpsRequest())
    }
}
