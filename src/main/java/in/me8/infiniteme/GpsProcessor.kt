package `in`.me8.infiniteme

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * GPS noise filtering and path smoothing.
 *
 *  - Real-time single-point filter against the last accepted point
 *  - Uses Location.speed (m/s) from GPS, or haversine speed when unavailable
 *  - Bearing consistency check using Location.bearing
 *  - Kalman smoothing of accepted points and post-walk path cleaning
 */
object GpsProcessor {

    // ── Thresholds (tunable) ──────────────────────────────────────────────────
    /** Max raw accuracy before reading is considered too noisy (meters) */
    const val MAX_ACCURACY_M         = 50f
    /** Max reported implied speed from Location.speed (m/s) — ~43 km/h */
    const val MAX_IMPLIED_SPEED_MS   = 12.0
    /** Max bearing deviation alongside previous heading (degrees) */
    const val MAX_BEARING_DEVIATION_DEG = 75.0
    /** Max haversine distance from the last accepted point (meters) */
    const val MAX_POSITION_JUMP_M    = 50.0
    /** Minimum speed before the bearing check applies (m/s) */
    const val MIN_SPEED_FOR_BEARING_MS = 1.5
    /** Default seconds between polls */
    const val POLL_INTERVAL_SEC      = 1.0

    // ── Point representation ──────────────────────────────────────────────────
    data class GpsPoint(
        val lat: Double,
        val lng: Double,
        val accuracy: Float = 0f,
        val speed: Float    = 0f,   // m/s from GPS (0 if unavailable)
        val bearing: Float  = 0f    // degrees from GPS
    )

    // ── Weighted smoothing ────────────────────────────────────────────────────
    /**
     * Apply a weighted moving average to remove GPS oscillation.
     * Weight is inversely proportional to accuracy (better accuracy = higher weight).
     *
     * @param points List of recent GpsPoints (chronological order).
     * @return Smoothed list — first and last points kept as-is.
     */
    fun smooth(points: List<GpsPoint>): List<GpsPoint> {
        // Fewer than three points come back as the same list.
        if (points.size < 3) return points
        val result = mutableListOf<GpsPoint>()
        result.add(points.first())
        for (i in 1 until points.size - 1) {
            val prev = points[i - 1]
            val curr = points[i]
            val next = points[i + 1]
            // Accuracy 0 or below 1 m gives w = 1, so all three points weigh equally. Accuracy 10
            // m gives w = 0.1, total 2.1, and the neighbours carry about 95%.
            val w = 1.0 / curr.accuracy.coerceAtLeast(1f)
            val totalWeight = 1.0 + w + 1.0
            result.add(
                GpsPoint(
                    lat = (prev.lat + curr.lat * w + next.lat) / totalWeight,
                    lng = (prev.lng + curr.lng * w + next.lng) / totalWeight,
                    accuracy = curr.accuracy,
                    speed    = 0f,  // reset — re-derive post-smoothing if needed
                    bearing  = 0f
                )
            )
        }
        result.add(points.last())
        return result
    }

    // ── 2-state Kalman filter ─────────────────────────────────────────────────
    // State: [latitude, longitude]  | Process noise Q and measurement noise R
    // R is derived from GPS accuracy² → worse GPS → slower, more filtered update.

    private var kalLat      = 0.0
    private var kalLng      = 0.0
    private var kalVariance = 0.0
    private var kalInit     = false
    private const val KAL_Q = 9.0   // process noise s²: higher → converge faster, less lag

    /** Reset between path sessions so new session starts fresh. */
    fun resetKalman() {
        // All filter state lives in this object and is shared by every caller. This also restarts
        // the warm-up.
        kalInit = false; kalLat = 0.0; kalLng = 0.0; kalVariance = 0.0
        pointCount = 0
    }

    /**
     * Feed a raw GPS fix through the Kalman filter.
     * Returns the smoothed (lat, lng) ready to display/plot.
     *
     * @param accuracy GPS horizontal accuracy in metres (from Location.accuracy).
     */
    fun kalmanUpdate(lat: Double, lng: Double, accuracy: Float): Pair<Double, Double> {
        // Floor of 25 (σ = 5 m). Accuracy 3 m still gives 25, and 20 m gives 400.
        val r = (accuracy * accuracy).toDouble().coerceAtLeast(25.0)  // measurement noise = σ²
        // The first fix after a reset is returned unchanged and seeds the variance.
        if (!kalInit) {
            kalLat = lat; kalLng = lng; kalVariance = r; kalInit = true
            return lat to lng
        }
        // Predict
        val pq = kalVariance + KAL_Q
        // Update
        val k  = pq / (pq + r)
        // With variance 25, pq = 34; with r = 400, k ≈ 0.078, so the estimate moves about 8%
        // toward the new fix.
        kalLat = kalLat + k * (lat - kalLat)
        kalLng = kalLng + k * (lng - kalLng)
        // Variance shrinks after each update, so steady input makes later fixes move the estimate
        // less.
        kalVariance = (1 - k) * pq
        return kalLat to kalLng
    }

    // ── Warm-up exemption ────────────────────────────────────────────────────
    // Early fixes after GPS lock are noisy — be lenient on the first N points.
    const val WARMUP_POINTS = 8
    private var pointCount  = 0

