/*
 * Keeps a run going inside a foreground service. Fused location fixes arrive on a dedicated
 * handler thread and are checked by GpsProcessor.filterPoint against the last buffered point.
 * Accepted fixes are reported to a bound client through the callback properties and appended to a
 * buffer that is guarded by synchronizing on it. ActivityTracker reports feed adjustGpsRate, which
 * switches updates off when standing still and otherwise restarts them at 1 s or 2 s; a 30 s
 * main-thread timer turns them back on if they stay off. Elapsed time is elapsedRealtime minus
 * finished and open pauses. Run fields and points go to SharedPreferences at start, every tenth
 * point and on destroy, and onCreate reloads them so a recreated sticky service carries on the
 * run.
 */
package `in`.me8.infiniteme

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.lifecycle.LifecycleService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that records GPS points during a run, adapts the GPS rate
 * to the detected activity and persists the run state for crash recovery.
 */
class GpsService : LifecycleService() {

    companion object {
        private const val NOTIF_ID   = NotificationHelper.NOTIF_GPS_SERVICE
        /**
         * buildNotification creates this channel the first time it is missing.
         */
        private const val CHANNEL_ID = "infiniteme_run"
    }

    // ── Location thread — location callbacks are delivered here ──────────────
    private lateinit var locationThread:  HandlerThread
    /**
     * Only its looper is used: startGps hands it to the location client, so onLocationResult runs
     * off the main thread while the timer, the still timeout and the public API run elsewhere,
     * which is why the point buffer is always locked.
     */
    private lateinit var locationHandler: Handler

    // ── GPS ───────────────────────────────────────────────────────────────────
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback:    LocationCallback
    private lateinit var activityTracker:     ActivityTracker

    /**
     * Read by startGps when it builds the request and also passed to filterPoint in seconds (2_000
     * becomes 2.0), so it must be set before restartGps for both to agree.
     */
    private var currentIntervalMs = 1_000L
    /**
     * Minimum metres between updates; every path shown keeps it at 3.
     */
    private var currentMinDistM   = 3f
    /**
     * Makes startGps and stopGps idempotent; it becomes true only after requestLocationUpdates
     * returned without a SecurityException.
     */
    private var gpsActive         = false

    // ── Wake Lock / Wifi Lock ─────────────────────────────────────────────────
    private var wakeLock:     PowerManager.WakeLock?  = null
    private var wifiLock:     WifiManager.WifiLock?   = null

    // ── Run state ─────────────────────────────────────────────────────────────
    var isRunning = false
        /**
         * Stays true while paused; a pause is marked by pauseStartElapsed instead.
         */
        private set

    /**
     * elapsedRealtime in ms at startRun, so it does not jump with wall-clock changes.
     */
    private var runStartElapsed = 0L
    /**
     * Sum of finished pauses in ms, grown by resumeRun.
     */
    private var pausedAccumMs   = 0L
    /**
     * Nonzero only while paused; pauseRun, resumeRun, getElapsedSeconds and restoreRunState all
     * treat 0 as "not paused".
     */
    private var pauseStartElapsed = 0L

    /**
     * Each entry is [lat, lng, accuracy, wall-clock ms] as doubles, the same layout persisted to
     * prefs, exported as JSON and passed to fromRawBuffer.
     */
    private val gpsPointBuffer = mutableListOf<DoubleArray>()
    /**
     * Sum of haversine segments between consecutive accepted points, reduced by resumeRun when it
     * drops a point.
     */
    var totalDistanceM: Double = 0.0
        private set

    // ── SharedPreferences keys ────────────────────────────────────────────────
    private val PREFS_NAME    = "gps_run_state"
    private val KEY_POINTS    = "gps_points"
    private val KEY_START_MS  = "run_start_elapsed"
    private val KEY_PAUSED_ACC = "paused_accum_ms"
    private val KEY_IS_RUNNING = "is_running"
    private val KEY_PAUSE_START = "pause_start_elapsed"

