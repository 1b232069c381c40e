package observers

import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer (of an Observable or a Maybe) that does nothing with what it receives: items,
 * errors and completion are all dropped. Subclasses override only the callbacks they care about.
 */
open class EmptyConsumer<T : Any> : DisposableObserver<T>(), MaybeObserver<T> {
    override fun onNext(t: T) {
    }

    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
