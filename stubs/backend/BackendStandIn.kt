// Stand-in for the app's backend, which can't be had here: the run upload (POST /strava/upload,
// StravaUploadManager.BACKEND_UPLOAD_URL) and the push-token registration (POST /api/fcm/register,
// InfiniteFirebaseService.API_BASE). It listens on 127.0.0.1 on a free port, checks what the app
// sends and keeps the runs and tokens in memory.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** Uploaded runs by upload id, and push tokens by user id. */
    val runs = mutableMapOf<Long, JSONObject>()
    val fcmTokens = mutableMapOf<String, String>()

    private class BadRequest(message: String) : Exception(message)

    init {
        server.createContext("/strava/upload") { handle(it, ::upload) }
        server.createContext("/api/fcm/register") { handle(it, ::register) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, route: (HttpExchange, JSONObject) -> JSONObject) {
        val (status, answer) = try {
            if (exchange.requestMethod != "POST") throw BadRequest("POST only")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = try { JSONObject(body) } catch (e: Exception) { throw BadRequest("body is not a JSON object") }
            200 to synchronized(this) { route(exchange, json) }
        } catch (e: BadRequest) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun upload(exchange: HttpExchange, run: JSONObject): JSONObject {
        val user = exchange.requestHeaders.getFirst("X-User-Id")
        if (user.isNullOrEmpty()) throw BadRequest("no user: X-User-Id missing")
        for (field in listOf("name", "description", "start_time", "_uid")) requireField(run, field, "a string") { it is String }
        for (field in listOf("distance_m", "duration_s")) requireField(run, field, "a number") { it is Number }
        requireField(run, "gps_points", "an array of [lat, lng, ...] number arrays") { points ->
            points is JSONArray && (0 until points.length()).all { i ->
                val p = points.opt(i)
                p is JSONArray && p.length() >= 2 && (0 until p.length()).all { p.opt(it) is Number }
            }
        }
        val id = runs.size + 1L
        runs[id] = run
        val method = if (run.getJSONArray("gps_points").length() > 0) "gps_points" else "no_points"
        return JSONObject().put("ok", true).put("upload_id", id).put("method", method)
    }

    private fun register(exchange: HttpExchange, body: JSONObject): JSONObject {
        val user = body.optString("user_id"); val token = body.optString("fcm_token")
        if (user.isEmpty() || token.isEmpty()) throw BadRequest("user_id and fcm_token are required")
        fcmTokens[user] = token
        return JSONObject().put("ok", true)
    }

    private fun requireField(json: JSONObject, field: String, kind: String, test: (Any?) -> Boolean) {
        if (!test(json.opt(field))) throw BadRequest("$field missing or not $kind")
    }
}
