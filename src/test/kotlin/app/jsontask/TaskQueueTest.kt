package app.jsontask

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Collections

/** D.md M1: the serial JSON task queue runs its tasks one at a time, in the order they were enqueued. */
@RunWith(RobolectricTestRunner::class)
class TaskQueueTest {
    private val results: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun payload(name: String) = object : QueuedTask.Payload2 {
        override fun getJson() = JSONObject().put("name", name)
        override fun onResult(json: JSONObject?) {
            results.add(name)
        }
    }

    @Test
    fun runsEnqueuedTasksInOrderOneAfterAnother() {
        val queue = TaskQueue()
        listOf("first", "second", "third").forEach { queue.enqueue(NullTask(payload(it))) }
        // Each next task starts from the previous task's onPostExecute, on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.size < 3 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertEquals(listOf("first", "second", "third"), results)
    }
}
