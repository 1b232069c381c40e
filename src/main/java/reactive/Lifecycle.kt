package reactive

import android.view.View
import io.reactivex.rxjava3.core.Observable
import rx.LifecycleBinder

/** Ends this stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bind(view: View): Observable<T> = LifecycleBinder.bind(this, view)

/** Ends this stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.takeUntilDetach(view: View): Observable<T> = LifecycleBinder.bind(this, view)
