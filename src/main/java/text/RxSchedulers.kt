package text

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Delivers this stream's items and terminal events on the main thread. */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Delivers this stream's items on the io scheduler. */
fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())

/** Subscribes to this stream on the io scheduler. */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/** Subscribes on the io scheduler and delivers on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

fun <T : Any> Observable<T>.subscribeInBackground(): Observable<T> = subscribeOnIo()
