package observers

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer that does nothing with what it receives: items, errors and completion are all
 * dropped. Subclasses override only the callbacks they care about.
 */
open class EmptyConsumer<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
