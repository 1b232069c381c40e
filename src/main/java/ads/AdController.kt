/*
 * Gives ads a shared lifecycle over a viewability session that the subclass supplies: start
 * reports to a tracker built from that session, pause and release go to the session, and each runs
 * inside runSafe.
 */
package ads

import viewability.AdViewabilitySession
import viewability.AdViewabilityTracker

abstract class AdController {

    /**
     * Lazy, because the subclass's session is not yet set while this base constructor runs.
     */
    protected val helper: AdViewabilityTracker by lazy {
        createHelper(this)
    }

    // Set once the load event has been reported
    protected var started = false

    private fun createHelper(controller: AdController): AdViewabilityTracker {
        return AdViewabilityTracker.create(controller.session)
    }

    fun start() = runSafe {
        if (!started) {
            helper.onLoaded()
            started = true
        }
        helper.onStarted()
    }

    open fun pause() = runSafe {
        session.pause()
    }

    fun release() = runSafe {
        session.release()
    }

    fun startSession() = runSafe { session.start() }

    fun trackImpression() = start()

    fun stopSession() = release()

    abstract val session: AdViewabilitySession
}
