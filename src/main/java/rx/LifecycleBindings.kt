package rx

import android.view.View
import com.trello.rxlifecycle4.LifecycleProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

// Streams tied to the lifecycle of a screen (a FlipboardActivity, which provides its lifecycle
// events) or of a view: they complete when the screen reaches the event that ends the one in
// which they were subscribed, or when the view is detached.

fun <T : Any> Observable<T>.bindToLifecycle(provider: LifecycleProvider<*>): Observable<T> =
    compose(provider.bindToLifecycle<T>())

fun Completable.bindToLifecycle(provider: LifecycleProvider<*>): Completable =
    compose(provider.bindToLifecycle<Any>())

fun <T : Any> Observable<T>.bindToActivity(provider: LifecycleProvider<*>): Observable<T> = bindToLifecycle(provider)

fun <T : Any> Observable<T>.bindToLifecycle(view: View): Observable<T> = LifecycleBinder.bind(this, view)
