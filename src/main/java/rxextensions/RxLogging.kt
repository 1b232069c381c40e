package rxextensions

import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable

private val log = Logger.create("rx")

/**
 * Logs an error of the stream before it reaches the subscriber; the error itself passes on.
 */
fun <T : Any> Observable<T>.applyLogging(): Observable<T> = doOnError { error -> log.warning("request failed: %s", error) }
