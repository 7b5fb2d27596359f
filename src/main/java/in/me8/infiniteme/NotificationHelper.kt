/*
 * Creates three notification channels and builds the app's notifications: a territory-stolen
 * alert, a run reminder, and an ongoing GPS-tracking notification that is returned rather than
 * posted. init must run before anything is shown, because each builder names one of its channels,
 * and on Android 8 and later a notification posted to a missing channel is not displayed. Each
 * kind has a fixed ID, so a new alert of that kind replaces the previous one. The same ID also
 * serves as its PendingIntent request code. Tapping any of them opens MainActivity, and the first
 * two also carry "open_tab" = "map".
 */
package `in`.me8.infiniteme

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {

    /**
     * Once a channel exists on a device, its importance, vibration and light are controlled by the
     * user. Creating it again with the same ID only updates its name and description.
     */
    const val CHANNEL_TERRITORY      = "territory_events"
    const val CHANNEL_REMINDERS      = "run_reminders"
    const val CHANNEL_GPS_SERVICE    = "gps_service"

    /**
     * These double as PendingIntent request codes, which keeps the three tap intents distinct even
     * though they target the same activity.
     */
    const val NOTIF_TERRITORY_STOLEN = 1001
    const val NOTIF_RUN_REMINDER     = 1002
    const val NOTIF_GPS_SERVICE      = 1003

    fun init(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Territory alerts — high importance, makes sound + vibrates
        val territory = NotificationChannel(
            CHANNEL_TERRITORY, "Territory Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts when someone takes over your territory"
            enableVibration(true)
            // Milliseconds alternating off and on: start at once, vibrate 250, pause 100, vibrate
            // 250.
            vibrationPattern = longArrayOf(0, 250, 100, 250)
            enableLights(true)
            lightColor = Color.parseColor("#ff4455")
        }
        nm.createNotificationChannel(territory)

        // Run reminders — default importance
        val reminders = NotificationChannel(
            CHANNEL_REMINDERS, "Run Reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Weekly reminders to keep your streak going"
            enableVibration(true)
        }
        nm.createNotificationChannel(reminders)

        // GPS background service — low importance
        val gpsService = NotificationChannel(
            CHANNEL_GPS_SERVICE, "GPS Tracking",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shown while GPS tracking is active"
        }
        nm.createNotificationChannel(gpsService)
    }

    fun showTerritoryStolenNotification(context: Context, thiefName: String, zoneName: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Together these bring an existing MainActivity forward, finish any activities above
            // it, and deliver the intent to it instead of creating a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_tab", "map")
        }
        // Each notification uses its own ID as request code, so the PendingIntents
        // stay separate. FLAG_UPDATE_CURRENT refreshes extras on reuse, and FLAG_IMMUTABLE is
        // required from Android 12.
        val pi = PendingIntent.getActivity(context, NOTIF_TERRITORY_STOLEN, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(context, CHANNEL_TERRITORY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("⚔️ Territory Stolen!")
            .setContentText("$thiefName just ran through your \"$zoneName\"")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$thiefName claimed your \"$zoneName\" territory. Get back out there and reclaim it!"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setColor(Color.parseColor("#ff4455"))
            .addAction(R.drawable.ic_notification, "Reclaim Now", pi)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIF_TERRITORY_STOLEN, notif)
    }

    /**
     * The defaults apply only when arguments are omitted; the messaging service passes both.
     */
    fun showRunReminderNotification(context: Context,
                                     title: String = "Infinite Me misses you 👟",
                                     bodyText: String = "Your territories are waiting. Lace up and run! 🏃") {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Without CLEAR_TOP, an existing MainActivity is reused only when it is already on top
            // of the task.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_tab", "map")
        }
        val pi = PendingIntent.getActivity(context, NOTIF_RUN_REMINDER, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(bodyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bodyText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setColor(Color.parseColor("#00ff88"))
            .build()

        NotificationManagerCompat.from(context).notify(NOTIF_RUN_REMINDER, notif)
    }

    /**
     * Only builds the notification; posting it, for example under NOTIF_GPS_SERVICE, is left to
     * the caller.
     */
    fun buildGpsServiceNotification(context: Context, distanceKm: Float = 0f): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(context, NOTIF_GPS_SERVICE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Zero or negative distance shows "GPS active", while 3.14159 gives "3.14 km tracked".
        // format uses the default locale, so the decimal separator can be a comma.
        val dist = if (distanceKm > 0) "%.2f km tracked".format(distanceKm) else "GPS active"
        // Silent and alert-once, so repeated updates with new distances make no sound or
        // vibration.
        return NotificationCompat.Builder(context, CHANNEL_GPS_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Recording your run")
            .setContentText(dist)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(pi)
            .build()
    }
}
