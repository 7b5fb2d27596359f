/*
 * Handles Firebase Cloud Messaging callbacks. Each new token is saved to the "infinite_me"
 * preferences and, when a user id is already stored there, sent to the backend along with that id.
 * Incoming messages become local notifications through NotificationHelper, and fields in the data
 * map win over the notification payload. Registration runs on the IO dispatcher, so the callback
 * returns without waiting for the network.
 */
package `in`.me8.infiniteme

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class InfiniteFirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "InfiniteFCM"
        /** A setting: tests and runs point it at the backend stand-in. */
        var API_BASE = "https://api.runapp.example"
    }

    /**
     * The token is written before the user-id check, so it is kept locally even when no
     * registration call is made.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token received")
        // Save token locally
        getSharedPreferences("infinite_me", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
        // Register with our backend
        val userId = getSharedPreferences("infinite_me", Context.MODE_PRIVATE)
            .getString("user_id", null)
        if (userId != null) {
            registerTokenWithBackend(token, userId)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message from: ${message.from}, data: ${message.data}")

        val data = message.data
        // A message without a "type" key becomes "generic" and falls through to the else branch.
        val type = data["type"] ?: "generic"
        // Example: data title "Run!" and notification title "Hi" give "Run!"; with neither
        // present, the title is "Infinite Me".
        val title = data["title"] ?: message.notification?.title ?: "Infinite Me"
        val body = data["body"]  ?: message.notification?.body  ?: ""

        when (type) {
            "territory_stolen" -> {
                val thiefName = data["thief_name"] ?: "Someone"
                val zoneName  = data["zone_name"]  ?: "your territory"
                NotificationHelper.showTerritoryStolenNotification(this, thiefName, zoneName)
            }
            "run_reminder" -> {
                NotificationHelper.showRunReminderNotification(this, title, body)
            }
            else -> {
                // Unknown types reuse the reminder notification, and an empty body is replaced by
                // the title. With no title or body sent, "Infinite Me" appears as both title and
                // text.
                NotificationHelper.showRunReminderNotification(this, title, body.ifEmpty { title })
            }
        }
    }

    /**
     * Returns at once. A new IO coroutine POSTs {"user_id":…,"fcm_token":…} as UTF-8 JSON to
     * API_BASE followed by "/api/fcm/register".
     */
    fun registerTokenWithBackend(token: String, userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            var conn: HttpURLConnection? = null
            try {
                conn = URL("$API_BASE/api/fcm/register").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                val body = JSONObject().apply {
                    put("user_id", userId)
                    put("fcm_token", token)
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode finishes the exchange; the status is only logged and not
                // acted on.
                Log.d(TAG, "FCM register response: ${conn.responseCode}")
            } catch (e: Exception) {
                // Every exception is logged and swallowed here, so nothing reaches the caller,
                // which has already returned.
                Log.e(TAG, "FCM register failed: ${e.message}")
            } finally {
                // Runs on both success and failure; conn is still null only if building the URL or
                // opening the connection threw.
                conn?.disconnect()
            }
        }
    }
}
