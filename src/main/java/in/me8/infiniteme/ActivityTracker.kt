/*
 * Turns Play Services activity-recognition broadcasts into a callback that fires only when a
 * confident, known activity differs from the last one reported. Calling start checks the
 * permission, registers a receiver for an action scoped to this package, and then requests updates
 * through a shared PendingIntent. The flag isStarted becomes true only after the request succeeds,
 * and a failed request unregisters the receiver again. Calling stop removes the updates and
 * unregisters the receiver, and the state is reset once the removal completes.
 */
package `in`.me8.infiniteme

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * Detects user activity (still, walking, running) using
 * Google Play Services Activity Recognition API.
 *
 * Requires ACTIVITY_RECOGNITION permission (Android 10+).
 */
class ActivityTracker(private val context: Context) {

    enum class ActivityType { STILL, WALKING, RUNNING, UNKNOWN }

    /**
     * Called from onReceive on the main thread, because the receiver is registered without a
     * handler.
     */
    var onActivityChanged: ((ActivityType) -> Unit)? = null

    private val ACTION = "in.me8.infiniteme.ACTIVITY_UPDATE"
    /**
     * Lazy, so the request and the removal use the same PendingIntent. FLAG_MUTABLE lets Play
     * Services attach the result extras.
     */
    private val pendingIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            context, 0, Intent(ACTION).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    private var isStarted = false
    private var lastReportedType = ActivityType.UNKNOWN

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            if (intent == null) return
            if (!ActivityRecognitionResult.hasResult(intent)) return
            val result = ActivityRecognitionResult.extractResult(intent) ?: return
            val mostProbable = result.mostProbableActivity
            // Confidence runs from 0 to 100, so a reading at 59 is dropped and one at 60 passes.
            if (mostProbable.confidence < 60) return  // ignore low-confidence

            val type = when (mostProbable.type) {
                DetectedActivity.STILL -> ActivityType.STILL
                DetectedActivity.WALKING -> ActivityType.WALKING
                DetectedActivity.RUNNING -> ActivityType.RUNNING
                // A generic on-foot reading is reported as RUNNING.
                DetectedActivity.ON_FOOT -> ActivityType.RUNNING
                else -> ActivityType.UNKNOWN
            }

            // UNKNOWN is never reported and leaves lastReportedType unchanged. For example, STILL,
            // UNKNOWN, STILL fires only once.
            if (type != ActivityType.UNKNOWN && type != lastReportedType) {
                lastReportedType = type
                onActivityChanged?.invoke(type)
            }
        }
    }

    fun start(intervalMs: Long = 10_000L) {
        if (isStarted) return
        // Returns silently with no signal to the caller. Below Android 10 the check always passes.
        if (!hasPermission()) return

        // Registered before the request, so the receiver is ready before any update can arrive.
        registerReceiver()

        ActivityRecognition.getClient(context)
            .requestActivityUpdates(intervalMs, pendingIntent)
            .addOnSuccessListener { isStarted = true }
            .addOnFailureListener { e ->
                android.util.Log.w("ActivityTracker", "Could not start activity recognition: $e")
                unregisterReceiver()
            }
    }

    fun stop() {
        if (!isStarted) return
        ActivityRecognition.getClient(context)
            .removeActivityUpdates(pendingIntent)
            .addOnCompleteListener { isStarted = false; lastReportedType = ActivityType.UNKNOWN }
        unregisterReceiver()
    }

    private fun hasPermission(): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.ACTIVITY_RECOGNITION) == android.content.pm.PackageManager.PERMISSION_GRANTED

    private fun registerReceiver() {
        val filter = IntentFilter(ACTION)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    private fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, for example after a failed
        // start, so the error is ignored.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
    }
}
