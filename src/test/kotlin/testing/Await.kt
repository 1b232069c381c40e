package testing

import android.os.Looper
import flipboard.io.RequestLogger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper, its clock moving on, until [done] holds (at most 10 s), as the app's background work posts
 * back to it. The wait is counted in rounds of a real 10 ms sleep: under Robolectric, the clock and Thread.sleep that
 * code here sees are the looper's, which runs ahead of real time while an animation asks for frames.
 */
fun await(done: () -> Boolean) {
    // Asked once a round: a condition that holds ends the wait, though the app may move on before a second asking.
    var rounds = 0
    var met = done()
    while (!met && rounds++ < 1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        TimeUnit.MILLISECONDS.sleep(10)
        met = done()
    }
    assertTrue("condition not met in 10 s", met)
}

/**
 * Waits until the app's start has logged its fetch of the user comms, so that a test's own request is logged apart from
 * it (two requests that start and end in the same millisecond share one log file).
 */
fun awaitStartRequestsLogged() = await { RequestLogger().loadEntries().any { "users/edu" in it.url } }
