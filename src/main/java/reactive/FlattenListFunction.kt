package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * For flatMap: emits the items of each list one by one, in order.
 */
class FlattenListFunction<T : Any> : Function<List<T>, Observable<T>> {
    override fun apply(list: List<T>): Observable<T> = Observable.fromIterable(list)
}