    // ── Still safety timeout — restarts GPS if it is still off while running ──
    private val stillSafetyHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 30 s after a STILL report stopped GPS; if the run is still on and GPS still off it
     * restarts at a 1 s interval, keeping currentMinDistM as is. WALKING, RUNNING, pauseRun,
     * resumeRun and stopRun cancel it.
     */
    private val stillSafetyRunnable = Runnable {
        if (isRunning && !gpsActive) {
            currentIntervalMs = 1_000L
            startGps()
            updateNotification("Run in progress 🏃")
        }
    }
    private val STILL_SAFETY_TIMEOUT_MS = 30_000L

    // ── Timer tick ────────────────────────────────────────────────────────────
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself each second only while isRunning, so stopRun's flag change also ends the
     * loop. It keeps ticking during a pause, where getElapsedSeconds returns a frozen value.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (isRunning) {
                onTimerTick?.invoke(getElapsedSeconds())
                timerHandler.postDelayed(this, 1_000)
            }
        }
    }

    // ── Binder ────────────────────────────────────────────────────────────────
    inner class LocalBinder : Binder() { fun getService(): GpsService = this@GpsService }
    /**
     * LocalBinder lets a client in the same process call the service's public methods directly.
     */
    private val binder = LocalBinder()

    // ── UI callbacks ──────────────────────────────────────────────────────────
    // onLocationUpdate: called before the buffer write
    var onLocationUpdate: ((lat: Double, lng: Double, acc: Float, speed: Float, bearing: Float) -> Unit)? = null
    /**
     * Called on the main looper once a second with active (non-paused) seconds.
     */
    var onTimerTick: ((elapsedSeconds: Long) -> Unit)? = null
    /**
     * Called last in resumeRun, after the pre-pause point has been dropped and GPS restarted.
     */
    var onResumeGap: (() -> Unit)? = null

    // ─────────────────────────────────────────────────────────────────────────
    //  LIFECYCLE
    // ─────────────────────────────────────────────────────────────────────────

    override fun onBind(intent: Intent): IBinder {
        // The super call lets LifecycleService dispatch its lifecycle events before the binder is
        // returned.
        super.onBind(intent)
        return binder
    }

    /**
     * Order matters: the handler thread, location client and activity tracker must exist before
     * restoreRunState, which may call startGps and activityTracker.start.
     */
    override fun onCreate() {
        super.onCreate()
        locationThread = HandlerThread("GpsServiceLocationThread")
        locationThread.start()
        locationHandler = Handler(locationThread.looper)
        setupLocationClient()
        setupActivityTracker()
        restoreRunState()
    }

    /**
     * Goes foreground only when a run is active; START_STICKY asks the system to recreate the
     * service after it is killed, and onCreate then restores the saved run.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (isRunning) {
            startForeground(NOTIF_ID, buildNotification("Run in progress 🏃"))
        }
        return START_STICKY
    }

    /**
     * State is written before GPS stops; quitSafely lets callbacks already queued on the location
     * thread finish first.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isRunning) persistRunState()
        stopGps()
        activityTracker.stop()
        timerHandler.removeCallbacks(timerRunnable)
        stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
        releaseWakeLock()
        locationThread.quitSafely()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  SETUP
    // ─────────────────────────────────────────────────────────────────────────

    private fun setupLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a last location is ignored.
                val location = result.lastLocation ?: return

                // The previous point is the last buffered one
                val prev = synchronized(gpsPointBuffer) {
                    gpsPointBuffer.lastOrNull()?.let { GpsProcessor.GpsPoint(it[0], it[1], it[2].toFloat()) }
                }

                // A missing speed or bearing is reported and filtered as 0.
                val speedMs = if (location.hasSpeed())   location.speed   else 0f
                val bearing = if (location.hasBearing()) location.bearing else 0f

                // A null result drops the fix entirely: no client callback, no buffer entry and no
                // distance.
                val filtered = GpsProcessor.filterPoint(
                    lat        = location.latitude,
                    lng        = location.longitude,
                    accuracy   = location.accuracy,
                    speed      = speedMs,
                    bearing    = bearing,
                    lastPoint       = prev,
                    pollIntervalSec = currentIntervalMs / 1000.0
                ) ?: return

                // Runs on the location thread, so the receiver has to move work to its own thread
                // itself.
                onLocationUpdate?.invoke(
                    filtered.lat, filtered.lng, filtered.accuracy, speedMs, bearing
                )

                synchronized(gpsPointBuffer) {
                    // Accuracy is widened to double and the timestamp is wall-clock ms, matching
                    // the buffer layout.
                    gpsPointBuffer.add(
                        doubleArrayOf(filtered.lat, filtered.lng, filtered.accuracy.toDouble(), System.currentTimeMillis().toDouble())
                    )
                    // Persist every 10 points for crash recovery
                    if (gpsPointBuffer.size % 10 == 0) persistRunState()
                }

                // prev is null for the first accepted fix of a run or after resuming into an empty
                // buffer, so no segment is added then.
                if (isRunning && prev != null) {
                    totalDistanceM += GpsProcessor.haversineMeters(
                        prev.lat, prev.lng, filtered.lat, filtered.lng
                    )
                }
            }
        }
    }

    private fun setupActivityTracker() {
        activityTracker = ActivityTracker(this)
        // Reports are ignored unless a run is active; pauseRun also stops the tracker.
        activityTracker.onActivityChanged = { type -> if (isRunning) adjustGpsRate(type) }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  GPS RATE
    // ─────────────────────────────────────────────────────────────────────────

    private fun adjustGpsRate(type: ActivityTracker.ActivityType) {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn = pm.isInteractive
        // A STILL report with the screen off changes nothing: GPS keeps its current rate and no
        // safety timeout is set.
        if (type == ActivityTracker.ActivityType.STILL && !isScreenOn) return

        // Other activity types leave the rate and notification untouched.
        when (type) {
            ActivityTracker.ActivityType.STILL -> {
                stopGps()
                updateNotification("Run paused — standing still ⏸")
                stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
                // Removing first means repeated STILL reports push the 30 s deadline back instead
                // of stacking runnables.
                stillSafetyHandler.postDelayed(stillSafetyRunnable, STILL_SAFETY_TIMEOUT_MS)
            }
            ActivityTracker.ActivityType.WALKING -> {
                stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
                // Set before restartGps because startGps reads these fields when it builds the
                // request.
                currentIntervalMs = 2_000L; currentMinDistM = 3f
                restartGps()
                updateNotification("Run in progress 🚶")
            }
            ActivityTracker.ActivityType.RUNNING -> {
                stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
                currentIntervalMs = 1_000L; currentMinDistM = 3f
                restartGps()
                updateNotification("Run in progress 🏃")
            }
            else -> {}
        }
    }

    /**
     * The stop is needed because startGps returns early while gpsActive is true, so a new interval
     * would otherwise never apply.
     */
    private fun restartGps() { stopGps(); startGps() }

    // ─────────────────────────────────────────────────────────────────────────
    //  PUBLIC RUN CONTROL API
    // ─────────────────────────────────────────────────────────────────────────

    fun startRun() {
        // A second call during a run is ignored rather than resetting it.
        if (isRunning) return
        isRunning = true
        runStartElapsed = SystemClock.elapsedRealtime()
        pausedAccumMs   = 0L
        pauseStartElapsed = 0L
        totalDistanceM  = 0.0
        // Filter state from any earlier run is reset before the first fix of this one.
        GpsProcessor.resetKalman()
        synchronized(gpsPointBuffer) { gpsPointBuffer.clear() }

        // The service goes foreground before locks and location updates are taken.
        startForeground(NOTIF_ID, buildNotification("Run in progress 🏃"))
        acquireWakeLock()
        startGps()
        activityTracker.start()
        timerHandler.post(timerRunnable)
        // Saved immediately so a crash right after start can still be restored.
        persistRunState()
    }

    fun pauseRun() {
        // Ignored when no run is active or a pause is already open.
        if (!isRunning || pauseStartElapsed != 0L) return
        pauseStartElapsed = SystemClock.elapsedRealtime()
        stopGps()
        activityTracker.stop()
        stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
        updateNotification("Run paused ⏸")
        // Both locks are released while paused and taken again by resumeRun.
        releaseWakeLock()
    }

    fun resumeRun() {
        // Only an open pause can be resumed.
        if (!isRunning || pauseStartElapsed == 0L) return
        // For example, a pause opened at 100 000 ms and resumed at 160 000 ms adds 60 000 ms.
        pausedAccumMs    += SystemClock.elapsedRealtime() - pauseStartElapsed
        pauseStartElapsed = 0L
        // The filter is reset again so the first post-pause fix starts fresh.
        GpsProcessor.resetKalman()

        synchronized(gpsPointBuffer) {
            if (gpsPointBuffer.isNotEmpty()) {
                // Drops the last pre-pause point and its segment's distance, so the next fix is
                // filtered and measured against the point before it. An empty buffer is left as is.
                val dropped = gpsPointBuffer.removeAt(gpsPointBuffer.size - 1)
                gpsPointBuffer.lastOrNull()?.let {
                    totalDistanceM -= GpsProcessor.haversineMeters(it[0], it[1], dropped[0], dropped[1])
                }
            }
        }

        acquireWakeLock()
        startGps()
        activityTracker.start()
        // Clears any still timeout left from before the pause.
        stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
        updateNotification("Run in progress 🏃")

        onResumeGap?.invoke()
    }

    /**
     * Returns an empty list when no run is active. GPS and timers are stopped before the snapshot
     * so no point lands after it.
     */
    fun stopRun(): List<GpsProcessor.GpsPoint> {
        if (!isRunning) return emptyList()
        isRunning = false
        pauseStartElapsed = 0L
        stopGps(); activityTracker.stop()
        timerHandler.removeCallbacks(timerRunnable)
        stillSafetyHandler.removeCallbacks(stillSafetyRunnable)
        stopForeground(STOP_FOREGROUND_REMOVE)
        releaseWakeLock()
        // toList copies the buffer under the lock before processing outside it.
        val raw       = synchronized(gpsPointBuffer) { GpsProcessor.fromRawBuffer(gpsPointBuffer.toList()) }
        val processed = GpsProcessor.postProcess(raw)
        // Must come after the snapshot, because it also empties the buffer.
        clearPersistedRunState()
        return processed
    }

    /**
     * Produces objects with lat, lng, acc and ts (ms truncated to a long); an empty buffer gives
     * "[]".
     */
    fun getBufferedPointsJson(): String {
        val json = JSONArray()
        synchronized(gpsPointBuffer) {
            for (pt in gpsPointBuffer) {
                json.put(JSONObject().apply {
                    put("lat", pt[0])
                    put("lng", pt[1])
                    put("acc", pt[2])
                    put("ts", pt[3].toLong())
                })
            }
        }
        return json.toString()
    }

    /**
     * Read straight from prefs, so it reflects the last persisted state rather than isRunning.
     */
    val hasSavedRun: Boolean get() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_IS_RUNNING, false)
    /**
     * Example: start 0, pausedAccumMs 60 000 and now 200 000 gives 140 s; if a pause opened at 150
     * 000 it gives (140 000 - 50 000) / 1000 = 90 s, the value at the pause start.
     */
    fun getElapsedSeconds(): Long {
        if (!isRunning) return 0L
        val now = SystemClock.elapsedRealtime()
        val activeThisSession = now - runStartElapsed - pausedAccumMs
        val currentPauseDuration = if (pauseStartElapsed != 0L) now - pauseStartElapsed else 0L
        // Negative results are clamped to 0.
        return maxOf(0L, (activeThisSession - currentPauseDuration) / 1000)
    }
    fun getDistanceM(): Double = totalDistanceM

    // ─────────────────────────────────────────────────────────────────────────
    //  PRIVATE HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private fun startGps() {
        // A no-op while updates are already active.
        if (gpsActive) return
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, currentIntervalMs)
            .setMinUpdateDistanceMeters(currentMinDistM)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .setWaitForAccurateLocation(false)
            .build()
        // Without location permission the SecurityException is swallowed and gpsActive stays
        // false, so a later startGps tries again.
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, locationHandler.looper)
            gpsActive = true
        } catch (_: SecurityException) {}
    }

    private fun stopGps() {
        if (!gpsActive) return
        fusedLocationClient.removeLocationUpdates(locationCallback)
        gpsActive = false
    }

    private fun acquireWakeLock() {
        // A new lock is created only when none is held.
        if (wakeLock == null || wakeLock?.isHeld == false) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InfiniteMe::GpsRunWakeLock")
            // The wake lock releases itself after 4 hours; the Wi-Fi lock has no timeout and is
            // freed only by releaseWakeLock.
            wakeLock?.acquire(4 * 60 * 60 * 1000L)
        }
        
        if (wifiLock == null || wifiLock?.isHeld == false) {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "InfiniteMe::GpsRunWifiLock")
            wifiLock?.acquire()
        }
    }
    
    private fun releaseWakeLock() {
        // Both locks are released if held and then set to null, so acquireWakeLock always creates
        // fresh ones.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    /**
     * Also called from inside the buffer lock on every tenth point; the nested synchronized on the
     * same object is re-entrant.
     */
    private fun persistRunState() {
        val ptsArray = JSONArray()
        synchronized(gpsPointBuffer) {
            for (pt in gpsPointBuffer) ptsArray.put(JSONArray().put(pt[0]).put(pt[1]).put(pt[2]).put(pt[3]))
        }
        // The edit extension applies asynchronously.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit {
            putBoolean(KEY_IS_RUNNING, isRunning)
            putLong(KEY_START_MS, runStartElapsed)
            putLong(KEY_PAUSED_ACC, pausedAccumMs)
            putLong(KEY_PAUSE_START, pauseStartElapsed)
            putString(KEY_POINTS, ptsArray.toString())
        }
    }

    private fun restoreRunState() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Without a saved active run the service starts idle.
        if (!prefs.getBoolean(KEY_IS_RUNNING, false)) return
        isRunning        = true
        // A missing start time falls back to now, making elapsed time start from zero.
        runStartElapsed  = prefs.getLong(KEY_START_MS, SystemClock.elapsedRealtime())
        pausedAccumMs    = prefs.getLong(KEY_PAUSED_ACC, 0L)
        pauseStartElapsed = prefs.getLong(KEY_PAUSE_START, 0L)
        try {
            // Shorter entries are accepted: accuracy defaults to 0 and the timestamp to now. A
            // parse error keeps whatever points were added before it.
            val arr = JSONArray(prefs.getString(KEY_POINTS, "[]") ?: "[]")
            synchronized(gpsPointBuffer) {
                gpsPointBuffer.clear()
                for (i in 0 until arr.length()) {
                    val pt = arr.getJSONArray(i)
                    val acc = if (pt.length() >= 3) pt.getDouble(2).toFloat() else 0f
                    val ts = if (pt.length() >= 4) pt.getDouble(3) else System.currentTimeMillis().toDouble()
                    gpsPointBuffer.add(doubleArrayOf(pt.getDouble(0), pt.getDouble(1), acc.toDouble(), ts))
                }
            }
        } catch (_: Exception) {}
        // Goes foreground from onCreate because a restored run is active even if no start command
        // follows.
        startForeground(NOTIF_ID, buildNotification("Run in progress 🏃"))
        // A run saved while paused keeps GPS, locks and activity recognition off until resumeRun.
        if (pauseStartElapsed == 0L) {
            acquireWakeLock()
            startGps()
            activityTracker.start()
        }
        // Posted even when restored paused, so the client still receives the frozen elapsed time.
        timerHandler.post(timerRunnable)
    }

    private fun clearPersistedRunState() {
        // Clears every key in the file as well as the in-memory buffer.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit { clear() }
        synchronized(gpsPointBuffer) { gpsPointBuffer.clear() }
    }

    /**
     * The channel is created only if missing, at low importance and without a badge.
     */
    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Run Tracking", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Active during a run"; setShowBadge(false)
                }
            )
        }
        // Tapping the notification opens MainActivity through an immutable PendingIntent.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Infinite Me").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pi).setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW).build()
    }

    private fun updateNotification(text: String) {
        // Uses the same NOTIF_ID, so it replaces the foreground notification rather than adding
        // another.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }
}
