// Stand-in for Google Play services' activity recognition (play-services-location), which needs the
// Play services app on a device. The client keeps each PendingIntent it is given; a detected
// activity reaches the app as Play services sends it: that PendingIntent's broadcast carrying an
// ActivityRecognitionResult (deliver plays the Play services app's part).
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Serializable

class DetectedActivity(val type: Int, val confidence: Int) : Serializable {
    companion object {
        const val ON_FOOT = 2
        const val STILL = 3
        const val UNKNOWN = 4
        const val WALKING = 7
        const val RUNNING = 8
    }
}

class ActivityRecognitionResult(val probableActivities: List<DetectedActivity>, val time: Long,
                                val elapsedRealtimeMillis: Long) : Serializable {
    val mostProbableActivity: DetectedActivity get() = probableActivities.maxBy { it.confidence }

    companion object {
        private const val EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT"

        @JvmStatic fun hasResult(intent: Intent?) = intent?.hasExtra(EXTRA) == true

        @Suppress("DEPRECATION")
        @JvmStatic fun extractResult(intent: Intent) = intent.getSerializableExtra(EXTRA) as? ActivityRecognitionResult

        /** Sends [result] to every PendingIntent that asks for activity updates. */
        fun deliver(context: Context, result: ActivityRecognitionResult) {
            for (pi in ActivityRecognitionClient.requests.toList()) pi.send(context, 0, Intent().putExtra(EXTRA, result))
        }
    }
}

object ActivityRecognition {
    @JvmStatic fun getClient(context: Context) = ActivityRecognitionClient()
}

class ActivityRecognitionClient {
    /**
     * detectionIntervalMillis is ignored here, whereas Play services uses it as the wanted time
     * between detections.
     */
    fun requestActivityUpdates(detectionIntervalMillis: Long, callbackIntent: PendingIntent): Task<Void> {
        requests += callbackIntent
        return Tasks.forResult(null)
    }

    fun removeActivityUpdates(callbackIntent: PendingIntent): Task<Void> {
        requests -= callbackIntent
        return Tasks.forResult(null)
    }

    internal companion object {
        val requests = mutableSetOf<PendingIntent>()
    }
}
