package text

import io.reactivex.rxjava3.core.Observable

/**
 * Readies a request stream for the UI.
 */
object ObservableUtils {
    /** Subscribes on the io scheduler and delivers on the main thread. */
    fun <T : Any> wrap(observable: Observable<T>): Observable<T> = observable.applySchedulers()
}
