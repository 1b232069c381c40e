package flipboard.service

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs service requests one after another, off the main thread, in the order they were enqueued.
 */
object ServiceRequestQueue {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun enqueue(request: Runnable) {
        executor.execute(request)
    }
}
