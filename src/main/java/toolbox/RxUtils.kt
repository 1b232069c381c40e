package toolbox

import io.reactivex.rxjava3.core.Observable
import text.applySchedulers

/**
 * Scheduling helpers for request streams.
 */
object RxUtils {
    /** Subscribes on the io scheduler and delivers on the main thread. */
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> = observable.applySchedulers()
}
