package text

import io.reactivex.rxjava3.core.Observable

/** The stream of this text's values as plain strings. */
fun Observable<out CharSequence>.toStringObservable(): Observable<String> = map { it.toString() }

/** This stream as a plain Observable, hiding what produces it. */
fun <T : Any> Observable<T>.toObservable(): Observable<T> = hide()
