package testing

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [done] holds (at most 10 s), as the app's background work posts back to it. */
fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    assertTrue("condition not met in 10 s", done())
}
