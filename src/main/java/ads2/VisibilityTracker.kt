package ads2

import activation.ActivationListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * Follows how long a view is shown. The view turns the tracker on and off as it becomes active;
 * the tracker tells its listener when a showing starts, when the view has been shown long enough
 * to count as viewed, and how long it was shown once it ends.
 */
class VisibilityTracker(private val listener: Listener) {

    /**
     * Told about one view's showings.
     */
    interface Listener {
        /** A showing starts. */
        fun onVisible() = onSessionBeginning()

        fun onSessionBeginning() {}

        /** A showing of [timeSpentMillis] ms ended. */
        fun onHidden(timeSpentMillis: Long) {}

        /** The view has been shown for [VIEWED_MILLIS] without a break; [viewedTimestamp] is when that showing began. */
        fun onViewed(viewedTimestamp: Long) {}

        /** The view left the window. */
        fun onDetached() {}
    }

    interface VisibilityListener : Listener {
        /** The ad reports a showing of [timeSpentMillis] ms once it ends. */
        fun reportTimeSpent(timeSpentMillis: Long) {}

        /** The ad reports its impression once it has been viewed (views name this either way). */
        fun trackImpression() {}

        fun reportImpression() {}

        /** A showing starts: the ad starts counting its impression. */
        fun startImpressionTracking() {}

        override fun onSessionBeginning() = startImpressionTracking()

        override fun onHidden(timeSpentMillis: Long) = reportTimeSpent(timeSpentMillis)

        override fun onViewed(viewedTimestamp: Long) {
            trackImpression()
            reportImpression()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var visibleSince = -1L
    private var visibleSinceTimestamp = 0L
    private var viewed = false

    private val viewedCheck = Runnable {
        if (visibleSince >= 0 && !viewed) {
            viewed = true
            listener.onViewed(visibleSinceTimestamp)
        }
    }

    init {
        (listener as? View)?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                setActive(false)
                listener.onDetached()
            }
        })
    }

    val isActive: Boolean
        get() = visibleSince >= 0

    fun setActive(active: Boolean) {
        if (active && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            visibleSinceTimestamp = System.currentTimeMillis()
            viewed = false
            listener.onVisible()
            handler.postDelayed(viewedCheck, VIEWED_MILLIS)
        } else if (!active && visibleSince >= 0) {
            handler.removeCallbacks(viewedCheck)
            val timeSpent = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onHidden(timeSpent)
            (listener as? ActivationListener)?.onTimeSpent(timeSpent)
        }
    }

    fun setViewVisible(visible: Boolean) = setActive(visible)

    fun setVisible(visible: Boolean) = setActive(visible)

    companion object {
        /** How long a view must stay shown to count as viewed. */
        const val VIEWED_MILLIS = 1000L
    }
}
