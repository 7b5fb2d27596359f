/*
 * Unit tests for GpsProcessor, an object whose Kalman state outlives single calls; resetKalman
 * clears it before each test. The tests pin the lenient gates during the first WARMUP_POINTS fixes
 * and the stricter gates after them. They also cover the Kalman blend, neighbour smoothing,
 * accuracy filtering in postProcess, and the distance and conversion helpers. accept wraps
 * filterPoint with the origin longitude and default values, so most cases vary only latitude and
 * the previous point.
 */
package `in`.me8.infiniteme

import `in`.me8.infiniteme.GpsProcessor.GpsPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class GpsProcessorTest {
    private val origin = GpsPoint(12.9, 77.5, 5f)
    /** Latitude step of [meters] north of the origin. */
    private fun north(meters: Double) = origin.lat + meters / 111_195.0

    /**
     * Without the reset, a seed from an earlier test would change every result.
     */
    @Before
    fun reset() = GpsProcessor.resetKalman()

    private fun accept(lat: Double, accuracy: Float = 5f, speed: Float = 0f, bearing: Float = 0f,
                       last: GpsPoint? = origin, poll: Double = 1.0) =
        GpsProcessor.filterPoint(lat, origin.lng, accuracy, speed, bearing, last, poll)

    /**
     * Feeds exactly WARMUP_POINTS accepted fixes, so the next filterPoint call uses the
     * post-warm-up gates.
     */
    private fun passWarmup() = repeat(GpsProcessor.WARMUP_POINTS) { assertNotNull(accept(origin.lat, last = null)) }

    @Test
    fun warmupIsLenient() {
        // During warm-up the accuracy limit is 100 m inclusive: 100.5 is rejected and 100 is kept.
        assertNull(accept(origin.lat, accuracy = 100.5f, last = null))
        assertNotNull(accept(origin.lat, accuracy = 100f, last = null))  // no previous point: accuracy alone
        // 90 m in a 1 s poll implies 90 m/s, and warm-up lets it through. The 110 m jump on the
        // next line is dropped, so the warm-up jump limit lies between 90 and 110 m.
        assertNotNull(accept(north(90.0)))  // 90 m jump, 90 m/s implied: both ignored in warm-up
        assertNull(accept(north(110.0)))
        // isValidPoint applies the same warm-up rules. The next two lines show that calling it
        // does not count toward the warm-up.
        assertTrue(GpsProcessor.isValidPoint(north(90.0), origin.lng, 100f, origin))
        repeat(GpsProcessor.WARMUP_POINTS) { GpsProcessor.isValidPoint(origin.lat, origin.lng, 5f, null) }
        assertNotNull(accept(north(90.0)))  // validating uses up no warm-up
    }

    @Test
    fun gatesAfterWarmup() {
        passWarmup()
        // After warm-up the accuracy limit is 50 m inclusive.
        assertNull(accept(origin.lat, accuracy = 51f))
        assertNotNull(accept(origin.lat, accuracy = 50f))
        assertNull(accept(north(55.0), speed = 5f))  // jump over 50 m
        assertNull(accept(north(5.0), speed = 13f))  // reported speed over 12 m/s
        // No reported speed: derived from the distance over the poll interval
        assertNull(accept(north(15.0)))
        assertNotNull(accept(north(15.0), poll = 5.0))
        assertNotNull(accept(north(15.0), speed = 4f))
        // Bearing: at speed, 20° across north is kept and 90° is not; slow or bearing 0 skip it
        val heading = origin.copy(bearing = 350f)
        // 350° to 10° counts as 20°, so the bearing difference wraps across north rather than
        // being 340°.
        assertNotNull(accept(north(3.0), speed = 2f, bearing = 10f, last = heading))
        assertNull(accept(north(3.0), speed = 2f, bearing = 80f, last = heading))
        assertNotNull(accept(north(3.0), speed = 1.5f, bearing = 80f, last = heading))
        assertNotNull(accept(north(3.0), speed = 2f, bearing = 80f, last = origin))
        // isValidPoint returns a Boolean. 60 m is over the post-warm-up 50 m accuracy limit.
        assertEquals(false, GpsProcessor.isValidPoint(origin.lat, origin.lng, 60f, origin))
    }

    @Test
    fun kalmanSeedsThenBlends() {
        // The first update only seeds the filter and returns its input unchanged.
        assertEquals(12.9 to 77.5, GpsProcessor.kalmanUpdate(12.9, 77.5, 3f))
        // Variance 25 (3 m is floored to 5 m), pq = 34, r = 400: k = 34 / 434
        val (lat, lng) = GpsProcessor.kalmanUpdate(13.0, 77.6, 20f)
        // The gain 34 / 434 is about 0.0783, so a 0.1° step moves the estimate by about 0.00783°.
        assertEquals(12.9 + 0.1 * 34 / 434, lat, 1e-12)
        assertEquals(77.5 + 0.1 * 34 / 434, lng, 1e-12)
        // filterPoint returns the smoothed position with the raw accuracy, speed and bearing
        val p = accept(origin.lat + 0.1, accuracy = 20f, speed = 3f, bearing = 45f, last = null)!!
        // The smoothed latitude lies strictly between the earlier estimate and the raw fix.
        assertTrue(p.lat > lat && p.lat < origin.lat + 0.1)
        assertEquals(GpsPoint(p.lat, p.lng, 20f, 3f, 45f), p)
        // Validating a point leaves the Kalman state alone
        fun afterSeed(validate: Boolean): GpsPoint? {
            GpsProcessor.resetKalman(); accept(origin.lat, last = null)
            if (validate) GpsProcessor.isValidPoint(north(40.0), origin.lng, 5f, origin)
            return accept(north(10.0))
        }
        // Equal results with and without a validation in between show that isValidPoint leaves the
        // Kalman state untouched.
        assertEquals(afterSeed(false), afterSeed(true))
    }

    @Test
    fun smoothingAndPostProcess() {
        val a = GpsPoint(0.0, 0.0); val c = GpsPoint(3.0, 3.0)
        // Two points have no middle point, so smooth returns them unchanged.
        assertEquals(listOf(a, c), GpsProcessor.smooth(listOf(a, c)))
        // Accuracy 0 weighs like its neighbours; accuracy 10 gives the middle weight 0.1
        assertEquals(GpsPoint(2.0, 2.0, 0f), GpsProcessor.smooth(listOf(a, GpsPoint(3.0, 3.0), c))[1])
        val mid = GpsProcessor.smooth(listOf(a, GpsPoint(2.1, 0.0, 10f, 3f, 90f), c))[1]
        // The neighbours weigh 1 each and the middle point 0.1: (0 + 0.1 × 2.1 + 3) / (1 + 0.1 +
        // 1). The result keeps the middle accuracy but drops its speed and bearing.
        assertEquals((0 + 0.21 + 3) / 2.1, mid.lat, 1e-12)
        assertEquals(GpsPoint(mid.lat, mid.lng, 10f), mid)

        // Post-process drops points over 30 m accuracy but keeps unrecorded (0) ones, then smooths
        val raw = listOf(GpsPoint(0.0, 0.0, 5f), GpsPoint(9.0, 9.0, 31f), GpsPoint(3.0, 3.0, 0f), GpsPoint(6.0, 6.0, 30f))
        // 31 m is removed and 30 m is kept, so the limit is inclusive.
        assertEquals(listOf(raw[0], GpsPoint(3.0, 3.0, 0f), raw[3]), GpsProcessor.postProcess(raw))
        val short = raw.take(2)
        // A two-point list comes back as the same instance, unfiltered, even though it holds the
        // 31 m point.
        assertSame(short, GpsProcessor.postProcess(short))
    }

    @Test
    fun distanceAndConversions() {
        // 0.001° of latitude is 111.195 m with the Earth radius the code uses.
        assertEquals(111.195, GpsProcessor.haversineMeters(0.0, 0.0, 0.001, 0.0), 0.001)
        val path = listOf(GpsPoint(0.0, 0.0), GpsPoint(0.001, 0.0), GpsPoint(0.001, 0.001))
        // Two legs of 0.001° near the equator give about 0.2224 km.
        assertEquals(0.222390, GpsProcessor.totalDistanceKm(path), 1e-6)
        assertEquals(0.0, GpsProcessor.totalDistanceKm(path.take(1)), 0.0)

        // Values after the third do not reach GpsPoint, and a missing accuracy becomes 0.
        val points = GpsProcessor.fromRawBuffer(listOf(doubleArrayOf(1.5, 2.5, 7.0, 1e12), doubleArrayOf(3.0, 4.0)))
        assertEquals(listOf(GpsPoint(1.5, 2.5, 7f), GpsPoint(3.0, 4.0, 0f)), points)
        // toLatLngJson writes only latitude and longitude, as nested arrays.
        assertEquals("[[1.5,2.5],[3.0,4.0]]", GpsProcessor.toLatLngJson(points))
    }
}
