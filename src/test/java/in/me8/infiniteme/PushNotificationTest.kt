/*
 * Robolectric tests for InfiniteFirebaseService and NotificationHelper. A local backend records
 * push tokens per user, and the service's API_BASE is pointed at it for the token test. A token
 * that arrives before sign-in is only kept in preferences and is sent when MainActivity's sign-in
 * completes; later tokens go to the backend directly. Incoming data messages choose a notification
 * by their "type", with fallbacks for missing fields. Every notification must open MainActivity
 * with the app's small icon.
 */
package `in`.me8.infiniteme

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import backend.BackendStandIn
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("infinite_me", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the service is created on first use inside each test.
     */
    private val service by lazy { Robolectric.buildService(InfiniteFirebaseService::class.java).create().get() }

    /**
     * Only the data map is set, so the notification content comes entirely from the service's own
     * code.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** The notification opens MainActivity with its small icon; returns the intent it opens. */
    private fun Notification.opensMainActivity() = shadowOf(contentIntent).savedIntent.also {
        assertEquals(MainActivity::class.java.name, it.component!!.className)
        assertEquals(R.drawable.ic_notification, smallIcon.resId)
    }

    @Test
    fun pushMessagesAndTokenRegistration() {
        // use closes the backend when the block ends.
        BackendStandIn().use { backend ->
            InfiniteFirebaseService.API_BASE = backend.baseUrl
            // Registration completes asynchronously, so this polls every 20 ms for up to 5 s
            // before the final assert.
            fun awaitTokens(expected: Map<String, String>) {
                val deadline = System.currentTimeMillis() + 5_000
                while (backend.fcmTokens != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
                assertEquals(expected, backend.fcmTokens)
            }
            service.onNewToken("early-token")  // no user yet: only kept
            assertEquals("early-token", prefs.getString("fcm_token", null))
            assertEquals(emptyMap<String, String>(), backend.fcmTokens)

            // signIn is the helper from MainActivityTest. The kept token is sent together with the
            // signed-in id.
            startApp().get().signIn("u1")  // the kept token is registered at sign-in
            awaitTokens(mapOf("u1" to "early-token"))
            // With a user id already stored, the new token replaces the old one for that user
            // straight away.
            service.onNewToken("tok-1")
            awaitTokens(mapOf("u1" to "tok-1"))
        }

        // thief_name and zone_name fill the notification text.
        service.onMessageReceived(message("type" to "territory_stolen", "thief_name" to "Asha", "zone_name" to "Lake Loop"))
        val n = notifications.getNotification(NotificationHelper.NOTIF_TERRITORY_STOLEN)
        assertEquals(NotificationHelper.CHANNEL_TERRITORY, n.channelId)
        assertEquals("Asha just ran through your \"Lake Loop\"", n.text)
        assertEquals("Reclaim Now", n.actions.single().title)
        // The single action and the "map" tab make the territory notification lead back to the
        // map.
        assertEquals("map", n.opensMainActivity().getStringExtra("open_tab"))
    }

    @Test
    fun messageTypesPickTheirNotification() {
        // Without names the defaults "Someone" and "your territory" are used.
        service.onMessageReceived(message("type" to "territory_stolen"))
        assertEquals("Someone just ran through your \"your territory\"",
            notifications.getNotification(NotificationHelper.NOTIF_TERRITORY_STOLEN).text)

        // An empty body stays empty. The title fallback on the next case applies only when body is
        // missing.
        service.onMessageReceived(message("type" to "run_reminder", "title" to "Go!", "body" to ""))
        val reminder = notifications.getNotification(NotificationHelper.NOTIF_RUN_REMINDER)
        assertEquals(NotificationHelper.CHANNEL_REMINDERS, reminder.channelId)
        assertEquals("Go!" to "", reminder.title to reminder.text)

        service.onMessageReceived(message("title" to "News"))  // no type: generic, the body falls back to the title
        // Generic messages reuse the reminder notification id, so each one replaces the previous
        // notification.
        val generic = notifications.getNotification(NotificationHelper.NOTIF_RUN_REMINDER)
        assertEquals("News" to "News", generic.title to generic.text)
        service.onMessageReceived(message("type" to "other", "body" to "Hello"))
        val other = notifications.getNotification(NotificationHelper.NOTIF_RUN_REMINDER)
        // "Infinite Me" is the title when the message gives none.
        assertEquals("Infinite Me" to "Hello", other.title to other.text)
    }

    @Test
    fun notificationsAndChannels() {
        NotificationHelper.init(app)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Importance follows purpose: high for territory alerts, default for reminders, low for
        // the ongoing GPS notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(NotificationHelper.CHANNEL_TERRITORY).importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(NotificationHelper.CHANNEL_REMINDERS).importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(NotificationHelper.CHANNEL_GPS_SERVICE).importance)

        val tracked = NotificationHelper.buildGpsServiceNotification(app, 3.14159f)
        // The distance is shown with two decimals, so 3.14159 becomes 3.14.
        assertEquals("3.14 km tracked", tracked.text)
        // Without a distance the text is "GPS active".
        assertEquals("GPS active", NotificationHelper.buildGpsServiceNotification(app).text)
        tracked.opensMainActivity()

        NotificationHelper.showRunReminderNotification(app)
        val reminder = notifications.getNotification(NotificationHelper.NOTIF_RUN_REMINDER)
        assertEquals("Infinite Me misses you 👟", reminder.title)
        assertEquals("map", reminder.opensMainActivity().getStringExtra("open_tab"))
        NotificationHelper.showTerritoryStolenNotification(app, "Ravi", "Park")
        notifications.getNotification(NotificationHelper.NOTIF_TERRITORY_STOLEN).opensMainActivity()
    }
}
