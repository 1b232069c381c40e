package text

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Puts a stream on a scheduler.
 */
object RxSequence {
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    fun <T : Any> subscribeOnComputation(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.computation())
}
