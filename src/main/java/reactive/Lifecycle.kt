package reactive

import android.view.View
import com.trello.rxlifecycle4.LifecycleProvider
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.core.Observable
import rx.LifecycleBinder

/** Ends this stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bind(view: View): Observable<T> = LifecycleBinder.bind(this, view)

/** Ends this stream with the lifecycle of [activity]. */
fun <T : Any> Observable<T>.bind(activity: LifecycleProvider<*>): Observable<T> = LifecycleBinder.bind(this, activity)

/** Ends this stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.takeUntilDetach(view: View): Observable<T> = LifecycleBinder.bind(this, view)

/** The transformer, for any kind of stream, that ends it when [view] is detached from its window. */
fun <T : Any> bindTransformer(view: View): LifecycleTransformer<T> = RxLifecycleAndroid.bindView(view)
