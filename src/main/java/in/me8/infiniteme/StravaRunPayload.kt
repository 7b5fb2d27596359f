/*
 * Carries one run's name, timing, distance, route points and user id together.
 */
package `in`.me8.infiniteme

data class StravaRunPayload(
    val name: String,
    val description: String,
    val distanceM: Double,
    val durationS: Int,
    val startTime: String,
    val gpsPoints: List<List<Double>>,
    val userId: String
)
