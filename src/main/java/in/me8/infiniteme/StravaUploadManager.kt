/*
 * Sends a finished run to the backend as one JSON POST and turns the outcome into a
 * StravaUploadResult. uploadNow builds the body from the payload, sends it synchronously on the
 * shared client inside the IO dispatcher, and maps the status code and the response's ok flag to
 * Success or Failure. No exception escapes uploadNow: network errors come back as retryable
 * failures, and all other errors as non-retryable ones. BACKEND_UPLOAD_URL is read on every call,
 * so changing it affects the next upload.
 */
package `in`.me8.infiniteme

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
//  StravaUploadManager.kt
//
//  Uploads a completed run to the backend upload endpoint.
//  The app does NOT send a Strava access token for uploads.
// ─────────────────────────────────────────────────────────────────────────────

private const val TAG = "StravaUpload"

/**
 * Singleton that uploads completed run data to the backend.
 */
object StravaUploadManager {

    /**
     * One client is shared by every upload so connections can be reused; a read or write that
     * stalls for 60 seconds ends in an IOException, which is reported as retryable.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A setting: tests and runs point it at the backend stand-in. */
    var BACKEND_UPLOAD_URL = "https://api.runsync.example/strava/upload"

    /**
     * Upload [payload] to the backend immediately.
     * Runs on the IO dispatcher.
     */
    suspend fun uploadNow(payload: StravaRunPayload): StravaUploadResult =
        withContext(Dispatchers.IO) {
            try {
                // Build JSON body
                val json = JSONObject().apply {
                    put("name",        payload.name)
                    put("description", payload.description)
                    put("distance_m",  payload.distanceM)
                    put("duration_s",  payload.durationS)
                    put("start_time",  payload.startTime)
                    // The user id is sent twice: in the body as _uid and in the X-User-Id header.
                    put("_uid",        payload.userId)
                    put("gps_points",  org.json.JSONArray(gpsPointsToJson(payload.gpsPoints)))
                }
                val body = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val request = Request.Builder()
                    .url(BACKEND_UPLOAD_URL)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-User-Id", payload.userId)
                    .addHeader("Accept", "application/json")
                    .build()

                Log.d(TAG, "POST $BACKEND_UPLOAD_URL uid=${payload.userId} dist=${payload.distanceM}m dur=${payload.durationS}s gps=${payload.gpsPoints.size}pts")

                // execute() blocks the calling thread, which is why the whole method runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                // A missing body is treated as an empty JSON object, so the branches below fall
                // back to their defaults.
                val responseBody = response.body?.string() ?: "{}"

                Log.d(TAG, "Response ${response.code}: $responseBody")

                // A body that isn't JSON, such as a proxy's HTML error page, is read as empty.
                val resJson = try { JSONObject(responseBody) } catch (_: org.json.JSONException) { JSONObject() }

                when {
                    // A 2xx status alone is not success: the body must also carry ok=true, and a
                    // 200 without it falls through to the last branch. optLong gives 0 when
                    // upload_id is absent.
                    response.isSuccessful && resJson.optBoolean("ok") ->
                        StravaUploadResult.Success(
                            uploadId = resJson.optLong("upload_id"),
                            method   = resJson.optString("method", "unknown")
                        )

                    response.code == 401 ->
                        StravaUploadResult.Failure("Strava token expired — please reconnect Strava", retryable = false)

                    // Only 5xx responses and IOExceptions are marked retryable.
                    response.code in 500..599 ->
                        StravaUploadResult.Failure("Server error ${response.code}: ${resJson.optString("error")}", retryable = true)

                    else ->
                        StravaUploadResult.Failure(resJson.optString("error", "Upload failed (${response.code})"), retryable = false)
                }

            } catch (e: IOException) {
                Log.e(TAG, "Network error: ${e.message}")
                StravaUploadResult.Failure("Network error: ${e.message}", retryable = true)
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error: ${e.message}", e)
                StravaUploadResult.Failure("Error: ${e.message}", retryable = false)
            }
        }

    /**
     * Each inner list becomes a JSON array of its numbers in order, so [[12.5, 77.1]] gives
     * "[[12.5,77.1]]", and an empty list gives "[]".
     */
    private fun gpsPointsToJson(points: List<List<Double>>): String {
        val arr = org.json.JSONArray()
        for (p in points) {
            val point = org.json.JSONArray()
            for (value in p) point.put(value)
            arr.put(point)
        }
        return arr.toString()
    }
}
