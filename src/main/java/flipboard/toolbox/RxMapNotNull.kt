package flipboard.toolbox

import io.reactivex.rxjava3.core.Observable

/** Maps each value with [mapper] and passes on only the non-null results. */
fun <T : Any, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> =
    flatMap { value -> mapper(value)?.let { Observable.just(it) } ?: Observable.empty() }