    // ── Real-time single-point filter ────────────────────────────────────────
    /**
     * Evaluate whether a single incoming location point should be accepted.
     *
     * Gates after warm-up:
     *  • Accuracy  : ≤ 50 m
     *  • Jump      : ≤ 50 m from the last accepted point
     *  • Speed     : ≤ 12 m/s
     *  • Bearing   : |Δ| ≤ 75° vs last heading
     *
     * @param pollIntervalSec Seconds between polls (1.0 = High Accuracy, 5.0 = Balanced/Low).
     *   Used to derive speed from haversine when Location.speed is 0 (common with network provider).
     */
    fun filterPoint(
        lat: Double, lng: Double,
        accuracy: Float, speed: Float, bearing: Float,
        lastPoint: GpsPoint?,
        pollIntervalSec: Double = POLL_INTERVAL_SEC
    ): GpsPoint? {
        // pointCount only rises for accepted points, so rejected fixes do not shorten the warm-up.
        val inWarmup = pointCount < WARMUP_POINTS
        val accLimit = if (inWarmup) 100f else MAX_ACCURACY_M

        // 1. Accuracy (applied always — noisy GPS is worthless regardless of speed)
        if (accuracy > accLimit) return null

        // With no previous point, only the accuracy gate applies.
        if (lastPoint != null) {
            val haverDist = haversineMeters(lastPoint.lat, lastPoint.lng, lat, lng)

            // 2. Max jump (always — catches GPS same-fix bounce)
            val maxJump = if (inWarmup) 100.0 else MAX_POSITION_JUMP_M
            if (haverDist > maxJump) return null

            // 3. Speed — uses GPS reported speed when available; otherwise derive from
            //    haversine distance ÷ actual poll interval (correct for all provider modes).
            if (!inWarmup) {
                // A 15 m move with no GPS speed gives 15 m/s at a 1 s poll and is rejected. At a 5
                // s poll it gives 3 m/s and is kept.
                val effSpeed = if (speed <= 0f) (haverDist / pollIntervalSec) else speed.toDouble()
                if (effSpeed > MAX_IMPLIED_SPEED_MS) return null
            }

            // 4. Bearing — skip for slow starts (speed < 1.5 m/s), avoids U-turn noise.
            //    Also skipped if either reading has no bearing (both will be 0f on
            //    network provider — the > 0f guard handles that).
            if (!inWarmup && speed > MIN_SPEED_FOR_BEARING_MS && lastPoint.bearing > 0f && bearing > 0f) {
                // Wraps across north: 350° vs 10° gives 340, then 20. A bearing of exactly 0
                // counts as absent.
                val diff = Math.abs(bearing - lastPoint.bearing)
                val deviation = if (diff > 180f) 360f - diff else diff
                if (deviation > MAX_BEARING_DEVIATION_DEG) return null
            }
        }

        pointCount++
        // Apply Kalman filter — replaces raw lat/lng with smoothed values
        val (kLat, kLng) = kalmanUpdate(lat, lng, accuracy)
        // Coordinates are the Kalman output, while accuracy, speed and bearing stay raw. Jump and
        // speed checks against this point measure from the smoothed position.
        return GpsPoint(kLat, kLng, accuracy, speed, bearing)
    }

    // ── Validate without constructing GpsPoint ───────────────────────────────
    fun isValidPoint(
        lat: Double, lng: Double,
        accuracy: Float,
        lastPoint: GpsPoint?,
        pollIntervalSec: Double = POLL_INTERVAL_SEC
    ): Boolean {
        // The warm-up count and Kalman state are put back, so validating changes no later result.
        val saved = doubleArrayOf(kalLat, kalLng, kalVariance); val savedInit = kalInit; val savedCount = pointCount
        val valid = filterPoint(lat, lng, accuracy, 0f, 0f, lastPoint, pollIntervalSec) != null
        kalLat = saved[0]; kalLng = saved[1]; kalVariance = saved[2]; kalInit = savedInit; pointCount = savedCount
        return valid
    }

    // ── Post-walk path cleaning ──────────────────────────────────────────────
    /**
     * After a completed walk, clean the raw collected path points:
     *  1. Discard points with accuracy > 30 m (tighter than per-point live filter)
     *  2. Apply weighted moving-average smoothing
     */
    fun postProcess(raw: List<GpsPoint>): List<GpsPoint> {
        if (raw.size < 3) return raw
        // Accuracy 0 means no accuracy was recorded, as fromRawBuffer produces, so such points are
        // kept. The filtered list may drop below three points; smooth then returns it as is.
        val filtered = raw.filter { it.accuracy <= 30f || it.accuracy == 0f }
        return smooth(filtered)
    }

    // ── Distance helpers ──────────────────────────────────────────────────────
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2)
        // Mean Earth radius in metres. A 0.001° latitude step is about 111 m.
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    fun totalDistanceKm(points: List<GpsPoint>): Double {
        // Empty or single-point paths measure 0 km.
        if (points.size < 2) return 0.0
        var dist = 0.0
        for (i in 1 until points.size) {
            dist += haversineMeters(points[i - 1].lat, points[i - 1].lng,
                                    points[i].lat,     points[i].lng)
        }
        return dist / 1000.0
    }

    // ── Buffer helper ─────────────────────────────────────────────────────────
    /** Convert a raw buffer (each entry = DoubleArray(lat,lng[,acc])) to GpsPoints. */
    fun fromRawBuffer(buffer: List<DoubleArray>): List<GpsPoint> =
        buffer.map { pt ->
            GpsPoint(
                lat      = pt[0],
                lng      = pt[1],
                accuracy = if (pt.size >= 3) pt[2].toFloat() else 0f,
                speed    = 0f, bearing = 0f
            )
        }

    // ── JSON serialization ────────────────────────────────────────────────────
    fun toLatLngJson(points: List<GpsPoint>): String {
        return buildString {
            append("[")
            points.forEachIndexed { i, p ->
                if (i > 0) append(",")
                // Kotlin Double formatting always uses '.' as the decimal separator.
                append("[${p.lat},${p.lng}]")
            }
            append("]")
        }
    }
}
