package rx

import android.view.View
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Ends this stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = LifecycleBinder.bind(this, view)

/** Subscribes on the io scheduler and delivers on the main thread. */
fun <T : Any> Observable<T>.ioToMain(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
