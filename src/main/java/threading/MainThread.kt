package threading

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Runs blocks on the main thread.
 */
object MainThread {
    private val handler = Handler(Looper.getMainLooper())

    /** Queues [block] to run on the main thread, after what is already queued. */
    fun post(block: () -> Unit) {
        handler.post(block)
    }
}

/** Subscribes to this stream on the computation (worker) scheduler. */
fun <T : Any> Observable<T>.subscribeOnWorker(): Observable<T> = subscribeOn(Schedulers.computation())
