package rx

import android.view.View
import com.trello.rxlifecycle4.LifecycleProvider
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.core.Observable

/**
 * Ties a stream to a view: the stream completes, and its subscription ends, when the view is
 * detached from its window.
 */
object LifecycleBinder {
    fun <T : Any> bind(observable: Observable<T>, view: View): Observable<T> =
        observable.compose(RxLifecycleAndroid.bindView(view))

    fun <T : Any> bindTo(observable: Observable<T>, view: View): Observable<T> = bind(observable, view)

    fun <T : Any> bindTo(observable: Observable<T>, activity: LifecycleProvider<*>): Observable<T> = bind(observable, activity)

    fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> = bind(observable, view)

    /** Ends [observable] with the lifecycle of [activity]; without an activity it is left unbound. */
    fun <T : Any> bind(observable: Observable<T>, activity: LifecycleProvider<*>?): Observable<T> =
        if (activity == null) observable else bindToActivity(observable, activity)

    /** Ends [observable] with the lifecycle of the screen [activity] that provides its events. */
    fun <T : Any> bindToActivity(observable: Observable<T>, activity: LifecycleProvider<*>): Observable<T> =
        observable.compose(activity.bindToLifecycle<T>())
}
