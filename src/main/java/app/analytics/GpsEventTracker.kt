package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.random.Random

/**
 * Tracks GPS events (defined as those whose name starts with "gps")
 * and logs them to the analytics event logger.
 *
 * Logging is enabled only for a small random sample of runs.
 *
 * @param context the context to use for logging events
 */
class GpsEventTracker(context: Context) {

    /**
     * The event logger used for logging events.
     */
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Checks if the given event name is a GPS name.
     *
     * @param name the name of the event
     * @return true if <code>name</code> is a GPS event, otherwise false
     */
    private fun isGpsEvent(name: String?): Boolean {
        // A null name is never a GPS event. The prefix match is case-sensitive, so "GPS_fix" is
        // not logged.
        return name?.startsWith("gps") ?: false
    }

    fun logEvent(eventName: String?, params: Bundle?) {
        // The sampling flag is checked first, so in unsampled runs the name is never inspected.
        if (gpsLoggingEnabled && isGpsEvent(name = eventName)) {
            analytics.logEvent(eventName, params)
        }
    }

    /**
     * Companion values are set once per process, so every tracker instance shares the same
     * sampling decision.
     */
    companion object {

        /**
         * The sampling rate used to determine whether GPS logging should be enabled,
         * as the fraction of runs for which it is enabled.
         */
        private const val GPS_LOGGING_SAMPLING_RATE = 0.0001

        /**
         * Whether GPS event logging should be enabled for this run.
         */
        private val gpsLoggingEnabled = Random.nextDouble() <= GPS_LOGGING_SAMPLING_RATE
    }
}
